/*
 * Calls must come in this order: construct, setFormat with the encoder's output format, start,
 * writeSample for each sample, then stop. The muxer accepts tracks only before it starts. start,
 * writeSample and stop share one lock, so a stop from one thread cannot interleave with a write
 * from another.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the encoder's H.264 output into an MP4 file. Samples before the first key frame are
 * dropped, so the file starts decodable.
 */
public class MovieRecorder {

    private final MediaMuxer muxer;
    /**
     * This stays -1 until setFormat adds the track.
     */
    private int track = -1;
    private boolean started;
    private boolean keyFrameSeen;
    private long startTime;

    public MovieRecorder(File output) throws IOException {
        muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setFormat(MediaFormat format) {
        track = muxer.addTrack(format);
    }

    public synchronized void start() {
        muxer.start();
        startTime = SystemClock.elapsedRealtime();
        started = true;
    }

    /**
     * Leaves the buffer's position where it was: the caller reads the same data afterwards.
     */
    public synchronized void writeSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started) {
            return;
        }
        // Once one key frame has been written, every later sample is written, key frame or not.
        if (!keyFrameSeen && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
            return;
        }
        keyFrameSeen = true;
        // The duplicate shares the content but has its own position and limit, so the muxer's read
        // does not move the caller's buffer.
        muxer.writeSampleData(track, data.duplicate(), info);
    }

    public long getElapsedTime() {
        return started ? SystemClock.elapsedRealtime() - startTime : 0;
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                // A file without samples cannot be finished; it is released all the same.
                e.printStackTrace();
            }
        }
        // The muxer is released even when it was never started or when stop threw.
        muxer.release();
    }
}
