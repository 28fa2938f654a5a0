package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One transfer of a list of files, run once on its own thread (TransferManager starts it).
 * Progress, cancel and the outcome are read from other threads.
 */
public abstract class TransferTask implements Runnable {

    private static final AtomicLong nextId = new AtomicLong(1);

    private final long id = nextId.getAndIncrement();
    private volatile boolean finished;
    private volatile boolean cancelled;
    private volatile long totalBytes;
    private volatile long transferredBytes;
    private volatile Exception error;

    public long getId() {
        return id;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Null unless the transfer stopped on an error.
     */
    public Exception getError() {
        return error;
    }

    /**
     * 0 to 100; 0 while the size is not known.
     */
    public int getProgress() {
        return totalBytes > 0 ? (int) (transferredBytes * 100 / totalBytes) : 0;
    }

    protected void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    protected abstract void transfer() throws IOException;

    @Override
    public final void run() {
        try {
            transfer();
        } catch (Exception e) {
            if (!cancelled) {
                Log.e(getClass().getSimpleName(), "transfer failed", e);
                error = e;
            }
        } finally {
            finished = true;
        }
    }

    /**
     * Copies until the end of in, counting the bytes; a cancel stops it with an exception.
     */
    protected void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            if (cancelled) throw new InterruptedIOException("cancelled");
            out.write(buffer, 0, len);
            transferredBytes += len;
        }
    }

    /**
     * "name.ext" if no name in taken equals it, else "name (1).ext", "name (2).ext"...
     */
    static String freeName(String name, Collection<String> taken) {
        if (!taken.contains(name)) return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (!taken.contains(candidate)) return candidate;
        }
    }

    /**
     * Logs in to the server of an ftp:// Uri: its user info gives the account (anonymous
     * without), binary passive transfers, UTF-8 names.
     */
    static FTPClient openFtp(Uri uri) throws IOException {
        String user = "anonymous";
        String password = "anonymous";
        String userInfo = uri.getUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            String[] parts = userInfo.split(":", 2);
            user = parts[0];
            if (parts.length > 1) password = parts[1];
        }
        return openFtp(uri.getHost(), uri.getPort(), user, password);
    }

    static FTPClient openFtp(String host, int port, String user, String password) throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);
        ftp.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
            String reply = ftp.getReplyString();
            closeFtp(ftp);
            throw new IOException("FTP login refused: " + reply);
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        return ftp;
    }

    static void closeFtp(FTPClient ftp) {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
                ftp.disconnect();
            }
        } catch (IOException ignored) {
        }
    }

    static String childPath(String dir, String name) {
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }
}
