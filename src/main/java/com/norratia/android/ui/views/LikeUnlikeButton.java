/*
 * A toggle button that shows and flips whether the user likes a video. setVideo binds a VideoModel
 * and fills both labels, and each click flips the model's like flag and count in place, then runs
 * a LikeTask for the new state. The button stays invisible until a non-null video is bound.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.playback.FilterTouchListener;
import com.norratia.android.ui.task.LikeTask;
import com.norratia.android.ui.util.CountFormatter;

public class LikeUnlikeButton extends ToggleButton {

    private LikeTask.LikeListener likeTaskListener;
    private LikeTask likeTask;
    private VideoModel video;
    /**
     * The caller's click listener is kept here because setOnClickListener is overridden. It runs
     * before the like logic on each click.
     */
    private View.OnClickListener clickListener;

    public LikeUnlikeButton(Context context) {
        super(context);
        initButton();
    }

    public LikeUnlikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton();
    }

    public LikeUnlikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton();
    }

    private void initButton() {
        LikeUnlikeButton.super.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                if (video != null) {
                    // Cancelling the previous task leaves only the latest like or unlike request
                    // running when the user taps quickly.
                    if (likeTask != null) {
                        likeTask.cancel(true);
                    }
                    video.is_user_liking = !video.is_user_liking;
                    // The checked state is set from the flipped model flag, so it follows the
                    // model rather than the button's own toggle.
                    setChecked(video.is_user_liking);

                    if (isChecked()) {
                        video.like_count++;
                        likeTask = new LikeTask(likeTaskListener, LikeTask.LikeAction.LIKE);
                    } else {
                        video.like_count--;
                        likeTask = new LikeTask(likeTaskListener, LikeTask.LikeAction.UNLIKE);
                    }
                    likeTask.execute(video.video_id);

                }
            }
        });
        LikeUnlikeButton.super.setOnTouchListener(new FilterTouchListener());
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setLikeUnlikeTaskListener(LikeTask.LikeListener l) {
        likeTaskListener = l;
    }

    /**
     * Clearing video first means a null argument leaves the button unbound. Later clicks then
     * change nothing, while the labels and visibility stay as they were.
     */
    public void setVideo(VideoModel v) {
        video = null;

        if (v != null) {
            // Both labels are computed up front so a click needs no relabel. With like_count 10
            // and the user liking, on reads "  10" and off reads "  9"; when not liking, on reads
            // "  11" and off reads "  10".
            if (v.is_user_liking) {
                setTextOn("  " + CountFormatter.formatCount(v.like_count));
                setTextOff("  " + CountFormatter.formatCount(v.like_count - 1));
                setChecked(true);
            } else {
                setTextOn("  " + CountFormatter.formatCount(v.like_count + 1));
                setTextOff("  " + CountFormatter.formatCount(v.like_count));
                setChecked(false);
            }

            video = v;
            setVisibility(View.VISIBLE);
        }
    }
}
