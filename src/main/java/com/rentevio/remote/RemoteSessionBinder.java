/*
 * Keeps a local copy of the peer's session state and turns changes in it into listener callbacks;
 * every request goes out as a named command. applyState is the single place where a whole report
 * replaces the state and is compared against the old one. Toggles and setters change the local
 * copy at once, so when the peer's next report agrees, no second callback fires. Connection events
 * come from the service superclass, and the optional audio stream reaches the peer through the
 * shared AAC encoder's callbacks.
 */
package com.rentevio.remote;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.Uri;

import com.rentevio.audio.AacEncoder;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.ik.msg.MsgSessionState;
import com.remote.core.RemoteService;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The RemoteSession side of the binder the student service hands out, so that AppGlobals' cast of
 * it works in-process. The peer is the program at the other end of the session's connection: input
 * and requests go to it through send(null, ...) (requests as MsgSessionCommand, named after the
 * method that sends them); it reports the display session with MsgSessionState, which
 * RemoteDisplayHandler passes to applyState. The picture itself is fetched by LiveDecoder from the
 * display host. The viewer's own settings (tool modes, brush, volume) change here at once and are
 * sent; the peer's next report has the last word.
 * <p>
 * Listeners are kept once each, however often they are added, and are called on the main thread;
 * the connection listener and the completion callback are one each: the last set (null detaches).
 */
public abstract class RemoteSessionBinder extends RemoteService.SessionBinder implements RemoteSession, AacEncoder.AacEncoderListener {
    /**
     * Starts as a default MsgSessionState and is replaced whole by applyState; setters and toggles
     * also change fields in place, which become the baseline the next report is compared with.
     */
    private MsgSessionState state = new MsgSessionState();
    /**
     * Copy-on-write sets ignore duplicates and iterate over a snapshot, so a listener can add or
     * remove listeners while being called without breaking the loop.
     */
    private final Set<ScreenListener> screenListeners = new CopyOnWriteArraySet<>();
    private final Set<StateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<PeerListener> peerListeners = new CopyOnWriteArraySet<>();
    private final Set<SessionUpdateListener> updateListeners = new CopyOnWriteArraySet<>();
    private final Set<SessionListener> sessionListeners = new CopyOnWriteArraySet<>();
    private final Set<ServerEventListener> serverListeners = new CopyOnWriteArraySet<>();
    private final Set<RecordingListener> recordingListeners = new CopyOnWriteArraySet<>();
    private ProgressListener progressListener;
    private PermissionResultListener pptListener;
    private LiveListener connectionListener;
    private CompletionCallback completionCallback;
    private MediaProjection projection;
    private MediaProjection secondaryProjection;
    /**
     * Local only: no report from the peer ever changes it, and it starts false, so audio counts as
     * enabled until setMuted(true).
     */
    private boolean muted;
    private GlobalToolsOverlay globalTools;

    protected RemoteSessionBinder(RemoteService service, Context context) {
        // SessionBinder is an inner class of RemoteService, so the superclass constructor has to
        // be called through the service instance it belongs to.
        service.super(context);
    }

    /**
     * The value carries the numeric argument, for example the port for connect or 1 or 0 for a
     * flag. Uris become strings with String.valueOf, so a null Uri is sent as the text "null";
     * with no uris the message's uris field is left unset.
     */
    private void command(String name, long value, Uri... uris) {
        MsgSessionCommand msg = new MsgSessionCommand(name, value);
        if (uris.length > 0) {
            msg.uris = new String[uris.length];
            for (int i = 0; i < uris.length; i++) {
                msg.uris[i] = String.valueOf(uris[i]);
            }
        }
        // A null first argument is used for every message this class sends to the peer.
        send(null, msg);
    }

    /**
     * Null listeners are dropped here, so the dispatch loops never see null.
     */
    private static <T> void add(Set<T> set, T listener) {
        if (listener != null) {
            set.add(listener);
        }
    }

