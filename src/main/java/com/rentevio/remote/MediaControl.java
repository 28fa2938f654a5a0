/*
 * Media controls of a session: state queries for audio, video, pause and streaming, audio start
 * and stop, seeking, pause and resume, closing, and one progress listener.
 */
package com.rentevio.remote;

public interface MediaControl {
    boolean isAudioEnabled();

    boolean isVideoEnabled();

    boolean isMediaPaused();

    boolean isStreaming();

    void stopAudio();

    void startAudio();

    /** The one progress listener; null detaches it. */
    void setProgressListener(ProgressListener listener);

    void seekTo(long position);

    void toggleAudio();

    boolean hasMedia();

    boolean isSeekEnabled();

    boolean isPlayEnabled();

    void pauseMedia();

    void resumeMedia();

    void closeMedia();
}
