/*
 * Plays a peer's live H.264 picture. onDataReceived runs on the TcpClient's thread and only queues
 * stream messages; run(), on the decoder's own thread, polls that queue, follows the session's
 * host, and alone touches the codec, the key-frame flag and the frame counter. Frames count only
 * after an open(), and MsgLiveClose or a new open() resets that state.
 */
package com.rentevio.ik.stream;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.comm.net.DataListener;
import com.comm.net.TcpClient;
import com.comm.net.msg.Message2;
import com.rentevio.audio.H264Decoder;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.RemoteSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shows the peer's screen on a Surface. It fetches the screen itself: on a thread of its own it
 * connects to the session's display host whenever one is set, and again when it changes (the
 * stream port, AppGlobals.portMain), takes MsgLiveOpen (size and frame rate) and then MsgLiveData
 * frames, from the first key frame on, and decodes them with an H264Decoder. MsgLiveClose ends the
 * picture until the next MsgLiveOpen.
 */
public class LiveDecoder implements DataListener, Runnable {
    private final Surface surface;
    /**
     * Hands messages between the two threads; unbounded, so add never blocks the receiving thread.
     */
    private final BlockingQueue<Message2> messages = new LinkedBlockingQueue<>();
    private volatile boolean stopped;
    private volatile TcpClient client;
    private String host;
    private Thread thread;
    private H264Decoder codec;
    private boolean keyFrameSeen;
    private long frameCount;

    public LiveDecoder(Surface surface) {
        this.surface = surface;
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this, "LiveDecoder");
            thread.start();
        }
    }

    /** Disconnects and waits until the decoder is released. */
    public void stop() {
        // stopped ends the loop at its next check; the interrupt cuts the 20 ms poll short with
        // InterruptedException.
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void onDataReceived(String ip, byte[] data, int offset, int length) {
        // Only the three stream messages are queued; instanceof also turns away a null result.
        Message2 msg = Message2.fromBytes(data, offset, length);
        if (msg instanceof MsgLiveOpen || msg instanceof MsgLiveData || msg instanceof MsgLiveClose) {
            messages.add(msg);
        }
    }

    /** Connects to the session's display host when one is set, and again when it changes. */
    private void followHost() {
        RemoteSession session = AppGlobals.getRemoteService();
        String next = session != null ? session.getServerAddress() : null;
        // A null host leaves the current connection open; only a different non-null host
        // reconnects, and messages the old connection already queued are still decoded.
        if (next != null && !next.equals(host)) {
            closeClient();
            host = next;
            TcpClient c = new TcpClient(host, AppGlobals.portMain);
            // The receiver is set before start so the first bytes already reach onDataReceived.
            c.setReceiver(this);
            client = c;
            c.start();
        }
    }

    private void closeClient() {
        TcpClient c = client;
        client = null;
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                followHost();
                // Waits at most 20 ms, so host changes and output draining still happen with no
                // data; a null poll matches none of the branches.
                Message2 msg = messages.poll(20, TimeUnit.MILLISECONDS);
                if (msg instanceof MsgLiveOpen) {
                    open((MsgLiveOpen) msg);
                } else if (msg instanceof MsgLiveData) {
                    decode((MsgLiveData) msg);
                } else if (msg instanceof MsgLiveClose) {
                    releaseCodec();
                }
                drain();
            }
        } catch (InterruptedException e) {
            // stop() ends the loop
        } catch (RuntimeException e) {
            Log.e("LiveDecoder", "decoding stopped", e);
        } finally {
            closeClient();
            releaseCodec();
        }
    }

    private void open(MsgLiveOpen msg) {
        releaseCodec();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", msg.width, msg.height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, msg.frameRate);
        // At least 1 MiB per input buffer, or width times height bytes for larger pictures:
        // 1920x1080 gives 2,073,600.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(1048576, msg.width * msg.height));
        try {
            codec = new H264Decoder(format, surface);
            codec.start();
        } catch (Exception e) {
            Log.e("LiveDecoder", "no decoder for " + msg.width + "x" + msg.height, e);
            // With no codec, decode() drops frames until the next MsgLiveOpen.
            codec = null;
        }
    }

    private void decode(MsgLiveData msg) throws InterruptedException {
        // Frames before the first key frame after an open are dropped; from that key frame on,
        // every frame is queued.
        if (codec == null || !(keyFrameSeen || msg.keyFrame)) {
            return;
        }
        keyFrameSeen = true;
        // presentation times from the frame count, at the announced rate (25 when none)
        int rate = codec.getFrameRate() > 0 ? codec.getFrameRate() : 25;
        // At 30 frames per second the fourth frame (count 3) gets 1000000 * 3 / 30 = 100000, a
        // tenth of a second in microseconds.
        long pts = 1000000L * frameCount++ / rate;
        // A zero from queueInput is taken as no free input buffer: draining output lets the
        // decoder accept more, and stop() can end the wait.
        while (!stopped && codec.queueInput(msg.data, msg.dataOffset, msg.dataLength, pts) == 0) {
            drain();
        }
    }

    private void drain() {
        if (codec != null) {
            int index = codec.dequeueOutput();
            if (index >= 0) {
                codec.releaseOutput(index);
            }
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        // Reset even without a codec, so the next stream starts at presentation time 0 and waits
        // again for a key frame.
        keyFrameSeen = false;
        frameCount = 0;
    }
}
