/*
 * Plays a replay video, with an optional separate voice track, inside a texture view. The
 * arguments hold a JSON ReplayVideoPlayerIntentModel, which onCreateView parses. onStart builds
 * one MediaPlayer, or two when there is a voice track, and drives them through a
 * ReplayPlayerControl that is also handed to the on-screen media controller. Playback starts only
 * once PlaybackHandler has seen both the prepared signal and an available surface, in either
 * order. onStop saves the position and releases the players, so each start prepares them again.
 */
package com.norratia.android.ui.fragments;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sdk.shared.res.util.ResourceLookup;
import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.ReplayTracker;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.ReplayPlayerControl;
import com.norratia.android.ui.views.AspectRatioTextureView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ReplayVideoFragment extends BasePlayerFragment
		implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		TextureView.SurfaceTextureListener {
	/**
	 * Both players and the controller exist only between onStart and onStop, and are null outside
	 * that span.
	 */
	private MediaPlayer mediaPlayer;
	private MediaPlayer voiceMediaPlayer = null;
	private ReplayPlayerControl playbackController;
	/**
	 * Listener callbacks send their events here, so the prepared and surface-ready state is
	 * tracked in one place.
	 */
	private Handler playbackHandler = new PlaybackHandler(this);

	/**
	 * Set by onStop and checked at the next ready point. After a stop, playback seeks back to its
	 * saved position but is not started automatically.
	 */
	private boolean stopped = false;
	private AspectRatioTextureView videoView;
	private ReplayVideoPlayerIntentModel replayIntentModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The texture view is created in code and fills the container. It reports surface events
		// through the listener set two lines below.
		videoView = new AspectRatioTextureView(getHostActivity());
		videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoContainer.addView(videoView);
		videoView.setSurfaceTextureListener(this);

		Gson jsonMapper = new Gson();
		String json = getArguments().getString("serialized");
		replayIntentModel = jsonMapper.fromJson(json, ReplayVideoPlayerIntentModel.class);
		// With no video URI, an error dialog is shown and the view is returned early, so the
		// bottom grid and fullscreen toggle are left unchanged.
		if(replayIntentModel.video_uri == null) {
			new ErrorDialogBuilder()
					.setMessage(ResourceLookup.getString("norratiaNoVideoAvailable"))
					.show(getHostActivity().getFragmentManager(), "");
			return view;
		}

		bottomGrid.setVisibility(View.GONE);
		mediaController.disableToggleFullscreen();

		return view;
	}

	@Override  
	public void onDestroy() {
		super.onDestroy();

		if(videoView != null) {
			videoView.setSurfaceTextureListener(null);
		}
	}

	@Override  
	public void onStart() {
		super.onStart();
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);

		// The voice player gets the same listeners as the video player, so every callback has to
		// tell the two apart where that matters.
		if(replayIntentModel.voice_uri != null) {
			voiceMediaPlayer = new MediaPlayer();
			voiceMediaPlayer.setOnBufferingUpdateListener(this);
			voiceMediaPlayer.setOnCompletionListener(this);
			voiceMediaPlayer.setOnErrorListener(this);
			voiceMediaPlayer.setOnInfoListener(this);
			voiceMediaPlayer.setOnPreparedListener(this);
			voiceMediaPlayer.setOnSeekCompleteListener(this);
			voiceMediaPlayer.setOnVideoSizeChangedListener(this);
		}
		
		// A null voice player is passed when there is no voice track.
		playbackController = new ReplayPlayerControl(mediaPlayer, voiceMediaPlayer);
		mediaController.setMediaPlayer(playbackController);
		mediaController.setEnabled(true);
		
		// On these failures prepareAsync is never reached, so no PREPARED message follows and
		// playback does not start.
		try {
			playbackController.setDataSource(replayIntentModel.video_uri, replayIntentModel.voice_uri);
			playbackController.prepareAsync();
		} catch (IllegalStateException e) {
			Norratia.Logger.error("Media player source could not be set.");
			e.printStackTrace();
		} catch (IOException e) {
			Norratia.Logger.error("Video data could not be read.");
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if(mediaController != null) {
			mediaController.removeHandlerMessages();
		}

		if(playbackController != null) {
			// The position is read before reset, which would otherwise lose it. PlaybackHandler
			// seeks to it the next time both conditions are met.
			this.playbackPosition = playbackController.getCurrentPosition();

			playbackController.reset();
			playbackController.release();
			playbackController = null;

			// The listeners are removed so the released players cannot call back into this
			// fragment.
			if(mediaPlayer != null) {
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
			}
			mediaPlayer = null;

			if(voiceMediaPlayer != null) {
				voiceMediaPlayer.setOnBufferingUpdateListener(null);
				voiceMediaPlayer.setOnCompletionListener(null);
				voiceMediaPlayer.setOnErrorListener(null);
				voiceMediaPlayer.setOnInfoListener(null);
				voiceMediaPlayer.setOnPreparedListener(null);
				voiceMediaPlayer.setOnSeekCompleteListener(null);
				voiceMediaPlayer.setOnVideoSizeChangedListener(null);
			}
			voiceMediaPlayer = null;

			// Clears the handler's prepared state, so the next onStart has to prepare again before
			// playback can start.
			playbackHandler.sendEmptyMessage(PlaybackHandler.RELEASED);
		}
		stopped = true;
	}

	@Override

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// The progress indicator follows the players' buffering start and end. Returning false
		// marks the info as not consumed.
		switch(what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				TabBuilder.showProgress(videoContainer);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				TabBuilder.hideProgress(videoContainer);
				break;
			default:
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The controller decides whether the error is handled. By the MediaPlayer contract, a
		// false result leads to onCompletion being called.
		return playbackController.onPlayerError(what);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoView.setAspectRatio(width, height);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mediaController.setProgress();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Both players share this listener, and only the video's end completes playback, so a
		// shorter voice track does not close the screen. The back check keeps the activity from
		// receiving a second back press.
		if(mp != mediaPlayer) {
			return;
		}
		playbackController.markCompleted();

		ReplayActivity activity = (ReplayActivity) getHostActivity();
		if(!activity.getBackPressed()) {
			activity.onBackPressed();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		playbackController.onSeekComplete();
		mediaController.setProgress();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// With a voice track, this runs once per player. PREPARED is sent only once the controller
		// reports itself prepared.
		playbackController.onPlayerPrepared(player);

		if(!playbackController.isPrepared()) {
			return;
		}

		playbackHandler.sendEmptyMessage(PlaybackHandler.PREPARED);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_AVAILABLE);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the surface texture itself.
		playbackHandler.sendEmptyMessage(PlaybackHandler.SURFACE_DESTROYED);
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

	/**
	 * Runs on the thread that created the fragment and combines the two conditions for starting
	 * playback. For example, SURFACE_AVAILABLE then PREPARED leaves both true, and the second
	 * message starts playback. SURFACE_DESTROYED or RELEASED in between clears one condition, so
	 * nothing starts until it is set again.
	 */
	static final class PlaybackHandler extends Handler {
		private final static int DONT_ACT = 0;
		private final static int PREPARED = 1;
		private final static int SURFACE_AVAILABLE = 2;
		private final static int SURFACE_DESTROYED = 3;
		private final static int RELEASED = 4;

		/**
		 * Holds the fragment weakly, so messages still in the queue do not keep a finished
		 * fragment alive.
		 */
		private final WeakReference<ReplayVideoFragment> owner;

		private boolean prepared = false;
		private boolean surfaceReady = false;

		PlaybackHandler(ReplayVideoFragment playerFragment) {
			owner = new WeakReference<ReplayVideoFragment>(playerFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			Norratia.Logger.debug("handleMessage with msg.what: " + msg.what);

			switch(msg.what) {
			case DONT_ACT:
				prepared = false;
				surfaceReady = false;
				break;
			case PREPARED:
				prepared = true;
				startPlaybackIfReady();
				break;
			case SURFACE_AVAILABLE:
				surfaceReady = true;
				startPlaybackIfReady();
				break;
			case SURFACE_DESTROYED:
				surfaceReady = false;
				break;
			case RELEASED:
				prepared = false;
				break;
			}
		}

		/**
		 * Also requires a live controller and a texture, since a message can arrive after onStop
		 * has cleared the controller.
		 */
		private void startPlaybackIfReady() {
			ReplayVideoFragment playerFragment = owner.get();

			if(prepared && surfaceReady
					&& playerFragment.playbackController != null
					&& playerFragment.videoView.getSurfaceTexture() != null) {

				try {
					// If attaching the surface fails, the error is logged and playback goes on
					// with sound only.
					Surface surface = new Surface(playerFragment.videoView.getSurfaceTexture());
					playerFragment.mediaPlayer.setSurface(surface);
					// The player keeps its own reference to the surface.
					surface.release();
				}
				catch(Throwable t) {
					Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
					t.printStackTrace();
				}

				// A position above zero comes from an earlier onStop, so playback resumes from
				// there.
				if(playerFragment.playbackPosition > 0) {
					playerFragment.playbackController.seekTo(playerFragment.playbackPosition);
				}

				if(!playerFragment.stopped) {
					playerFragment.playbackController.start();
				}

				playerFragment.stopped = false;
				playerFragment.mediaController.show();

				ReplayTracker.track(2);
			}
		}
	}
}
