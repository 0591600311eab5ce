/*
 * Shows the edit-profile screen with a header and three tappable rows, for email, password and
 * tagline. Each row's click builds an EditFieldFragment for the matching AccountFieldUpdateTask
 * field type and hands it to TabBuilder.showFragment on the host activity, so the actual editing
 * happens on that next screen. Every row also gets its own FilterTouchListener, set alongside the
 * click listener.
 */
package com.norratia.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.playback.FilterTouchListener;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.task.AccountFieldUpdateTask;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

public final class EditProfileFragment extends BaseFragment {
  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_edit_profile"), container, false);

    TabBuilder.bindHeader(rootView, ResourceLookup.getString("norratiaEditProfile"));

    // Row views are looked up by name. Each must exist in the layout; otherwise the lookup gives
    // null and setting a listener on it throws.
    LinearLayout emailLayout = (LinearLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "changeEmailLayout"));
    emailLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EditFieldFragment editFieldFragment = new EditFieldFragment(AccountFieldUpdateTask.FieldType.EMAIL);
        TabBuilder.showFragment(getHostActivity(), editFieldFragment);
      }
    });
    // A new FilterTouchListener is built per row with no colors, unlike the picker buttons in
    // FeedFilterFragment, which pass a color pair.
    emailLayout.setOnTouchListener(new FilterTouchListener());
    LinearLayout passwordLayout = (LinearLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "changePasswordLayout"));
    passwordLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EditFieldFragment editFieldFragment = new EditFieldFragment(AccountFieldUpdateTask.FieldType.PASSWORD);
        TabBuilder.showFragment(getHostActivity(), editFieldFragment);
      }
    });
    passwordLayout.setOnTouchListener(new FilterTouchListener());
    LinearLayout taglineLayout = (LinearLayout) rootView.findViewById(ResourceLookup.getIdentifier("id", "changeTaglineLayout"));
    taglineLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EditFieldFragment editFieldFragment = new EditFieldFragment(AccountFieldUpdateTask.FieldType.TAGLINE);
        TabBuilder.showFragment(getHostActivity(), editFieldFragment);
      }
    });
    taglineLayout.setOnTouchListener(new FilterTouchListener());

    return rootView;
  }
}
