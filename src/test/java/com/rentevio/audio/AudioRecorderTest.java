/*
 * Drives AudioRecorder's silence gate with the ShadowMicrophone signal: 60 frames at amplitude 50,
 * then a loud 10000, with the sign alternating on every sample. The data listener records the peak
 * of each frame, and a latch waits for 85 frames. The assertions then pin down when the fade-out
 * starts, that it reaches zero, and how the fade-in ramps back up.
 */
package com.rentevio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recorder's silence gate: quiet input fades to zero, sound fades back in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class AudioRecorderTest {

    /**
     * 60 quiet frames cover the 39 frames that pass unchanged plus the 20-frame fade, which ends
     * at index 58.
     */
    private static final int QUIET_FRAMES = 60;

    /**
     * Reads 16-bit samples in native order, the same order ShadowMicrophone writes them, and
     * returns the largest absolute value.
     */
    private static int peak(byte[] frame) {
        ByteBuffer samples = ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder());
        int max = 0;
        while (samples.remaining() >= 2) {
            max = Math.max(max, Math.abs(samples.getShort()));
        }
        return max;
    }

    @Test
    public void gateMutesLongSilenceAndRampsBackOnSound() throws Exception {
        final AudioRecorder recorder = new AudioRecorder(44100, 2);
        final int frameBytes = recorder.getFrameBytes();
        // 4096 bytes are 2048 16-bit samples, or 1024 stereo sample frames.
        assertEquals(4096, frameBytes);
        ShadowMicrophone.signal = new ShadowMicrophone.Signal() {
            @Override
            public short sample(long index) {
                // index counts 16-bit samples, so index * 2 / frameBytes is the frame number. For
                // example, index 2048 falls in frame 1; frames below 60 get level 50.
                short level = (short) (index * 2 / frameBytes < QUIET_FRAMES ? 50 : 10000);
                // Alternating the sign keeps each frame's peak equal to the level while its mean
                // stays zero.
                return (short) (index % 2 == 0 ? level : -level);
            }
        };
        final List<Integer> peaks = new ArrayList<>();
        // 85 frames are 60 quiet ones plus 25 loud ones, enough to reach index QUIET_FRAMES + 19.
        final CountDownLatch done = new CountDownLatch(QUIET_FRAMES + 25);
        recorder.setGateEnabled(true);
        recorder.setSilenceSuppression(true);
        recorder.setDataListener(new AudioRecorder.RecordedDataListener() {
            @Override
            public void onData(byte[] data) {
                peaks.add(peak(data));
                done.countDown();
            }
        });
        recorder.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        recorder.stop();

        assertEquals(50, (int) peaks.get(38));          // 39 quiet frames pass unchanged
        // 50 * 19 / 20 = 47.5, which is truncated to 47.
        assertEquals(47, (int) peaks.get(39));          // the 40th starts the fade (19/20)
        assertEquals(0, (int) peaks.get(58));           // 20 frames later: silence
        // 10000 * 1 / 20 = 500.
        assertEquals(500, (int) peaks.get(QUIET_FRAMES)); // sound fades back in (1/20)
        // The 20th loud frame is at full level: 10000 * 20 / 20.
        assertEquals(10000, (int) peaks.get(QUIET_FRAMES + 19));
    }
}
