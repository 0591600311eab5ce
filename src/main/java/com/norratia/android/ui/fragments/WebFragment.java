/*
 * Shows a web page in a CustomWebView with JavaScript turned on, and its arguments choose the
 * behaviour. With "url", the page loads if the network is available, under a progress indicator;
 * otherwise a no-connection dialog appears. With "callback", AuthRedirectClient replaces the
 * default WebPageClient, and close() cancels that login.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.AuthCenter;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.playback.AuthRedirectClient;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.CustomWebView;
import sdk.shared.res.util.ResourceLookup;

@SuppressLint({"ValidFragment"})
public class WebFragment extends Fragment {
    protected CustomWebView webView;

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_web"), container, false);
        this.webView = (CustomWebView) rootView.findViewById(ResourceLookup.getIdentifier("id", "webView"));
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The default client hides the progress indicator when a page finishes; a "callback"
        // argument replaces it just below.
        this.webView.setWebViewClient(new WebPageClient());
        this.webView.setBackgroundColor(ResourceLookup.getColor("norratiaActivityBackground"));
        Bundle args = getArguments();
        // A channel's web login follows the provider's pages until the redirect to its callback.
        if (args != null && args.containsKey("callback")) {
            this.webView.setWebViewClient(new AuthRedirectClient(args, getActivity()));
        }
        if (args != null && args.containsKey("url")) {
            if (ResourceLookup.isNetworkAvailable()) {
                TabBuilder.showProgress(this.webView.getWebView());
                this.webView.loadUrl(args.getString("url"));
            } else {
                new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
            }
        }
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Frees the web view along with the fragment's view, so it must not be used after this.
        this.webView.destroy();
    }

    /**
     * Gives the web view the size of the window's content area, in pixels.
     */
    public void setViewSize(int width, int height) {
        // Before onCreateView sets webView, the call does nothing.
        if (this.webView != null) {
            ViewGroup.LayoutParams params = this.webView.getLayoutParams();
            params.width = width;
            params.height = height;
            this.webView.setLayoutParams(params);
        }
    }

    /**
     * Stops the page before its window closes, so a page still loading does not act afterwards. A
     * web login closed before its redirect ends signed out.
     */
    public void close() {
        if (this.webView != null) {
            this.webView.stopLoading();
        }
        if (getArguments() != null && getArguments().containsKey("callback")) {
            AuthCenter.cancelLogin();
        }
    }

    static final class WebPageClient extends WebViewClient {
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL keeps the web view from loading any link followed from
            // a page it shows; only loadUrl calls load pages.
            return true;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            TabBuilder.hideProgress(view);
        }
    }
}
