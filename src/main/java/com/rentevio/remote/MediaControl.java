package com.rentevio.remote;

/**
 * Audio, video, pause and progress controls that RemoteSession inherits.
 */
public interface MediaControl {
    boolean isAudioEnabled();

    boolean isVideoEnabled();

    boolean isPaused();

    boolean isStreaming();

    void stopAudio();

    void startAudio();

    void addProgressListener(ProgressListener listener);

    void setTimeout(long timeout);

    void toggleAudio();
}
