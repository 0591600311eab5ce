package com.norratia.android.ui.playback;

import android.media.MediaPlayer;
import android.os.Handler;

import com.norratia.android.Norratia;

import java.io.IOException;

/**
 * MediaController friendly wrapper around a pair of MediaPlayers.
 * The primary MediaPlayer drives playback and reports the media clock, while
 * the optional secondary MediaPlayer follows it: calls made on the primary player
 * are repeated on the secondary one and its position is resynced after starts and seeks.
 */

public final class ReplayPlayerControl implements PlayerControl {

	/**
	 * Owns both players: release() and reset() are passed on to each, and start, pause and prepare
	 * go to the secondary whenever dualPlayback is set.
	 */
	private MediaPlayer primaryPlayer;
	private MediaPlayer secondaryPlayer = null;
	private boolean dualPlayback = false;

	private PlayerState state = PlayerState.IDLE;

	private boolean primaryPrepared = false;
	private boolean secondaryPrepared = false;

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

	public ReplayPlayerControl(MediaPlayer primary, MediaPlayer secondary) {
		this.primaryPlayer = primary;
		this.secondaryPlayer = secondary;
		if (this.secondaryPlayer != null) {
			dualPlayback = true;
		}
	}

	/**
	 * Start or resume
	 *
	 *  VALID STATES: PREPARED, STARTED, PAUSED, COMPLETED
	 *  ERROR STATES: IDLE, INITIALIZED, PREPARING, STOPPED, ERROR, END
	 */
	@Override
	public final synchronized void start() {
		Norratia.Logger.debug("ReplayPlayerControl", "start()");

		// An out-of-state call does not throw: it logs, moves to ERROR and returns. Only reset(),
		// release() or markCompleted() leave ERROR again.
		if (state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("ReplayPlayerControl", "Could not start playback in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		// The primary starts first so the delayed sync reads a running clock when it moves the
		// secondary.
		primaryPlayer.start();
		if (dualPlayback) {
			secondaryPlayer.start();
			scheduleSeekSync();
		}
		state = PlayerState.STARTED;
	}

	/**
	 * Pause the synchronized media clock.
	 *
	 *  VALID STATES: STARTED, PAUSED, COMPLETED
	 *  ERROR STATES: PREPARED, IDLE, INITIALIZED, PREPARING, STOPPED, ERROR, END
	 */
	@Override
	public final synchronized void pause() {
		Norratia.Logger.debug("ReplayPlayerControl", "pause()");

		if (state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("ReplayPlayerControl", "Could not pause playback in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		// State changes before the players pause, so a pending seek sync that runs afterwards sees
		// PAUSED and leaves the secondary alone.
		state = PlayerState.PAUSED;
		primaryPlayer.pause();
		if (dualPlayback) {
			secondaryPlayer.pause();
		}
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
			Norratia.Logger.error("ReplayPlayerControl", "Could not get duration in state " + state + "!");
			return -1;
		}
		return primaryPlayer.getDuration();
	}

	/**
	 * Get the current media time of the primary player; -1 in the ERROR and END states.
	 */
	@Override
	public final synchronized int getCurrentPosition() {
		// ERROR and END (after release) are refused here; in every other state the primary player
		// is asked directly.
		if (state != PlayerState.ERROR && state != PlayerState.END) {
			return primaryPlayer.getCurrentPosition();
		} else {
			Norratia.Logger.error("ReplayPlayerControl", "Could not get current position in state " + state + "!");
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
		Norratia.Logger.debug("ReplayPlayerControl", "seekTo(" + msec + ")");

		if (state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.COMPLETED) {
			Norratia.Logger.error("ReplayPlayerControl", "Could not seek in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		// The secondary is not seeked directly. It follows about 100 ms later, and only if still
		// STARTED, so a seek while paused is matched by the sync that start() schedules.
		primaryPlayer.seekTo(msec);
		if (dualPlayback) {
			scheduleSeekSync();
		}
	}

	// After a short delay, moves the secondary player to the primary player's position while playing.
	private synchronized void scheduleSeekSync() {
		if (!dualPlayback)
			return;
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one. The runnable reads state and both players on that thread without taking this
		// lock.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (state == PlayerState.STARTED) {
					secondaryPlayer.seekTo(primaryPlayer.getCurrentPosition());
				}
			}
		}, 100L);
	}

	@Override
	public final synchronized boolean isPlaying() {
		if (state == PlayerState.STARTED) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public final int getBufferPercentage() {
		// Always reported as fully buffered.
		return 100;
	}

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

	public final synchronized void release() {
		state = PlayerState.END;
		primaryPlayer.release();
		if (dualPlayback) {
			secondaryPlayer.release();
		}
	}

	public final synchronized void reset() {
		state = PlayerState.IDLE;
		primaryPlayer.reset();
		if (dualPlayback) {
			secondaryPlayer.reset();
		}
	}
	/**
	 * Only the primary URI is logged. If setDataSource throws, the IOException propagates with
	 * state already INITIALIZED.
	 */
	public final synchronized void setDataSource(String primaryUri, String secondaryUri) throws IOException {
		Norratia.Logger.debug("ReplayPlayerControl", "setDataSource(" + primaryUri + ")");

		if (state != PlayerState.IDLE) {
			Norratia.Logger.error("ReplayPlayerControl", "Could not set data source in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		state = PlayerState.INITIALIZED;

		primaryPlayer.setDataSource(primaryUri);		
		if (dualPlayback) {
			if (secondaryUri != null) {
				secondaryPlayer.setDataSource(secondaryUri);
			} else {
				// A null second URI turns this instance into single-player playback for good: the
				// secondary is released and dropped, and reset() does not bring it back.
				secondaryPlayer.release();
				secondaryPlayer = null;
				dualPlayback = false;
			}
		}
	}
	public final synchronized void prepareAsync() {
		Norratia.Logger.debug("ReplayPlayerControl", "prepareAsync()");

		if (state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) {
			Norratia.Logger.error("ReplayPlayerControl", "Could not call prepareAsync() in state " + state + "!");
			state = PlayerState.ERROR;
			return;
		}

		state = PlayerState.PREPARING;
		primaryPlayer.prepareAsync();
		if (dualPlayback) {
			secondaryPlayer.prepareAsync();
		}
	}

	/**
	 * PREPARED is reached only after both players have reported, or only the primary in single
	 * mode. The flags are then cleared so the next prepare cycle counts from zero.
	 */
	public final synchronized void onPlayerPrepared(MediaPlayer which) {
		if (which == primaryPlayer) {
			primaryPrepared = true;
		}
		if (which == secondaryPlayer) {
			secondaryPrepared = true;
		}
		if (primaryPrepared && (secondaryPrepared || !dualPlayback)) {
			state = PlayerState.PREPARED;
			primaryPrepared = secondaryPrepared = false;
		}
	}
	public final boolean isPrepared() {
		if (state == PlayerState.PREPARED) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized void markCompleted() {
		state = PlayerState.COMPLETED;
	}
	public final synchronized void onSeekComplete() {
		Norratia.Logger.debug("ReplayPlayerControl", "onSeekComplete");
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
