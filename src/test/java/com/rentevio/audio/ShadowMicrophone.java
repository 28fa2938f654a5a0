/*
 * Replaces AudioRecord's native calls for Robolectric tests. The static signal and busy fields are
 * shared by every recorder and every test. samples is per instance, so the signal index runs on
 * across reads and starts at 0 for each new AudioRecord.
 */
package com.rentevio.audio;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests' microphone: 16-bit samples from `signal`, and a minimum buffer size in whole
 * frames as a device gives it (Robolectric's own gives 22050 bytes, which stereo refuses).
 * While `busy` (in use by another app) it does not start recording, as a device answers.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {

    public interface Signal {
        short sample(long index);
    }

    public static volatile Signal signal;
    public static volatile boolean busy;
    private long samples;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // For example, 44100 Hz in stereo gives 44100 / 10 * 2 * 2 = 17640 bytes, a whole number
        // of 4-byte stereo sample frames.
        return sampleRate / 10 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        // Refusing to start while busy lets the tests check how the encoder handles a microphone
        // that another app holds.
        return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        // The buffer always fills the whole requested range and returns size, so a read is never
        // short; an odd trailing byte is left untouched.
        ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder());
        while (out.remaining() >= 2) {
            // signal is read on every sample, so it must be set before recording starts.
            out.putShort(signal.sample(samples++));
        }
        return size;
    }
}
