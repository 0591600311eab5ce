/*
 * Shows a user's profile card: initial letter, username, tagline, video, follower and following
 * counts, and either a follow button or a settings button. The host must call initialize after the
 * layout is inflated so the child views are looked up, and only then setUser, which fills them,
 * tints the card with the user's color and wires the click handlers. As the follow button's
 * listener, the header adjusts the cached user's follower count and following flag when a follow
 * or unfollow succeeds, and shows an error dialog when one fails.
 */
package com.norratia.android.ui.views;

import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.share.AuthStore;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.fragments.AccountSettingsFragment;
import com.norratia.android.ui.fragments.UserListFragment;
import com.norratia.android.ui.task.FollowTask;
import com.norratia.android.ui.task.UserListLoadTask;

import java.util.Locale;

public class ProfileInfoHeader extends RelativeLayout implements FollowTask.FollowListener {
    private TextView letterView;
    private TextView usernameView;
    private ImageView settingsButton;

    /**
     * Left package-visible, unlike the other views; the tagline click handler toggles this view's
     * layout rule and the fade view's visibility together.
     */
    TextView taglineView;
    View taglineFadeView;

    private TextView videosCountView;
    private TextView followersCountView;
    private TextView followingCountView;

    private TextView videosTextView;
    private TextView followersTextView;
    private TextView followingTextView;

    private FollowUnfollowButton followButton;

    private UserModel user;

    public ProfileInfoHeader(Context context) {
        super(context);
    }

