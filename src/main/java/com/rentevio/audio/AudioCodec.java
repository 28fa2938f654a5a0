/*
 * The caller builds the encoder, calls start, then feeds PCM arrays with queueInput. Every ready
 * output goes straight to the Callback. The encoder must be configured for AAC, because the AAC
 * profile is always set. queueInput and release share one lock, so release cannot run in the
 * middle of a queue.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM with a MediaCodec encoder. queueInput copies one PCM array into the codec,
 * hands the array back through Callback.returnBuffer and passes every output on to the callback.
 */
final class AudioCodec {

    private static final long TIMEOUT_US = 10_000;

    private final Callback callback;
    private final int bytesPerSecond;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private long queuedBytes;

    AudioCodec(String mime, int sampleRate, int channelCount, int bitrate, Callback callback) throws IOException {
        this.callback = callback;
        // Bytes per second assume 2 bytes per sample. For 44100 Hz stereo that is 44100 * 2 * 2 =
        // 176400.
        this.bytesPerSecond = sampleRate * channelCount * 2;
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        codec = MediaCodec.createEncoderByType(mime);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    void start() {
        // The byte count restarts at each start, so timestamps begin again at 0.
        queuedBytes = 0;
        codec.start();
    }

    /**
     * The array may be larger than one input buffer: it is then queued in pieces. Each piece is
     * stamped with the time of its first sample.
     */
    synchronized void queueInput(byte[] data) {
        if (codec == null) {
            return;
        }
        int offset = 0;
        while (offset < data.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            // When no input buffer is free within 10 ms, draining output gives the codec room
            // before the next try.
            if (index < 0) {
                drainOutput();
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            // An 8192-byte array with 4096 bytes of room is queued as two 4096-byte pieces.
            int count = Math.min(input.remaining(), data.length - offset);
            input.put(data, offset, count);
            // The timestamp comes from the bytes queued so far. At 176400 bytes per second, 176400
            // queued bytes give 1,000,000 µs.
            codec.queueInputBuffer(index, 0, count, queuedBytes * 1_000_000L / bytesPerSecond, 0);
            queuedBytes += count;
            offset += count;
            drainOutput();
        }
        // The array is handed back only after all of it has been copied into the codec, so the
        // caller may refill it then.
        callback.returnBuffer(data);
    }

    private void drainOutput() {
        while (true) {
            // A zero timeout makes the loop return as soon as no output is ready. Other status
            // values loop again.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.onOutputFormatChanged(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // The codec-specific data already travels in the output format.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    callback.onEncodedBuffer(output, info);
                }
                // Every output buffer goes back to the codec, forwarded or not, so it can be
                // reused.
                codec.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
        }
    }

    synchronized void release() {
        if (codec != null) {
            // Stopping and releasing happen under the lock, and codec is then null, so later
            // queueInput calls return at once.
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    interface Callback {
        void onOutputFormatChanged(MediaFormat format);

        void onEncodedBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

        void returnBuffer(byte[] data);
    }
}
