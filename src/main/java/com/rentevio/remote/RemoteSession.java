/*
 * The full session interface the remote UI works against. It joins a message channel with host,
 * media and recording control, and adds connection, sharing, drawing tools, slides and listener
 * registration. FindServerDialog pins the running server from getServerAddress and getDeviceName,
 * and connects through setDeviceName and then setServerHost. GlobalToolsOverlay reads isSharing
 * and isBusy and calls toggleSharing.
 */
package com.rentevio.remote;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.comm.net.MessageChannel;

public interface RemoteSession extends MessageChannel, ControlHost, MediaControl, RecordingControl {
    String getServerAddress();

    String getDeviceName();

    boolean isBusy();

    /**
     * FindServerDialog pins the current server at the top of its list only while this returns
     * true.
     */
    boolean isRunning();

    boolean isConnected();

    void release();

    boolean isSharing();

    void toggleSharing();

    String getVersion();

    String getPeerFtpUrl();

    void connect(String host, int port);

    /** Ends the display session and the mirror of this screen (the classroom connection stays). */
    void disconnectAll();

    void reset();

    void flush();

    boolean isAuthorized();

    void addStateChangeListener(StateChangeListener listener);

    void addPeerListener(PeerListener listener);

    void addMarkerListener(Marker marker);

    void addScreenListener(ScreenListener listener);

    void addClientListener(ClientListener listener);

    void addSessionUpdateListener(SessionUpdateListener listener);

    void setConnectionListener(LiveListener listener);

    void addSessionListener(SessionListener listener);

    void setCompletionCallback(CompletionCallback callback);

    void stopRecording();

    void startRecording();

    boolean isLocked();

    int getScreenWidth();

    /**
     * FindServerDialog calls this with the chosen host after storing it as last_server.
     */
    void setServerHost(String host);

    int getScreenHeight();

    void setProjectionSource(MediaProjection projection);

    void setSecondaryProjection(MediaProjection projection);

    void setBrushColor(int color);

    void setVolume(int volume);

    int getVolume();

    void refresh();

    void setThumbnailUri(Uri uri);

    void setMuted(boolean muted);

    void setOutputUri(Uri uri);

    void setSnapshotUri(Uri uri);

    /** Shows the sources on the peer as an album, starting at first. */
    void playAlbum(Uri[] sources, Uri first);

    /**
     * FindServerDialog sets the host as the name before setServerHost when the host came from a QR
     * code.
     */
    void setDeviceName(String name);

    void setRecordUri(Uri uri);

    boolean isWatching();

    boolean isSupported();

    boolean isEncrypted();

    int getBrushColor();

    void setBrushWidth(int width);

    int getBrushWidth();

    boolean isAndroidDevice();

    boolean isTouchMode();

    boolean isBrushMode();

    boolean isSpotMode();

    boolean isGlassMode();

    boolean isDrawingBoardMode();

    boolean isMiracastMode();

    boolean isPptMode();

    void toggleBrush();

    void toggleGlass();

    void toggleSpot();

    void toggleDrawingBoard();

    void switchSpotShape();

    void clearBrush();

    void toggleFullscreen();

    /** Thumbnails of the slides of the running presentation, or null. */
    String[] getSlidePaths();

    /** 1-based; 0 when there is none. */
    int getCurrentSlide();

    void setSlide(int slide);
}
