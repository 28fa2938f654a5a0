package com.rentevio.ik.filemanager;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Downloads ftp:// files and folders (folders with everything in them) into a local folder, all
 * from the server of the first Uri. Without overwrite, a name already in the folder gets a
 * " (n)" suffix.
 */
public class FtpDownloadTask extends TransferTask {

    private final List<FileNode> files;
    private final File localDir;
    private final boolean overwrite;
    private volatile File localFile;

    public FtpDownloadTask(List<FileNode> files, File localDir, boolean overwrite) {
        this.files = new ArrayList<>(files);
        this.localDir = localDir;
        this.overwrite = overwrite;
    }

    /**
     * Where a single picked file or folder went; the download folder when several were picked.
     */
    public File getLocalFile() {
        return localFile != null ? localFile : localDir;
    }

    @Override
    protected void transfer() throws IOException {
        FTPClient ftp = openFtp(files.get(0).getUri());
        try {
            List<String> remotePaths = new ArrayList<>();
            List<File> targets = new ArrayList<>();
            long total = 0;
            for (FileNode node : files) {
                String[] taken = localDir.list();
                String name = overwrite ? node.getName()
                        : freeName(node.getName(), taken == null ? Collections.<String>emptyList() : Arrays.asList(taken));
                File target = new File(localDir, name);
                if (files.size() == 1) localFile = target;
                total += plan(ftp, node.getUri().getPath(), node.isDirectory(), node.size, target, remotePaths, targets);
            }
            setTotalBytes(total);
            for (int i = 0; i < targets.size(); i++) {
                download(ftp, remotePaths.get(i), targets.get(i));
            }
        } finally {
            closeFtp(ftp);
        }
    }

    /**
     * Lists folders down to their files, making the local folders on the way; returns the bytes.
     */
    private long plan(FTPClient ftp, String remotePath, boolean directory, long size, File target,
                      List<String> remotePaths, List<File> targets) throws IOException {
        if (!directory) {
            remotePaths.add(remotePath);
            targets.add(target);
            return size;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        long total = 0;
        for (FTPFile child : ftp.listFiles(remotePath)) {
            String name = child.getName();
            if (".".equals(name) || "..".equals(name)) continue;
            total += plan(ftp, childPath(remotePath, name), child.isDirectory(), child.getSize(),
                    new File(target, name), remotePaths, targets);
        }
        return total;
    }

    private void download(FTPClient ftp, String remotePath, File target) throws IOException {
        InputStream in = ftp.retrieveFileStream(remotePath);
        if (in == null) {
            throw new IOException("cannot download " + remotePath + ": " + ftp.getReplyString());
        }
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            in.close();
            target.delete();
            throw e;
        }
        in.close();
        if (!ftp.completePendingCommand()) {
            throw new IOException("download of " + remotePath + " failed: " + ftp.getReplyString());
        }
    }
}
