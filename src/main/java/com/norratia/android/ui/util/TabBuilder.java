/*
 * Collects tab settings through chained setters and turns them into a NorratiaTab whose display
 * view is laid out for orientation and screen width; it also offers static view helpers used
 * around those tabs. showFragment pushes fragments onto the back stack, and the back button wired
 * by bindHeader pops it. showWebPage builds a web fragment on top of showFragment. showProgress
 * and hideProgress share one overlay, found by its fixed view id.
 */
package com.norratia.android.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.fragments.WebFragment;
import com.norratia.android.ui.playback.WatchWebViewClient;
import com.norratia.android.ui.views.CustomWebView;
import com.norratia.android.ui.views.NorratiaTab;
import sdk.shared.res.util.ResourceLookup;

import java.util.Locale;

/**
 * Fluent builder for a NorratiaTab, plus static helpers for headers, fragments, web pages and the
 * progress overlay. The activity must be set before build and before setPaddingDp.
 */
public class TabBuilder {
    /**
     * These are the defaults build uses when a setter is not called: share type, the upper-cased
     * share label, no internet need, index 0 and text display.
     */
    private NorratiaTab.TabType tabType = NorratiaTab.TabType.SHARE;
    /**
     * The default label is the norratiaShare string upper-cased with the English locale.
     */
    private String tabText = ResourceLookup.getString("norratiaShare").toUpperCase(Locale.ENGLISH);
    private boolean requiresInternet = false;
    private int index = 0;
    /**
     * Package-private so AutoSizeTextView can use it for unit conversions; build returns null
     * while it is null.
     */
    Activity activity = null;
    private DisplayMode displayMode = DisplayMode.TEXT;
    private int unusedCount = 0;
    /**
     * Stored in pixels by setPaddingDp; build truncates it to int.
     */
    private float padding = 0.0F;

