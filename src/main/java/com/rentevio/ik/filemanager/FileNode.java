package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.util.Comparator;

/**
 * A file or folder handed to a transfer: a file:// or ftp:// Uri, plus, when set, the remote
 * folder it goes to instead of the transfer's base folder.
 */
public class FileNode {

    /**
     * Folders before files, then by name.
     */
    public static class SortComparator implements Comparator<FileNode> {
        @Override
        public int compare(FileNode n1, FileNode n2) {
            if (n1.isDirectory() != n2.isDirectory()) {
                return n1.isDirectory() ? -1 : 1;
            }
            return n1.getName().compareTo(n2.getName());
        }
    }

    public long size;
    public int childCount;
    private final Uri uri;
    private final boolean directory;
    private Uri remoteUri;

    public FileNode(Uri uri, boolean directory) {
        this.uri = uri;
        this.directory = directory;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getName() {
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(Uri remoteUri) {
        this.remoteUri = remoteUri;
    }
}
