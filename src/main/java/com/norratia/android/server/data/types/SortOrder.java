/*
 * The constant's name() goes into the sort query of video feeds; a null order becomes RECENT.
 */
package com.norratia.android.server.data.types;

/**
 * The order of a video feed.
 */
public enum SortOrder {
    FEATURED,
    RECENT,
    TRENDING,
    MOST_VIEWED,
}
