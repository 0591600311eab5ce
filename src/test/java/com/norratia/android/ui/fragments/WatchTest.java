/*
 * Robolectric tests for the Watch tab, run against a server the tests fill through api(). setUp
 * runs AsyncTasks inline, so every feed or comment load finishes inside the click that asks for
 * it, and it creates two accounts. video() creates and uploads a clip, and signIn writes the auth
 * preferences before the activity is opened. row() scrolls a PullToRefreshGridView and returns the
 * child at a position, and tap() clicks a position and returns the fragment on top. Tests then
 * compare grid counts and row texts with server state read back through api().
 */
package com.norratia.android.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.SdkTestBase;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import sdk.shared.res.util.ResourceLookup;

/** The Watch tab against the API stand-in: feed, sort filter, video detail, likes, own videos' actions. */
public class WatchTest extends SdkTestBase {
    // An MP4 movie header: 65 s.
    static final byte[] MP4 = {0, 0, 0, 28, 'm', 'v', 'h', 'd', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, (byte) 0xE8, 0, 0, (byte) 0xFD, (byte) 0xE8};
    /**
     * alice and bobby hold the account-creation responses, with auth_token and user.
     */
    NorratiaActivity activity;
    JsonObject alice, bobby;

    @Before
    public void setUp() throws Exception {
        // With AsyncTasks run on the calling thread, loads complete synchronously;
        // aPageCutShortByLeavingLoadsOnReturn swaps this executor out to hold a page.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a duration of 65000 ms, so the player shows 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        alice = user("alice_1");
        bobby = user("bobby_2");
    }

    JsonObject user(String name) throws Exception {
        return api("POST", "/account/create", null, "{'username':'" + name + "','email':'" + name + "@x.io','password':'secret1'}");
    }

    static String token(JsonObject account) {
        return account.get("auth_token").getAsString();
    }

    void signIn(JsonObject account) {
        // commit() writes synchronously, so the activity opened next already sees the signed-in
        // user.
        Norratia.getSharedPreferences().edit().putString("NorratiaAuthToken", token(account)).putString("NorratiaUserModel", account.get("user").toString())
                .putString("NorratiaUsername", account.getAsJsonObject("user").get("username").getAsString()).commit();
    }

    String video(JsonObject owner, String title) throws Exception {
        // The new video's id comes from the creation response; the file upload below needs it.
        String id = api("POST", "/videos", token(owner), "{'user_title':'" + title + "','voice_enabled':true}").get("video_id").getAsString();
        api("PUT", "/videos/" + id + "/file", token(owner), MP4);
        return id;
    }

    View decor() {
        return activity.getWindow().getDecorView();
    }

    PullToRefreshGridView grid(String id) {
        return find(decor(), id);
    }

    /** The view at a grid position, scrolled into sight; showing the last row asks for the next page. */
    static View row(PullToRefreshGridView grid, int position) {
        // Scrolling and then idling 50 ms lets the grid lay out; a row scrolled into sight here
        // can trigger the next page load.
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only visible rows are children, so the position is made relative to the first visible
        // one.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    static <T extends View> T click(View root, String id) {
        T v = find(root, id);
        v.performClick();
        idle();
        return v;
    }

    /** Taps a grid position and returns the screen on top. */
    Fragment tap(PullToRefreshGridView grid, int position) {
        // Clicks with the row's own view and an item id of 0.
        grid.performItemClick(row(grid, position), position, 0);
        idle();
        // The fragment in rootViewContainer is the screen on top, for example a
        // VideoDetailFragment.
        return activity.getFragmentManager().findFragmentById(ResourceLookup.getIdentifier("id", "rootViewContainer"));
    }

    static <T> T child(ViewGroup group, Class<T> type) {
        // Returns the first child of the type, or null when there is none.
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        return null;
    }

