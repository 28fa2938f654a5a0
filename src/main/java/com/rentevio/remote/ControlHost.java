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

    void addPermissionResultListener(PermissionResultListener listener);
}
