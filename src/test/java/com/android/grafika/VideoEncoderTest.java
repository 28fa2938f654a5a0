package com.android.grafika;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The encoder hands out its format (with the codec config) before the frames, then stops. */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE};

    /** An H.264 encoder for the shadow codec: frames pass through, the format gets SPS/PPS. */
    static void installEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
    }

    /** What the GPU would render into the input surface: one encoded frame per call. */
    static void renderFrame(VideoEncoder encoder, byte[] frame, boolean keyFrame) throws Exception {
        Field field = VideoEncoder.class.getDeclaredField("codec");
        field.setAccessible(true);
        MediaCodec codec = (MediaCodec) field.get(encoder);
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(frame);
        codec.queueInputBuffer(index, 0, frame.length, 1000, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    @Test
    public void formatComesBeforeKeyFrameAndStopComesLast() throws Exception {
        installEncoder();
        final List<String> events = new ArrayList<>();
        VideoEncoder encoder = new VideoEncoder(1280, 720, 2048000, 15, new VideoEncoder.Callback() {
            @Override
            public void onEncoderStopped() {
                events.add("stopped");
            }

            @Override
            public void onEncoderFormatChanged(MediaFormat format) {
                events.add("format " + format.getByteBuffer("csd-0").remaining() + "+"
                        + format.getByteBuffer("csd-1").remaining());
            }

            @Override
            public void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo info) {
                events.add(((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? "key " : "frame ") + data.remaining());
            }
        });
        renderFrame(encoder, new byte[]{0, 0, 0, 1, 0x65, 1, 2}, true);
        renderFrame(encoder, new byte[]{0, 0, 0, 1, 0x41, 3}, false);
        encoder.drainEncoder();
        encoder.release();
        assertEquals("[format 6+6, key 7, frame 6, stopped]", events.toString());
    }
}