    /**
     * The peer's report, on the main thread: it replaces the state, and the listeners hear what
     * changed.
     */
    public void applyState(MsgSessionState next) {
        // The old state is kept so that every check below compares the two reports field by field.
        MsgSessionState old = state;
        state = next;
        // Closing comes before opening: a host change from A to B fires closed then opened, A to
        // null fires only closed, and null to A only opened.
        if (old.host != null && !old.host.equals(next.host)) {
            fireSessionClosed();
        }
        if (next.host != null && !next.host.equals(old.host)) {
            for (ScreenListener l : screenListeners) l.onSessionOpened(this);
            for (SessionListener l : sessionListeners) l.onStarted(this);
            for (ServerEventListener l : serverListeners) l.onStarted(this);
        }
        // Resize fires when either dimension differs, including the change back to the defaults of
        // a fresh state after reset or setServerHost.
        if (next.screenWidth != old.screenWidth || next.screenHeight != old.screenHeight) {
            for (ScreenListener l : screenListeners) l.onResize(this, next.screenWidth, next.screenHeight);
        }
        for (StateChangeListener l : stateListeners) {
            if (next.spotMode != old.spotMode) l.onSpotModeChanged(this);
            if (next.glassMode != old.glassMode) l.onGlassModeChanged(this);
            if (next.brushMode != old.brushMode) l.onBrushModeChanged(this);
            if (next.drawingBoardMode != old.drawingBoardMode) l.onDrawingBoardModeChanged(this);
            // One callback covers both recording fields, so a listener has to read isRecording and
            // isRecordPaused to see which one changed.
            if (next.recording != old.recording || next.recordPaused != old.recordPaused) l.onRecordingStateChanged(this);
        }
        for (RecordingListener l : recordingListeners) {
            // Start or stop wins over pause: going from not recording to recording and paused
            // fires only onRecordStart. Pause and resume are reported only while recording stays
            // on.
            if (next.recording != old.recording) {
                if (next.recording) l.onRecordStart(); else l.onRecordStop();
            } else if (next.recording && next.recordPaused != old.recordPaused) {
                if (next.recordPaused) l.onRecordPause(); else l.onRecordResume();
            }
        }
        // Arrays.equals compares the slide paths by content and treats two nulls as equal, so an
        // identical list sent again fires nothing.
        if (pptListener != null && (next.currentSlide != old.currentSlide || !Arrays.equals(next.slidePaths, old.slidePaths))) {
            pptListener.onSlidesChanged(next.slidePaths, next.currentSlide);
        }
        // The listener is read once into a local, so the start, pause and update calls below all
        // go to the same listener even if a callback replaces it.
        ProgressListener pl = progressListener;
        if (pl != null) {
            if (next.hasMedia != old.hasMedia) {
                if (next.hasMedia) pl.onProgressStart(); else pl.onProgressStop();
            } else if (next.hasMedia && next.mediaPaused != old.mediaPaused) {
                if (next.mediaPaused) pl.onProgressPause(); else pl.onProgressResume();
            }
            // Progress updates are sent on every report while media is present, changed or not,
            // after any start or resume call.
            if (next.hasMedia) {
                pl.onProgressUpdate(next.mediaPosition, next.mediaDuration, next.seekEnabled, next.playEnabled);
            }
        }
        // This is compared against the local copy, so after toggleSharing a report with the same
        // value does not show or hide the tools a second time.
        if (next.sharing != old.sharing) {
            showGlobalTools(next.sharing);
        }
        // Update listeners are called on every report, even when nothing differs, and always after
        // all the more specific callbacks.
        for (SessionUpdateListener l : updateListeners) l.onSessionUpdate(this);
    }

    private void fireSessionClosed() {
        for (ScreenListener l : screenListeners) l.onSessionClosed(this);
        for (SessionListener l : sessionListeners) l.onStopped(this);
        for (ServerEventListener l : serverListeners) l.onStopped(this);
    }

