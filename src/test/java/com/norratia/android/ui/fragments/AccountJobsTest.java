/*
 * Drives the Profile tab's account screens against the test server that api reaches. createUser
 * makes accounts directly on the server, and signedIn writes the same three shared-preference keys
 * that the sign-in screen writes, so a test can begin signed in. The helpers look for views under
 * whichever fragment fills rootViewContainer, so top() is read again after every click that may
 * push a screen. Every helper that clicks calls idle before it returns. AsyncTasks run inline, so
 * the network work a click starts is done when the assertion runs.
 */
package com.norratia.android.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.SdkTestBase;
import com.norratia.android.share.NorratiaAccount;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.ui.NorratiaActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import sdk.shared.res.util.ResourceLookup;

/** Sign in, create profile, account settings, edit profile, web pages and log out, from the Profile tab. */
public class AccountJobsTest extends SdkTestBase {
    /**
     * Set by openProfile, so openProfile (or openSettings) must run before the helpers that read
     * fragments from it; after controller.recreate it has to be taken again from controller.
     */
    private NorratiaActivity activity;

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so a task started by a click has finished
        // its background part by the time performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before any screen opens, so any code that reads ANDROID_ID during the test gets this
        // fixed value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev6");
    }

    private void upload(String token) throws Exception {
        // Makes two calls: POST /videos creates the record and returns video_id, then PUT to its
        // /file sends the data. A null token uploads with no account; in the sign-in test the
        // profile counts one video before sign-in and alice1's two after it.
        api("PUT", "/videos/" + api("POST", "/videos", token, "{}").get("video_id").getAsString() + "/file", token, "data");
    }

    private JsonObject createUser(String name) throws Exception {
        return api("POST", "/account/create", null, "{\"username\":\"" + name + "\",\"password\":\"secret1\",\"email\":\""
                + name + "@example.com\"}");
    }

    private static String token(JsonObject r) {
        return r.get("auth_token").getAsString();
    }

    /** Stores the account as the sign-in screen does. */
    private String signedIn(String name) throws Exception {
        JsonObject r = createUser(name);
        // commit writes synchronously, so all three values are stored before the activity opens
        // and reads them.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", name).putString("NorratiaAuthToken", token(r))
                .putString("NorratiaUserModel", r.get("user").toString()).commit();
        return token(r);
    }

    private Fragment topFragment() {
        // Whatever fragment fills rootViewContainer counts as the current screen; SignInFragment,
        // WebFragment and the settings screens are all found here.
        return activity.getFragmentManager().findFragmentById(ResourceLookup.getIdentifier("id", "rootViewContainer"));
    }

    private View top() {
        return topFragment().getView();
    }

    private View openProfile() {
        activity = open(NorratiaActivity.DEFAULT_MODE); // the Profile tab is the third
        ((ViewGroup) find(top(), "tabbar_items")).getChildAt(2).performClick();
        idle();
        // The pager keeps every page as a child, so the page that is showing is found by its
        // visibility.
        return profilePage();
    }

    private View profilePage() {
        ViewGroup pager = find(top(), "pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns the first visible child; tab switches hide the other pages, so this is the
            // selected tab's page, or null if none is visible.
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    private View openSettings() {
        // Settings becomes the top fragment, so top() is read after the click rather than reusing
        // the profile view.
        click(openProfile(), "profileSettings");
        return top();
    }

    /** The screen's back button; a web page has none, so the back stack is popped. */
    private View back() {
        // The current screen's view is returned afterwards, which lets calls chain, as in
        // row(back(), 0, 2).
        View button = find(top(), "header_back");
        if (button != null) button.performClick();
        else activity.getFragmentManager().popBackStackImmediate();
        idle();
        return top();
    }

    private static void click(View root, String id) {
        find(root, id).performClick();
        idle();
    }

    /**
     * Sets the text without any focus change, so checks that run when a field is left do not fire;
     * leave is the helper that fires them.
     */
    private static void type(View root, String id, String text) {
        ((TextView) find(root, id)).setText(text);
    }

    /** Types into the field, then leaves it. */
    private static String leave(View root, String id, String text) {
        View field = find(root, id);
        type(root, id, text);
        // Calls the focus listener directly with hasFocus false, then reads the field's error
        // back; the result is null when the value passed.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle();
        return error(root, id);
    }

    private static String error(View root, String id) {
        CharSequence e = ((TextView) find(root, id)).getError();
        return e == null ? null : e.toString();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String s(String name) {
        return ResourceLookup.getString(name);
    }

    private static AlertDialog dialog() {
        // Returns the dialog most recently shown by any screen, so each assertion reads whichever
        // dialog the last action opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void offline() {
        // With a null active network every later request in the test sees no connection, because
        // nothing restores it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Row's texts: 0 the network, 1 the username; the button is the row's third child. */
    private static View row(View settings, int row, int line) {
        ViewGroup r = (ViewGroup) ((ViewGroup) find(settings, "settings_items")).getChildAt(row);
        return line < 2 ? ((ViewGroup) r.getChildAt(1)).getChildAt(line) : r.getChildAt(2);
    }

    @Test
    public void signInStoresTheAccountAndTellsTheScreens() throws Exception {
        JsonObject alice = createUser("alice1");
        // bobby1 follows alice1, which gives her the single notification that the badge counts
        // after sign-in.
        api("POST", "/users/" + alice.getAsJsonObject("user").get("id").getAsString() + "/follow", token(createUser("bobby1")), null);
        // One upload has no account and two belong to alice1, so the profile reads "1 Video"
        // before sign-in and 2 after it.
        upload(null);
        upload(token(alice));
        upload(token(alice));
        View profile = openProfile();
        assertEquals("1 Video", text(find(profile, "videosCount")) + " " + text(find(profile, "videosText")));
        click(profile, "signIn");
        type(top(), "username", "alice1");
        type(top(), "password", "secret1");
        click(top(), "signIn");
        assertEquals("alice1", NorratiaAccount.getStoredUser().username);
        // The token that was stored must open a server session for the same user.
        assertEquals("alice1", api("GET", "/account/session", NorratiaAccount.getAuthToken(), null).get("username").getAsString());
        // Signing in while the device holds a video with no account brings up the unclaimed-videos
        // message.
        assertEquals(s("norratiaUnclaimedVideosMessage"), message());
        assertEquals("1", text(find(top(), "tabbar_notifs")));
        assertEquals("alice1", text(find(profilePage(), "username")));
        assertEquals("2", text(find(profilePage(), "videosCount")));
    }

    @Test
    public void signInErrors() throws Exception {
        createUser("alice1");
        click(openProfile(), "signIn");
        View signIn = top();
        // Submitting both fields empty puts an error on each of them.
        click(signIn, "signIn");
        assertEquals(s("norratiaUsernameEnter"), error(signIn, "username"));
        assertEquals(s("norratiaPasswordEnter"), error(signIn, "password"));

        type(signIn, "username", "alice1");
        type(signIn, "password", "wrong1");
        click(signIn, "signIn");
        assertEquals(s("norratiaInvalidUsernameOrPassword"), message());
        assertNull(NorratiaAccount.getAuthToken());

        // With no server URL the request fails and the message is the internet-check one; being
        // offline instead gives the norratiaNoConnection title below.
        SdkState.setServerUrl(null);
        click(signIn, "signIn");
        assertEquals(s("norratiaCheckInternetConnection"), message());

        offline();
        click(signIn, "signIn");
        assertEquals(s("norratiaNoConnection"), title());
        // Every failure leaves the sign-in screen on top.
        assertTrue(topFragment() instanceof SignInFragment);
    }

    @Test
    public void createProfileCreatesTheAccountAndSignsIn() throws Exception {
        upload(null);
        click(openProfile(), "createProfile");
        View form = top();
        type(form, "username", "carol1");
        type(form, "password", "secret1");
        type(form, "email", "carol@example.com");
        click(form, "createProfile");
        // A confirmation naming the e-mail comes before the account is created, and yes() confirms
        // it.
        assertTrue(message().contains("carol@example.com"));
        yes();
        assertEquals("carol1", NorratiaAccount.getStoredUser().username);
        assertEquals("carol1", text(find(profilePage(), "username")));
        // The device's unowned upload is not counted toward the new profile, so it shows 0.
        assertEquals("0", text(find(profilePage(), "videosCount")));
        // The server accepts the new password, which proves the form sent it.
        assertTrue(api("POST", "/account/signin", null, "{\"username\":\"carol1\",\"password\":\"secret1\"}").has("auth_token"));
    }

    @Test
    public void createProfileFieldRulesRefusalsAndLinks() throws Exception {
        createUser("taken1");
        click(openProfile(), "createProfile");
        View form = top();
        click(form, "createProfile");
        assertEquals(s("norratiaUsernameEnter"), error(form, "username"));
        assertEquals(s("norratiaEmailEnter"), error(form, "email"));
        // The username bounds put four characters below the minimum and sixteen above the maximum.
        assertEquals(s("norratiaUsernameMinCharacters"), leave(form, "username", "abcd"));
        assertEquals(s("norratiaUsernameMaxCharacters"), leave(form, "username", "abcdefghijklmnop"));
        // The taken check asks the server when the field is left, and its text comes from the
        // server rather than a resource.
        assertEquals("That username is taken", leave(form, "username", "taken1"));
        assertNull(leave(form, "username", "fresh1"));
        // A five-character password is below the minimum.
        assertEquals(s("norratiaPasswordMinCharacters"), leave(form, "password", "12345"));
        type(form, "password", "secret1");
        assertEquals(s("norratiaEmailInvalid"), leave(form, "email", "nope"));
        assertEquals("That e-mail address is already used", leave(form, "email", "taken1@example.com"));

        // Create is pressed while the e-mail is already used; after the confirmation the server
        // refuses it, the server's text appears in a dialog, and the button is enabled again.
        click(form, "createProfile");
        yes();
        assertEquals("That e-mail address is already used", message());
        assertTrue(find(form, "createProfile").isEnabled());
        // An OK answer without the account is a failure too.
        type(form, "email", "fresh1@example.com");
        ((HttpServer) ReflectionHelpers.getField(server, "server")).createContext("/account/create", x -> {
            // This replacement handler for /account/create is reached through the base's server by
            // reflection, and it answers 200 with only a status, with no user or token.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("{\"status\":{\"status_code\":0}}".getBytes());
            x.close();
        });
        click(form, "createProfile");
        yes();
        assertEquals(s("norratiaProfileErrorMessage"), message());

        TextView blurb = find(form, "privacyAndTerms");
        // Clicking the first URL span of the terms text opens its address in WebFragment.
        URLSpan[] links = ((Spanned) blurb.getText()).getSpans(0, blurb.length(), URLSpan.class);
        links[0].onClick(blurb);
        idle();
        assertTrue(topFragment() instanceof WebFragment);
        assertEquals(links[0].getURL(), shadowOf((WebView) find(top(), "webView")).getLastLoadedUrl());
    }

    @Test
    public void accountSettingsListsLinkedAccountsSignsOutOfOneAndSetsVoiceOverlay() throws Exception {
        signedIn("alice1");
        SdkState.setVoiceOverlaySupported(true);
        // A stored Twitter token and username make the Twitter row show as linked.
        Norratia.getSharedPreferences().edit().putString("twitter_token", "t").putString("TwitterUsername", "tweeter").commit();
        View settings = openSettings();
        assertEquals("alice1", text(row(settings, 0, 1)));
        assertEquals("Twitter tweeter", text(row(settings, 2, 0)) + " " + text(row(settings, 2, 1)));
        assertEquals(View.VISIBLE, find(settings, "editProfileLayout").getVisibility());

        // Row 2's button asks whether to sign out of Twitter.
        row(settings, 2, 2).performClick();
        idle();
        // The question outlives a re-creation of the screen.
        controller.recreate();
        // After recreate both activity and the settings view must be taken again, and the dialog
        // must still be showing and still act on yes().
        activity = controller.get();
        idle();
        for (Fragment f : activity.getFragmentManager().getFragments()) if (f instanceof AccountSettingsFragment) settings = f.getView();
        assertEquals(s("norratiaConfirmTwitterSignOut"), title());
        yes();
        assertNull(TwitterShare.getStoredToken());
        // Once the token is cleared the row reads no linked account and its button offers sign-in.
        assertEquals(s("norratiaNoAccountLinked"), text(row(settings, 2, 1)));
        assertEquals(s("norratiaSignIn"), text(row(settings, 2, 2)));

        // Turning the overlay on asks for confirmation first, while turning it off below does not.
        click(settings, "voice_overlay_button");
        yes();
        assertEquals(s("norratiaOn"), text(find(settings, "voice_overlay_status_text")));
        assertEquals(s("norratiaDisable"), text(find(settings, "voice_overlay_button")));
        click(settings, "voice_overlay_button");
        assertEquals(s("norratiaOff"), text(find(settings, "voice_overlay_status_text")));
        // When the device stops supporting voice overlay, the button shows a dialog and the
        // setting stays off.
        SdkState.setVoiceOverlaySupported(false);
        click(settings, "voice_overlay_button");
        assertEquals(s("norratiaVoiceOverlayDisabled"), title());
        assertFalse(SdkState.isVoiceOverlayEnabled());
    }

    @Test
    public void logOutEndsTheSessionAndTellsTheScreens() throws Exception {
        String token = signedIn("alice1");
        upload(token);
        View settings = openSettings();
        row(settings, 0, 2).performClick();
        idle();
        assertEquals(s("norratiaConfirmNorratiaSignOut"), title());
        yes();
        // The old token no longer opens a session; the server answers with status code 1002.
        assertEquals(1002, api("GET", "/account/session", token, null).getAsJsonObject("status").get("status_code").getAsInt());
        // Both the token and the stored user are removed.
        assertFalse(Norratia.getSharedPreferences().contains("NorratiaAuthToken") || NorratiaAccount.getStoredUser() != null);
        assertEquals(s("norratiaSignIn"), text(row(settings, 0, 2)));
        assertEquals(View.GONE, find(settings, "editProfileLayout").getVisibility());
        row(settings, 0, 2).performClick();
        idle();
        assertTrue(topFragment() instanceof SignInFragment);
        // Two backs leave sign-in and then settings. The profile then shows 0 videos even though
        // alice1 uploaded one, because no account is signed in.
        back();
        back();
        assertEquals("0", text(find(profilePage(), "videosCount")));
    }

    @Test
    public void editProfileChangesEmailTaglineAndPassword() throws Exception {
        String token = signedIn("alice1");
        click(openSettings(), "editProfileLayout");
        click(top(), "changeEmailLayout");
        // The edit screen starts out holding the current e-mail.
        assertEquals("alice1@example.com", text(find(top(), "newValue")));
        type(top(), "newValue", "alice@new.example");
        click(top(), "save");
        // Saving updates the stored user and the server alike, then returns to
        // EditProfileFragment.
        assertEquals("alice@new.example", NorratiaAccount.getStoredUser().email);
        assertEquals("alice@new.example", api("GET", "/account/session", token, null).get("email").getAsString());
        assertTrue(topFragment() instanceof EditProfileFragment);

        click(top(), "changeTaglineLayout");
        type(top(), "newValue", "Hello there");
        click(top(), "save");
        assertEquals("Hello there", NorratiaAccount.getStoredUser().tagline);

        click(top(), "changePasswordLayout");
        View edit = top();
        type(edit, "currentValue", "wrong1");
        type(edit, "newValue", "newpass1");
        click(edit, "save");
        // A wrong current password is refused with the server's own message.
        assertEquals("The current password is wrong", message());
        type(edit, "currentValue", "secret1");
        click(edit, "save");
        assertTrue(api("POST", "/account/signin", null, "{\"username\":\"alice1\",\"password\":\"newpass1\"}").has("auth_token"));
    }

    @Test
    public void webPagesLoadWithProgressOrSayOffline() throws Exception {
        click(openSettings(), "termsOfServiceLayout");
        WebView web = find(top(), "webView");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/legal/tos/"));
        // The view with id 31415926 is attached to the WebView after the load starts, and it is
        // gone within a second of onPageFinished.
        assertNotNull(web.findViewById(31415926));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(web.findViewById(31415926));

        // With no account signed in, row 0's button opens sign-in, where forgotPassword lives.
        row(back(), 0, 2).performClick();
        idle();
        click(top(), "forgotPassword");
        // The reset page is the server URL followed by /password/reset.
        assertEquals(SdkState.getServerUrl() + "/password/reset", shadowOf((WebView) find(top(), "webView")).getLastLoadedUrl());

        back();
        // Two backs leave the reset page and then sign-in, and the second back returns the
        // settings view.
        View settings = back();
        offline();
        click(settings, "privacyPolicyLayout");
        // When offline, a link to a web page shows the norratiaNoConnection dialog instead of
        // loading the page.
        assertEquals(s("norratiaNoConnection"), title());
    }
}