    public ProfileInfoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileInfoHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before setUser or setVideosCount, since those use the child views that are only
     * assigned here.
     */
    public void initialize() {
        letterView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "profileLetter"));
        usernameView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "username"));
        settingsButton  = (ImageView) findViewById(ResourceLookup.getIdentifier("id", "profileSettings"));

        taglineView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "tagline"));
        taglineFadeView = findViewById(ResourceLookup.getIdentifier("id", "taglineFade"));

        videosCountView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "videosCount"));
        followersCountView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "followersCount"));
        followingCountView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "followingCount"));

        videosTextView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "videosText"));
        followersTextView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "followersText"));
        followingTextView = (TextView) findViewById(ResourceLookup.getIdentifier("id", "followingText"));

        followButton = (FollowUnfollowButton) findViewById(ResourceLookup.getIdentifier("id", "followUnfollow"));
        // Registers this header so the follow button's task results come back to
        // onFollowUnfollowSuccess and onFollowUnfollowFailure.
        followButton.setFollowUnfollowTaskListener(this);

        setBackground(ResourceLookup.getDrawable("norratia_card_background"));
        // Tints the card background and tagline fade before any user is known; applyProfileColor
        // falls back to its gray default whenever parsing fails.
        applyProfileColor("");

        Typeface typeface = FontLoader.getTypeface(FontLoader.FontWeight.SEMIBOLD);
        usernameView.setTypeface(typeface);
        letterView.setTypeface(typeface);
        videosCountView.setTypeface(typeface);
        followersCountView.setTypeface(typeface);
        followingCountView.setTypeface(typeface);
        videosTextView.setTypeface(typeface);
        followersTextView.setTypeface(typeface);
        followingTextView.setTypeface(typeface);
    }

    /**
     * Replaces the cached user that the follow callbacks later change, so the counts shown and the
     * is_user_following flag stay tied to this object.
     */
    public void setUser(final UserModel user) {
        this.user = user;
        setUsername(user.username);

        updateCounts(user.followers_count, user.following_count);

        String tagline = user.tagline;
        taglineView.setText(tagline);
        // Each tap toggles between a collapsed tagline, with its bottom aligned to the letter view
        // and the fade overlay shown, and an expanded one with that rule removed and the fade
        // hidden.
        taglineView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) taglineView.getLayoutParams();
                int[] rules = lp.getRules();
                // A subject id of 0 in the rules array means ALIGN_BOTTOM is not set, so the
                // tagline is currently expanded.
                if (rules[RelativeLayout.ALIGN_BOTTOM] == 0) {
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceLookup.getIdentifier("id", "profileLetter"));
                    taglineFadeView.setVisibility(View.VISIBLE);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                    taglineFadeView.setVisibility(View.GONE);
                }
                // Passing the params back in is what triggers the relayout; changing the rules
                // alone would not move the view.
                taglineView.setLayoutParams(lp);
            }
        });

        applyProfileColor(user.profile_color);

        this.findViewById(ResourceLookup.getIdentifier("id", "followersCountContainer")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation only works from a HostActivity; in any other context the tap does
                // nothing.
                if (getContext() instanceof HostActivity) {
                    TabBuilder.showFragment((HostActivity) getContext(), new UserListFragment(user, UserListLoadTask.ListType.FOLLOWERS));
                }
            }
        });
        this.findViewById(ResourceLookup.getIdentifier("id", "followingCountContainer")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof HostActivity) {
                    TabBuilder.showFragment((HostActivity) getContext(), new UserListFragment(user, UserListLoadTask.ListType.FOLLOWING));
                }
            }
        });

        // The viewer's own profile gets a settings button instead of a follow button; for anyone
        // else the settings listener is cleared so a recycled header cannot open settings.
        if (AuthStore.getInstance().isCurrentUser(user)) {
            followButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof HostActivity) {
                        TabBuilder.showFragment((HostActivity) getContext(), new AccountSettingsFragment());
                    }
                }
            });
        } else {
            followButton.setUser(user);
            settingsButton.setVisibility(View.GONE);
            settingsButton.setOnClickListener(null);
        }
    }

    /**
     * Set separately from setUser; the label's plural form follows the same count, for example 1
     * picks the singular and 5 the plural.
     */
    public void setVideosCount(int videosCount) {
        videosCountView.setText(CountFormatter.formatCount(videosCount));
        videosTextView.setText(ResourceLookup.getQuantityString("norratiaVideosSansCount", videosCount, videosCount));
    }

    /**
     * The letter is the first character upper-cased with an English locale, so "mila" shows "M";
     * for a null or empty name the letter keeps its previous text.
     */
    public void setUsername(String username) {
        if (username != null && !username.isEmpty()) {
            letterView.setText(username.substring(0, 1).toUpperCase(Locale.ENGLISH));
        }

        usernameView.setText(username);
    }

    private void updateCounts(int followers, int following) {
        followersCountView.setText(CountFormatter.formatCount(followers));
        followersTextView.setText(ResourceLookup.getQuantityString("norratiaFollowersSansCount", followers, followers));

        followingCountView.setText(CountFormatter.formatCount(following));
        followingTextView.setText(ResourceLookup.getString("norratiaFollowing"));
    }

    /**
     * Any string Color.parseColor rejects leaves the gray default in place and logs a warning.
     * mutate() gives each background its own drawable state, so the MULTIPLY filter does not tint
     * other views that share the same drawable resource.
     */
    private void applyProfileColor(String profileColor) {
        int colorToUse = Color.parseColor("#bbbbbb");  // This is the default profile color.
        try {
            colorToUse = Color.parseColor(profileColor);
        } catch (Exception e) {
            Norratia.Logger.warn("Couldn't parse profile color " + profileColor + ", using the default profile color.");
        }
        this.getBackground().mutate().setColorFilter(colorToUse, PorterDuff.Mode.MULTIPLY);
        taglineFadeView.getBackground().mutate().setColorFilter(colorToUse, PorterDuff.Mode.MULTIPLY);
        letterView.setTextColor(colorToUse);
    }

    @Override
    public void onFollowUnfollowSuccess(FollowTask task) {
        // The flag check keeps a repeated callback from counting twice: with 10 followers and not
        // following, a FOLLOW success gives 11 and sets the flag, and a second FOLLOW success
        // leaves 11.
        if (user != null) {
            if (task.getAction() == FollowTask.FollowAction.FOLLOW && !user.is_user_following) {
                user.followers_count++;
                user.is_user_following = true;
            } else if (task.getAction() == FollowTask.FollowAction.UNFOLLOW && user.is_user_following) {
                user.followers_count--;
                user.is_user_following = false;
            }
            updateCounts(user.followers_count, user.following_count);
        }
    }

    @Override
    public void onFollowUnfollowFailure(FollowTask task, StatusModel statusModel) {
        // The dialog needs a HostActivity's fragment manager; in any other context the failure is
        // silent and the counts stay untouched.
        HostActivity activity = getContext() instanceof HostActivity ? (HostActivity) getContext() : null;
        if (activity != null) {
            String errorTitle;
            if (task.getAction() == FollowTask.FollowAction.FOLLOW) {
                errorTitle = ResourceLookup.getString("norratiaErrorFollow");
            } else {
                errorTitle = ResourceLookup.getString("norratiaErrorUnfollow");
            }
            new ErrorDialogBuilder()
                .setTitle(errorTitle)
                .setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"))
                .show(activity.getFragmentManager(), null);
        }
    }
}