    /** While this screen is shared, the floating tools (share, brush) stay over other apps. */
    private void showGlobalTools(boolean show) {
        if (show) {
            // The overlay is created once and then reused, attached and detached as sharing turns
            // on and off.
            if (globalTools == null) {
                globalTools = new GlobalToolsOverlay();
            }
            globalTools.attachView();
        } else if (globalTools != null) {
            globalTools.detachView();
        }
    }

    @Override
    protected void onServerConnected() {
        super.onServerConnected();
        // The single connection listener hears first, then the peer listeners.
        if (connectionListener != null) connectionListener.onRemoteConnected(this);
        for (PeerListener l : peerListeners) l.onPeerConnected(this);
    }

    @Override
    protected void onServerDisconnected() {
        super.onServerDisconnected();
        // Clearing the host in place closes the session for listeners, and it means a later report
        // naming the same host counts as a new session and fires opened again.
        if (state.host != null) {
            state.host = null;
            fireSessionClosed();
        }
        if (connectionListener != null) connectionListener.onRemoteDisconnected(this);
        for (PeerListener l : peerListeners) l.onPeerDisconnected(this);
    }

    // ----- the display session

    @Override
    public String getServerAddress() {
        return state.host;
    }

    @Override
    public void setServerHost(String host) {
        // Null or the current host is ignored. Any other host gets a fresh state through
        // applyState, which closes the old session and opens the new one.
        if (host != null && !host.equals(state.host)) {
            applyState(copyWithHost(state, host));
        }
    }

    /** A new session on host is named for it and keeps only this device's own settings. */
    private static MsgSessionState copyWithHost(MsgSessionState from, String host) {
        // All other fields, such as screen size, tool modes, slides and media, take
        // MsgSessionState's defaults, so the change is reported against them.
        MsgSessionState to = new MsgSessionState();
        to.host = host;
        // The host string stands in as the device name until a report from the peer names the
        // device.
        to.deviceName = host;
        to.brushColor = from.brushColor;
        to.brushWidth = from.brushWidth;
        to.volume = from.volume;
        return to;
    }

    @Override
    public void disconnectAll() {
        // The command is sent while either a session or a main projection is present. Only the
        // main projection is dropped here; secondaryProjection is left as it was.
        if (state.host != null || projection != null) {
            command("disconnect", 0);
            projection = null;
        }
        // Listeners hear the close at once, without waiting for the peer's report.
        if (state.host != null) {
            state.host = null;
            fireSessionClosed();
        }
    }

    @Override
    public boolean isRunning() {
        // A known host alone is not enough: the connection must also be up.
        return state.host != null && isConnected();
    }

    @Override
    public String getDeviceName() {
        return state.deviceName;
    }

    @Override
    public void setDeviceName(String name) {
        // Changed only locally, with no command sent; the next report from the peer replaces it.
        state.deviceName = name;
    }

    @Override
    public int getScreenWidth() {
        return state.screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return state.screenHeight;
    }

    @Override
    public boolean isAndroidDevice() {
        return state.androidDevice;
    }

    @Override
    public boolean isTouchMode() {
        return state.touchMode;
    }

    @Override
    public boolean isMiracastMode() {
        return state.miracastMode;
    }

    @Override
    public boolean isBusy() {
        return state.busy;
    }

    @Override
    public boolean isLocked() {
        return state.locked;
    }

    @Override
    public boolean isEncrypted() {
        return state.encrypted;
    }

    @Override
    public boolean isWatching() {
        return state.watching;
    }