    /**
     * The back button acts only when the view's context is an Activity, and other contexts ignore the
     * click. When the header exists, its header_text and header_back children must exist too.
     */
    public static void bindHeader(final View root, String text) {
        // A single listener for the back button; a press pops the activity's top back-stack entry,
        // such as one pushed by showFragment.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Uses the clicked view's context, not the root passed in, to find the activity.
                if (view.getContext() instanceof Activity) {
                    Activity activity = (Activity) view.getContext();
                    activity.getFragmentManager().popBackStack();
                }
            }
        };
        // A root without a header view is left unchanged and the listener is dropped.
        View headerView = root.findViewById(ResourceLookup.getIdentifier("id", "header"));
        if (headerView != null) {
            TextView headerText = (TextView) headerView.findViewById(ResourceLookup.getIdentifier("id", "header_text"));
            headerText.setText(text);
            ImageView backButton = (ImageView) headerView.findViewById(ResourceLookup.getIdentifier("id", "header_back"));
            backButton.setOnClickListener(listener);
        }
    }

    public static void hideHeader(View root) {
        View headerView = root.findViewById(ResourceLookup.getIdentifier("id", "header"));
        if (headerView != null) {
            // Gone, so the header and its drop shadow take no layout space. Either one may be
            // absent.
            headerView.setVisibility(View.GONE);
        }

        View headerDropShadow = root.findViewById(ResourceLookup.getIdentifier("id", "headerDropShadow"));
        if (headerDropShadow != null) {
            headerDropShadow.setVisibility(View.GONE);
        }

    }

    public static void showFragment(Activity activity, Fragment frag) {
        // A null activity shows nothing and the fragment is discarded.
        if (activity != null) {
            // puts the fragment into the root container with the open transition and adds it to the back stack
            activity.getFragmentManager().beginTransaction().replace(ResourceLookup.getIdentifier("id", "rootViewContainer"), frag).addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    public static void showWebPage(Activity activity, String url) {
        // The url travels in the arguments bundle under "url", which is set before showFragment
        // commits, and onCreateView loads a page only when that key is present.
        WebFragment fragment = new WebFragment() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View actionView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_web"), container, false);
                webView = (CustomWebView) actionView.findViewById(ResourceLookup.getIdentifier("id", "webView"));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WatchWebViewClient());
                webView.setBackgroundColor(ResourceLookup.getColor("norratiaLegalBackground"));
                Bundle bundle = getArguments();
                if (bundle != null && bundle.containsKey("url")) {
                    // Without a network the page is not loaded; a NoConnectionDialog is shown on
                    // the hosting activity instead and the web view stays empty.
                    if (!ResourceLookup.isNetworkAvailable()) {
                        NoConnectionDialog fragment = new NoConnectionDialog();
                        FragmentManager manager = getActivity().getFragmentManager();
                        fragment.show(manager, null);
                    } else {
                        // The progress overlay goes over the inner web view before loading starts;
                        // showProgress itself checks the network a second time.
                        TabBuilder.showProgress(webView.getWebView());
                        webView.loadUrl(bundle.getString("url"));
                    }
                }

                return actionView;
            }
        };
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        fragment.setArguments(arguments);
        showFragment(activity, fragment);
    }

    public TabBuilder setTabType(NorratiaTab.TabType tabType) {
        this.tabType = tabType;
        return this;
    }

    public TabBuilder setText(String str) {
        tabText = str;
        return this;
    }

    public TabBuilder setRequiresInternet(boolean internet) {
        requiresInternet = internet;
        return this;
    }

    public TabBuilder setIndex(int idx) {
        index = idx;
        return this;
    }

    public TabBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TabBuilder setPaddingDp(int dp) {
        // Dip, converted to pixels with the activity's display metrics, so the activity must
        // already be set.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.activity.getResources().getDisplayMetrics());
        return this;
    }

    /**
     * Returns null and logs when no activity is set; otherwise it copies the settings into the tab
     * and creates the tab's display view.
     */
    public NorratiaTab build() {
        NorratiaTab tab = new NorratiaTab();
        if (activity == null) {
            Norratia.Logger.debug("You must provide a context to build a tab!");
            return null;
        } else {
            tab.setType(tabType);
            tab.setText(tabText);
            tab.setRequiresInternet(requiresInternet);
            tab.setIndex(index);
            // A smallest width of 600dp or more counts as a tablet.
            boolean landscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
            // Width 0 with weight 1 gives each tab an equal share of a horizontal LinearLayout
            // row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
            if (displayMode == DisplayMode.IMAGE) {
                ImageView imageView = new ImageView(activity);
                // Resource 0 sets no image, leaving only the selector background.
                imageView.setImageResource(0);
                imageView.setBackgroundResource(ResourceLookup.getIdentifier("drawable", "norratia_tab_background_selector"));
                imageView.setLayoutParams(layoutParams);
                // A phone held in landscape gets the padding left and right; every other case gets
                // it top and bottom. Example: setPaddingDp(8) at density 2 stores 16, so a
                // landscape phone gets 16px on each side.
                if (landscape && !tablet) {
                    imageView.setPadding((int) padding, 0, (int) padding, 0);
                } else {
                    imageView.setPadding(0, (int) padding, 0, (int) padding);
                }

                tab.setDisplayView(imageView);
            } else if (displayMode == DisplayMode.TEXT) {
                // The AutoSizeTextView replaces this text size on its first measure, so the
                // resource size set here acts as an upper bound.
                TextView textView = new AutoSizeTextView(this, activity);
                Typeface typeFace = FontLoader.getTypeface(FontLoader.FontWeight.REGULAR);
                // The label is upper-cased again with the US locale, so a lower-case label from
                // setText still shows in capitals.
                textView.setText(tab.getText().toUpperCase(Locale.US));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(ResourceLookup.getColor("norratiaTabbarTextColor"));
                // In pixels, so the dimension is used as already resolved.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceLookup.getDimension("norratiaTabItemTextSize"));
                textView.setTypeface(typeFace);
                textView.setBackgroundResource(ResourceLookup.getIdentifier("drawable", "norratia_tab_background_selector"));
                textView.setLayoutParams(layoutParams);
                tab.setDisplayView(textView);
            }

            return tab;
        }
    }

    public static void showProgress(final ViewGroup root) {
        // 31415926 is the view id of the progress overlay
        if (root != null && root.findViewById(31415926) == null && ResourceLookup.isNetworkAvailable()) {
            Context context = root.getContext();
            ProgressBar progressBar = new ProgressBar(context);
            // The spinner is 48dp square, centred in a frame that fills the root.
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(ResourceLookup.dpToPx(48, context), ResourceLookup.dpToPx(48, context), Gravity.CENTER));
            Drawable progressDrawable = ResourceLookup.getDrawable("norratia_indeterminate_progress");
            progressBar.setIndeterminateDrawable(progressDrawable);
            final FrameLayout backgroundFrame = new FrameLayout(root.getContext());
            backgroundFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            backgroundFrame.addView(progressBar);
            backgroundFrame.setId(31415926);
            // Returning true consumes every touch, so views under the overlay get no input while
            // it is shown.
            backgroundFrame.setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Starts invisible and fades in over 100 ms once added.
            backgroundFrame.setAlpha(0.0F);
            backgroundFrame.animate().alpha(1.0F).setDuration(100L);
            root.addView(backgroundFrame);
        }

    }

    public static void hideProgress(final ViewGroup root) {
        // A null root, or one without the overlay, is ignored.
        if (root != null) {
            View overlay = root.findViewById(31415926);
            if (overlay != null) {
                // Fades out over 200 ms and hands root and overlay to a ProgressHideListener set
                // as the fade's listener; until the overlay leaves the root, showProgress adds no
                // other overlay.
                ViewPropertyAnimator fadeOut = overlay.animate().alpha(0.0F).setDuration(200L);
                fadeOut.setListener(new ProgressHideListener(root, overlay));
            }
        }

    }

    /**
     * How build() draws a tab: an image, or its text label.
     */
    public enum DisplayMode {
        IMAGE,
        TEXT
    }
}
