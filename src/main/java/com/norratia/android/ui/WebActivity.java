/*
 * Shows a web fragment in a window that lets touches outside it pass through and reports them. A
 * touch outside the window or the back key closes the fragment; an outside touch also finishes the
 * activity. After the first global layout, the content view's size is passed to the fragment once.
 * On first creation the fragment is made with the intent extras; on re-creation it is looked up by
 * its container id.
 */
package com.norratia.android.ui;

import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.norratia.android.ui.fragments.WebFragment;

/**
 * Activity that shows a web fragment.
 */
public class WebActivity extends HostActivity {
    WebFragment webFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not-touch-modal lets touches outside the window reach windows behind it, and
        // watch-outside delivers them here as ACTION_OUTSIDE, which onTouchEvent handles.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(ResourceLookup.getIdentifier("layout", "z_norratia_activity_login"));
        View rootView = findViewById(ResourceLookup.getIdentifier("id", "main"));
        // A fixed id lets findFragmentById locate the restored fragment on re-creation.
        rootView.setId(12321);

        final View content = findViewById(android.R.id.content);
        ViewTreeObserver observer = content.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = content.getViewTreeObserver();
                // Removing the listener first sends the size only once; it runs after onCreate
                // returns, by which time either branch below has set webFragment.
                obs.removeOnGlobalLayoutListener(this);
                webFragment.setViewSize(content.getWidth(), content.getHeight());
            }
        });

        if (savedInstanceState != null) {
            // The fragment manager has put the fragment back into its container.
            webFragment = (WebFragment) getFragmentManager().findFragmentById(rootView.getId());
            return;
        }

        // give the fragment the argument passed to the activity
        webFragment = new WebFragment();
        webFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction()
                .add(rootView.getId(), webFragment)
                .commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            webFragment.close();
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        webFragment.close();
        super.onBackPressed();
    }
}
