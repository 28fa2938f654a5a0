/*
 * The caller builds the decoder from a format that names the MIME type, calls start, and then
 * loops: queueInput for compressed frames, dequeueOutput for ready pictures, releaseOutput to show
 * them. release stops and frees the codec, so the object cannot be used afterwards. Each dequeue
 * waits up to 10 ms.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 decoder (MediaCodec) that renders onto a Surface. Frames go in with queueInput; each
 * decoded picture is taken with dequeueOutput and shown by releaseOutput.
 */
public class H264Decoder {
    private static final long TIMEOUT_US = 10000;
    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int frameRate;

    public H264Decoder(MediaFormat format, Surface surface) throws IOException {
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, surface, null, 0);
        // The frame rate is read only when the format carries KEY_FRAME_RATE.
        frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
    }

    public void start() {
        codec.start();
    }

    /** The frame rate the stream announced; 0 when it gave none. */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Queues one frame; 0 when no input buffer was free (try again), 1 when queued.
     */
    public int queueInput(byte[] data, int offset, int size, long presentationTimeUs) {
        // The wait for a free input buffer lasts up to 10 ms. A negative index means none came
        // free, and the frame is not consumed.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return 0;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        // clear resets position and limit, so the frame is written from the start of the buffer.
        buffer.clear();
        buffer.put(data, offset, size);
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        return 1;
    }

    /** The index of a decoded picture, or a negative value when none is ready. */
    public int dequeueOutput() {
        // The output can also be a negative status such as a format change, which callers must not
        // pass to releaseOutput.
        return codec.dequeueOutputBuffer(info, TIMEOUT_US);
    }

    /** Shows the picture on the surface and gives its buffer back. */
    public void releaseOutput(int index) {
        codec.releaseOutputBuffer(index, true);
    }

    public void release() {
        try {
            // finally makes sure the codec is released even if stop throws.
            codec.stop();
        } finally {
            codec.release();
        }
    }
}
