/*
 * Stream header message: width, height and frameRate configure LiveDecoder's video decoder, while
 * sampleRate and channelCount apply only when audio is set.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Starts a live H.264 stream; the binary tail holds the codec config (csd-0 then csd-1). With
 * audio set it starts this device's microphone sound instead: ADTS-framed AAC at sampleRate with
 * channelCount channels.
 */
public class MsgLiveOpen extends Message2 {
    public boolean audio;
    public int sampleRate;
    public int channelCount;
    public int width;
    public int height;
    public int bitrate;
    public int frameRate;
    public int pixelFormat;
}
