/*
 * The payload of the followers and following calls; passing next_page back fetches the following
 * page.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of users. next_page is null on the last page.
 */
public class UserFeedModel {
    public List<UserModel> user_list;
    public String next_page;
    public int registered_user_count;
    public int unregistered_user_count;
}