    @Override
    public boolean isAuthorized() {
        return state.authorized;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getPeerFtpUrl() {
        return state.ftpUrl;
    }

    @Override
    public String getVersion() {
        return state.version;
    }

    @Override
    public void refresh() {
        command("refresh", 0);
    }

    @Override
    public void reset() {
        // Goes through applyState with a null host, so an open session is reported closed; brush
        // colour, brush width and volume survive, and the device name becomes null.
        applyState(copyWithHost(state, null));
    }

    @Override
    public void flush() {
        // Only runs the completion callback, if one is set; nothing is sent to the peer.
        if (completionCallback != null) completionCallback.onComplete();
    }

    @Override
    public void connect(String host, int port) {
        // The port travels as the command's value and the host as its single uri.
        command("connect", port, Uri.parse(host));
    }

    // ----- tools

    @Override
    public boolean isBrushMode() {
        return state.brushMode;
    }

    @Override
    public boolean isSpotMode() {
        return state.spotMode;
    }

    @Override
    public boolean isGlassMode() {
        return state.glassMode;
    }

    @Override
    public boolean isDrawingBoardMode() {
        return state.drawingBoardMode;
    }

    @Override
    public boolean isPptMode() {
        return state.pptMode;
    }

    @Override
    public void toggleBrush() {
        // The command goes first, then the local flag flips and only state-change listeners are
        // told; update listeners hear nothing until the next report.
        command("toggleBrush", 0);
        state.brushMode = !state.brushMode;
        for (StateChangeListener l : stateListeners) l.onBrushModeChanged(this);
    }

    @Override
    public void toggleGlass() {
        command("toggleGlass", 0);
        state.glassMode = !state.glassMode;
        for (StateChangeListener l : stateListeners) l.onGlassModeChanged(this);
    }

    @Override
    public void toggleSpot() {
        command("toggleSpot", 0);
        state.spotMode = !state.spotMode;
        for (StateChangeListener l : stateListeners) l.onSpotModeChanged(this);
    }

    @Override
    public void toggleDrawingBoard() {
        command("toggleDrawingBoard", 0);
        state.drawingBoardMode = !state.drawingBoardMode;
        for (StateChangeListener l : stateListeners) l.onDrawingBoardModeChanged(this);
    }

    @Override
    public void switchSpotShape() {
        command("switchSpotShape", 0);
    }

    @Override
    public void clearBrush() {
        command("clearBrush", 0);
    }

    @Override
    public int getBrushColor() {
        return state.brushColor;
    }

    @Override
    public void setBrushColor(int color) {
        // The colour's int is widened to long for the command value keeping its sign, for example
        // an opaque 0xFF000000 is sent as -16777216.
        state.brushColor = color;
        command("setBrushColor", color);
    }

    @Override
    public int getBrushWidth() {
        return state.brushWidth;
    }

    @Override
    public void setBrushWidth(int width) {
        state.brushWidth = width;
        command("setBrushWidth", width);
    }

    @Override
    public void toggleFullscreen() {
        command("toggleFullscreen", 0);
    }

    @Override
    public int getVolume() {
        return state.volume;
    }

    @Override
    public void setVolume(int volume) {
        state.volume = volume;
        command("setVolume", volume);
    }

    @Override
    public boolean isSharing() {
        return state.sharing;
    }

    @Override
    public void toggleSharing() {
        command("toggleSharing", 0);
        // The overlay follows the local flag at once instead of waiting for the peer's report.
        state.sharing = !state.sharing;
        showGlobalTools(state.sharing);
    }

    // ----- slides

    @Override
    public String[] getSlidePaths() {
        return state.slidePaths;
    }

    @Override
    public int getCurrentSlide() {
        return state.currentSlide;
    }

    @Override
    public void setSlide(int slide) {
        command("setSlide", slide);
    }

    @Override
    public void setPptListener(PermissionResultListener listener) {
        pptListener = listener;
    }

    // ----- files shown on the peer

    @Override
    public void playAlbum(Uri[] sources, Uri first) {
        Uri[] peerUris = new Uri[sources.length];
        for (int i = 0; i < sources.length; i++) {
            // Each local source is turned into the form the peer can open before it is sent.
            peerUris[i] = FileViewer.toPeerUri(sources[i]);
        }
        // The value is the position of first in the list, found with equals. When first is not in
        // the list, indexOf gives -1 and max turns it into 0, so play starts at the first item.
        command("playAlbum", Math.max(0, Arrays.asList(sources).indexOf(first)), peerUris);
    }

    @Override
    public void setSnapshotUri(Uri uri) {
        command("setSnapshotUri", 0, uri);
    }

    @Override
    public void setThumbnailUri(Uri uri) {
        command("setThumbnailUri", 0, uri);
    }

    @Override
    public void setOutputUri(Uri uri) {
        command("setOutputUri", 0, uri);
    }

    @Override
    public void setRecordUri(Uri uri) {
        command("setRecordUri", 0, uri);
    }

    // ----- media played on the peer

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public boolean hasMedia() {
        return state.hasMedia;
    }

    @Override
    public boolean isMediaPaused() {
        return state.mediaPaused;
    }

    @Override
    public boolean isSeekEnabled() {
        return state.seekEnabled;
    }

    @Override
    public boolean isPlayEnabled() {
        return state.playEnabled;
    }

    @Override
    public boolean isStreaming() {
        // Both streaming and video only follow whether a session host is known.
        return state.host != null;
    }

    @Override
    public boolean isVideoEnabled() {
        return state.host != null;
    }

    @Override
    public void pauseMedia() {
        command("pauseMedia", 0);
    }

    @Override
    public void resumeMedia() {
        command("resumeMedia", 0);
    }

    @Override
    public void closeMedia() {
        command("closeMedia", 0);
    }

    @Override
    public void seekTo(long position) {
        command("seekTo", position);
    }

    @Override
    public void seekNext() {
        command("seekNext", 0);
    }

    @Override
    public void seekPrevious() {
        command("seekPrevious", 0);
    }

    @Override
    public void setLooping(boolean looping) {
        command("setLooping", looping ? 1 : 0);
    }

    @Override
    public boolean isSecure() {
        return state.encrypted;
    }

    @Override
    public boolean isEncryptedPlayback() {
        return state.encrypted;
    }

    // ----- sound of this device on the peer

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        command("setMuted", muted ? 1 : 0);
    }

