package com.norratia.android.ui.playback;

import android.media.MediaPlayer;

import com.norratia.android.Norratia;

import java.io.IOException;

/**
 * Wraps a MediaPlayer to be MediaController friendly by tracking the player
 * state and refusing calls that are not valid in the current state.
 */
public final class StreamingPlayerControl implements PlayerControl {

	/**
	 * The state is tracked here instead of being queried from the MediaPlayer. It must follow the
	 * MediaPlayer callbacks through markPrepared(), markCompleted() and onPlayerError().
	 */
	private MediaPlayer player;

	private PlayerState state = PlayerState.IDLE;
	private int bufferPercentage = 0;

	enum PlayerState {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		STOPPED,
		PAUSED,
		COMPLETED,
		ERROR,
		END
	}

	public StreamingPlayerControl(MediaPlayer player) {
		this.player = player;
	}

	/**
	 * Start or resume playback.
	 *
	 *  VALID STATES: PREPARED, STARTED, PAUSED, COMPLETED
	 *  ERROR STATES: IDLE, INITIALIZED, PREPARING, STOPPED, ERROR, END
	 */
	@Override
	public final synchronized void start() {
		Norratia.Logger.debug("StreamingPlayerControl", "start()");

		// A call made in the wrong state does not throw: it logs, moves to ERROR and returns. Only
		// reset(), release(), markPrepared() or markCompleted() leave ERROR.
		if (state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not start playback in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		// State is set before the player call, so an exception from start() leaves it at STARTED.
		state = PlayerState.STARTED;
		player.start();
	}

	/**
	 * Pause playback at the current point.
	 *
	 *  VALID STATES: STARTED, PAUSED, COMPLETED
	 *  ERROR STATES: PREPARED, IDLE, INITIALIZED, PREPARING, STOPPED, ERROR, END
	 */
	@Override
	public final synchronized void pause() {
		Norratia.Logger.debug("StreamingPlayerControl", "pause()");

		if (state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not pause playback in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		state = PlayerState.PAUSED;
		player.pause();
	}

	/**
	 * Get the total media time
	 *
	 *  VALID STATES: PREPARED, STARTED, PAUSED, STOPPED, COMPLETED
	 *  ERROR STATES: IDLE, INITIALIZED, PREPARING, ERROR, END
	 */
	@Override
	public final synchronized int getDuration() {
		// Query calls return -1 without moving to ERROR.
		if (state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.STOPPED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not get duration in state " + state + "!");
			return -1;
		}
		return player.getDuration();
	}

	/**
	 * Get the current media time; -1 in the ERROR and END states.
	 */
	@Override
	public final synchronized int getCurrentPosition() {
		// ERROR and END (after release) are refused; IDLE still reaches the MediaPlayer.
		if (state != PlayerState.ERROR && state != PlayerState.END) {
			return player.getCurrentPosition();
		} else {
			Norratia.Logger.error("StreamingPlayerControl", "Could not get current position in state " + state + "!");
			return -1;
		}
	}

	/**
	 * Seek to the desired point in the media clock
	 *
	 *  VALID STATES: PREPARED, STARTED, PAUSED, COMPLETED
	 *  ERROR STATES: IDLE, INITIALIZED, PREPARING, STOPPED, ERROR, END
	 */
	@Override
	public final synchronized void seekTo(int msec) {
		// Unlike the other entry points, seeks are not logged on success.
		if (state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not seek in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}
		player.seekTo(msec);
	}

	/**
	 * Check for playback progress based on the tracked state only,
	 * without calling into the MediaPlayer.
	 */
	@Override
	public final synchronized boolean isPlaying() {
		if (state == PlayerState.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the last buffering percentage passed to setBufferPercentage
	 */
	@Override
	public final int getBufferPercentage() {
		// Starts at 0 and only changes through setBufferPercentage.
		return bufferPercentage;
	}

	/**
	 * Can we pause playback at this point?
	 */
	public final synchronized boolean canPause() {
		if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean canSeekBackward() {
		return true;
	}
	public final boolean canSeekForward() {
		return true;
	}

	/**
	 * Have we reached the end of the media clock for this player?
	 */
	@Override
	public final synchronized boolean isCompleted() {
		if (state == PlayerState.COMPLETED) {
			return true;
		} else {
			return false;
		}
	}

	public final int getAudioSessionId() {
		return 0;
	}

	/**
	 * Prepare the MediaPlayer asynchronously.
	 *
	 *  VALID STATES: INITIALIZED, STOPPED
	 *  ERROR STATES: IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END
	 */
	public final synchronized void prepareAsync() {
		Norratia.Logger.debug("StreamingPlayerControl", "prepareAsync()");

		if (state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not call prepareAsync() in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		state = PlayerState.PREPARING;
		player.prepareAsync();
	}

	/**
	 * Set the passed URI string as the data source for this MediaPlayer.
	 * Must only be called from IDLE state.
	 *
	 *  VALID STATES: IDLE
	 *  ERROR STATES: INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END
	 */
	public final synchronized void setDataSource(String uri) throws IOException {
		Norratia.Logger.debug("StreamingPlayerControl", "setDataSource(" + uri + ")");

		if (state != PlayerState.IDLE) {
			Norratia.Logger.error("StreamingPlayerControl", "Could not set data source in state " + state + "!");
			state = PlayerState.ERROR;
		} else {
			// If setDataSource throws, the IOException propagates with state already INITIALIZED.
			state = PlayerState.INITIALIZED;

			player.setDataSource(uri);
		}
	}

	public final synchronized void release() {
		state = PlayerState.END;
		player.release();
	}
	public final synchronized void reset() {
		state = PlayerState.IDLE;
		player.reset();
	}
	/**
	 * No state check: the caller's prepared callback must be the only thing that calls this, or
	 * PREPARED can be reached from any state.
	 */
	public final synchronized void markPrepared() {
		state = PlayerState.PREPARED;
	}
	public final synchronized void markCompleted() {
		state = PlayerState.COMPLETED;
	}
	public final void setBufferPercentage(int percent) {
		this.bufferPercentage = percent;
	}
	/**
	 * Only acts while PAUSED, and the tracked state stays PAUSED.
	 */
	public final synchronized void showFirstFrame() {
		// start and pause right away so a frame is drawn while paused
		if (state == PlayerState.PAUSED) {
			player.start();
			player.pause();
		}
	}
	public final synchronized boolean onPlayerError(int which) {
		// Code 1 is reported as handled and leaves the state unchanged. Any other code moves to
		// ERROR and returns false.
		if (which == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			return true;
		}
		state = PlayerState.ERROR;
		return false;
	}
}
