/*
 * Generic request message: the command string selects the action and value carries its single
 * number, while uris, left null by the constructor, is filled only for requests that need
 * addresses.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * A request to the peer, named after the session method that sends it (toggleBrush, setSlide,
 * seekTo, playAlbum...), with its number or URIs. The teacher's requests to this device are named
 * the same way after the call they make here (startCapture with the host, stopCapture).
 */
public class MsgSessionCommand extends Message2 {
    public String command;
    public long value;
    public String[] uris;

    public MsgSessionCommand(String command, long value) {
        this.command = command;
        this.value = value;
    }
}