    @Override
    public boolean isAudioEnabled() {
        return !muted;
    }

    @Override
    public void startAudio() {
        // startAudio, stopAudio and toggleAudio all go through setMuted, so each one sends a
        // setMuted command even when the flag does not change.
        setMuted(false);
    }

    @Override
    public void stopAudio() {
        setMuted(true);
    }

    @Override
    public void toggleAudio() {
        setMuted(!muted);
    }

    /** The microphone's sound goes to the peer: the shared AAC encoder runs while this listens. */
    @Override
    public void startRecording() {
        command("startRecording", 0);
        // The command goes before this binder starts listening, so the peer is asked to record
        // before any audio message follows.
        AacEncoder.getInstance().addListener(this);
    }

    @Override
    public void stopRecording() {
        // The order is reversed on stop: the listener is removed first, so no audio frame is sent
        // after the stopRecording command.
        AacEncoder.getInstance().removeListener(this);
        command("stopRecording", 0);
    }

    @Override
    public void onEncoderFormat(AacEncoder encoder, MediaFormat format) {
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.audio = true;
        msg.sampleRate = encoder.getSampleRate();
        msg.channelCount = encoder.getChannelCount();
        send(null, msg);
    }

    @Override
    public void onEncodedFrame(AacEncoder encoder, byte[] data, int offset, int size, long ts, int flags) {
        // Seven bytes are reserved for the ADTS header in front of the raw AAC data; a 300-byte
        // frame becomes a 307-byte array.
        byte[] frame = new byte[7 + size];
        encoder.encodeAdtsFrame(data, offset, size, frame);
        // Audio frames are never marked as key frames.
        MsgLiveData msg = new MsgLiveData(frame, false);
        msg.audio = true;
        send(null, msg);
    }

