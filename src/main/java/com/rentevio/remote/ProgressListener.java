package com.rentevio.remote;

/**
 * Playback progress; the update reports position, duration and whether seeking and the play
 * button are enabled.
 */
public interface ProgressListener {
    void onProgressStart();

    void onProgressStop();

    void onProgressPause();

    void onProgressResume();

    void onProgressUpdate(long progress, long duration, boolean seekEnabled, boolean playEnabled);
}
