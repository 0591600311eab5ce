/*
 * Checks the profile screens, follow lists and notifications against the test server reached
 * through api. Each user is made with the password secret1 and carries its auth token inside the
 * returned user object, and signIn stores the same preferences the sign-in screen writes. Views
 * are found through shown, which lays out the whole window before each lookup and returns only a
 * view that is actually visible, so hidden pages and screens further down the back stack are
 * passed over. The list helpers work on GridView positions and step over the null entries that
 * header and footer rows give.
 */
package com.norratia.android.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.SdkTestBase;
import com.norratia.android.server.client.api.ProfileApi;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.share.AuthStore;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.task.FollowTask;
import com.norratia.android.ui.util.TypefaceSpan;
import com.norratia.android.ui.views.FollowUnfollowButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;


import sdk.shared.res.util.ResourceLookup;

/** The Profile tab, other users' profiles, follow lists and notifications, from NorratiaActivity. */
public class ProfileFollowNotificationTest extends SdkTestBase {
    /**
     * alice1 is created before each test, and most tests sign in as her.
     */
    private JsonObject me;

    @Before
    public void seed() throws Exception {
        // Runs AsyncTasks inline by default; the refresh test briefly swaps this executor for one
        // that holds tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        me = user("alice1");
    }

    private JsonObject user(String name) throws Exception {
        JsonObject r = api("POST", "/account/create", null, "{\"username\":\"" + name + "\",\"email\":\"" + name + "@x.org\",\"password\":\"secret1\"}");
        // The token is copied into the user object, so a single JsonObject serves both id() and
        // token().
        r.getAsJsonObject("user").add("token", r.get("auth_token"));
        return r.getAsJsonObject("user");
    }

    private static String id(JsonObject u) {
        return u.get("id").getAsString();
    }

    private static String token(JsonObject u) {
        return u.get("token").getAsString();
    }

    private void follow(JsonObject who, JsonObject whom) throws Exception {
        api("POST", "/users/" + id(whom) + "/follow", token(who), null);
    }

    /** n followers of whom, named prefix0.. */
    private void followers(JsonObject whom, String prefix, int n) throws Exception {
        // Each name is the prefix followed by the index, so fan00 with n of 25 makes fan000
        // through fan0024.
        for (int i = 0; i < n; i++) follow(user(prefix + i), whom);
    }

    private String upload(JsonObject as, String title) throws Exception {
        // Creates the video with its title, then sends the file, and returns the id so tests can
        // like the video.
        String v = api("POST", "/videos", token(as), "{\"user_title\":\"" + title + "\"}").get("video_id").getAsString();
        api("PUT", "/videos/" + v + "/file", token(as), "data");
        return v;
    }

    /** Signs the SDK's user in as the sign-in screen stores it. */
    private void signIn(JsonObject u) throws Exception {
        // Signs in again to get a session token, rather than reusing the token from account
        // creation.
        JsonObject r = api("POST", "/account/signin", null, "{\"username\":\"" + u.get("username").getAsString() + "\",\"password\":\"secret1\"}");
        store(r.getAsJsonObject("user"), r.get("auth_token").getAsString());
    }

    private static void store(JsonObject user, String token) {
        // apply updates the in-memory preferences at once, so a screen opened straight afterwards
        // reads these values.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", user.get("username").getAsString())
                .putString("NorratiaAuthToken", token).putString("NorratiaUserModel", user.toString()).apply();
    }

