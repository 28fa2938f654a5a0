package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses the folders of the peer's FTP server. Entries carry ftp://user:password@host:port/path
 * Uris, which the transfers log in with. Without a server (host null) the list is empty.
 */
public class FtpFileBrowser extends FileBrowserFragment {

    private volatile String host;
    private volatile int port;
    private volatile String user;
    private volatile String password;
    private String version;

    /**
     * The peer's version, as its session reports it.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Lists the current folder again on the new server.
     */
    public void setServer(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        if (getView() != null) {
            reload();
        }
    }

    @Override
    protected List<FileEntry> listFiles(String path) {
        List<FileEntry> list = new ArrayList<>();
        String host = this.host;
        if (host == null) return list;

        String authority = Uri.encode(user) + ":" + Uri.encode(password) + "@" + host + (port > 0 ? ":" + port : "");
        FTPClient ftp = null;
        try {
            ftp = TransferTask.openFtp(host, port, user, password);
            for (FTPFile file : ftp.listFiles(path)) {
                String name = file.getName();
                if (".".equals(name) || "..".equals(name)) continue;
                Uri uri = new Uri.Builder().scheme("ftp").encodedAuthority(authority)
                        .path(TransferTask.childPath(path, name)).build();
                FileEntry entry = new FileEntry(uri, file.isDirectory());
                if (!file.isDirectory()) {
                    entry.size = file.getSize();
                    entry.childCount = 1;
                }
                if (file.getTimestamp() != null) {
                    entry.lastModified = file.getTimestamp().getTimeInMillis();
                }
                list.add(entry);
            }
        } catch (IOException e) {
            Log.e(FtpFileBrowser.class.getSimpleName(), "cannot list " + path + " on " + host + " (" + version + ")", e);
        } finally {
            if (ftp != null) TransferTask.closeFtp(ftp);
        }
        Collections.sort(list, new FileEntry.FileEntryComparator());
        return list;
    }
}
