/*
 * Captures PCM audio from an AudioRecord on a separate thread and delivers it in fixed-size frames
 * to a RecordedDataListener. The constructor derives the frame size from the sample rate and sizes
 * the capture buffer from it. start opens and starts the AudioRecord and launches the thread,
 * whose run loop fills readBuffer and hands on each full frame. stop halts recording, joins the
 * thread, and then releases the AudioRecord. When the gate is enabled, each frame first passes
 * through SilenceGate, which tracks quiet passages and fades them out in place.
 */
package com.rentevio.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 音频录制
 */
public final class AudioRecorder implements Runnable {

    /**
     * Volatile because the record thread polls it through isRecording while start and stop
     * change it.
     */
    private volatile AudioRecord recorder;
    /**
     * Created by start; stop joins it and clears it.
     */
    private Thread recordThread;
    private RecordedDataListener dataListener;
    private SilenceGate silenceGate = new SilenceGate();
    /**
     * Checked on the record thread for each full frame.
     */
    private boolean gateEnabled;

    private int minBufferSize;       // 最小缓存
    private int bufferSize;          // 当前字节缓存区大小
    private int samplesPerFrame;     // 每帧采样数
    /**
     * Whole milliseconds, truncated: 1024 samples at 44100 Hz give 23.
     */
    private int frameIntervalMs;     // 每帧占用时间(毫秒)
    /**
     * Exactly one frame of bytes. run fills it piece by piece and reuses it for every frame.
     */
    private byte[] readBuffer;

    private int audioSource;         // 音频源
    private int sampleRate;          // 采样率
    private int channelConfig;       // 声道配置
    private int audioFormat;         // 采样精度

    public AudioRecorder(int sampleRateInHz, int channelCount) {
        this(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelCount);
    }

    public AudioRecorder(int audioSource, int sampleRateInHz, int channelCount) {
        this(audioSource, sampleRateInHz, channelCount, 16);
    }

    /**
     *
     * @param source 音频源
     * @param sampleRateInHz 采样率
     * @param channels 声道数量：1=单声道，2=立体声
     * @param bitDepth 量化位数，精度：8, 16
     */
    private AudioRecorder(int source, int sampleRateInHz, int channels, int bitDepth) {
        this.audioSource = source;
        this.sampleRate = sampleRateInHz;
        // A channel count other than 1 is treated as stereo, and a bit depth other than 8 is
        // treated as 16-bit.
        this.channelConfig = (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        this.audioFormat = (bitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);

        // A negative result means the platform rejected this combination of rate, channels and
        // encoding.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minBufferSize >= 0) {
            Log.d(getClass().getSimpleName(), "audio record min buffer size = " + minBufferSize);
        } else {
            Log.e(getClass().getSimpleName(), "Unsupport config or error params");
            // Returns before configureBuffers, so bufferSize, samplesPerFrame and frameIntervalMs
            // stay 0.
            return;
        }

        // AAC 编码 1024 frames为一帧，采样率为44100， 每帧数据为1024，8 位精度，单通道，那么一帧数据发送量为：1字节=8位
        // bufferSizeOfBytes = 1024 * 1 * 8 / 8 = 1024 字节
        // timeIntervalOfFrame = 1024 * 1000 / 44100 = 23.2199546485261ms，也就是说每个23.2毫秒时间的数据压缩
        if (sampleRateInHz <= 44100) {
            // Rates up to 44100 get a proportionally shorter frame, so each frame spans about the
            // same time. For example, 16000 Hz gives 1024 * 16000 / 44100 = 371 samples, which
            // configureBuffers rounds to 368, about 23 ms. Higher rates keep 1024 samples.
            configureBuffers(1024 * sampleRateInHz / 44100);
        } else {
            configureBuffers(1024);
        }
    }

    private static int computeBufferBytes(int frameSize, int channelCount, int bitDepth) {
        // Bytes for frameSize samples on each channel. For example, 1024 stereo 16-bit samples
        // take 1024 * 2 * 16 / 8 = 4096 bytes.
        return frameSize * channelCount * bitDepth / 8;
    }

