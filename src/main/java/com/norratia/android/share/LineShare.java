package com.norratia.android.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;
import com.norratia.android.server.model.sdk.ShareModel;

public final class LineShare extends ShareChannel {

    private static LineShare instance = null;

    private LineShare() {
    }

    static LineShare instance() {
        if (instance == null) {
            instance = new LineShare();
        }
        return instance;
    }

    @Override
    public final boolean isLoggedIn() {
        return false;
    }

    @Override
    public final void login(Context context) { }

    @Override
    public final void logout() { }

    /**
     * The message is the title, a dash separator and the video link, or the link alone without a
     * title. If no app handles the intent, a not-installed dialog is shown instead of failing.
     */
    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) {
        String uri = (share.title != null ? share.title + " - " : "") + "https://www.norratia.com/" +
                "v/" + videoId;
        Intent lineIntent = buildLineIntent(uri);
        try {
            fragment.startActivity(lineIntent);
        } catch (ActivityNotFoundException ide) {
            showInstallDialog(fragment.getHostActivity());
        }
    }

    @Override
    public final boolean isAppInstalled(Context context) {
        // The probe's text does not matter; only the scheme and path decide which activity
        // resolves.
        final Intent testIntent = buildLineIntent("test");
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities in the default category, which startActivity
        // needs for an implicit intent.
        ResolveInfo bestActivity = pm.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return bestActivity != null;
    }

    @Override
    public final void attachActivity(Activity activity) {
        // Attaching an activity only shows the dialog; no store page is opened.
        showInstallDialog(activity);
    }

    @Override
    public final String getDisplayName() {
        return "LINE";
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isDirectShare() {
        return false;
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.LINE;
    }

    private static Intent buildLineIntent(String uri) {
        Intent lineIntent = new Intent();
        lineIntent.setAction(Intent.ACTION_VIEW);
        // Uri.encode percent-encodes the whole message, including the colon and slashes of the
        // link, so it stays one path segment.
        lineIntent.setData(Uri.parse("line://msg/text/" + Uri.encode(uri)));
        lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return lineIntent;
    }

    private void showInstallDialog(final Activity origin) {
        // The dialog is built and shown on the UI thread. The neutral button has no listener, so
        // it only dismisses the dialog.
        origin.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog shareDialog = new AlertDialog.Builder(origin)
                        .setTitle(ResourceLookup.getString("norratiaLINENotFound"))
                        .setMessage(ResourceLookup.getString("norratiaInstallLINE"))
                        .setNeutralButton(ResourceLookup.getString("norratiaOk"), null)
                        .create();
                shareDialog.show();
            }
        });
    }
}
