/*
 * Renders one row per user: a capital initial on a background tinted with the user's profile
 * color, the username, a pluralized follower count and a follow/unfollow button. Rows highlight
 * while pressed and, when tapped, open a VideoListFragment for that user through TabBuilder. Each
 * getView passes the current follow listener to the button, so setFollowListener must be called
 * before rows are drawn for the buttons to get it. Rows are recycled, so every view is set again
 * on each call.
 */
package com.norratia.android.ui.playback;

import android.app.Activity;
import sdk.shared.res.util.ResourceLookup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.fragments.VideoListFragment;
import com.norratia.android.ui.task.FollowTask.FollowListener;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.FollowUnfollowButton;

import java.util.List;
import java.util.Locale;

/**
 * Adapter for rendering follow list
 */
public final class FollowAdapter extends ArrayAdapter<UserModel> {

    private Context context;
    private List<UserModel> users;
    private FollowListener followListener;

    public FollowAdapter(Context context, int resource, List<UserModel> users) {
        // Passes 0 as the resource because getView inflates rows itself.
        super(context, 0, users);
        this.users = users;
        this.context = context;
    }

    public void setFollowListener(FollowListener followListener) {
        this.followListener = followListener;
    }

    @Override
    public final UserModel getItem(final int i) {
        return this.getUser(i);
    }

    /**
     * Throws for an index outside the list; getItem and getItemId go through here as well.
     */
    public final UserModel getUser(final int i) {
        return this.users.get(i);
    }

    @Override
    public final int getCount() {
        return this.users.size();
    }

    @Override
    public final long getItemId(final int i) {
        return this.getUser(i).id.hashCode();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if(view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_feed_follow_item"), null);
        }
        ViewGroup followItemContainerView = (ViewGroup)view.findViewById(ResourceLookup.getIdentifier("id", "followItemContainer"));
        // Fresh touch and click listeners are attached on each bind. The click handler looks the
        // user up by position when tapped.
        HighlightTouchListener highlightTouchListener =
                new HighlightTouchListener(Color.WHITE, Color.parseColor("#dddddd"));
        followItemContainerView.setOnTouchListener(highlightTouchListener);

        followItemContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoListFragment videoListFragment = new VideoListFragment(getUser(position));
                // Casts the view's context to Activity, so these rows must live in an activity.
                TabBuilder.showFragment((Activity) view.getContext(), videoListFragment);
            }
        });

        UserModel user = this.users.get(position);

        TextView profileLetterTextView = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "profileLetter"));
        // A missing or empty username clears the letter and its color, so a recycled row does not
        // keep another user's.
        if (user.username == null || user.username.isEmpty()) {
            profileLetterTextView.setText("");
            profileLetterTextView.getBackground().mutate().clearColorFilter();
        } else {
            // For example, username "maya" shows "M". The English locale avoids locale-specific
            // casing, such as "i" becoming a dotted capital.
            profileLetterTextView.setText(user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
            // The gray fallback stays whenever parsing throws, for example for a null or malformed
            // profile_color, and a warning is logged.
            int profileColor = Color.parseColor("#bbbbbb");
            try {
                profileColor = Color.parseColor(user.profile_color);
            } catch (Exception e) {
                Norratia.Logger.warn("Couldn't parse profile color " + user.profile_color + ", using the default profile color.");
            }
            // mutate gives this row's background its own state, so the tint does not spread to
            // other views sharing the same drawable.
            profileLetterTextView.getBackground().mutate().setColorFilter(profileColor, PorterDuff.Mode.MULTIPLY);

            Typeface typeface = FontLoader.getTypeface(FontLoader.FontWeight.SEMIBOLD);
            if (null != typeface) {
                profileLetterTextView.setTypeface(typeface);
            }
        }

        TextView username = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "username"));
        username.setText(user.username);

        Typeface typeface = FontLoader.getTypeface(FontLoader.FontWeight.REGULAR);
        if (null != typeface) {
            username.setTypeface(typeface);
        }

        TextView count = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "count"));
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        count.setText(ResourceLookup.getQuantityString("norratiaFollowers", user.followers_count, user.followers_count));

        FollowUnfollowButton followUnfollowButton = (FollowUnfollowButton)view.findViewById(ResourceLookup.getIdentifier("id", "followUnfollow"));
        followUnfollowButton.setFollowUnfollowTaskListener(this.followListener);
        followUnfollowButton.setUser(user);

        return view;
    }

}
