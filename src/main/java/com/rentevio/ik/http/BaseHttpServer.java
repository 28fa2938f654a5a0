/*
 * Static file server over NanoHTTPD: serve() resolves each request path against the root,
 * canonicalizes both, and streams the file only when it stays under the root.
 */
package com.rentevio.ik.http;

import com.comm.net.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files under a root folder over HTTP (NanoHTTPD): GET or HEAD of a path gives the
 * file's bytes with its MIME type; anything outside the root, a folder or a missing file is 404.
 * start() and stop() come from NanoHTTPD.
 */
public class BaseHttpServer extends NanoHTTPD {

    private final File root;

    /**
     * Listens on every interface, or only on the address the setting comm.net.localIp names.
     */
    public BaseHttpServer(int port, File root) {
        super(System.getProperty(NetUtils.PROPERTY_LOCAL_IP), port);
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "GET or HEAD only");
        }
        // NanoHTTPD hands the path percent-decoded.
        String path = session.getUri();
        try {
            // Canonicalizing folds '..' segments and symbolic links, so a path such as /../x that
            // climbs out of the root fails the prefix test below.
            File file = new File(root, path).getCanonicalFile();
            String rootPath = root.getCanonicalPath();
            // Adding the separator stops a sibling such as /data/www2 from passing for root
            // /data/www; the equals case is the root itself, which isFile then turns into 404.
            boolean inside = file.getPath().equals(rootPath)
                    || file.getPath().startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
            if (inside && file.isFile()) {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path),
                        new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            // Failing to canonicalize or open the file gives 500 with the exception text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
    }
}