    private void configureBuffers(int numberOfFrame) {
        // Clearing the two low bits rounds the sample count down to a multiple of 4, so 371
        // becomes 368.
        numberOfFrame &= ~3;
        samplesPerFrame = numberOfFrame;
        int bufferSizeOfBytes = computeBufferBytes(numberOfFrame, getChannelCount(), getBitDepth());
        Log.d(getClass().getSimpleName(), "bufferSizeOfBytes = " + bufferSizeOfBytes);
        // The AudioRecord buffer holds at least two frames, or the platform minimum if that is
        // larger. With 4096-byte frames it asks for max(minBufferSize, 8192).
        this.bufferSize = Math.max(minBufferSize, bufferSizeOfBytes * 2);
        Log.d(getClass().getSimpleName(), "Audio record current buffer size = " + bufferSize);
        frameIntervalMs = numberOfFrame * 1000 / sampleRate;
        Log.d(getClass().getSimpleName(), String.format("timeIntervalOfFrame = %d ms", frameIntervalMs));
    }

    /**
     * 每帧占用字节数
     */
    public int getFrameBytes() {
        // Equals the length of the readBuffer that start allocates, for example 4096 bytes for
        // 1024 stereo 16-bit samples.
        return computeBufferBytes(samplesPerFrame, getChannelCount(), getBitDepth());
    }

    public void setDataListener(RecordedDataListener listener) {
        this.dataListener = listener;
    }

    /**
     * 启用/禁用门限处理，静音时衰减输出的数据
     * @param enabled true=开启，false=禁用
     */
    public void setGateEnabled(boolean enabled) {
        this.gateEnabled = enabled;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSilenceSuppression(boolean suppression) {
        // Switches the gate's adaptive threshold on or off. With suppression off, the gate still
        // runs but keeps a fixed threshold.
        silenceGate.setEnabled(suppression);
    }

    public int getChannelCount() {
        return AudioFormat.CHANNEL_IN_MONO == channelConfig ? 1 : 2;
    }

    public int getBitDepth() {
        return AudioFormat.ENCODING_PCM_8BIT == audioFormat ? 8 : 16;
    }

    public synchronized void start() {
        // A second start while recording only logs, and the running recorder and thread are kept.
        if (recorder != null) {
            Log.e(getClass().getSimpleName(), "AudioRecorder already is runing");
            return;
        }
        recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

        // The recorder is released and cleared before throwing, so a later start can try again.
        if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            throw new RuntimeException("AudioRecord initialization failed");
        }

        recorder.startRecording();
        // A microphone in use elsewhere does not start recording, and startRecording does not say so.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            recorder = null;
            throw new RuntimeException("AudioRecord start failed");
        }
        // The buffer is allocated after recording has started and before the thread that reads it
        // is launched.
        int frameSize = getFrameBytes();
        readBuffer = new byte[frameSize];

        recordThread = new Thread(this);
        recordThread.start();

