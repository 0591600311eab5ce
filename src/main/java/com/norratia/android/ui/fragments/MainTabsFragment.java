/*
 * Builds the main tabbed screen. onCreateView takes the mode and starting tab from saved state or
 * the launching intent, then inflates the layout and wires the tab bar, the back and filter
 * buttons, the notification area and a pager whose adapter makes one page fragment per tab. Taps
 * on the tab bar move the pager through onTabSelected, and page changes update the tab bar and
 * filter button through onPageSelected, so both keep the same index. The fragment listens to the
 * auth center and rebuilds the notification area on each sign-in change; BadgeCountTask reports
 * the unread count through onCountLoaded or onFailure.
 */
package com.norratia.android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.share.AuthStore;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.ui.playback.FilterTouchListener;
import com.norratia.android.ui.playback.KeyboardOffsetListener;
import com.norratia.android.ui.task.BadgeCountTask;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.NotificationListener;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.NorratiaTab;
import com.norratia.android.ui.views.NorratiaTabBar;
import sdk.shared.res.util.ResourceLookup;

/**
 * Hosts the tab bar and a pager of share, watch and profile pages. The notification area is active
 * only while signed in to Norratia.
 */
public final class MainTabsFragment extends sdk.core.common.app.BaseFragment implements ViewPager.OnPageChangeListener, AuthListener, BadgeCountTask.BadgeCountListener, NotificationListener {
    private TabPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private View notifContainer;
    private TextView notifBadge;
    private NorratiaTabBar tabBar;
    private View rootView;
    private KeyboardOffsetListener keyboardListener;
    /**
     * Sets the page count in TabPagerAdapter: DEFAULT_MODE gives 3 pages, WATCH_ONLY_MODE gives 2.
     */
    private int mode = NorratiaActivity.DEFAULT_MODE;
    private int tabIndex = 0;
    /**
     * Counts finished setup steps for the warning in the catch; for example, a failure inside
     * inflate leaves it at 2, since it is 1 after the mode read and 2 after the layout lookup.
     */
    private int progress;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is logged with the progress count, then the activity is finished,
        // so a half-built screen is never kept.
        try {
            this.progress = 0;
            super.onActivityCreated(savedInstanceState);
            // Saved state wins over the intent, so after recreation the pager returns to the last
            // viewed page; on a fresh start tabIndex stays 0.
            if (savedInstanceState != null) {
                this.mode = savedInstanceState.getInt("mode", NorratiaActivity.DEFAULT_MODE);
                this.tabIndex = savedInstanceState.getInt("tab_index", 0);
            } else {
                Bundle extras = getActivity().getIntent().getExtras();
                this.mode = extras.getInt("mode", NorratiaActivity.DEFAULT_MODE);
            }
            this.progress++;
            int layoutId = ResourceLookup.getIdentifier("layout", "z_norratia_fragment_tab");
            this.progress++;
            this.rootView = inflater.inflate(layoutId, container, false);
            this.progress++;
            this.tabBar = new NorratiaTabBar(this, this.rootView, this.mode, this.tabIndex);
            this.rootView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_back")).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    MainTabsFragment.this.getActivity().onBackPressed();
                }
            });
            setupNotifications();
            this.rootView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_filter")).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    TabBuilder.showFragment(MainTabsFragment.this.getActivity(), new FeedFilterFragment());
                }
            });
            this.progress++;
            this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), this.tabBar, this.mode);
            this.progress++;
            this.viewPager = (CustomViewPager) this.rootView.findViewById(ResourceLookup.getIdentifier("id", "pager"));
            this.progress++;
            // A limit of 2 keeps both neighbours of the current page alive, so with at most three
            // pages every page stays built while swiping.
            this.viewPager.setOffscreenPageLimit(2);
            this.progress++;
            this.viewPager.setAdapter(this.pagerAdapter);
            this.tabBar.setTabBarListener(this);
            this.viewPager.setOnPageChangeListener(this);
            // Paired with the removeListener in onDestroyView; without that removal, auth changes
            // would keep calling a fragment whose views are gone.
            Norratia.getAuthCenter().addListener(this);
            this.viewPager.setCurrentItem(this.tabIndex);
            // The filter button is set here for the starting tab rather than left to
            // onPageSelected, so it is right even if no page change is reported.
            updateFilterVisibility(this.tabBar.get(this.tabIndex));
            // Each new view gets its own layout listener, which e() removes again. It is skipped
            // below API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.keyboardListener = new KeyboardOffsetListener(this.rootView);
                this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardListener);
            }
        } catch (Exception e) {
            Norratia.Logger.warn("NorratiaActivity", "There was an error in onCreate, progress = " + this.progress);
            e.printStackTrace();
            getActivity().finish();
        }
        return this.rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Norratia.getAuthCenter().removeListener(this);
        this.tabBar.cleanUp();
        this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", this.mode);
        // Stores the pager's current page, not tabIndex, because tabIndex holds only the starting
        // tab and is not updated on swipes.
        outState.putInt("tab_index", this.viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs at creation and again on each auth change. Signed in, it shows the container with the
     * zero-notification marker, then starts BadgeCountTask to fill in the count. Signed out, it
     * collapses the container.
     */
    private void setupNotifications() {
        this.notifBadge = (TextView) this.rootView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_notifs"));
        // mutate() gives this badge its own drawable state, so the tint does not spread to other
        // views that use the same background resource.
        this.notifBadge.getBackground().mutate().setColorFilter(ResourceLookup.getColor("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
        this.notifBadge.setTypeface(FontLoader.getTypeface(FontLoader.FontWeight.SEMIBOLD));
        this.notifContainer = this.rootView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_notifs_container"));
        if (AuthStore.getChannel(AuthStore.AuthSource.NORRATIA).isLoggedIn()) {
            setNotifContainerVisible(true);
            this.notifBadge.setVisibility(View.GONE);
            this.notifContainer.findViewById(ResourceLookup.getIdentifier("id", "tabbar_zero_notifs")).setVisibility(View.VISIBLE);
            this.notifContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    TabBuilder.showFragment(MainTabsFragment.this.getActivity(), new NotificationListFragment());
                }
            });
            this.notifContainer.setOnTouchListener(new FilterTouchListener());
            // The count comes back later in onCountLoaded or onFailure; the return skips the
            // signed-out collapse below.
            new BadgeCountTask(this).execute();
            return;
        }
        setNotifContainerVisible(false);
    }

    private void setNotifContainerVisible(boolean visible) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.notifContainer.getLayoutParams();
        if (visible) {
            // A zero width hides the container while it stays in the layout.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lp.width = 0;
        }
        this.notifContainer.setLayoutParams(lp);
    }

    @Override
    public final void onTabSelected(NorratiaTab tab) {
        // The pager then reports the change through onPageSelected, which selects the same tab in
        // the bar.
        this.viewPager.setCurrentItem(tab.getIndex());
    }

    private void updateFilterVisibility(NorratiaTab tab) {
        ImageView filterButton = (ImageView) this.rootView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_filter"));
        // findViewById returns null when the layout has no filter button, and then nothing
        // changes.
        if (filterButton != null) {
            // Only the WATCH tab shows the filter; INVISIBLE rather than GONE keeps the button's
            // space in the layout.
            if (tab.getType() == NorratiaTab.TabType.WATCH) {
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void onPageSelected(int position) {
        updateFilterVisibility(this.tabBar.get(position));
        this.tabBar.selectTab(position);
    }

    @Override
    public final void onAuthChange(String userId, boolean isSignedIn) {
        Activity activity = getActivity();
        if (activity != null) {
            // The update is posted to the UI thread, since it touches views. When getActivity() returns
            // null, the change is dropped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MainTabsFragment.this.setupNotifications();
                }
            });
        }
    }

    @Override
    public final void onUsernameUpdate(String username) {
    }

    /**
     * Example: a count of 5 shows the badge with CountFormatter's text for 5 and hides the zero
     * marker; a count of 0 or less hides the badge and shows the marker.
     */
    @Override
    public final void onCountLoaded(int count) {
        setNotifContainerVisible(true);
        if (count > 0) {
            this.notifBadge.setText(CountFormatter.formatCount(count));
            this.notifBadge.setVisibility(View.VISIBLE);
            this.notifContainer.findViewById(ResourceLookup.getIdentifier("id", "tabbar_zero_notifs")).setVisibility(View.GONE);
            return;
        }
        this.notifBadge.setVisibility(View.GONE);
        this.notifContainer.findViewById(ResourceLookup.getIdentifier("id", "tabbar_zero_notifs")).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onFailure() {
        // A failed lookup is shown as zero, so the area shows the zero marker and no number.
        onCountLoaded(0);
    }

    /**
     * Makes one page fragment per position from the tab type at that index; FragmentPagerAdapter
     * calls getItem only for a page that has no fragment yet.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter {
        private NorratiaTabBar tabBar;
        private int mode = NorratiaActivity.DEFAULT_MODE;

        public TabPagerAdapter(FragmentManager fragmentManager, NorratiaTabBar tabBar, int mode) {
            super(fragmentManager);
            this.tabBar = tabBar;
            this.mode = mode;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            // A type outside these three cases leaves fragment as null.
            switch (this.tabBar.get(position).getType()) {
                case SHARE:
                    fragment = new ShareFragment();
                    break;
                case WATCH:
                    fragment = new VideoFeedFragment();
                    break;
                case PROFILE:
                    fragment = new VideoListFragment(null);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public final int getCount() {
            // Any mode other than the two known ones gives 0 pages, leaving the pager empty.
            if (this.mode == NorratiaActivity.DEFAULT_MODE) {
                return 3;
            }
            if (this.mode == NorratiaActivity.WATCH_ONLY_MODE) {
                return 2;
            }
            return 0;
        }
    }
}
