/*
 * Plays one or several videos in a MediaPlayer drawn on a TextureView, with a header of the
 * video's details over a paged list of its comments. onCreateView must run before onStart, because
 * onStart starts the player and playback needs videoView and the header. Playback starts only when
 * both onPrepared and onSurfaceTextureAvailable have happened, in either order, and each calls
 * startPlaybackIfReady. The comments list is shared by the load task, the adapter and the paging
 * helper. onCompletion moves index on, rebinds the header and reloads the comments, and onStop
 * saves the position and releases the player.
 */
package com.norratia.android.ui.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.share.NorratiaAccount;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.playback.CommentAdapter;
import com.norratia.android.ui.playback.StreamingPlayerControl;
import com.norratia.android.ui.task.CommentDeleteTask;
import com.norratia.android.ui.task.CommentsLoadTask;
import com.norratia.android.ui.task.LikeTask;
import com.norratia.android.ui.task.SimpleStatusTask;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.AspectRatioTextureView;
import com.norratia.android.ui.views.LikeUnlikeButton;

import sdk.shared.res.util.ResourceLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a feed video above its comments. The row under the player shows the video's title, author,
 * views, likes and comment count, and its button likes or unlikes the video. Comments load a page at
 * a time as the list scrolls, and the signed-in author of a comment may delete it. Given several
 * videos, the next one plays when one ends.
 */
