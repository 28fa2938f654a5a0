/*
 * Closes a Closeable, ignoring null and swallowing the IOException close may throw.
 */
package com.comm.net;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
