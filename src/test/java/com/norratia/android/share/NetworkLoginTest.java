/*
 * Drives the Share tab's network targets in a live NorratiaActivity against the server's OAuth
 * pages and checks the outcome in three places: the shared preferences holding tokens and target
 * switches, the AuthListener events collected in heard, and the activity a click started. Only the
 * Facebook and NicoNico providers point at the server; LINE and KakaoTalk are checked by whether a
 * matching app resolves. setUp opens the activity for every test, and tearDown removes the
 * listener before SdkTestBase destroys the activity.
 */
package com.norratia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.SdkTestBase;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Network logins (redirect, stored token, refresh), the app check of app channels, and logout. */
public class NetworkLoginTest extends SdkTestBase {
    /**
     * Each auth change as source id, an equals sign and the new logged-in state, such as
     * Facebook=true, in the order heard.
     */
    private final List<String> heard = new ArrayList<>();
    private final AuthListener listener = new AuthListener() {
        public void onAuthChange(String id, boolean in) { heard.add(id + "=" + in); }
        public void onUsernameUpdate(String id) { }
    };
    private SharedPreferences prefs;
    private NorratiaActivity activity;

    @Before
    public void setUp() {
        String base = server.getUrl() + "/oauth/";
        FacebookProvider.apiKey = NicoNicoProvider.apiKey = "net-key";
        FacebookProvider.apiSecret = NicoNicoProvider.apiSecret = "net-secret";
        FacebookProvider.authorizeUrl = NicoNicoProvider.authorizeUrl = base + "authorize";
        FacebookProvider.accessTokenUrl = NicoNicoProvider.accessTokenUrl = base + "token";
        // AsyncTasks run inline, so token exchanges and refreshes finish within the click that
        // starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Norratia.getAuthCenter().addListener(listener);
        prefs = Norratia.getSharedPreferences();
        LocalVideo video = new LocalVideo("local-1", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        video.ready = true;
        Norratia.setVideoToShare(video);
        activity = open(NorratiaActivity.DEFAULT_MODE);
    }

    @After
    public void tearDown() {
        Norratia.getAuthCenter().removeListener(listener);
    }

    /** Clicks the Share tab's target for this source; returns the activity the click started, if any. */
    private Intent clickTarget(AuthStore.AuthSource source) {
        ViewGroup grid = find(activity.getWindow().getDecorView(), "shareTargetsContainer");
        // getNextStartedActivity returns null when the click started nothing, which several tests
        // assert.
        grid.getChildAt(source.ordinal() - 1).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean targetOn(String name) {
        // Switches are stored under shareOn plus the network's display name; a switch never set
        // reads false.
        return prefs.getBoolean("shareOn" + name, false);
    }

    private static long now() {
        // Whole seconds, the unit the expirations below are stored in as decimal strings.
        return System.currentTimeMillis() / 1000L;
    }

    /** The stand-in's login page as a browser follows it: the redirect to the callback, with its code. */
    private static String authorize(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header holds the callback URL with its code;
        // reading the header sends the request.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    @Test
    public void facebookLoginThroughRedirectStoresTokenAndTellsListeners() throws Exception {
        Intent intent = clickTarget(AuthStore.AuthSource.FACEBOOK);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        WebView view = find(web.getWindow().getDecorView(), "webView");
        // The added username comes back as the stored username asserted below.
        String redirect = authorize(shadowOf(view).getLastLoadedUrl() + "&username=fb_player");
        // true means WebActivity handled the callback itself instead of loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        idle();
        assertTrue(web.isFinishing());
        // Closing after the redirect reports nothing more.
        web.onBackPressed();
        assertEquals(List.of("Facebook=true"), heard);
        assertNotNull(prefs.getString("facebook_token", null));
        assertEquals("fb_player", prefs.getString("FacebookUsername", null));
        assertTrue(AuthStore.getChannel(AuthStore.AuthSource.FACEBOOK).isLoggedIn());
        assertTrue(targetOn("Facebook"));
        // Settings opened now list the network; signed out there, the row's button opens its web login again.
        android.view.View decor = activity.getWindow().getDecorView();
        ((ViewGroup) find(decor, "tabbar_items")).getChildAt(2).performClick();
        idle();
        find(decor, "profileSettings").performClick();
        idle();
        // Settings child 2 is this network's row: child 1's child 1 shows the username, and child
        // 2 is the sign-in or sign-out button.
        ViewGroup row = (ViewGroup) ((ViewGroup) find(decor, "settings_items")).getChildAt(2);
        TextView user = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1), button = (TextView) row.getChildAt(2);
        assertEquals("fb_player " + sdk.shared.res.util.ResourceLookup.getString("norratiaSignOut"), user.getText() + " " + button.getText());
        // Logging out while settings are shown turns the same button into a sign-in that starts
        // the web login.
        AuthStore.getChannel(AuthStore.AuthSource.FACEBOOK).logout();
        idle();
        button.performClick();
        // The second login goes to the same authorize URL as the first.
        assertEquals(intent.getStringExtra("url"), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void refusedOrFailedLoginTurnsTheTargetOff() {
        // An error redirect and a code the token endpoint refuses must end the same way: switch
        // off, no token.
        for (String redirect : new String[] {"http://norratia.com/?error=access_denied", "http://norratia.com/?code=bad"}) {
            WebActivity web = Robolectric.buildActivity(WebActivity.class, clickTarget(AuthStore.AuthSource.FACEBOOK)).setup().get();
            WebView view = find(web.getWindow().getDecorView(), "webView");
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
            idle();
            assertFalse(redirect, targetOn("Facebook"));
            assertNull(prefs.getString("facebook_token", null));
        }
        // Each failed attempt reports exactly one logged-out event.
        assertEquals(List.of("Facebook=false", "Facebook=false"), heard);
    }

    @Test
    public void tokenSkipsLoginUntilTwentyMinutesFromExpiryOrUnparsable() {
        // 1300 s is more than twenty minutes (1200 s) ahead, so the stored token is used and no
        // activity starts.
        prefs.edit().putString("facebook_token", "t").putString("facebook_expiration", "" + (now() + 1300)).apply();
        assertNull(clickTarget(AuthStore.AuthSource.FACEBOOK));
        assertTrue(targetOn("Facebook"));
        FacebookShare facebook = (FacebookShare) AuthStore.getChannel(AuthStore.AuthSource.FACEBOOK);
        // At 1200 s ahead the token counts as expiring, and an expiration that does not parse
        // counts as none; both make getStoredToken null and send login to WebActivity.
        for (String expiration : new String[] {"" + (now() + 1200), "soon"}) {
            prefs.edit().putString("facebook_token", "t").putString("facebook_expiration", expiration).apply();
            assertNull(expiration, FacebookShare.getStoredToken());
            facebook.login(activity);
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(expiration, WebActivity.class.getName(), login.getComponent().getClassName());
        }
    }

    @Test
    public void expiredNicoNicoTokenRefreshesInTheBackground() throws Exception {
        // A real code from the server's login page is exchanged for a real refresh token, so the
        // refresh below can succeed.
        String code = Uri.parse(authorize(NicoNicoProvider.authorizeUrl + "?client_id=net-key&redirect_uri=https://localhost"))
                .getQueryParameter("code");
        HttpURLConnection c = (HttpURLConnection) new URL(NicoNicoProvider.accessTokenUrl + "?code=" + code).openConnection();
        String refresh;
        try (InputStream in = c.getInputStream()) {
            // The token answer is form-encoded; prefixing a question mark lets Uri parse it as a
            // query string.
            refresh = Uri.parse("?" + new String(in.readAllBytes(), "UTF-8")).getQueryParameter("refresh_token");
        }
        prefs.edit().putString("niconico_token", "old").putString("niconico_refresh_token", refresh)
                .putString("niconico_expiration", "" + (now() - 10)).apply();

        // Nothing starts because the refresh needs no web login; it replaces the token, keeps the
        // refresh token and sets an expiration more than twenty minutes away.
        assertNull(clickTarget(AuthStore.AuthSource.NICONICO));
        assertEquals(List.of("NicoNico=true"), heard);
        assertNotEquals("old", NicoNicoShare.getStoredToken().getToken());
        assertEquals(refresh, prefs.getString("niconico_refresh_token", null));
        assertTrue(Long.parseLong(prefs.getString("niconico_expiration", "0")) > now() + 1200);
    }

    @Test
    public void lineAppCheckBothWays() {
        // With no app handling line URLs, the click starts nothing, shows a not-found dialog and
        // leaves the switch off.
        assertNull(clickTarget(AuthStore.AuthSource.LINE));
        assertFalse(targetOn("LINE"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(sdk.shared.res.util.ResourceLookup.getString("norratiaLINENotFound"), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // Once a view intent for a line URL resolves, the same click just turns the switch on and
        // shows no dialog.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/test")));
        assertNull(clickTarget(AuthStore.AuthSource.LINE));
        assertTrue(targetOn("LINE"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void kakaoTalkAppCheckBothWays() {
        // Without the app the click starts some other activity, checked only for being non-null,
        // and leaves the switch off.
        Intent store = clickTarget(AuthStore.AuthSource.KAKAOTALK);
        assertFalse(targetOn("KakaoTalk"));
        assertNotNull(store);

        // The check resolves a text send intent aimed at the KakaoTalk package.
        install(new Intent(Intent.ACTION_SEND).setPackage("com.kakao.talk").setType("text/plain"));
        assertNull(clickTarget(AuthStore.AuthSource.KAKAOTALK));
        assertTrue(targetOn("KakaoTalk"));
    }

    private static void install(Intent intent) {
        // Registers a resolver entry for exactly this intent with the shadow package manager; the
        // package and class names are arbitrary but must be set.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "app";
        info.activityInfo.name = "App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void logoutRemovesStoredKeysAndTellsListeners() {
        // Seeds each network's token, an expiration an hour ahead, username and switch; key
        // prefixes are the lower-cased names, such as youtube_token.
        for (String net : new String[] {"Facebook", "YouTube", "NicoNico"}) {
            String key = net.toLowerCase();
            prefs.edit().putString(key + "_token", "t").putString(key + "_expiration", "" + (now() + 3600))
                    .putString(net + "Username", "me").putBoolean("shareOn" + net, true).apply();
            // Facebook gets no refresh token, so its logout is checked without one.
            if (!net.equals("Facebook")) prefs.edit().putString(key + "_refresh_token", "r").apply();
        }
        for (AuthStore.AuthSource s : new AuthStore.AuthSource[] {AuthStore.AuthSource.FACEBOOK,
                AuthStore.AuthSource.YOUTUBE, AuthStore.AuthSource.NICONICO}) {
            ShareChannel channel = AuthStore.getChannel(s);
            channel.logout();
            idle();
            assertFalse(s.name(), channel.isLoggedIn());
            assertNull(channel.getUsername());
            // Holds only if getDisplayName matches the capitalised names used for the switch keys
            // above.
            assertFalse(targetOn(channel.getDisplayName()));
        }
        assertEquals(List.of("Facebook=false", "YouTube=false", "NicoNico=false"), heard);
        for (String k : prefs.getAll().keySet()) {
            // The _token suffix also covers the _refresh_token keys.
            assertFalse(k, k.endsWith("_token") || k.endsWith("_expiration"));
        }
    }

    @Test
    public void backOrTouchOutsideOnAPendingLoginTurnsTheTargetOff() {
        for (int i = 0; i < 2; i++) {
            // The window is re-created first, as a rotation does.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, clickTarget(AuthStore.AuthSource.NICONICO)).setup().recreate().get();
            idle();
            // The switch turns on as soon as the login starts, before it completes.
            assertTrue(targetOn("NicoNico"));
            if (i == 0) {
                web.onBackPressed();
            } else {
                // ACTION_OUTSIDE is a touch outside the window, and it cancels the same way back
                // does.
                web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            }
            idle();
            assertTrue(web.isFinishing());
            assertFalse(targetOn("NicoNico"));
        }
        assertEquals(List.of("NicoNico=false", "NicoNico=false"), heard);
    }

    @Test
    public void refusedNicoNicoRefreshClearsTheTokensAndTheNextTapOpensTheWebLogin() {
        // A refresh token the server does not know, expired 10 s ago, with a username so its
        // removal can be checked.
        prefs.edit().putString("niconico_token", "old").putString("niconico_refresh_token", "unknown")
                .putString("niconico_expiration", "" + (now() - 10)).putString("NicoNicoUsername", "me").apply();
        // The refused refresh reports logged out without starting anything and removes every
        // niconico_ key and the username.
        assertNull(clickTarget(AuthStore.AuthSource.NICONICO));
        assertEquals(List.of("NicoNico=false"), heard);
        for (String k : prefs.getAll().keySet()) {
            assertFalse(k, k.startsWith("niconico_") || k.equals("NicoNicoUsername"));
        }
        // With no tokens left, the next tap falls back to the web login.
        assertEquals(WebActivity.class.getName(), clickTarget(AuthStore.AuthSource.NICONICO).getComponent().getClassName());
    }
}
