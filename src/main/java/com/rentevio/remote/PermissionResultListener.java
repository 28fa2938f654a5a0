package com.rentevio.remote;

/**
 * Receives permission results along with the request code used.
 */
public interface PermissionResultListener {
    void onPermissionsResult(String[] permissions, int requestCode);
}
