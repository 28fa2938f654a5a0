package com.rentevio.remote;

/**
 * Told when one of the peer's tool modes or the recording state changes.
 */
public interface StateChangeListener {
    void onSpotModeChanged(RemoteSession session);

    void onGlassModeChanged(RemoteSession session);

    void onBrushModeChanged(RemoteSession session);

    void onRecordingStateChanged(RemoteSession session);

    void onDrawingBoardModeChanged(RemoteSession session);
}
