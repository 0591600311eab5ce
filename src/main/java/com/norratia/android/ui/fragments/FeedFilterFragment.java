/*
 * Builds a picker of feed sort orders when the view is created. Each entry of a static map from
 * sort order to string key becomes a styled button, and the order currently in
 * VideoFeedFragment.defaultFeedType is drawn in highlight colors. Taps go to
 * FeedFilterClickListener, which stores the chosen order in that shared static and returns to the
 * previous screen, so the picker itself keeps no state.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.ui.playback.FilterTouchListener;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

public final class FeedFilterFragment extends BaseFragment {
  /**
   * The values are string resource keys, resolved each time the view is built. HashMap keeps no
   * order, so buttons appear in its iteration order rather than the order of the put calls.
   */
  private static Map<SortOrder, String> feedFilterLabels = new HashMap<SortOrder, String>() {{
    put(SortOrder.FEATURED, "norratiaFeatured");
    put(SortOrder.RECENT, "norratiaRecent");
    put(SortOrder.TRENDING, "norratiaTrending");
    put(SortOrder.MOST_VIEWED, "norratiaMostViewed");
  }};

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_feed_filter"), container, false);

    LinearLayout picker = (LinearLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "feedFilterPicker"));
    // Any views from the layout are removed so that only the generated buttons remain.
    picker.removeAllViews();

    // For each type of video in the map of enums to strings, create a TextView.
    for (Map.Entry<SortOrder, String> filterLabelEntry : feedFilterLabels.entrySet()) {
      SortOrder feedType = filterLabelEntry.getKey();
      String label = filterLabelEntry.getValue();
      TextView button = new TextView(getHostActivity());

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.topMargin = ResourceLookup.dpToPx(8, getHostActivity());
      button.setLayoutParams(layoutParams);

      button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      int basePadding = ResourceLookup.dpToPx(8, getHostActivity());
      // The sides get twice the vertical padding: 8dp becomes 16dp left and right, and stays 8dp
      // top and bottom.
      button.setPadding(2 * basePadding, basePadding, 2 * basePadding, basePadding);
      button.setText(ResourceLookup.getString(label));
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

      button.setBackgroundResource(ResourceLookup.getIdentifier("drawable", "norratia_solid_button"));

      // If this button is currently selected, then present it as such.
      if (feedType == VideoFeedFragment.defaultFeedType) {
        button.setTextColor(Color.WHITE);
        button.setOnTouchListener(new FilterTouchListener(0xFF3F9C78, 0xFF3D8569));
        button.getBackground().setColorFilter(0xFF3F9C78, PorterDuff.Mode.MULTIPLY);
      } else {
        button.setTextColor(Color.parseColor("#37484c"));
        button.setOnTouchListener(new FilterTouchListener(Color.LTGRAY, 0xFFAAAAAA));
        button.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
      }

      button.setOnClickListener(new FeedFilterClickListener(this, feedType));

      picker.addView(button);
    }

    return rootView;
  }
}
