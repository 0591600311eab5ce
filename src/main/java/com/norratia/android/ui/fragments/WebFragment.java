package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.CustomWebView;
import shared.android.util.ResourceHelper;

@SuppressLint({"ValidFragment"})
public class WebFragment extends a.a.a.a.KC_e {
    protected CustomWebView webView;

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceHelper.getId("layout", "z_norratia_fragment_web"), container, false);
        this.webView = (CustomWebView) rootView.findViewById(ResourceHelper.getId("id", "webView"));
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebPageClient());
        this.webView.setBackgroundColor(ResourceHelper.getColor("norratiaActivityBackground"));
        Bundle args = g();
        // Loads only when a "url" argument is present, and only with a network connection.
        // Otherwise the dialog is shown and nothing is loaded.
        if (args != null && args.containsKey("url")) {
            if (ResourceHelper.isNetworkAvailable()) {
                TabBuilder.showLoading(this.webView.getWebView());
                this.webView.loadUrl(args.getString("url"));
            } else {
                new NoConnectionDialog().show(h().getFragmentManager(), null);
            }
        }
        return rootView;
    }

    @Override
    public final void e() {
        super.e();
        // The web view is destroyed here, so it must not be used after this method.
        this.webView.destroy();
    }

    static final class WebPageClient extends WebViewClient {
        /**
         * Returning true stops the WebView from following any navigation the page starts, so only
         * the URL passed in the arguments is ever shown.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Removes the spinner added in a() once the page finishes loading.
            TabBuilder.hideLoading(view);
        }
    }
}
