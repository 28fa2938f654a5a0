package com.rentevio.remote;

/**
 * Permission and server-state side of RemoteSession, with its listener registration.
 */
public interface ControlHost {
    String[] getPermissions();

    int getRequestCode();

    void requestPermissions();

    void setState(int state);

    boolean isMirroring();

    void addServerEventListener(ServerEventListener listener);

    /** The one listener told of the slide list and current slide; null detaches it. */
    void setPptListener(PermissionResultListener listener);
}
