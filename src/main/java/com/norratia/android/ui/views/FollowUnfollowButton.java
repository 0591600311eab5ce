package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import sdk.shared.res.util.ResourceLookup;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.playback.FilterTouchListener;
import com.norratia.android.ui.task.FollowTask;

/**
 * A follow toggle bound to a UserModel. A tap flips the view at once and sends a FollowTask; the
 * model is left to the outside listener, which hears the result first (it counts followers from
 * the model's old state). Afterwards the model and the view are set to the result: followed or
 * not after a success, back to the model after a failure.
 */
public class FollowUnfollowButton extends ToggleButton {

    private FollowTask.FollowListener followTaskListener;
    private FollowTask followTask;
    private UserModel user;

    public FollowUnfollowButton(Context context) {
        super(context);
        initButton();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton();
    }

    public FollowUnfollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton();
    }

    private void initButton() {
        setTextOn(ResourceLookup.getString("norratiaFollowing"));
        setTextOff(ResourceLookup.getString("norratiaFollow"));
        setChecked(false);
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no user set, a tap does nothing but flip the view back.
                if (user == null) {
                    setChecked(false);
                    return;
                }
                // Only the latest tap's task is kept. ToggleButton has already flipped itself, so
                // the checked state is the action asked for.
                if (followTask != null) {
                    followTask.cancel(true);
                }
                FollowTask.FollowAction action = isChecked() ? FollowTask.FollowAction.FOLLOW : FollowTask.FollowAction.UNFOLLOW;
                followTask = new FollowTask(resultListener, action, user);
                followTask.execute();
            }
        });
        super.setOnTouchListener(new FilterTouchListener());
        // Stays invisible until setUser receives a non-null user.
        setVisibility(View.INVISIBLE);
    }

    private final FollowTask.FollowListener resultListener = new FollowTask.FollowListener() {

        @Override
        public void onFollowUnfollowSuccess(FollowTask task) {
            if (followTaskListener != null) {
                followTaskListener.onFollowUnfollowSuccess(task);
            }
            task.getUser().is_user_following = (task.getAction() == FollowTask.FollowAction.FOLLOW);
            if (task.getUser() == user) {
                setChecked(user.is_user_following);
            }
        }

        @Override
        public void onFollowUnfollowFailure(FollowTask task, StatusModel status) {
            if (followTaskListener != null) {
                followTaskListener.onFollowUnfollowFailure(task, status);
            }
            if (task.getUser() == user) {
                setChecked(user.is_user_following);
            }
        }
    };

    public void setFollowUnfollowTaskListener(FollowTask.FollowListener l) {
        followTaskListener = l;
    }

    /**
     * A null argument leaves the button unbound and its visibility unchanged.
     */
    public void setUser(UserModel u) {
        user = u;
        if (u != null) {
            setChecked(u.is_user_following);
            setVisibility(View.VISIBLE);
        }
    }
}
