/*
 * Plain data holder for one notification: its text, read flag, timestamp, optional icon user and
 * thumbnail, character ranges to render bold, and an action naming a target by type and id.
 */
package com.norratia.android.server.model.sdk;

import java.util.ArrayList;
import java.util.List;

public class NotificationModel {
    public static class Action {
        public enum Type { NONE, USER, GAME, VIDEO, CHAT };
        public Type action_type;
        public String user_id;
        public String game_id;
        public String video_id;
    }

    /**
     * A range covers characters from start up to start + count, exclusive, as NotificationAdapter
     * applies it.
     */
    public static class TextRange {
        public int start = 0;
        public int count = 0;
    }

    public String id;
    public long timestamp;
    public String text;
    public boolean read;
    public String thumbnail_url;
    public UserModel icon_user;
    public List<TextRange> bolding_text_indexes;
    public Action action;

    {
        // Every notification starts with non-null text and an empty range list, so renderers can
        // build spans and loop without null checks.
        text = "";
        read = false;
        bolding_text_indexes = new ArrayList<TextRange>();
    }
}
