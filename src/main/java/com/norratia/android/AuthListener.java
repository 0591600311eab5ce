/*
 * Callback interface registered through AuthCenter.addListener; AuthCenter.setLoggedIn calls
 * onAuthChange on whatever thread called it.
 */
package com.norratia.android;

/**
 * Told by the AuthCenter when an account signs in or out, or its username changes. The account is
 * named by its channel's display name, e.g. "Facebook".
 */
public interface AuthListener {
    void onAuthChange(String accountId, boolean loggedIn);

    void onUsernameUpdate(String accountId);
}
