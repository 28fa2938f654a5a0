package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.util.Comparator;

public final class FileEntry {

    /**
     * Directories sort before files. Within the same kind, newer lastModified comes first when
     * either time is positive, so an entry without a time sorts after those with one; entries
     * without times are ordered by name. Passing anything other than FileEntry to compare throws
     * ClassCastException.
     */
    public static class FileEntryComparator implements Comparator {

        public int compareEntries(FileEntry f1, FileEntry f2) {
            // This initial value is always overwritten by one of the branches below.
            int res = -1000;
            // 文件夹排在文件前面
            if (f1.isDirectory() && !f2.isDirectory()) {
                res = -1000;
            } else if (!f1.isDirectory() && f2.isDirectory()) {
                res = 1000;
            } else if (f1.lastModified > 0 || f2.lastModified > 0) {
                // 按修改时间降序排序
                if (f1.lastModified > f2.lastModified) {
                    res = -1000;
                } else if (f1.lastModified < f2.lastModified) {
                    res = 1000;
                } else {
                    res = 0;
                }
            } else {
                res = f1.name.compareTo(f2.name);
            }
            return res;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((FileEntry) o1, (FileEntry) o2);
        }

    }

    public long lastModified;
    public long size;
    public int childCount;
    private Uri uri;
    private Uri alternateUri;
    private String name;
    private boolean directory;
    private boolean selected;

    public FileEntry(Uri uri, boolean directory) {
        this.uri = uri;
        // The name is the URI's last path segment. It is replaced by "" when the URI has none, so
        // name comparisons never see null.
        this.name = uri.getLastPathSegment();
        this.directory = directory;

        if (this.name == null) {
            this.name = "";
        }
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * 此uri用于替代显示，不做其它操作
     */
    public void setAlternateUri(Uri uri) {
        this.alternateUri = uri;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    public Uri getDisplayUri() {
        return alternateUri == null ? uri : alternateUri;
    }

    /**
     * Equality depends only on the URI, and an entry also equals the bare Uri it wraps; so does
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FileEntry) {
            FileEntry other = (FileEntry) o;
            return other.uri.equals(uri);
        } else if (o instanceof Uri) {
            return o.equals(uri);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
