/*
 * Callbacks for a session's screen opening, closing and resizing, with the new width and height.
 */
package com.rentevio.remote;

public interface ScreenListener {
    void onSessionOpened(RemoteSession session);

    void onSessionClosed(RemoteSession session);

    void onResize(RemoteSession session, int newWidth, int newHeight);
}