    @Override
    public void onEncoderStop(AacEncoder encoder) {
        MsgLiveClose msg = new MsgLiveClose();
        msg.audio = true;
        send(null, msg);
    }

    // ----- recording on the peer

    @Override
    public boolean isRecording() {
        return state.recording;
    }

    @Override
    public boolean isRecordPaused() {
        return state.recordPaused;
    }

    @Override
    public long getRecordTime() {
        return state.recordTime;
    }

    @Override
    public void startRecord(boolean useClientMic) {
        command("startRecord", useClientMic ? 1 : 0);
    }

    @Override
    public void pauseRecord() {
        command("pauseRecord", 0);
    }

    @Override
    public void stopRecord() {
        command("stopRecord", 0);
    }

    @Override
    public void toggleSelfie() {
        command("toggleSelfie", 0);
    }

    @Override
    public void startPlayback() {
        command("startPlayback", 0);
    }

    @Override
    public void stopPlayback() {
        command("stopPlayback", 0);
    }

    // ----- this screen on the peer

    @Override
    public void setProjectionSource(MediaProjection projection) {
        this.projection = projection;
    }

    @Override
    public void setSecondaryProjection(MediaProjection projection) {
        secondaryProjection = projection;
    }

    @Override
    public boolean isMirroring() {
        // Either projection counts as mirroring, so it can stay true after disconnectAll, which
        // clears only the main one.
        return projection != null || secondaryProjection != null;
    }

    @Override
    public void setState(int serverState) {
        // The value is passed on to server-event listeners as given and is not stored in the
        // state.
        for (ServerEventListener l : serverListeners) l.onStateChanged(this, serverState);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{android.Manifest.permission.RECORD_AUDIO};
    }

    @Override
    public int getRequestCode() {
        // The same request code goes to the peer as the value of the requestPermissions command.
        return 1;
    }

    @Override
    public void requestPermissions() {
        command("requestPermissions", getRequestCode());
    }

    // ----- listeners

    @Override
    public void addStateChangeListener(StateChangeListener listener) {
        add(stateListeners, listener);
    }

    @Override
    public void addPeerListener(PeerListener listener) {
        add(peerListeners, listener);
    }

    /** The peer reports no marks: a marker is not kept. */
    @Override
    public void addMarkerListener(Marker marker) {
    }

    /** Added while a display session is open (a display resuming), it hears so at once. */
    @Override
    public void addScreenListener(ScreenListener listener) {
        add(screenListeners, listener);
        // The catch-up call fires on every add while a host is known, including for a listener
        // already in the set.
        if (listener != null && state.host != null) {
            listener.onSessionOpened(this);
        }
    }

    /** The peer reports no clients joining or leaving: the listener is not kept. */
    @Override
    public void addClientListener(ClientListener listener) {
    }

    @Override
    public void addSessionUpdateListener(SessionUpdateListener listener) {
        add(updateListeners, listener);
    }

    /** The one connection listener (null detaches it); added while connected, it hears so at once. */
    @Override
    public void setConnectionListener(LiveListener listener) {
        connectionListener = listener;
        // A listener set while already connected would otherwise never hear the connection, since
        // onServerConnected has already run.
        if (listener != null && isConnected()) {
            listener.onRemoteConnected(this);
        }
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        add(sessionListeners, listener);
    }

    @Override
    public void setCompletionCallback(CompletionCallback callback) {
        completionCallback = callback;
    }

    @Override
    public void addServerEventListener(ServerEventListener listener) {
        add(serverListeners, listener);
    }

    @Override
    public void addRecordingListener(RecordingListener listener) {
        add(recordingListeners, listener);
    }

    @Override
    public void removeRecordingListener(RecordingListener listener) {
        recordingListeners.remove(listener);
    }
}
