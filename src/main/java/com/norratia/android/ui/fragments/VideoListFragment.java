/*
 * Shows a scrolling grid of videos, either for a user passed in or for the current account, with a
 * header above the grid. When no user was passed and nobody is signed in, the header is a sign-in
 * prompt; otherwise it is a profile header. setupFeed starts a VideoFeedTask that fills the shared
 * videos list, and onFeedLoaded then updates cursor, endReached, videoCount and the header. The
 * scroll listener from initGrid fetches the next page with the saved cursor once the last grid
 * item is visible. Pull-to-refresh calls reload, which clears the list and its extra views and
 * then repeats the same setupFeed, initGrid, initHeaderButtons, bindProfileHeader sequence that
 * onCreateView uses.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.share.AuthStore;
import com.norratia.android.share.NorratiaAccount;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.data.types.SortOrder;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.VideoFeedAdapter;
import com.norratia.android.ui.task.UserProfileTask;
import com.norratia.android.ui.task.VideoFeedTask;
import com.norratia.android.ui.task.VideoRequestTask;
import com.norratia.android.ui.task.VideoVisibilityTask;
import com.norratia.android.ui.views.ProfileInfoHeader;
import com.norratia.android.ui.views.PullToRefreshGridView;

import sdk.core.common.app.BaseFragment;
import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

public final class VideoListFragment extends BaseFragment implements AuthListener,
    VideoRequestTask.VideoRequestListener, UserProfileTask.UserProfileListener, VideoFeedTask.FeedLoadListener,
    VideoVisibilityTask.ActionCallback, PullToRefreshGridView.PullToRefreshListener
{
    /**
     * Adapter over the videos list; a new one is created each time initGrid runs.
     */
    VideoFeedAdapter videoAdapter;
    /**
     * The same list instance is handed to every VideoFeedTask and to the adapter. onFeedLoaded
     * never adds to it itself; it only notifies the adapter.
     */
    List<VideoModel> videos = new ArrayList<VideoModel>();

    PullToRefreshGridView videoGrid;
    /**
     * Set when a feed request starts and cleared in onFeedLoaded. While it is set, the scroll
     * listener does not start another page.
     */
    boolean loadingMore = false;
    /**
     * Set when the server total is reached, when no next cursor comes back, or on a feed error.
     * Only reload clears it.
     */
    boolean endReached = false;
    /**
     * Paging token passed to the next VideoFeedTask; null asks for the first page. setupFeed
     * resets it before a fresh load.
     */
    String cursor = null;

    /**
     * Profile being shown; null means the current account's own videos, whether signed in or not.
     */
    private UserModel user = null;

    private View signInHeader;
    private ProfileInfoHeader profileHeader;
    private TextView profileErrorHeader;

    /**
     * Total video count reported by the server (numVideos), not the number of videos loaded so
     * far.
     */
    private int videoCount = 0;

    /**
     * Progress footer, shown while more pages may follow.
     */
    private FrameLayout feedFooter;
    private TextView feedErrorFooter;
    private TextView emptyFeedFooter;

    private UserProfileTask userTask;
    private VideoFeedTask feedTask;

    /**
     * Vertical grid offset captured in onDestroyView and applied at the end of setupFeed; a fresh
     * load resets it to 0.
     */
    private int savedScrollY = 0;

    /**
     * With no user, the fragment shows the account's own videos.
     */
    public VideoListFragment() {
        this.user = null;
    }

    public VideoListFragment(UserModel user)
    {
    	this.user = user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created fragment comes through the empty constructor; the user it showed is saved.
        if (savedInstanceState != null) {
            // A null user is written by Gson as the JSON literal null and reads back as null, so
            // the account view also survives re-creation.
            user = new Gson().fromJson(savedInstanceState.getString("user"), UserModel.class);
        }
        // Paired with the removeListener call in onDestroy.
        Norratia.getAuthCenter().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("user", new Gson().toJson(user));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Kept so the next setupFeed can restore the position when the view is rebuilt.
        savedScrollY = videoGrid.getScrollY();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                ResourceLookup.getIdentifier("layout", "z_norratia_fragment_video_list"), container, false);

        if (user != null){
        	TabBuilder.bindHeader(view, user.username);
        } else {
        	TabBuilder.hideHeader(view);
        }

        videoGrid = (PullToRefreshGridView)view.findViewById(ResourceLookup.getIdentifier("id", "list"));

        // Both headers are inflated with no parent, but setupFeed adds only one of them to the
        // grid, depending on isAccountView.
        signInHeader = inflater.inflate(
                ResourceLookup.getIdentifier("layout", "z_norratia_header_signin"), null, false);
        profileHeader = (ProfileInfoHeader) inflater.inflate(
                ResourceLookup.getIdentifier("layout", "z_norratia_header_profile_details"), null, false);

        // setupFeed runs before initGrid, so header and footer views are attached to the grid
        // before the adapter is set.
        setupFeed();

        initGrid();
        initHeaderButtons();
        bindProfileHeader();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Norratia.getAuthCenter().removeListener(this);
        // Both tasks were built with this fragment as their listener, so pending ones are
        // cancelled together with the listener removal.
        if (userTask != null)
            userTask.cancel(true);
        if (feedTask != null)
            feedTask.cancel(true);
    }
    
    private void initGrid()
    {    	
        // true when the signed-in user is viewing their own videos.
        boolean ownVideos = (user == null && AuthStore.getInstance().isLoggedIn());
        // ownVideos is true only for a signed-in account view. For a passed user, or for a
        // signed-out viewer, it is false.
        videoAdapter = new VideoFeedAdapter(
                getHostActivity(), 0, videos, ownVideos, this, this);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setPullToRefreshListener(this);
        videoGrid.setMaxPullDistance(
                ResourceLookup.getDimension("norratiaRefreshMaxOverscroll"));
        videoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A page is requested only when the last visible position is the grid's last item.
                // Example: first 6 plus visible 9 equals total 15, so a load starts; with a total
                // of 16 nothing happens. The total also counts header and footer entries.
                if (loadingMore || (firstVisibleItem + visibleItemCount) != totalItemCount || endReached)
                    return;

                VideoFeedTask.FeedType feedType;
                String userId = null;
                if (user == null) {  // Use the ACCOUNT videos filter for the user viewing their own videos.
                    feedType = VideoFeedTask.FeedType.ACCOUNT;
                } else {
                    feedType = VideoFeedTask.FeedType.USER;
                    userId = user.id;
                }

                // Set before execute, so onScroll calls made during the load return early.
                loadingMore = true;
                if (feedTask != null)
                    feedTask.cancel(true);
                // Each page uses RECENT order, which is the only order onFeedLoaded handles.
                feedTask = new VideoFeedTask(videos, VideoListFragment.this, feedType, userId, SortOrder.RECENT, cursor);
                feedTask.execute();
            }
        });
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // Header cells are subtracted a full row per header. Example: 1 header, 3 columns,
                // tapped position 5 gives video index 2. A null result opens nothing.
                VideoModel video = videoAdapter.getVideo(position - videoGrid.getHeaderViewCount() * videoGrid.getNumColumns());
                if( video != null ) {
                    List<VideoModel> videoList = new ArrayList<VideoModel>();
                    videoList.add(video);
                    // The detail screen gets a list that holds only the tapped video.
                    VideoDetailFragment detail = new VideoDetailFragment(videoList, false, 0);
                    TabBuilder.showFragment(getHostActivity(), detail);
                }
            }
        });
    }

    private void initHeaderButtons() {
        Button createProfile = (Button)signInHeader.findViewById(
                ResourceLookup.getIdentifier("id", "createProfile"));
        Button signIn = (Button)signInHeader.findViewById(
                ResourceLookup.getIdentifier("id", "signIn"));

        FontLoader.FontWeight regular = FontLoader.FontWeight.REGULAR;
        Typeface tf = FontLoader.getTypeface(regular);
        // The custom font is applied only when FontLoader returned one; otherwise the layout's
        // default typeface stays.
        if (tf != null) {
            createProfile.setTypeface(tf);
            signIn.setTypeface(tf);
            TextView count = (TextView)signInHeader.findViewById(
                    ResourceLookup.getIdentifier("id", "videosCount"));
            count.setTypeface(tf);
        }

        // Count and plural label come from videoCount, which is 0 until a feed load reports a
        // total. onFeedLoaded repeats this update for the account view.
        TextView count = (TextView)signInHeader.findViewById(
                ResourceLookup.getIdentifier("id", "videosCount"));
        count.setText(CountFormatter.formatCount(videoCount));
        TextView text = (TextView)signInHeader.findViewById(
                ResourceLookup.getIdentifier("id", "videosText"));
        text.setText(ResourceLookup.getQuantityString("norratiaVideosSansCount", videoCount, videoCount));

        // mutate gives this button its own drawable state, so the color filter does not tint other
        // views that share the same background.
        createProfile.getBackground().mutate().setColorFilter(ResourceLookup.getColor("norratiaButtonActive"),
                PorterDuff.Mode.MULTIPLY);
        createProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabBuilder.showFragment(getHostActivity(), new CreateProfileFragment());
            }
        });
        signIn.getBackground().mutate().setColorFilter(ResourceLookup.getColor("norratiaButtonActive"),
                PorterDuff.Mode.MULTIPLY);
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TabBuilder.showFragment(getHostActivity(), new SignInFragment());
            }
        });
        
        // The settings icon sits in the sign-in header and opens account settings.
        ImageView settings = (ImageView)signInHeader.findViewById(ResourceLookup.getIdentifier("id","profileSettings"));
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TabBuilder.showFragment(getHostActivity(), new AccountSettingsFragment());
            }
        });
    }

    private void bindProfileHeader() {
        profileHeader.initialize();
        // For a signed-out account view no user is set. In that case the header is not in the
        // grid, because setupFeed added signInHeader instead.
        if (user == null) {
            if (AuthStore.getInstance().isLoggedIn()) {
                profileHeader.setUser(NorratiaAccount.getStoredUser());
            }
        } else {
            profileHeader.setUser(user);
        }
        // Uses the current videoCount, so a reload shows 0 until the new total arrives.
        profileHeader.setVideosCount(videoCount);
    }

    private void setupFeed() {
        // ACCOUNT is the default. Only a passed user switches the feed to USER; the signed-in view
        // keeps ACCOUNT but also sends the stored id.
        VideoFeedTask.FeedType feedType = VideoFeedTask.FeedType.ACCOUNT;
        String userId = null;
        if (isAccountView()) {  // user not logged in, viewing own videos
            videoGrid.addHeaderView(signInHeader);
        } else {
            videoGrid.addHeaderView(profileHeader);
            if (user == null) { // logged in view
                String idFound = null;
                UserModel userFound = null;
                // The stored account user may be null. Then no profile fetch starts and userId
                // stays null.
                userFound = NorratiaAccount.getStoredUser();
                if(userFound != null) {
                    idFound = userFound.id;
                    if (userTask != null)
                        userTask.cancel(true);
                    // Refreshes the account profile; onUserLoaded stores the result, and
                    // onUserFailed swaps in an error header.
                    userTask = new UserProfileTask(this, idFound);
                    userTask.execute();
                    userId = idFound;
                }
            } else {
                feedType = VideoFeedTask.FeedType.USER;
                userId = user.id;
            }
        }

        // An empty list means a fresh load from the first page with a progress footer. A non-empty
        // list, kept while only the view was rebuilt, starts no request and shows the footer only
        // when the cursor says more pages exist, so scrolling can continue.
        if (videos.size() == 0) {
            feedFooter = new FrameLayout(getHostActivity());
            feedFooter.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            feedFooter.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
            TabBuilder.showProgress(feedFooter);
            videoGrid.addFooterView(feedFooter);
            // Marked as loading before execute, so the scroll listener cannot fire a second
            // first-page request.
            loadingMore = true;
            if (feedTask != null)
                feedTask.cancel(true);
            cursor = null;
            feedTask = new VideoFeedTask(videos, this, feedType, userId, SortOrder.RECENT, cursor);
            feedTask.execute();
            // A fresh list starts at the top instead of at an old offset.
            savedScrollY = 0;
        } else {
            if (cursor != null) {
                feedFooter = new FrameLayout(getHostActivity());
                feedFooter.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
                feedFooter.setPadding(0, ResourceLookup.getDimension("norratiaWatchPadding"), 0, ResourceLookup.getDimension("norratiaWatchPadding"));
                TabBuilder.showProgress(feedFooter);
                videoGrid.addFooterView(feedFooter);
            }
            // No load is pending on this path, so pull-to-refresh is turned back on here.
            videoGrid.setRefreshable(true);
            videoAdapter.notifyDataSetChanged();
        }
        videoGrid.setScrollY(savedScrollY);
    }

    public void reload() {
        // Clearing the list makes the following setupFeed take the fresh-load path, with cursor
        // reset to null.
        videos.clear();
        videoAdapter.notifyDataSetChanged();
        endReached = false;

        // Every header and footer this fragment may have added is removed, so setupFeed can add
        // the ones for the current state. initGrid then builds a new adapter over the cleared
        // list.
        videoGrid.removeHeaderView(signInHeader);
        videoGrid.removeHeaderView(profileHeader);
        videoGrid.removeHeaderView(profileErrorHeader);
        videoGrid.removeFooterView(feedFooter);
        videoGrid.removeFooterView(feedErrorFooter);
        videoGrid.removeFooterView(emptyFeedFooter);
        setupFeed();

        initGrid();
        initHeaderButtons();
        bindProfileHeader();
    }
    
    private boolean isAccountView()
    {
        // True only when no user was passed and nobody is signed in.
        return (user == null && !AuthStore.getInstance().isLoggedIn());
    }

    @Override
    public void onRefresh(PullToRefreshGridView view) {
        // Refresh stays off until the new load ends. onFeedLoaded, onError and the
        // cached-list path of setupFeed turn it back on.
        videoGrid.setRefreshable(false);
        reload();
    }

    @Override
    public void onVideoSuccess(VideoModel removedVideo) {
        // The adapter is notified only when the video was actually in the list.
        if (videos.remove(removedVideo))
            videoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVideoFailure(VideoModel video, StatusModel status) {
        HostActivity host = getHostActivity();
        // Without a host activity, for example once detached, no dialog is shown.
        if (host == null)
            return;
        ErrorDialogBuilder error = new ErrorDialogBuilder();
        error.setMessage(ResourceLookup.getString("norratiaCouldntDeleteVideo")).setButtonText(ResourceLookup.getString("norratiaCheckInternetConnection"));
        error.show(host.getFragmentManager(), "");
    }

    @Override
    public void onFeedLoaded(VideoFeedTask task, String nextCursor, int numVideos) {
        // Every feed task started here uses RECENT, so that case is the only one handled; other
        // orders do nothing.
        switch (task.sortOrder) {
            case RECENT:
                videoAdapter.notifyDataSetChanged();
                videoGrid.setRefreshable(true);
                loadingMore = false;
                // Example: numVideos 30 with 30 loaded ends paging. With 20 loaded and a cursor
                // returned, the cursor is kept and the progress footer stays for the next scroll.
                if (videos.size() >= numVideos || nextCursor == null) {
                    nextCursor = null;
                    endReached = true;
                    videoGrid.removeFooterView(feedFooter);
                }
                cursor = nextCursor;
                // The server total drives the header count and the empty-feed check, independent
                // of how many pages have loaded.
                videoCount = numVideos;

                if (isAccountView()) {
                    TextView count = (TextView)signInHeader.findViewById(
                            ResourceLookup.getIdentifier("id", "videosCount"));
                    count.setText(CountFormatter.formatCount(videoCount));
                    TextView text = (TextView)signInHeader.findViewById(
                            ResourceLookup.getIdentifier("id", "videosText"));
                    text.setText(ResourceLookup.getQuantityString("norratiaVideosSansCount", videoCount, videoCount));
                } else {
                    profileHeader.setVideosCount(videoCount);
                }

                // With a total of 0, the check above has already removed the progress footer,
                // since 0 loaded is at least 0, so only the empty message remains.
                if (videoCount == 0) {
                    emptyFeedFooter = new TextView(getHostActivity());
                    emptyFeedFooter.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
                    emptyFeedFooter.setPadding(ResourceLookup.getDimension("norratiaWatchPadding"),
                            ResourceLookup.getDimension("norratiaWatchPadding"),
                            ResourceLookup.getDimension("norratiaWatchPadding"),
                            ResourceLookup.getDimension("norratiaWatchPadding"));
                    emptyFeedFooter.setGravity(Gravity.CENTER);
                    emptyFeedFooter.setText(ResourceLookup.getString("norratiaUserNotUploadedVideos"));
                    emptyFeedFooter.setTextColor(Color.BLACK);
                    videoGrid.addFooterView(emptyFeedFooter);
                }
                break;
        }
    }

    @Override
    public void onError(StatusModel error) {
        Norratia.Logger.info("Something when wrong when fetching profile video feed.");
        if (error != null) {
            Norratia.Logger.info("  code: " + error.status_code);
            Norratia.Logger.info("  reason: " + error.status_reason);
        }

        // Marking the end stops scroll paging after a failure; only reload clears it.
        endReached = true;
        // All three footers are removed first, so the error text is the only footer left.
        videoGrid.removeFooterView(feedFooter);
        videoGrid.removeFooterView(feedErrorFooter);
        videoGrid.removeFooterView(emptyFeedFooter);

        // Refresh is re-enabled so the user can retry by pulling.
        videoGrid.setRefreshable(true);

        feedErrorFooter = new TextView(getHostActivity());
        feedErrorFooter.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        feedErrorFooter.setPadding(ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"));
        feedErrorFooter.setGravity(Gravity.CENTER);
        feedErrorFooter.setText(ResourceLookup.getString("norratiaErrorRetrievingFeed"));
        feedErrorFooter.setTextColor(Color.BLACK);
        videoGrid.addFooterView(feedErrorFooter);
    }

    @Override
    public void onUserLoaded(UserModel u) {
        // Only the account's own view stores the fetched profile; a profile for a passed user is
        // not saved.
        if (user == null && AuthStore.getInstance().isLoggedIn()) {
            NorratiaAccount.saveUser(u);
        }
    }

    @Override
    public void onUserFailed(StatusModel error) {
        // An invalid-token status signs the account out.
        if (StatusModel.ERROR_INVALID_USER_TOKEN.equals(error))
            AuthStore.getInstance().logout();

        // Whichever header was showing is replaced by the error header.
        videoGrid.removeHeaderView(signInHeader);
        videoGrid.removeHeaderView(profileHeader);
        videoGrid.removeHeaderView(profileErrorHeader);
        videoGrid.setRefreshable(true);

        profileErrorHeader = new TextView(getHostActivity());
        profileErrorHeader.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        profileErrorHeader.setPadding(ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"),
                ResourceLookup.getDimension("norratiaWatchPadding"));
        profileErrorHeader.setGravity(Gravity.CENTER);
        profileErrorHeader.setText(ResourceLookup.getString("norratiaErrorRetrievingUserInfo"));
        profileErrorHeader.setTextColor(Color.BLACK);
        videoGrid.addHeaderView(profileErrorHeader);
    }

    @Override
    public void onSuccess(VideoVisibilityTask task, VideoModel video) {
        // The flag is set from the task's requested visibility, and the row is redrawn only if the
        // value changed.
        boolean wasPrivate = video.user_private;
        if (task.visibility == VideoVisibilityTask.Visibility.PRIVATE)
            video.user_private = true;
        else
            video.user_private = false;
        if (wasPrivate != video.user_private) {  // Refresh the subview
            int first = videoGrid.getFirstVisiblePosition();
            int last = videoGrid.getLastVisiblePosition();
            // Visible positions are matched by identity. Example: first visible 4 and a match at 6
            // gives child index 2, which getView rebinds in place.
            for (int i = first; i <= last; ++i) {
                if (video == videoGrid.getItemAtPosition(i)) {
                    View actualView = videoGrid.getChildAt(i - first);
                    videoGrid.getAdapter().getView(i, actualView, videoGrid);
                }
            }
        }
    }

    @Override
    public void onError(VideoVisibilityTask task) {
        HostActivity host = getHostActivity();
        if (host == null)
            return;

        String message;
        // The failed direction picks the message: making private or making public.
        if (task.visibility == VideoVisibilityTask.Visibility.PRIVATE)
            message = ResourceLookup.getString("norratiaMakeVideoPrivateError");
        else
            message = ResourceLookup.getString("norratiaMakeVideoPublicError");
        ErrorDialogBuilder error = new ErrorDialogBuilder();
        error.setMessage(message)
                .setButtonText(ResourceLookup.getString("norratiaCheckInternetConnection"));
        error.show(host.getFragmentManager(), "");
    }

    @Override
    public void onAuthChange(String userName, boolean loggedIn) {
        // Only the own-videos view reacts, and only for the name AuthStore reports. The cleared
        // list makes the next setupFeed start a fresh load.
        if (user == null && userName.equals(AuthStore.getInstance().getDisplayName())) {
            videos.clear();
        }
    }

    @Override
    public void onUsernameUpdate(String newId) {
    }
}
