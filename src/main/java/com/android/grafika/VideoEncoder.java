/*
 * The caller draws frames into the input surface and calls drainEncoder after each frame to pass
 * ready output to the Callback. At the end the caller calls release. After release, codec is null,
 * which ends any drain loop and turns a second release into a no-op. One BufferInfo is shared by
 * every dequeue, so its values are valid only until the next one.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface. drainEncoder hands out what the codec has ready:
 * first the output format (which carries the codec config, csd-0 and csd-1), then the frames.
 * release ends the stream, hands out the rest and reports onEncoderStopped.
 */
public class VideoEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * The timeout is 10 ms, used only while waiting for the end of the stream.
     */
    private static final long TIMEOUT_US = 10_000;
    /** Tries of TIMEOUT_US each that release waits for the end of the stream. */
    private static final int END_TRIES = 50;

    private final Callback callback;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private Surface inputSurface;

    public VideoEncoder(int width, int height, int bitrate, int frameRate, Callback callback) throws IOException {
        this.callback = callback;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void drainEncoder() {
        drain(false);
    }

    private void drain(boolean endOfStream) {
        int tries = 0;
        while (codec != null) {
            // A normal drain polls with a zero timeout and returns as soon as nothing is ready. A
            // final drain waits 10 ms per try for up to 50 tries, about 500 ms in total, before
            // giving up.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries >= END_TRIES) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.onEncoderFormatChanged(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // The codec config already came with the output format.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Position and limit narrow the shared buffer to the valid bytes for the
                    // callback.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    callback.onEncodedData(data, info);
                }
                // Every output buffer goes back to the codec, forwarded or not, so the codec can
                // reuse it.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public void release() {
        if (codec == null) {
            return;
        }
        try {
            // This ends input from the surface. The codec then flushes its pending frames and
            // marks the last buffer END_OF_STREAM, which drain(true) waits for.
            codec.signalEndOfInputStream();
            drain(true);
            codec.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The codec is released even if stopping it threw.
        codec.release();
        codec = null;
        // The input surface belongs to whoever draws into it (a WindowSurface releases it).
        inputSurface = null;
        // The callback runs after the codec is gone, so it must not call back into this encoder.
        callback.onEncoderStopped();
    }

    public interface Callback {
        void onEncoderStopped();

        void onEncoderFormatChanged(MediaFormat format);

        void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo info);
    }
}
