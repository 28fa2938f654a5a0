package com.rentevio.ik.filemanager;

import android.net.Uri;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads local files and folders (folders with everything in them) into an ftp:// folder, which
 * is made if missing. A node with a remote Uri goes to that folder instead. Without overwrite, a
 * name already in the remote folder gets a " (n)" suffix.
 */
public class FtpUploadTask extends TransferTask {

    private final List<FileNode> files;
    private final Uri remoteDir;
    private final boolean overwrite;

    public FtpUploadTask(List<FileNode> files, Uri remoteDir, boolean overwrite) {
        this.files = new ArrayList<>(files);
        this.remoteDir = remoteDir;
        this.overwrite = overwrite;
    }

    @Override
    protected void transfer() throws IOException {
        long total = 0;
        for (FileNode node : files) {
            total += FileUtils.sizeOf(new File(node.getUri().getPath()));
        }
        setTotalBytes(total);

        FTPClient ftp = openFtp(remoteDir);
        try {
            for (FileNode node : files) {
                Uri dir = node.getRemoteUri() != null ? node.getRemoteUri() : remoteDir;
                String dirPath = dir.getPath() == null || dir.getPath().isEmpty() ? File.separator : dir.getPath();
                makeDirs(ftp, dirPath);
                File local = new File(node.getUri().getPath());
                String name = overwrite ? local.getName() : freeName(local.getName(), namesIn(ftp, dirPath));
                upload(ftp, local, childPath(dirPath, name));
            }
        } finally {
            closeFtp(ftp);
        }
    }

    private void upload(FTPClient ftp, File local, String remotePath) throws IOException {
        if (local.isDirectory()) {
            makeDirs(ftp, remotePath);
            File[] children = local.listFiles();
            if (children != null) {
                for (File child : children) {
                    upload(ftp, child, childPath(remotePath, child.getName()));
                }
            }
            return;
        }
        OutputStream out = ftp.storeFileStream(remotePath);
        if (out == null) {
            throw new IOException("cannot upload to " + remotePath + ": " + ftp.getReplyString());
        }
        try (InputStream in = new FileInputStream(local)) {
            copy(in, out);
        } catch (IOException e) {
            out.close();
            ftp.completePendingCommand();
            ftp.deleteFile(remotePath);
            throw e;
        }
        out.close();
        if (!ftp.completePendingCommand()) {
            throw new IOException("upload to " + remotePath + " failed: " + ftp.getReplyString());
        }
    }

    private static List<String> namesIn(FTPClient ftp, String dirPath) throws IOException {
        List<String> names = new ArrayList<>();
        for (FTPFile file : ftp.listFiles(dirPath)) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * Makes each missing folder of an absolute path.
     */
    private static void makeDirs(FTPClient ftp, String path) throws IOException {
        String current = "";
        for (String part : path.split(File.separator)) {
            if (part.isEmpty()) continue;
            current = current + File.separator + part;
            if (!ftp.changeWorkingDirectory(current) && !ftp.makeDirectory(current)) {
                throw new IOException("cannot create " + current + ": " + ftp.getReplyString());
            }
        }
    }
}