    static void pull(PullToRefreshGridView grid) {
        // Scrolls to the top first, because the pull must start there.
        row(grid, 0);
        // Sends a DOWN at y 50 and MOVEs to 60 and then 2000, far past the full pull distance; no
        // UP follows.
        for (int y : new int[] {50, 60, 2000}) grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 50 ? 0 : 2, 10, y, 0));
        idle();
    }

    @Test
    public void feedPagesShowsRowsAndRefreshes() throws Exception {
        // 24 videos alternate owners; together with "Top" the feed has 25.
        for (int i = 0; i < 24; i++) video(i % 2 == 0 ? alice : bobby, "Video " + i);
        String top = video(alice, "Top");
        // Top gets a voice track, a feature and one view, and the feed then lists it first with
        // both badges.
        api("PUT", "/videos/" + top + "/voice", token(alice), new byte[] {1});
        api("POST", "/videos/" + top + "/feature", null, null);
        api("POST", "/videos/" + top + "/view", null, null);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        PullToRefreshGridView grid = grid("list");
        // The pull header, a first page of 20 and the loading footer.
        assertEquals(22, grid.getAdapter().getCount());
        View first = row(grid, 1);
        assertEquals("Top", text(first, "title"));
        assertEquals("by alice_1", text(first, "author"));
        // The views, likes and comments texts each start with two spaces, which is why they run
        // together like this.
        assertEquals("1:05  1  0  0", text(first, "duration") + text(first, "views") + text(first, "likes") + text(first, "comments"));
        assertEquals(View.VISIBLE, find(first, "featuredBadge").getVisibility());
        assertEquals(View.VISIBLE, find(first, "voiceOverlay").getVisibility());
        assertNotNull(((ImageView) find(first, "thumbnail")).getDrawable());
        assertEquals(View.GONE, find(row(grid, 2), "featuredBadge").getVisibility());
        // The last row shows: the second and last page comes and the footer goes.
        row(grid, 21);
        assertEquals(26, grid.getAdapter().getCount());
        assertEquals("Video 0", text(row(grid, 25), "title"));
        pull(grid);
        // Pulling reloads only the first page, back to 22.
        assertEquals(22, grid.getAdapter().getCount());
        // A partial pull of 60 px (of 120), released: its bar goes back from there, over 100 ms.
        for (int y : new int[] {50, 60, 120}) grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 50 ? 0 : 2, 10, y, 0));
        long released = System.nanoTime();
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 120, 0));
        // The time measured is spent inside the UP dispatch, and it must exceed 50 ms.
        assertTrue(System.nanoTime() - released > 50_000_000);
        String url = SdkState.getServerUrl();
        // A null server URL makes every request fail from here on.
        SdkState.setServerUrl(null);
        // The next page fails: its error replaces the loading footer under the rows; so does a failed first page.
        assertEquals(ResourceLookup.getString("norratiaErrorRetrievingFeed"), ((TextView) ((ViewGroup) row(grid, 21)).getChildAt(0)).getText());
        assertEquals(22, grid.getAdapter().getCount());
        pull(grid);
        // After a failed first page only the header and the error row are left.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(ResourceLookup.getString("norratiaErrorRetrievingFeed"), ((TextView) ((ViewGroup) row(grid, 1)).getChildAt(0)).getText());
        // Loading again works: the error footer goes (23 if it stayed).
        SdkState.setServerUrl(url);
        pull(grid);
        assertEquals(22, grid.getAdapter().getCount());
    }

    @Test
    public void filterReloadsTheFeedInThePickedOrderAndPagesIt() throws Exception {
        // Old gets the only view; the feed opened below lists it first, while "Recent" puts the
        // newest upload, "New 22", first.
        String old = video(alice, "Old");
        for (int i = 0; i < 23; i++) video(bobby, "New " + i);
        api("POST", "/videos/" + old + "/view", null, null);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        assertEquals("Old", text(row(grid("list"), 1), "title"));
        // The first order is read to its end before the sort changes.
        row(grid("list"), 21);
        // 1 header + 24 videos = 25, with no footer once everything is loaded.
        assertEquals(25, grid("list").getAdapter().getCount());
        click(decor(), "tabbar_filter");
        ViewGroup picker = find(decor(), "feedFilterPicker");
        // The picker's children are text views; only the one labelled "Recent" is clicked.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (((TextView) picker.getChildAt(i)).getText().equals("Recent")) picker.getChildAt(i).performClick();
        }
        idle();
        // The picker is gone once a sort is chosen.
        assertNull(find(decor(), "feedFilterPicker"));
        assertEquals("New 22", text(row(grid("list"), 1), "title"));
        row(grid("list"), 21);
        // Loading the next page in Recent order puts the oldest video, Old, last at position 24.
        assertEquals("Old", text(row(grid("list"), 24), "title"));
    }

    @Test
    public void detailPlaysTheVideoAndPagesAndDeletesComments() throws Exception {
        String id = video(alice, "Clip");
        // 21 comments: c0 is by bobby and c1 to c20 are by alice.
        for (int i = 0; i < 21; i++) api("POST", "/videos/" + id + "/comments", token(i == 0 ? bobby : alice), "{'text':'c" + i + "'}");
        // With bobby signed in, only his own comment shows a delete button.
        signIn(bobby);
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the MediaPlayer the detail screen creates, so the test can check its state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        VideoDetailFragment detail = (VideoDetailFragment) tap(grid("list"), 1);
        PullToRefreshGridView comments = grid("intermediateBottom");
        // The first header row shows the title, the author and the comment count ("  21").
        assertEquals("Clip by alice_1  21", text(row(comments, 1), "title") + " " + text(row(comments, 1), "author") + text(row(comments, 1), "comments"));
        // Two headers, the first page of 20 comments (newest first) and the loading footer; then the last page.
        assertEquals(23, comments.getAdapter().getCount());
        assertEquals("c20", text(row(comments, 2), "commentText"));
        assertEquals(View.GONE, find(row(comments, 2), "deleteComment").getVisibility());
        row(comments, 22);
        assertEquals("c0", text(row(comments, 22), "commentText"));
        // Deletes c0, bobby's comment.
        click(row(comments, 22), "deleteComment");
        // 2 headers + 20 comments, and no footer.
        assertEquals(22, comments.getAdapter().getCount());
        assertEquals("  20", text(row(comments, 1), "comments"));
        assertEquals(20, api("GET", "/videos/" + id + "/comments", null, null).get("total").getAsInt());
        // Playback starts once the player is prepared and the texture has its surface.
        ViewGroup container = find(decor(), "videoSurfaceContainer");
        TextureView texture = child(container, TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Tells the listener directly that the surface is ready, as the platform would once the
        // texture is attached.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        idle();
        assertTrue(player[0].isPlaying());
        // Starting playback records one view on the server.
        assertEquals(1, api("GET", "/videos/" + id, null, null).get("view_count").getAsInt());
        // The bar's children are used by position: 0 play/pause, 1 time text, 2 seek bar.
        ViewGroup bar = (ViewGroup) child(container, MediaControllerView.class).getChildAt(0);
        SeekBar seek = (SeekBar) bar.getChildAt(2);
        // 40 % buffered on a seek bar of 1000 steps gives a secondary progress of 400.
        detail.onBufferingUpdate(player[0], 40);
        assertEquals(400, seek.getSecondaryProgress());
        // Progress 500 of 1000 seeks to half of 65000 ms, i.e. 32500 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        idle();
        assertEquals(32500, player[0].getCurrentPosition());
        // The first click pauses, and the second resumes.
        bar.getChildAt(0).performClick();
        assertFalse(player[0].isPlaying());
        bar.getChildAt(0).performClick();
        // 40 s from 32.5 s runs past the 65 s end, so the bar is full and the time reads 1:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(1000, seek.getProgress());
        assertEquals("1:05", ((TextView) bar.getChildAt(1)).getText());
    }

    @Test
    public void likeAndUnlikeFromRowAndDetail() throws Exception {
        String id = video(alice, "Clip");
        signIn(bobby);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        // The like in the feed row updates its count to 1 straight away, and the server records
        // it.
        TextView like = click(row(grid("list"), 1), "likes");
        assertEquals("  1", like.getText());
        assertTrue(api("GET", "/videos/" + id, token(bobby), null).get("is_user_liking").getAsBoolean());
        tap(grid("list"), 1);
        // The same like in the detail header undoes it.
        like = click(row(grid("intermediateBottom"), 1), "likes");
        assertEquals("  0", like.getText());
        assertEquals(0, api("GET", "/videos/" + id, token(bobby), null).get("like_count").getAsInt());
    }

    @Test
    public void likeCountIncludesTheUsersLikeAndARefusalIsUndone() throws Exception {
        String id = video(alice, "Clip");
        // Two likes, one of them alice's own; the count of 2 shown to her includes it.
        api("POST", "/videos/" + id + "/like", token(bobby), null);
        api("POST", "/videos/" + id + "/like", token(alice), null);
        signIn(alice);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        assertEquals("  2", text(row(grid("list"), 1), "likes"));
        tap(grid("list"), 1);
        // Logging out on the server ends the token the app still uses, so its next like request is
        // refused.
        api("POST", "/account/logout", token(alice), null);
        CompoundButton like = find(row(grid("intermediateBottom"), 1), "likes");
        like.performClick();
        // The count drops at once, before the refused request is handled.
        assertEquals("  1", like.getText());
        idle();
        // Once the refusal arrives, the count and the checked state go back.
        assertEquals("  2", like.getText());
        assertTrue(like.isChecked());
        assertEquals(2, api("GET", "/videos/" + id, token(bobby), null).get("like_count").getAsInt());
    }

    @Test
    public void ownVideoMadePrivateThenDeleted() throws Exception {
        video(alice, "Mine A");
        String b = video(alice, "Mine B");
        signIn(alice);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        ((ViewGroup) find(decor(), "tabbar_items")).getChildAt(1).performClick();
        idle();
        PullToRefreshGridView grid = find(((ViewGroup) find(decor(), "pager")).getChildAt(1), "list");
        // The profile has two header rows, so position 2 is the newest video, Mine B.
        click(row(grid, 2), "editVideoTouchBox");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Make private", text(popup, "visibilityAction"));
        click(popup, "visibilityAction");
        assertTrue(api("GET", "/videos/" + b, token(alice), null).get("user_private").getAsBoolean());
        // The row now shows the private label.
        assertEquals("Private", text(row(grid, 2), "privateText"));
        click(row(grid, 2), "editVideoTouchBox");
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "deleteAction");
        // With Mine B deleted, Mine A moves up to position 2.
        assertEquals("Mine A", text(row(grid, 2), "title"));
        // The server's response for the deleted video has no video_id.
        assertNull(api("GET", "/videos/" + b, token(alice), null).get("video_id"));
        SdkState.setServerUrl(null);
        click(row(grid, 2), "editVideoTouchBox");
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "deleteAction");
        // With requests failing, deleting shows an error dialog and the row stays in place.
        assertEquals(ResourceLookup.getString("norratiaCouldntDeleteVideo"), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("Mine A", text(row(grid, 2), "title"));
    }

    @Test
    public void aPageCutShortByLeavingLoadsOnReturn() throws Exception {
        for (int i = 0; i < 25; i++) video(alice, "Video " + i);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        // The next page is asked for but held, and the feed's view goes while it is.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        row(grid("list"), 21);
        tap(grid("list"), 1);
        // Leaving for the detail screen and coming back rebuilds the feed's view while the page is
        // still held.
        activity.getFragmentManager().popBackStackImmediate();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With tasks running again, showing the last row loads the page: 1 header + 25 = 26.
        row(grid("list"), 21);
        assertEquals(26, grid("list").getAdapter().getCount());
    }

    @Test
    public void pagingEndsOnAFullLastPage() throws Exception {
        for (int i = 0; i < 20; i++) video(alice, "Video " + i);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        PullToRefreshGridView grid = grid("list");
        // Position 20 is the last video; the first page of 20 already held all of them.
        row(grid, 20);
        // No footer, and showing the last row asks for no more: 20 of 20 is the end.
        assertEquals(21, grid.getAdapter().getCount());
    }

    @Test
    public void itemPositionsSkipHeaderRows() throws Exception {
        for (int i = 0; i < 5; i++) video(alice, "Video " + i);
        signIn(alice);
        activity = open(NorratiaActivity.WATCH_ONLY_MODE);
        PullToRefreshGridView grid = grid("list");
        // With two columns, the header row takes up 2 cells.
        grid.setNumColumns(2);
        // One header row of 2 cells: position 1 is its filler, 5 is the fourth video.
        assertFalse(tap(grid, 1) instanceof VideoDetailFragment);
        // Newest first, positions 2 to 5 are Videos 4, 3, 2 and 1, so position 5 opens Video 1.
        tap(grid, 5);
        assertEquals("Video 1", text(row(grid("intermediateBottom"), 1), "title"));
        // Back (as the platform's back key does) to the own profile, which has two header rows.
        activity.getFragmentManager().popBackStack();
        idle();
        ((ViewGroup) find(decor(), "tabbar_items")).getChildAt(1).performClick();
        idle();
        // Behind the profile's two header rows, position 2 is the newest video, Video 4.
        tap(find(((ViewGroup) find(decor(), "pager")).getChildAt(1), "list"), 2);
        assertEquals("Video 4", text(row(grid("intermediateBottom"), 1), "title"));
    }
}
