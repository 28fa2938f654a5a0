/*
 * Streams this device's screen to the peer over a MessageChannel as an H.264 live stream. start
 * sizes the encoder to the screen rounded down to 16-pixel multiples and points a virtual display
 * at the encoder's input surface. It then runs a thread that drains the encoder until stop. The
 * encoder's callbacks turn its format into MsgLiveOpen, its output into one MsgLiveData per
 * buffer, and its stop into MsgLiveClose. stop ends the thread first, then releases the display
 * and the encoder.
 */
package com.rentevio.remote;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.android.grafika.VideoEncoder;
import com.comm.net.MessageChannel;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This screen as a live stream to the peer, as the camera live stream goes: the MediaProjection
 * mirrors the screen into a virtual display that draws into an H.264 VideoEncoder; the peer gets
 * MsgLiveOpen (size, bit rate, frame rate, codec config csd-0 + csd-1 in the tail), one MsgLiveData
 * a frame (the codec config in front of each key frame), and MsgLiveClose when it stops.
 */
public class ScreenMirror implements VideoEncoder.Callback, Runnable {
    /**
     * 2048 * 1000 gives 2,048,000, which is passed unchanged to the encoder and to MsgLiveOpen.
     */
    private static final int BITRATE = 2048 * 1000;
    private static final int FRAME_RATE = 15;
    private final MessageChannel channel;
    private VideoEncoder encoder;
    private VirtualDisplay display;
    private Thread thread;
    /**
     * Volatile because stop clears it from another thread while run reads it on every pass of its
     * loop.
     */
    private volatile boolean running;
    /**
     * Set when the encoder reports its format and cleared when it stops; while null, key frames go
     * out without a prefix.
     */
    private byte[] codecConfig;

    public ScreenMirror(MessageChannel channel) {
        this.channel = channel;
    }

    public void start(Context context, MediaProjection projection) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Encoders take sizes in whole macroblocks.
        int width = metrics.widthPixels / 16 * 16;
        // For example, 1080 / 16 * 16 is 67 * 16 = 1072, so up to 15 pixels are cut from each
        // dimension.
        int height = metrics.heightPixels / 16 * 16;
        encoder = new VideoEncoder(width, height, BITRATE, FRAME_RATE, this);
        // Capture needs a callback first; when the projection stops, so does the mirror.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, null);
        // The virtual display renders straight into the encoder's input surface, so the screen's
        // frames never pass through this class.
        display = projection.createVirtualDisplay("ScreenMirror", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoder.getInputSurface(), null, null);
        running = true;
        thread = new Thread(this, "ScreenMirror");
        thread.start();
    }

    /** Ends the stream: the encoder hands out what it still holds, then MsgLiveClose goes. */
    public void stop() {
        // The flag must drop before join, or the drain loop would never end and join would wait
        // for ever.
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (display != null) {
            // The display goes before the encoder so that nothing is still drawing into the
            // encoder's surface when it is released.
            display.release();
            display = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    @Override
    public void run() {
        while (running) {
            encoder.drainEncoder();
            try {
                // 1000 / 15 is 66 in integer division, and half of that is 33, so the encoder is
                // drained about every 33 ms, twice per frame interval.
                Thread.sleep(1000 / FRAME_RATE / 2);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once without waiting for running to become false.
                return;
            }
        }
    }

    @Override
    public void onEncoderStopped() {
        codecConfig = null;
        channel.send(null, new MsgLiveClose());
    }

    @Override
    public void onEncoderFormatChanged(MediaFormat format) {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // csd-0 and then csd-1 are joined in that order, and a key that is absent is skipped, so
        // the config holds whatever the format carries.
        for (String key : new String[]{"csd-0", "csd-1"}) {
            if (format.containsKey(key)) {
                ByteBuffer csd = format.getByteBuffer(key);
                config.write(csd.array(), csd.arrayOffset() + csd.position(), csd.remaining());
            }
        }
        codecConfig = config.toByteArray();
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = format.getInteger(MediaFormat.KEY_WIDTH);
        msg.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        msg.bitrate = BITRATE;
        msg.frameRate = FRAME_RATE;
        msg.pixelFormat = 1;
        // The same bytes are kept in codecConfig, so the prefix on later key frames matches what
        // the peer was sent here.
        msg.setData(codecConfig);
        channel.send(null, msg);
    }

    @Override
    public void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo info) {
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // A key frame carries the codec config in front of it, so a decoder that starts at any key
        // frame has the configuration; other frames get an empty prefix.
        byte[] prefix = keyFrame && codecConfig != null ? codecConfig : new byte[0];
        byte[] frame = new byte[prefix.length + data.remaining()];
        System.arraycopy(prefix, 0, frame, 0, prefix.length);
        // This reads the buffer from its position up to its limit, which moves its position to the
        // end.
        data.get(frame, prefix.length, data.remaining());
        channel.send(null, new MsgLiveData(frame, keyFrame));
    }
}
