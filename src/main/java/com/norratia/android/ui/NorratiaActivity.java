/*
 * Hosts the main tabs fragment full-screen, with no title bar and a fixed orientation. On first
 * creation the orientation comes from Norratia. On re-creation the SDK state, key, secret, app
 * name and orientation are restored from the bundle that onSaveInstanceState filled. If any setup
 * step throws, a warning reports how far setup got and the activity finishes. onDestroy cancels
 * Picasso requests tagged with this activity and reports the view as gone.
 */
package com.norratia.android.ui;

import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.ViewEvents;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.ui.fragments.MainTabsFragment;

/**
 * Root activity hosting the main tabs fragment.
 */
public class NorratiaActivity extends HostActivity {
    public static final int DEFAULT_MODE = 0;
    public static final int WATCH_ONLY_MODE = 1;

    /**
     * Orientation requested for this window, kept so onSaveInstanceState can carry it across
     * re-creation.
     */
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Counts completed setup stages for the failure warning; for example, an exception in
        // setContentView logs progress = 4, after the restore, window feature, font and flag
        // steps.
        int progress = 0;
        try {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                // Activity is being re-created, restore state.
                SdkState.init(this);
                Norratia.initKeyAndSecret(savedInstanceState.getString("dev_key"), savedInstanceState.getString("dev_secret"), savedInstanceState.getString("app_name"));
                orientation = savedInstanceState.getInt("orientation", 0);
            } else {
                orientation = Norratia.getActivityOrientation();
            }
            progress++;

            // Must come before setContentView, which runs later in this method, because Android
            // rejects window features requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress++;

            setRequestedOrientation(orientation);

            FontLoader.setFont("SANS_SERIF", "proximanova_light.otf");
            progress++;

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progress++;

            setContentView(ResourceLookup.getIdentifier("layout", "z_norratia_activity"));

            MainTabsFragment mainTabsFragment = new MainTabsFragment();
            getFragmentManager().beginTransaction()
                    .add(ResourceLookup.getIdentifier("id", "rootViewContainer"), mainTabsFragment)
                    .commit();

            if (savedInstanceState != null) {
                Norratia.notifyViewDidAppear();
            }
            progress++;

            ViewEvents.record(1);
        } catch (Exception e) {
            Norratia.Logger.warn("NorratiaActivity", "There was an error in onCreate, progress = " + progress);
            e.printStackTrace();

            // Close the activity if setup failed.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate's restore branch, or the key, secret and
        // app name come back null.
        outState.putInt("orientation", orientation);
        outState.putString("dev_key", SdkState.getDevKey());
        outState.putString("dev_secret", SdkState.getDevSecret());
        outState.putString("app_name", SdkState.getAppName());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(getApplicationContext()).cancelTag(this);
        Norratia.notifyViewDidDisappear();
    }
}
