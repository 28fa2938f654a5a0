/*
 * Shares one AAC encoding session among any number of listeners. The first listener added starts
 * an AudioEncodeSession that records and encodes audio, and removing the last one stops it. The
 * session reports back through CodecCallback. onFormatChanged, onFrame and onStopped pass each
 * event to every listener while holding lock, and a per-listener started flag makes each listener
 * get onEncoderFormat before its first frame and get onEncoderStop only after it has started. The
 * synchronized add and remove methods keep session start and stop in order. encodeAdtsFrame is a
 * separate helper that puts a 7-byte header in front of a raw frame.
 */
package com.rentevio.audio;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

public final class AacEncoder implements AudioEncodeSession.CodecCallback {

    private static AacEncoder instance;
    /**
     * Fixed stereo, 44100 Hz and 128000 bit/s settings, passed to every session this object
     * creates.
     */
    private final int channelCount = 2;
    private final int sampleRate = 44100;
    private final int bitrate = 128_000;

    /**
     * Each entry pairs a listener with whether it has been sent the format. Entries are matched by
     * identity, so addListener never stores one listener twice.
     */
    private final List<ListenerEntry> listeners = new ArrayList<>(4);
    /**
     * Guards listeners and their started flags. It is held while listeners are called, so listener
     * callbacks from different events never overlap.
     */
    private final Object lock = new Object();

    /**
     * Non-null only while a session exists. It is set and cleared by startSession and stopSession,
     * which are reached only from the synchronized add and remove methods.
     */
    private AudioEncodeSession session;
    /**
     * Last format reported by the session, kept so that onFrame can send it to listeners added
     * later. onStopped clears it.
     */
    private MediaFormat format;

    private AacEncoder() {}

    public static AacEncoder getInstance() {
        if(instance == null) {
            synchronized (AacEncoder.class) {
                if(instance == null)
                    instance = new AacEncoder();
            }
        }
        return instance;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    private void writeAdtsHeader(byte[] data, int packetLength) {
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xF9;
        data[2] = (byte) 0x50;
        // The packet size is spread over three bytes: its bits above bit 10 are added into byte 3,
        // bits 10 to 3 fill byte 4, and the low 3 bits sit at the top of byte 5. For 378 this
        // gives byte 3 = 0x80, byte 4 = 378 >> 3 = 47 = 0x2F and byte 5 = (2 << 5) + 0x1F = 0x5F.
        data[3] = (byte) (0x80 + (packetLength >> 11));
        data[4] = (byte) ((packetLength & 0x07FF) >> 3);
        data[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        data[6] = (byte) 0xFC;
    }

    private void startSession() {
        // Does nothing while a session exists, so a later listener shares the running session.
        if (session == null) {
            session = new AudioEncodeSession(sampleRate, channelCount, bitrate);
            session.setCallback(this);
            // A session that did not start is dropped, so the next listener added tries again.
            if (!session.start()) {
                stopSession();
            }
        }
    }

    private void stopSession() {
        if (session != null) {
            // The callback is cleared only after stop, so an onStopped raised inside stop still
            // reaches this object and resets the listeners.
            session.stop();
            session.setCallback(null);
            session = null;
        }
    }

    /**
     * adtsFrame must hold at least 7 + length bytes. The return value is the full packet size.
     */
    public int encodeAdtsFrame(byte[] encodedFrame, int offset, int length, byte[] adtsFrame) {
        final int ADTS_HEADER_LENGTH = 7;
        // For a 371-byte frame, packetLength is 378, which is both the value written into the
        // header and the value returned.
        final int packetLength = ADTS_HEADER_LENGTH + length;
        writeAdtsHeader(adtsFrame, packetLength);
        System.arraycopy(encodedFrame, offset, adtsFrame, ADTS_HEADER_LENGTH, length);
        return packetLength;
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        // Every listener present at this point gets the format and is marked started, so onFrame
        // then sends it frames directly.
        synchronized (lock) {
            this.format = format;
            for (ListenerEntry entry : listeners) {
                entry.listener.onEncoderFormat(this, format);
                entry.started = true;
            }
        }
    }

    /**
     * A listener that is already registered is left as it is and does not trigger startSession.
     */
    public synchronized void addListener(AacEncoderListener listener) {
        assert listener != null;
        boolean found = false;
        synchronized (lock) {
            for (ListenerEntry entry : listeners) {
                if(entry.listener == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                listeners.add(new ListenerEntry(listener));
            }
        }
        // Starting happens outside the lock, but under this object's monitor, so it does not race
        // a removeListener stopping the session. The session is started only when the listener was
        // actually added.
        if (!found)
            startSession();
    }

    @Override
    public void onFrame(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        synchronized (lock) {
            for (ListenerEntry entry : listeners) {
                // Started listeners get only the frame. Others, such as listeners added after the
                // format arrived, first get the stored format, then the frame, and are then marked
                // started.
                if (entry.started) {
                    entry.listener.onEncodedFrame(this, data, offset, size, presentationTimeUs, flags);
                    continue;
                }
                entry.listener.onEncoderFormat(this, format);
                entry.listener.onEncodedFrame(this, data, offset, size, presentationTimeUs, flags);
                entry.started = true;
            }
        }
    }

    @Override
    public void onStopped() {
        synchronized (lock) {
            // Listeners that had started are sent onEncoderStop and reset. After a restart they
            // receive the format again.
            format = null;
            // Listeners that were never sent the format get no stop event.
            for (ListenerEntry entry : listeners) {
                if (entry.started) {
                    entry.listener.onEncoderStop(this);
                    entry.started = false;
                }
            }
        }
    }

    public boolean hasListener(AacEncoderListener listener) {
        assert listener != null;
        synchronized (lock) {
            // Matches by identity, as addListener and removeListener do.
            for (ListenerEntry entry : listeners) {
                if (entry.listener == listener) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void removeListener(AacEncoderListener listener) {
        assert listener != null;
        synchronized (lock) {
            for (ListenerEntry entry : listeners) {
                if (entry.listener == listener) {
                    // Removing an entry during the loop works here only because the loop breaks
                    // right after the removal.
                    listeners.remove(entry);
                    // A listener that had started gets onEncoderStop as it is removed.
                    if (entry.started) {
                        entry.listener.onEncoderStop(this);
                        entry.started = false;
                    }
                    break;
                }
            }
        }
        // Removing the last listener stops the session, and a later addListener starts a new one.
        if (listeners.size() == 0)
            stopSession();
    }

    /**
     * The started flag is read and written only while lock is held.
     */
    private static class ListenerEntry {

        private AacEncoderListener listener;
        private boolean started;

        ListenerEntry(AacEncoderListener listener) {
            this.listener = listener;
        }
    }

    public interface AacEncoderListener {
        void onEncoderStop(AacEncoder aacEncoder);
        void onEncoderFormat(AacEncoder aacEncoder, MediaFormat format);
        void onEncodedFrame(AacEncoder aacEncoder, byte[] data, int offset, int size, long ts, int flags);
    }
}
