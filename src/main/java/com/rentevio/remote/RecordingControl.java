/*
 * Recording and playback controls: start, with or without the client microphone, then pause and
 * stop a recording, query its time and state, step and loop playback, and add or remove recording
 * listeners.
 */
package com.rentevio.remote;

public interface RecordingControl {
    /** Length of the running recording in ms. */
    long getRecordTime();

    boolean isSecure();

    boolean isEncryptedPlayback();

    void startPlayback();

    void stopPlayback();

    void seekNext();

    void seekPrevious();

    void setLooping(boolean looping);

    void addRecordingListener(RecordingListener listener);

    void removeRecordingListener(RecordingListener listener);

    boolean isRecording();

    boolean isRecordPaused();

    void startRecord(boolean useClientMic);

    void pauseRecord();

    void stopRecord();

    void toggleSelfie();
}
