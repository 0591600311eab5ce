/*
 * Builds a focusable drop-down from one layout and wires its two text actions to one video. The
 * visibility label and the request both come from the video's current user_private flag. Each
 * click closes the popup first and then starts its task. A visibility change goes to the
 * ActionCallback and a delete goes to the VideoRequestListener. Nothing else here tracks the
 * outcome.
 */
package com.norratia.android.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.task.VideoRequestTask;
import com.norratia.android.ui.task.VideoVisibilityTask;

import sdk.shared.res.util.ResourceLookup;

/**
 * The actions on one of the user's own videos, dropped down from its edit button: make it private
 * or public, whichever it is not, or delete it. Picking one closes the popup and sends the request;
 * the callback and listener hear how it went.
 */
public final class VideoActionPopup extends PopupWindow {

    public VideoActionPopup(Context context, final VideoModel video,
            final VideoVisibilityTask.ActionCallback actionCallback, final VideoRequestTask.VideoRequestListener actionListener) {
        // The last argument makes the popup focusable, so it takes input while open.
        super(LayoutInflater.from(context).inflate(ResourceLookup.getIdentifier("layout", "z_norratia_popup_video_actions"), null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Without a background a touch outside the popup would not close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        // The target is the opposite of the current state: a private video gets PUBLIC, and a
        // public one gets PRIVATE.
        final VideoVisibilityTask.Visibility visibility = video.user_private
                ? VideoVisibilityTask.Visibility.PUBLIC : VideoVisibilityTask.Visibility.PRIVATE;
        TextView visibilityAction = (TextView) getContentView().findViewById(ResourceLookup.getIdentifier("id", "visibilityAction"));
        // The label comes from the same flag as the target, so the text always names the change
        // that will be sent.
        visibilityAction.setText(ResourceLookup.getString(video.user_private ? "norratiaMakePublic" : "norratiaMakePrivate"));
        visibilityAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the request starts, and the result arrives later through
                // actionCallback.
                dismiss();
                new VideoVisibilityTask(actionCallback, visibility, video).execute();
            }
        });

        TextView deleteAction = (TextView) getContentView().findViewById(ResourceLookup.getIdentifier("id", "deleteAction"));
        deleteAction.setText(ResourceLookup.getString("norratiaDelete"));
        deleteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The delete goes through actionListener, separate from the visibility callback.
                new VideoRequestTask(actionListener, video).execute();
            }
        });
    }
}