public final class VideoDetailFragment extends BasePlayerFragment
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener,
        LikeTask.LikeListener, CommentsLoadTask.CommentsLoadListener {
    /**
     * Must hold the video at index when the view is built. The no-argument constructor leaves it
     * null.
     */
    private List<VideoModel> videos;
    /**
     * When true, onCompletion goes on to the next video in the list. When false, only
     * videos[index] plays.
     */
    private boolean multiple;
    /**
     * Position in videos of the video on screen. Every lookup reads videos.get(index), including
     * the header, the comment pages, the status call and the like rollback.
     */
    private int index;

    /**
     * Created in each onStart and set to null in onStop. It is the same player that
     * playbackController wraps.
     */
    private MediaPlayer mediaPlayer;
    private StreamingPlayerControl playbackController;
    private AspectRatioTextureView videoView;
    /**
     * Set only by onPrepared and cleared by playVideo and onStop. It is one of the two conditions
     * startPlaybackIfReady waits for.
     */
    private boolean prepared = false;

    private View header;
    private LikeUnlikeButton likesButton;
    private TextView commentsView;

    /**
     * One list holds all pages: CommentsLoadTask adds into it, the adapter shows it, and the
     * delete listener removes from it. It is cleared when another video starts.
     */
    private List<CommentModel> comments = new ArrayList<CommentModel>();
    private CommentAdapter commentAdapter;
    /**
     * startPage reads index each time it runs, so once onCompletion has moved index, restart()
     * loads the new video's comments.
     */
    private final ListPaging paging = new ListPaging() {
        @Override
        AsyncTask<?, ?, ?> startPage(String page) {
            // The task fills the shared comments list and reports to onPageLoaded or onError.
            return new CommentsLoadTask(comments, VideoDetailFragment.this, videos.get(index).video_id, page).execute();
        }
    };

    public VideoDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The list is kept by reference. Counts written into its VideoModels, such as comment_count,
     * change the caller's objects too.
     */
    public VideoDetailFragment(List<VideoModel> videos, boolean multiple, int index) {
        this.videos = videos;
        this.multiple = multiple;
        this.index = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // videoContainer, bottomGrid and mediaController are not declared here, so they come from
        // the base class's view built by this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        videoView = new AspectRatioTextureView(getHostActivity());
        videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoContainer.addView(videoView);
        // Registered so that a surface arriving after onPrepared still starts playback.
        videoView.setSurfaceTextureListener(this);

        header = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_header_video_detail"), null, false);
        likesButton = (LikeUnlikeButton) header.findViewById(ResourceLookup.getIdentifier("id", "likes"));
        likesButton.setLikeUnlikeTaskListener(this);
        commentsView = (TextView) header.findViewById(ResourceLookup.getIdentifier("id", "comments"));
        // As a list header, the details scroll with the comments.
        bottomGrid.addHeaderView(header);
        // bindVideo needs header and likesButton, so it runs only after both are looked up.
        bindVideo();

        // The adapter shows the same comments list that paging fills, and deletes report to
        // deleteListener.
        commentAdapter = new CommentAdapter(getHostActivity(), 0, comments, deleteListener);
        // Comments page forward only; pull-to-refresh is off.
        bottomGrid.setRefreshable(false);
        // Attached last, once the adapter exists.
        paging.attach(getHostActivity(), bottomGrid, commentAdapter, comments);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCompletion also calls stop() before it switches to another video's comments.
        paging.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new player for every start, released in onStop.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // The controller wraps this start's player; the media controller then drives it.
        playbackController = new StreamingPlayerControl(mediaPlayer);
        mediaController.setMediaPlayer(playbackController);
        mediaController.setEnabled(true);
        // playVideo needs playbackController, so it runs after the controller is created.
        playVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
        mediaController.removeHandlerMessages();
        if (playbackController != null) {
            // The next start resumes from here.
            playbackPosition = playbackController.getCurrentPosition();
            // Reset and then release the player created in onStart. The next onStart builds a new
            // one.
            playbackController.reset();
            playbackController.release();
            playbackController = null;
            mediaPlayer = null;
        }
        // Without this, a surface arriving before the next onPrepared could try to start a player
        // that is not yet prepared.
        prepared = false;
    }

    /**
     * Streams the current video into the player, which reports back in onPrepared.
     */
    private void playVideo() {
        // A new source is loading, so the surface callback must not start playback until
        // onPrepared runs again.
        prepared = false;
        // The spinner is hidden by onPrepared, by onError or by the failure path below.
        TabBuilder.showProgress(videoContainer);
        try {
            playbackController.setDataSource(videos.get(index).video_url);
            playbackController.prepareAsync();
            // On success this returns before the failure log below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Only IOException and IllegalArgumentException end up here. The player never reaches
        // onPrepared, so nothing plays for this video.
        Norratia.Logger.error("The video could not be opened.");
        TabBuilder.hideProgress(videoContainer);
    }

    /**
     * Playback starts once the player is prepared and the texture has its surface, whichever
     * comes last.
     */
    private void startPlaybackIfReady() {
        // For example, if onPrepared arrives first, the surface is still null and nothing happens.
        // Later onSurfaceTextureAvailable calls this again and playback starts. The null check on
        // playbackController stops playback after onStop.
        if (prepared && playbackController != null && videoView.getSurfaceTexture() != null) {
            Surface surface = new Surface(videoView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
            // The player keeps its own reference to the surface.
            surface.release();
            // playbackPosition is set in onStop. It is used once and then zeroed, so a video
            // reached through onCompletion starts from the beginning. For example, a stop at 42000
            // ms seeks to 42000 on the next start.
            if (playbackPosition > 0) {
                playbackController.seekTo(playbackPosition);
                playbackPosition = 0;
            }
            playbackController.start();
            mediaController.show();
        }
    }

    private void bindVideo() {
        // Called from onCreateView and from onCompletion, so it must overwrite every field the
        // previous video set.
        VideoModel video = videos.get(index);
        ((TextView) header.findViewById(ResourceLookup.getIdentifier("id", "title"))).setText(video.title);
        TextView authorView = (TextView) header.findViewById(ResourceLookup.getIdentifier("id", "author"));
        // The author is cleared when the user or username is missing, so the previous video's name
        // never stays.
        if (video.user != null && video.user.username != null) {
            authorView.setText(String.format(ResourceLookup.getString("norratiaAuthoredBy"), video.user.username));
        } else {
            authorView.setText(null);
        }
        ((TextView) header.findViewById(ResourceLookup.getIdentifier("id", "views"))).setText("  " + CountFormatter.formatCount(video.view_count));
        // The button takes the like count and liked state from the video.
        likesButton.setVideo(video);
        commentsView.setText("  " + CountFormatter.formatCount(video.comment_count));
    }

    @Override
    public void onPageLoaded(String nextToken, int totalComments) {
        // Only the signed-in user's own comments get a delete button.
        UserModel me = NorratiaAccount.getStoredUser();
        // Each page rescans the whole list, so ids from earlier pages are added again.
        for (CommentModel comment : comments) {
            if (me != null && me.id != null && me.id.equals(comment.user_id)) {
                commentAdapter.deletableCommentIds.add(comment.id);
            }
        }
        commentAdapter.notifyDataSetChanged();
        // The server's total replaces the local count and is written back into the model.
        videos.get(index).comment_count = totalComments;
        commentsView.setText("  " + CountFormatter.formatCount(totalComments));
        // Paging is told last, with the token it needs for the next page.
        paging.pageLoaded(nextToken, totalComments);
    }

    @Override
    public void onError() {
        Norratia.Logger.info("There was a problem loading the comments page.");
        // Paging receives the message to show for the failed page.
        paging.pageFailed(ResourceLookup.getString("norratiaErrorRetrievingComments"));
    }

    /**
     * A deleted comment leaves the list and the count. Comments of a video no longer shown are
     * not in the list, so they change nothing.
     */
    private final CommentDeleteTask.CommentDeleteListener deleteListener = new CommentDeleteTask.CommentDeleteListener() {
        @Override
        public void onCommentDeleted(CommentModel comment) {
            // remove returns false when the comment is not in the list, and then the count stays
            // the same.
            if (comments.remove(comment)) {
                commentAdapter.notifyDataSetChanged();
                VideoModel video = videos.get(index);
                video.comment_count--;
                commentsView.setText("  " + CountFormatter.formatCount(video.comment_count));
            }
        }

        @Override
        public void onError() {
            // There is no host activity once the fragment is detached, so no dialog is shown.
            if (getHostActivity() == null) {
                return;
            }
            new ErrorDialogBuilder().setTitle(ResourceLookup.getString("norratiaCouldntDeleteComment"))
                    .setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"))
                    .show(getHostActivity().getFragmentManager(), "");
        }
    };

    @Override
    public void onSuccess() {
        // The button has already counted the like.
    }

    @Override
    public void onFailure(LikeTask task) {
        // The button changed the video before the request; the server refused, so that is undone.
        VideoModel video = videos.get(index);
        // The task records which request failed. For example, a failed like on a count of 10 sets
        // is_user_liking to false and like_count to 9.
        boolean liked = task.getAction() == LikeTask.LikeAction.LIKE;
        video.is_user_liking = !liked;
        video.like_count += liked ? -1 : 1;
        // The button is redrawn from the restored model.
        likesButton.setVideo(video);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The controller is marked prepared before startPlaybackIfReady may call start().
        playbackController.markPrepared();
        TabBuilder.hideProgress(videoContainer);
        prepared = true;
        // Sent on every preparation, so a video prepared again after onStop and onStart sends it
        // again.
        new SimpleStatusTask(null).execute(videos.get(index).video_id);
        startPlaybackIfReady();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The controller is marked completed before anything else runs.
        playbackController.markCompleted();
        // The next of several videos plays, with its own comments. After the last one the
        // controls stay up.
        if (multiple && index + 1 < videos.size()) {
            index++;
            // A used MediaPlayer accepts a new data source only after reset(), which playVideo
            // sets next.
            playbackController.reset();
            bindVideo();
            // Paging stops before the list is cleared and restarts after, so the new video's
            // comments load into an empty list.
            paging.stop();
            comments.clear();
            commentAdapter.notifyDataSetChanged();
            paging.restart();
            playVideo();
        } else {
            mediaController.show(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        TabBuilder.hideProgress(videoContainer);
        // When this returns false, the player goes on to onCompletion.
        return playbackController.onPlayerError(what);
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        // The spinner follows the player's buffering start and end events.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            TabBuilder.showProgress(videoContainer);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            TabBuilder.hideProgress(videoContainer);
        }
        // false reports the event as not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // The percentage is stored for getBufferPercentage, and the controller redraws its
        // progress from it.
        playbackController.setBufferPercentage(percent);
        mediaController.setProgress();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // The view takes the video's own ratio, so frames are not stretched to the container.
        videoView.setAspectRatio(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // This is the second trigger for playback, after onPrepared.
        startPlaybackIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
