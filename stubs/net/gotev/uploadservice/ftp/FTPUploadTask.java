/*
 * Replacement for uploadservice-ftp's upload task (net.gotev:uploadservice-ftp is not served):
 * run by uploadservice 3.3's UploadService for an FTPUploadRequest. It stores each file through
 * commons-net's FTPClient, creating the remote folders, and reports the bytes sent as progress.
 */
package net.gotev.uploadservice.ftp;

import android.content.Intent;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadFile;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FTPUploadTask extends UploadTask {

    private int port;
    private String username;
    private String password;
    private String permissions;
    private int socketTimeout;
    private int connectTimeout;

    @Override
    protected void init(UploadService service, Intent intent) throws IOException {
        super.init(service, intent);
        port = intent.getIntExtra(FTPUploadRequest.PORT, FTP.DEFAULT_PORT);
        username = intent.getStringExtra(FTPUploadRequest.USERNAME);
        password = intent.getStringExtra(FTPUploadRequest.PASSWORD);
        permissions = intent.getStringExtra(FTPUploadRequest.DIR_PERMISSIONS);
        socketTimeout = intent.getIntExtra(FTPUploadRequest.SOCKET_TIMEOUT, 30000);
        connectTimeout = intent.getIntExtra(FTPUploadRequest.CONNECT_TIMEOUT, 15000);
    }

    @Override
    protected void upload() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(connectTimeout);
        ftp.setDefaultTimeout(socketTimeout);
        try {
            ftp.connect(params.serverUrl, port);
            ftp.setSoTimeout(socketTimeout);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP server refused the connection: " + ftp.getReplyString());
            }
            if (!ftp.login(username, password)) {
                throw new IOException("FTP login failed: " + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            totalBytes = 0;
            for (UploadFile file : params.files) {
                totalBytes += file.length(service);
            }
            uploadedBytes = 0;
            // a file stored is moved from params.files to the uploaded ones
            for (UploadFile file : new ArrayList<>(params.files)) {
                if (!shouldContinue) {
                    break;
                }
                store(ftp, file);
                addSuccessfullyUploadedFile(file);
            }
            ftp.logout();
        } finally {
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
        if (shouldContinue) {
            broadcastCompleted(new ServerResponse(200, EMPTY_RESPONSE, new LinkedHashMap<String, String>()));
        }
    }

    private void store(FTPClient ftp, UploadFile file) throws IOException {
        String remotePath = file.getProperty(FTPUploadRequest.REMOTE_PATH);
        int slash = remotePath.lastIndexOf('/');
        if (slash > 0) {
            makeDirectories(ftp, remotePath.substring(0, slash));
        }
        try (InputStream in = file.getStream(service);
             OutputStream out = ftp.storeFileStream(remotePath)) {
            if (out == null) {
                throw new IOException("FTP store of " + remotePath + " refused: " + ftp.getReplyString());
            }
            byte[] buffer = new byte[UploadService.BUFFER_SIZE];
            int n;
            while (shouldContinue && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                uploadedBytes += n;
                broadcastProgress(uploadedBytes, totalBytes);
            }
        }
        if (!ftp.completePendingCommand()) {
            throw new IOException("FTP store of " + remotePath + " failed: " + ftp.getReplyString());
        }
    }

    private void makeDirectories(FTPClient ftp, String dir) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path.append(path.length() > 0 ? "/" : "").append(part);
            if (ftp.makeDirectory(path.toString()) && permissions != null) {
                ftp.sendSiteCommand("chmod " + permissions + " " + path);
            }
        }
    }
}
