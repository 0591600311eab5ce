/*
 * Filled by Gson from a comment's JSON object, whose keys match these field names.
 */
package com.norratia.android.server.model.sdk;

/**
 * A comment; added_at is in milliseconds since the epoch.
 */
public class CommentModel {
    public String id;
    public String user_id;
    public String username;
    public String text;
    public long added_at;
}
