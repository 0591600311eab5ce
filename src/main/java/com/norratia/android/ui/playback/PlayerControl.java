/*
 * Lets one controller view drive different player wrappers through the same start, pause, seek,
 * position and completion calls.
 */
package com.norratia.android.ui.playback;

/**
 * What MediaControllerView drives: ReplayPlayerControl and StreamingPlayerControl implement it over
 * their MediaPlayers. Times are in milliseconds.
 */
public interface PlayerControl {
    void start();
    void pause();
    int getDuration();
    int getCurrentPosition();
    void seekTo(int msec);
    boolean isPlaying();
    int getBufferPercentage();
    boolean isCompleted();
}
