/*
 * Exercises the shared AacEncoder singleton, with ShadowMicrophone supplying the PCM input. field
 * reads big-endian bit fields, and assertAdts uses it to check each 7-byte ADTS header that
 * encodeAdtsFrame writes in front of a frame. One test calls encodeAdtsFrame directly. The others
 * add listeners, wait on latches for encoded frames, and check that a microphone which first
 * refuses to start does not block a later start. Because getInstance returns one encoder for every
 * test, each test removes its listeners before it ends.
 */
package com.rentevio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shared AAC encoder: microphone PCM through the codec to listeners, framed as ADTS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class AacEncoderTest {

    /** Reads one ADTS header field of `bits` bits starting at bit `from`. */
    private static int field(byte[] packet, int from, int bits) {
        // Bits are numbered from the most significant bit of byte 0, so bit i lives in byte i / 8
        // at shift 7 - i % 8. For example, from 0 with 12 bits over 0xFF, 0xF1 gives 0xFFF.
        int value = 0;
        for (int i = from; i < from + bits; i++) {
            value = (value << 1) | ((packet[i / 8] >> (7 - i % 8)) & 1);
        }
        return value;
    }

    private static void assertAdts(byte[] packet, int payload) {
        assertEquals(0xFFF, field(packet, 0, 12));      // syncword
        // With protection_absent set there is no CRC, so the header stays 7 bytes long, as the
        // other checks assume.
        assertEquals(1, field(packet, 15, 1));          // no CRC
        // The profile field stores the object type minus one.
        assertEquals(2, field(packet, 16, 2) + 1);      // object type 2: AAC LC
        assertEquals(4, field(packet, 18, 4));          // 44100 Hz
        assertEquals(2, field(packet, 23, 3));          // stereo
        // The 13-bit frame length covers the header plus the payload.
        assertEquals(7 + payload, field(packet, 30, 13));
        assertEquals(0x7FF, field(packet, 43, 11));     // variable bit rate
    }

    @Test
    public void adtsHeaderCarriesFullPacketLength() {
        // A 3007-byte packet needs 12 bits, so this length shows that the field is not cut down to
        // 11 bits.
        byte[] frame = new byte[3000];
        frame[0] = 42;
        // The caller sizes the packet as the header plus the payload, and the returned size is
        // that whole length.
        byte[] packet = new byte[7 + frame.length];
        int size = AacEncoder.getInstance().encodeAdtsFrame(frame, 0, frame.length, packet);
        assertEquals(3007, size);
        assertAdts(packet, 3000);
        // The payload is copied to start right after the 7-byte header.
        assertEquals(42, packet[7]);
    }

    @Test
    public void microphoneFramesReachListenerAndStopIsReported() throws Exception {
        ShadowMicrophone.signal = new ShadowMicrophone.Signal() {
            @Override
            public short sample(long index) {
                // Multiplying by 997 and truncating to short gives a varying, non-silent signal
                // for the codec.
                return (short) (index * 997);
            }
        };
        final List<byte[]> packets = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        // Five frames are enough to see the format event come before the stop event.
        final CountDownLatch enough = new CountDownLatch(5);
        AacEncoder encoder = AacEncoder.getInstance();
        AacEncoder.AacEncoderListener listener = new AacEncoder.AacEncoderListener() {
            @Override
            public void onEncoderStop(AacEncoder aacEncoder) {
                events.add("stop");
            }

            @Override
            public void onEncoderFormat(AacEncoder aacEncoder, MediaFormat format) {
                events.add("format " + format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }

            @Override
            public void onEncodedFrame(AacEncoder aacEncoder, byte[] data, int offset, int size, long ts, int flags) {
                byte[] packet = new byte[7 + size];
                aacEncoder.encodeAdtsFrame(data, offset, size, packet);
                packets.add(packet);
                enough.countDown();
            }
        };
        // In this test, frames only arrive after the first listener is added, and the latch waits
        // up to 10 seconds for five of them.
        encoder.addListener(listener);
        assertTrue(enough.await(10, TimeUnit.SECONDS));
        // The stop event is asserted right after this call, so the encoder is expected to report
        // onEncoderStop by the time removeListener returns.
        encoder.removeListener(listener);

        // events only ever holds format and stop entries, so the first must be the format,
        // reporting a sample rate of 44100.
        assertEquals("format 44100", events.get(0));
        assertEquals("stop", events.get(events.size() - 1));
        assertFalse(encoder.hasListener(listener));
        // The loop walks a copy, so frames still being added cannot disturb the iteration.
        for (byte[] packet : new ArrayList<>(packets)) {
            assertAdts(packet, packet.length - 7);
        }
    }

    /** Counts down on each encoded frame. */
    private static AacEncoder.AacEncoderListener counting(final CountDownLatch frames) {
        // This listener ignores format and stop events and only counts frames.
        return new AacEncoder.AacEncoderListener() {
            @Override
            public void onEncoderStop(AacEncoder aacEncoder) {
            }

            @Override
            public void onEncoderFormat(AacEncoder aacEncoder, MediaFormat format) {
            }

            @Override
            public void onEncodedFrame(AacEncoder aacEncoder, byte[] data, int offset, int size, long ts, int flags) {
                frames.countDown();
            }
        };
    }

    @Test
    public void aMicrophoneInUseStartsNothingAndAListenerAddedOnceItIsFreeGetsFrames() throws Exception {
        // A lambda works here because Signal has a single method.
        ShadowMicrophone.signal = index -> (short) (index * 997);
        AacEncoder encoder = AacEncoder.getInstance();
        // first's latch is never awaited; first only exists to be added while the microphone is
        // busy.
        AacEncoder.AacEncoderListener first = counting(new CountDownLatch(1));
        CountDownLatch frames = new CountDownLatch(3);
        AacEncoder.AacEncoderListener second = counting(frames);
        // While busy, native_start returns ERROR, so adding first must not leave the encoder stuck
        // in a state that blocks a later start.
        ShadowMicrophone.busy = true;
        try {
            encoder.addListener(first);
            ShadowMicrophone.busy = false;
            // second is added once the microphone is free, and it has to start recording on its
            // own.
            encoder.addListener(second);
            assertTrue("frames once the microphone is free", frames.await(5, TimeUnit.SECONDS));
        } finally {
            ShadowMicrophone.busy = false;
            encoder.removeListener(second);
            encoder.removeListener(first);
        }
    }
}
