package com.rentevio.remote;

/**
 * Playback and recording controls with recording listener registration.
 */
public interface RecordingControl {
    long getTimestamp();

    boolean isSecure();

    boolean isEncryptedPlayback();

    void startPlayback();

    void stopPlayback();

    void seekNext();

    void seekPrevious();

    void setLooping(boolean looping);

    void addRecordingListener(RecordingListener listener);
}
