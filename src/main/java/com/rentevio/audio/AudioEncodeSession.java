/*
 * Connects an AudioRecorder to an AudioCodec for one encoding run. Recorded PCM frames arrive in
 * onData, are copied into pooled arrays and queued on the codec. The codec's output format and
 * encoded buffers are passed on to a CodecCallback. start builds the codec and then starts the
 * recorder; stop tears them down in the reverse order and reports onStopped only if a format was
 * ever delivered.
 */
package com.rentevio.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioEncodeSession implements AudioRecorder.RecordedDataListener, AudioCodec.Callback {

    /**
     * Set once the codec reports a format. stop sends onStopped only when it is set, so a session
     * that never produced a format sends no stop event.
     */
    private final AtomicBoolean formatReady = new AtomicBoolean(false);
    private AudioRecorder recorder;
    private AudioCodec codec;
    private CodecCallback callback;
    /**
     * Holds arrays that the codec hands back through returnBuffer, so that onData can reuse them.
     */
    private Pool<byte[]> bufferPool = new Pool<byte[]>() {
        @Override
        public byte[] create() {
            // 不预先分配，由取用方按需创建缓冲区
            return null;
        }
    };
    private int bitrate;
    /**
     * Grows to the largest output buffer seen so far and is reused. The array given to onFrame is
     * therefore overwritten by the next encoded buffer, and receivers must copy anything they
     * keep.
     */
    private byte[] scratch;

    AudioEncodeSession(int sampleRate, int channelCount, int bitrate) {
        this.bitrate = bitrate;
        this.recorder = new AudioRecorder(sampleRate, channelCount);
        this.recorder.setDataListener(this);
        this.recorder.setGateEnabled(true);
        this.recorder.setSilenceSuppression(true);
    }

    public void setCallback(CodecCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false when the codec or the recorder does not start; the caller then stops this
     * session, which releases what did start.
     */
    public boolean start() {
        try {
            codec = new AudioCodec(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    recorder.getSampleRate(),
                    recorder.getChannelCount(),
                    bitrate,
                    this
            );
            // The codec is started before the recorder, so it already exists when the first onData
            // arrives from the record thread.
            codec.start();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        // The recorder is stopped first. stop joins the record thread, so onData no longer
        // touches codec once it is released.
        recorder.stop();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (formatReady.get()) {
            formatReady.set(false);
            if (callback != null)
                callback.onStopped();
        }
        // Pooled arrays are dropped together with the session.
        bufferPool.clear();
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        formatReady.set(true);
        if (callback != null)
            callback.onFormatChanged(format);
    }

    @Override
    public void onEncodedBuffer(ByteBuffer outputBuffer, final MediaCodec.BufferInfo bufferInfo) {
        if (callback != null) {
            final int BUF_SIZE = outputBuffer.remaining();
            if (scratch == null || scratch.length < BUF_SIZE)
                scratch = new byte[BUF_SIZE];
            outputBuffer.get(scratch, 0, BUF_SIZE);
            callback.onFrame(scratch, 0, BUF_SIZE, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    @Override
    public void onData(byte[] data) {
        // 从缓存池获取缓冲区
        byte[] commonBuffer = bufferPool.obtain();
        // The recorder refills data for its next frame, so its bytes are copied here. A missing or
        // too-short pooled array is replaced by a new array of exactly data.length bytes.
        if (commonBuffer == null || commonBuffer.length < data.length) {
            commonBuffer = new byte[data.length];
        }
        System.arraycopy(data, 0, commonBuffer, 0, data.length);
        codec.queueInput(commonBuffer);
    }

    @Override
    public void returnBuffer(byte[] data) {
        bufferPool.recycle(data);
    }


    interface CodecCallback {
        void onFormatChanged(MediaFormat format);
        void onFrame(byte[] data, int offset, int length, long ts, int flags);
        void onStopped();
    }
}
