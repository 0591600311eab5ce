/*
 * Abstract base for player screens. onCreateView inflates the player layout, keeps the video
 * container and bottom grid for subclasses, and builds a media controller anchored to the video
 * container. A touch on the root view goes through toggleControls to show or hide that controller.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.ui.views.MediaControllerView;
import com.norratia.android.ui.views.PullToRefreshGridView;
import sdk.shared.res.util.ResourceLookup;

public abstract class BasePlayerFragment extends sdk.core.common.app.BaseFragment {
    protected View rootView;
    protected FrameLayout videoContainer;
    protected PullToRefreshGridView bottomGrid;
    protected MediaControllerView mediaController;
    /**
     * Playback position for subclasses to use; it starts at 0, and this class neither reads nor
     * changes it.
     */
    protected int playbackPosition = 0;

    /**
     * Empty hook for subclasses to override; nothing in this class calls it.
     */
    protected void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_player"), container, false);
        this.videoContainer = (FrameLayout) this.rootView.findViewById(ResourceLookup.getIdentifier("id", "videoSurfaceContainer"));
        this.bottomGrid = (PullToRefreshGridView) this.rootView.findViewById(ResourceLookup.getIdentifier("id", "intermediateBottom"));
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint({"ClickableViewAccessibility"})
            public final boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, so one tap flips the controller once and not again on
                // move or up; returning true for every event keeps the whole gesture on the root
                // view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BasePlayerFragment.this.toggleControls();
                }
                return true;
            }
        });
        this.mediaController = new MediaControllerView(getActivity());
        this.mediaController.setAnchorView(this.videoContainer);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Relies on mediaController, which onCreateView creates before it returns the view, so a touch
     * on that view finds it set.
     */
    protected final void toggleControls() {
        if (this.mediaController.isShowing()) {
            this.mediaController.hide();
        } else {
            this.mediaController.show(0);
        }
    }
}
