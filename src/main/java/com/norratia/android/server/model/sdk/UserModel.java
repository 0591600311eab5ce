/*
 * Plain data holder for a user's profile, follow counts and follow flags; email starts empty,
 * while tagline and profile color start null.
 */
package com.norratia.android.server.model.sdk;

public class UserModel {
    public int followers_count;
    public int following_count;
    public String id;
    public boolean is_follow_for_follow;
    public boolean is_user_following;
    public String username;
    public String profile_color;
    public String tagline;
    public String email;

    {
        email = "";
        tagline = null;
        profile_color = null;
    }
}
