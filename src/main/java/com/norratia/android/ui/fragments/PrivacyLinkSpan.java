/*
 * A URLSpan whose click opens its stored URL through TabBuilder.showWebPage on the fragment's host
 * activity, replacing URLSpan's default of launching a view intent.
 */
package com.norratia.android.ui.fragments;

import android.text.style.URLSpan;
import android.view.View;

import com.norratia.android.ui.util.TabBuilder;

final class PrivacyLinkSpan extends URLSpan {
  private CreateProfileFragment fragment;

  PrivacyLinkSpan(CreateProfileFragment fragment, String url) {
    super(url);
    this.fragment = fragment;
  }

  public void onClick(View widget) {
    TabBuilder.showWebPage(fragment.getHostActivity(), getURL());
  }
}