    /** Lays the window out, tall enough that every row is on screen (which pages lists), and finds the shown view. */
    private <T extends View> T shown(String id) {
        // Measure and layout run on every lookup, so rows added since the previous call are laid
        // out and attached before the search.
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 9000);
        idle();
        return search(root, ResourceLookup.getIdentifier("id", id));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T search(View v, int id) {
        // The search is depth-first. isShown also requires every ancestor to be visible, so a
        // matching id inside a hidden page is skipped.
        if (v.getId() == id && v.isShown()) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = search(((ViewGroup) v).getChildAt(i), id);
            if (r != null) return r;
        }
        return null;
    }

    private String text(String id) {
        return this.<TextView>shown(id).getText().toString();
    }

    private void click(String id) {
        shown(id).performClick();
        idle();
    }

    private Fragment screen() {
        return controller.get().getFragmentManager().findFragmentById(ResourceLookup.getIdentifier("id", "rootViewContainer"));
    }

    /** The shown list's items, headers, fillers and footers left out. */
    private int items(GridView g) {
        // Counts only positions with a data item. A profile with a pull header, a profile header
        // and 25 videos has getCount 27, and this returns 25.
        int n = 0;
        for (int i = 0; i < g.getCount(); i++) n += g.getItemAtPosition(i) != null ? 1 : 0;
        return n;
    }

    /** Clicks the row of the shown list that holds item i. */
    private void clickRow(GridView g, int i) {
        // Steps past null positions and then past i more data positions. In a followers list where
        // position 0 is null, i of 0 stops at 1 and i of 1 stops at 2.
        int pos = 0;
        while (g.getItemAtPosition(pos) == null || i-- > 0) pos++;
        // GridView children are only the rows laid out, so the child index is the position minus
        // the first visible position.
        View row = g.getChildAt(pos - g.getFirstVisiblePosition());
        View inner = search(row, ResourceLookup.getIdentifier("id", "followItemContainer"));
        // Follow rows take the click on their followItemContainer, while other lists take an item
        // click.
        if (inner != null) inner.performClick(); else g.performItemClick(row, pos, 0);
        idle();
    }

    /** What the device's back key does (Robolectric's activity finishes instead). */
    private void back() {
        controller.get().getFragmentManager().popBackStackImmediate();
        idle();
    }

    /** Pulls the shown list down past its maximum pull distance. */
    private void pull(GridView g) {
        // Sends a down at y 2, a one-pixel move, then a move to y 8000, all with the same time and
        // with no ACTION_UP.
        long t = android.os.SystemClock.uptimeMillis();
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 2, 0));
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 1, 3, 0));
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 1, 8000, 0));
        idle();
    }

    private static String lastRow(GridView g) {
        // Reads the first text of the last laid-out row, which on an empty list is its message.
        return ((TextView) ((ViewGroup) g.getChildAt(g.getChildCount() - 1)).getChildAt(0)).getText().toString();
    }

    private void profileTab() {
        // The Profile tab is at index 2 of tabbar_items.
        open(NorratiaActivity.DEFAULT_MODE);
        ((ViewGroup) shown("tabbar_items")).getChildAt(2).performClick();
        idle();
    }

    @Test
    public void ownProfileShowsAccountAndPagesItsVideos() throws Exception {
        api("POST", "/account/tagline", token(me), "{\"value\":\"hello there\"}");
        followers(me, "fan00", 2);
        follow(me, user("bobby1"));
        for (int i = 0; i < 25; i++) upload(me, "t" + i);
        signIn(me);
        profileTab();
        // profileLetter shows A for alice1, and the counts are 2 followers and 1 following.
        assertEquals("alice1 A hello there 2 1", text("username") + " " + text("profileLetter") + " " + text("tagline") + " " + text("followersCount") + " " + text("followingCount"));
        // The user's own profile has no follow button.
        assertNull(shown("followUnfollow"));
        GridView grid = shown("list");
        // Both pages, newest first, and no loading footer after the last: the pull header, the profile, 25 videos.
        assertEquals(25, items(grid));
        assertEquals(27, grid.getCount());
        // Position 26 holds t0, the first upload, which shows the list is newest first.
        assertEquals("t0", ((VideoModel) grid.getItemAtPosition(26)).title);
        assertEquals("25 Videos", text("videosCount") + " " + text("videosText"));
        // Each tap on the tagline toggles taglineFade.
        click("tagline");
        assertNotNull(shown("taglineFade"));
        click("tagline");
        assertNull(shown("taglineFade"));
        click("profileSettings");
        assertTrue(screen() instanceof AccountSettingsFragment);
    }

    @Test
    public void invalidTokenSignsOutAndShowsTheErrorHeader() throws Exception {
        // With a token the server rejects, loading the profile signs the user out, and the list's
        // row 1 shows the error text.
        store(me, "expired");
        profileTab();
        assertFalse(AuthStore.getInstance().isLoggedIn());
        assertEquals(ResourceLookup.getString("norratiaErrorRetrievingUserInfo"), ((TextView) ((ViewGroup) this.<GridView>shown("list").getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void otherProfileFollowsAndUnfollowsFromItsHeader() throws Exception {
        JsonObject bob = user("bobby1");
        follow(me, bob);
        upload(bob, "bob video");
        signIn(me);
        profileTab();
        click("followingCountContainer");
        // The Following list's only row is bobby1, and clicking it opens his profile.
        clickRow(shown("list"), 0);
        assertEquals("bobby1", text("header_text"));
        assertEquals(1, items(shown("list")));
        FollowUnfollowButton button = shown("followUnfollow");
        assertTrue(button.isChecked());
        button.performClick();
        idle();
        assertEquals(0, api("GET", "/users/" + id(bob), token(me), null).get("followers_count").getAsInt());
        // The header count follows the server and switches between plural and singular: "0
        // Followers", "1 Follower".
        assertEquals("0 Followers", text("followersCount") + " " + text("followersText"));
        button.performClick();
        idle();
        assertEquals("1 Follower", text("followersCount") + " " + text("followersText"));
        assertTrue(api("GET", "/users/" + id(bob), token(me), null).get("is_user_following").getAsBoolean());
        // After logout the unfollow fails, so the button stays checked, the count stays at 1, and
        // the norratiaErrorUnfollow dialog shows.
        ProfileApi.logout();
        button.performClick();
        idle();
        assertTrue(button.isChecked());
        assertEquals("1", text("followersCount"));
        assertEquals(ResourceLookup.getString("norratiaErrorUnfollow"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Re-created, the screen still shows bobby1's profile.
        controller.recreate();
        // The restored VideoListFragment is found by its type among all fragments.
        idle();
        View profile = null;
        for (Fragment f : controller.get().getFragmentManager().getFragments()) if (f instanceof VideoListFragment) profile = f.getView();
        assertEquals("bobby1", ((TextView) find(profile, "header_text")).getText().toString());
    }

    @Test
    public void followersListPagesFollowsBackAndOpensProfiles() throws Exception {
        followers(me, "fan00", 25);
        signIn(me);
        profileTab();
        click("followersCountContainer");
        assertEquals("Followers", text("header_text"));
        GridView grid = shown("list");
        // Both pages, and no loading footer after the last.
        assertEquals(25, items(grid));
        assertEquals(26, grid.getCount());
        // Row 1 is the first follower, fan000, and its button follows back.
        search(grid.getChildAt(1), ResourceLookup.getIdentifier("id", "followUnfollow")).performClick();
        idle();
        assertTrue(api("GET", "/users/fan000", token(me), null).get("is_user_following").getAsBoolean());
        // A second report of the same follow counts once.
        ((UserListFragment) screen()).onFollowUnfollowSuccess(new FollowTask(null, FollowTask.FollowAction.FOLLOW, (UserModel) grid.getItemAtPosition(1)));
        // shown lays the grid out again, so the row is rebound before its count is read.
        shown("list");
        // Row counts are lowercase and singular when the count is one.
        assertEquals("1 follower", ((TextView) search(grid.getChildAt(1), ResourceLookup.getIdentifier("id", "count"))).getText().toString());
        clickRow(grid, 0);
        assertTrue(screen() instanceof VideoListFragment);
        assertEquals("fan000", text("username"));
        // fan000 has no videos, so his list ends with the no-videos message.
        assertEquals(ResourceLookup.getString("norratiaUserNotUploadedVideos"), lastRow(shown("list")));
    }

    @Test
    public void notificationsShowBadgeAndListAndOpenTheirUser() throws Exception {
        String video = upload(me, "clip");
        // Twenty-one likes and one follow make 22 notifications, which fill more than one page.
        for (int i = 0; i < 21; i++) api("POST", "/videos/" + video + "/like", token(user("liker" + i)), null);
        follow(user("carl01"), me);
        signIn(me);
        open(NorratiaActivity.DEFAULT_MODE);
        assertEquals("22", text("tabbar_notifs"));
        click("tabbar_notifs_container");
        GridView grid = shown("list");
        assertEquals(22, items(grid));
        // The list is newest first, so carl01's follow, the last event, sits at position 1 after
        // the header.
        TextView first = search(grid.getChildAt(1), ResourceLookup.getIdentifier("id", "notifText"));
        assertEquals("carl01 started following you", first.getText().toString());
        Spanned text = (Spanned) first.getText();
        // The first TypefaceSpan ends at 6, the length of "carl01".
        assertEquals(6, text.getSpanEnd(text.getSpans(0, text.length(), TypefaceSpan.class)[0]));
        // The notification is fresh, so its age is some digits followed by s or m.
        assertTrue(text("notifTimestamp").matches("\\d+[sm]"));
        clickRow(grid, 0);
        // Opening a notification marks it read on the server.
        assertTrue(api("GET", "/notifications", token(me), null).getAsJsonArray("notifications_list").get(0).getAsJsonObject().get("read").getAsBoolean());
        assertEquals("carl01", text("username"));
        click("header_back");
        grid = shown("list");
        // The notification just opened and the one below it, still unread, get different
        // background colours.
        assertEquals(0xffdddddd, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
        assertEquals(0xfff3f3f3, ((ColorDrawable) grid.getChildAt(2).getBackground()).getColor());
        // A notification without its icon user, bound to a row that showed a letter, shows none.
        ((NotificationModel) grid.getItemAtPosition(2)).icon_user = null;
        // invalidateViews rebinds every row into its existing view, so row 2's old letter would
        // remain unless binding cleared it.
        grid.invalidateViews();
        assertEquals("", ((TextView) search(this.<GridView>shown("list").getChildAt(2), ResourceLookup.getIdentifier("id", "profileLetter"))).getText().toString());
        api("POST", "/videos/" + video + "/like", token(user("liker99")), null);
        // A new like followed by a pull refreshes the list to 23 items.
        pull(grid);
        assertEquals(23, items(shown("list")));
        click("header_back");
        assertEquals("22", text("tabbar_notifs"));
    }

    @Test
    public void refreshWhileAPageLoadsShowsTheListOnceInOrder() throws Exception {
        String video = upload(me, "clip");
        for (int i = 0; i < 21; i++) api("POST", "/videos/" + video + "/like", token(user("liker" + i)), null);
        signIn(me);
        open(NorratiaActivity.DEFAULT_MODE);
        click("tabbar_notifs_container");
        // The second page is asked for and held; the pull comes before it answers.
        List<Runnable> held = new ArrayList<>();
        // Tasks started during the pull are held in a list, then run in the order they were queued
        // once inline running is restored.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pull(shown("list"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        idle();
        GridView grid = shown("list");
        // The result is exactly 21 items with nothing doubled from the held page, and the newest
        // like, from liker20, comes first.
        assertEquals(21, items(grid));
        assertTrue(((NotificationModel) grid.getItemAtPosition(1)).text.startsWith("liker20 "));
    }

    @Test
    public void notificationOpensItsVideoOrItsSeveralFollowersPageByPage() throws Exception {
        String video = upload(me, "clip");
        followers(me, "fan00", 25);
        api("POST", "/videos/" + video + "/like", token(user("liker0")), null);
        signIn(me);
        open(NorratiaActivity.DEFAULT_MODE);
        click("tabbar_notifs_container");
        // Row 0 is liker0's like, the newest notification, and it opens VideoDetailFragment.
        clickRow(shown("list"), 0);
        assertTrue(screen() instanceof VideoDetailFragment);
        back();
        clickRow(shown("list"), 1);
        // The grouped follow notification opens a list titled with the latest follower and a count
        // of the rest.
        assertEquals("fan0024 and 24 others started following you", text("header_text"));
        GridView grid = shown("list");
        assertEquals(25, items(grid));
        assertEquals(26, grid.getCount());
        // The list loads in two pages, and fan000, the first follower, sits at the last position,
        // 25.
        assertEquals("fan000", ((UserModel) grid.getItemAtPosition(25)).username);
    }
}
