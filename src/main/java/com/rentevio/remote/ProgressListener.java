package com.rentevio.remote;

/**
 * Playback progress; the update reports position, duration, pause and seek flags.
 */
public interface ProgressListener {
    void onProgressStart();

    void onProgressStop();

    void onProgressPause();

    void onProgressResume();

    void onProgressUpdate(long progress, long duration, boolean isPaused, boolean seekable);
}
