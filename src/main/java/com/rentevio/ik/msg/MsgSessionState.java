/*
 * Snapshot message with no behavior: every field is public, and only the two brush settings start
 * with values other than zero, false or null. The mode booleans are separate flags; nothing in the
 * class keeps them exclusive.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * The peer's report of the display session, sent whenever it changes: the host whose screen is
 * shown (null ends the display), the screen's size and kind, the tool modes, the slides of a
 * running presentation and the media being played.
 */
public class MsgSessionState extends Message2 {
    public String host;
    public String deviceName;
    /** The peer's file share (getPeerFtpUrl) and its version. */
    public String ftpUrl;
    public String version;
    public int screenWidth;
    public int screenHeight;
    public boolean androidDevice;
    public boolean touchMode;
    public boolean brushMode;
    public boolean spotMode;
    public boolean glassMode;
    public boolean drawingBoardMode;
    public boolean pptMode;
    public boolean miracastMode;
    public boolean sharing;
    public boolean busy;
    public boolean locked;
    public boolean encrypted;
    public boolean watching;
    public boolean authorized;
    /**
     * brushColor and brushWidth keep these starting values until a report sets others.
     */
    public int brushColor = 0xFFE53935;
    public int brushWidth = 4;
    public int volume;
    /** Slide thumbnails (URLs); currentSlide is 1-based. */
    public String[] slidePaths;
    /**
     * Slide 1 is slidePaths[0], so currentSlide n shows slidePaths[n - 1].
     */
    public int currentSlide;
    public boolean hasMedia;
    public boolean mediaPaused;
    public boolean seekEnabled;
    public boolean playEnabled;
    public long mediaPosition;
    public long mediaDuration;
    public boolean recording;
    public boolean recordPaused;
    public long recordTime;
}
