package com.norratia.android.ui.fragments;

import android.view.View;

import com.norratia.android.server.data.types.SortOrder;

import sdk.core.common.app.HostActivity;

/**
 * Applies the chosen feed type and closes the picker.
 */
final class FeedFilterClickListener implements View.OnClickListener {
  private FeedFilterFragment fragment;
  private SortOrder filter;

  FeedFilterClickListener(FeedFilterFragment fragment, SortOrder filter) {
    this.fragment = fragment;
    this.filter = filter;
  }

  @Override
  public void onClick(View view) {
    // Stored in a static field, so it is shared by every VideoFeedFragment. Popping the back
    // stack returns to the screen below.
    VideoFeedFragment.defaultFeedType = filter;
    HostActivity hostActivity = fragment.getHostActivity();
    hostActivity.getFragmentManager().popBackStackImmediate();
  }
}
