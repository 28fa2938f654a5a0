package com.rentevio.remote;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.comm.net.MessageChannel;

/**
 * One session object that combines ControlHost, MediaControl and RecordingControl.
 * FindServerDialog passes a host typed by the user to setServerHost and a host scanned from a QR
 * code to setDeviceName. It reads getServerAddress and getDeviceName to build the endpoint of a
 * running session.
 */
public interface RemoteSession extends MessageChannel, ControlHost, MediaControl, RecordingControl {
    String getServerAddress();

    String getDeviceName();

    boolean isBusy();

    boolean isRunning();

    boolean isConnected();

    void release();

    boolean isSharing();

    void toggleSharing();

    void resume();

    void pause();

    String getVersion();

    String getProtocolName();

    int getStatus();

    void connect(String host, int port);

    void disconnectAll();

    void reset();

    void flush();

    boolean isAuthorized();

    void addStateListener(StateListener listener);

    void addDisplayListener(PeerListener listener);

    void addMarkerListener(Marker marker);

    void addScreenListener(ScreenListener listener);

    void addClientListener(ClientListener listener);

    void addSessionListener(SessionEventListener listener);

    void addConnectionListener(ConnectionListener conListener);

    void addPeerListener(SessionListener listener);

    void addCompletionCallback(CompletionCallback callback);

    void stopRecording();

    void startRecording();

    boolean isLocked();

    int getWidth();

    void setServerHost(String host);

    int getHeight();

    void setProjectionSource(MediaProjection projection);

    void setSecondaryProjection(MediaProjection projection);

    void setQuality(int quality);

    void setFrameRate(int fps);

    int getPeerCount();

    void refresh();

    void setThumbnailUri(Uri uri);

    void setMuted(boolean muted);

    void setOutputUri(Uri uri);

    void setSourceUri(Uri uri);

    void setMediaSources(Uri[] sources, Uri output);

    void setDeviceName(String name);

    void setRecordUri(Uri uri);

    boolean isWatching();

    boolean isSupported();

    boolean isEncrypted();

    int getBitrate();

    void setPort(int port);
}