        Log.i(getClass().getSimpleName(), "start() successful!");
    }

    public boolean isRecording() {
        // The volatile field is read once into a local, so the null check and the state query use
        // the same object even if another thread clears the field in between.
        AudioRecord current = recorder;
        return current != null && current.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public synchronized void stop() {

        // Stopping the recorder makes isRecording false, which ends the loop in run; the recorder is
        // released only after the join, so no read is still using it.
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
        }

        if (recordThread != null) {
            try {
                // The join waits for run to leave its loop. If the join is interrupted, the wait
                // ends early and the recorder is still released below.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        Log.i(getClass().getSimpleName(), "stop() successful!");
    }

    @Override
    public void run() {

        // sb views readBuffer's bytes as native-order shorts, and dup is a heap copy of them. Both
        // are built on the first gated frame and reused after that.
        ShortBuffer sb = null;
        ShortBuffer dup = null;
        int offset = 0;
        // Runs on recordThread until stop clears or stops the recorder.
        while (isRecording()) {

            try {
                // Each read asks only for the bytes still missing from the frame and appends them
                // at offset.
                int readBytes = recorder.read(readBuffer, offset, readBuffer.length - offset);

                // A pass that finds the frame full resets offset and delivers the frame. A read
                // that returns 0 or a negative code leaves offset unchanged.
                if (offset == readBuffer.length) {
                    offset = 0;
                    if (dataListener != null) {
                        if (gateEnabled) {
                            if(dup == null) {
                                dup = ShortBuffer.allocate(readBuffer.length / 2);
                                ByteBuffer pcmBytes = ByteBuffer.wrap(readBuffer);
                                pcmBytes.order(ByteOrder.nativeOrder());
                                sb = pcmBytes.asShortBuffer();
                            }
                            // The frame's shorts are copied into dup, gated in place in dup's
                            // array, and then written back through sb. This way readBuffer itself
                            // carries the result to onData.
                            dup.clear();
                            sb.clear();
                            dup.put(sb);
                            sb.clear();
                            sb.put(silenceGate.applyGain(dup.array()));
                        }
                        // The listener is called on the record thread with readBuffer itself,
                        // which the next read overwrites.
                        dataListener.onData(readBuffer);
                    }
                } else if(readBytes > 0){
                    offset += readBytes;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface RecordedDataListener {
        void onData(byte[] data);
    }

    /**
     * Judges each frame silent or not by its peak amplitude against a threshold learned from
     * recent quiet peaks. Once silence is confirmed, it fades frames towards zero over 20 frames.
     */
    private static final class SilenceGate {

        /**
         * Gain in twentieths: 20 passes samples unchanged and 0 zeroes them.
         */
        private int attenuation = 20;
        private boolean enabled;
        private boolean muted;
        /**
         * Number of consecutive frames whose peak stayed below threshold.
         */
        private int quietFrames;
        /**
         * Peak level below which a frame counts as quiet. It starts at 300 and is recomputed from
         * the histogram while the gate is enabled.
         */
        private int threshold = 300;
        private int[] thresholds;
        private int[] histogram;

        private void resetHistogram() {
            thresholds = new int[13];
            histogram = new int[thresholds.length];

            for (int i = 0; i < thresholds.length; ++i) {
                // Bucket i covers peaks from i*100 to i*100+99 and maps to threshold
                // (i+1)*100+200, so the 13 thresholds run from 300 to 1500.
                thresholds[i] = (i + 1) * 100 + 200;
                histogram[i] = 0;
            }
        }

        private boolean detectSilence(short[] samples) {
            int currentMax = peakAmplitude(samples);

            // 统计峰值分布，取出现最多的区间作为静音门限
            if (enabled && currentMax <= 1200) {
                // Only peaks up to 1200 are counted, which gives bucket indexes 0 to 12. A peak of
                // 250 lands in bucket 2.
                int index = currentMax / 100;
                int max = 0;
                int maxIndex = 0;

                ++histogram[index];

                // Ties keep the lowest bucket, because only a strictly larger count moves
                // maxIndex. If bucket 2 holds the most peaks, the threshold becomes 500.
                for (int i = 0; i < thresholds.length; ++i) {
                    if (max < histogram[i]) {
                        max = histogram[i];
                        maxIndex = i;
                    }
                }

                threshold = thresholds[maxIndex];
            }

            if (currentMax < threshold) {
                ++quietFrames;
                // Silence is confirmed only after 40 quiet frames in a row. Entering silence
                // clears the histogram, so the threshold is relearned from later peaks.
                if (quietFrames >= 40) {
                    if (!muted) {
                        muted = true;
                        resetHistogram();
                    }
                    return true;
                }
            } else {
                // Any frame at or above the threshold ends both the quiet run and the muted state.
                quietFrames = 0;
                muted = false;
            }
            return false;
        }

        private int peakAmplitude(short[] samples) {
            int max = 0;
            for (short sample : samples) {
                // sample widens to int before Math.abs, so -32768 yields 32768 rather than a
                // negative value.
                max = Math.max(max, Math.abs(sample));
            }
            return max;
        }

        private short[] zeroFill(short[] samples) {
            for (int i = 0; i < samples.length; ++i) {
                samples[i] = 0;
            }
            return samples;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            resetHistogram();
        }

        short[] applyGain(short[] samples) {
            boolean silence = detectSilence(samples);
            if (silence) {
                // Each silent frame lowers the gain by one step and each loud frame raises it by
                // one, so a fade out or back in spans 20 frames.
                if (attenuation > 0) {
                    --attenuation;
                }
                if (attenuation < 0) {
                    attenuation = 0;
                }
            } else {
                if (attenuation < 20) {
                    ++attenuation;
                }
                if (attenuation > 20) {
                    attenuation = 20;
                }
            }
            // At gain zero the frame is cleared. Between 1 and 19 each sample is scaled, so 1000
            // at gain 10 becomes 1000 * 10 / 20 = 500. At 20 the frame is left alone.
            if (attenuation == 0) {
                return zeroFill(samples);
            } else if (attenuation < 20) {
                for (int i = 0; i < samples.length; ++i) {
                    samples[i] = (short) (samples[i] * attenuation / 20);
                }
            }

            return samples;
        }
    }
}
