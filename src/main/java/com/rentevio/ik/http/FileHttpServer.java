/*
 * Serves files over HTTP on port 8009 from the filesystem root, and turns a local file into the
 * URL at which the device's current local IP address serves it.
 */
package com.rentevio.ik.http;

import android.text.TextUtils;

import com.rentevio.remote.AppGlobals;
import com.comm.net.NetUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileHttpServer extends BaseHttpServer {

    private static final File root = new File(File.separator);

    public FileHttpServer() {
        super(8009, root);
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    public static String toUrl(File file) {
        String ip = NetUtils.getLocalIpAddress(AppGlobals.getApplication());
        String url = null;
        if (ip != null) {
            String path = file.getAbsolutePath();
            // The root prefix is trimmed only when the root is not the filesystem root itself.
            if (!root.getAbsolutePath().equals(File.separator) && path.startsWith(root.getAbsolutePath())) {
                path = path.substring(root.getAbsolutePath().length());
            }
            String prefix = String.format("http://%s:%d", ip, 8009);
            String[] parts = path.split(File.separator);
            StringBuilder urlBuilder = new StringBuilder();
            try {
                for (String it : parts) {
                    // Skips the empty segment that the leading separator produces.
                    if (!TextUtils.isEmpty(it)) {
                        urlBuilder.append(File.separator);
                        urlBuilder.append(URLEncoder.encode(it, "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = prefix + urlBuilder.toString();
        }
        return url;
    }
}
