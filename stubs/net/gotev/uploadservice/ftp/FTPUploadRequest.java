/*
 * Replacement for uploadservice-ftp's FTPUploadRequest (net.gotev:uploadservice-ftp is not served),
 * on the served uploadservice 3.3: the request is handed to its UploadService, which runs
 * FTPUploadTask and reports progress, completion and errors to the UploadStatusDelegate.
 */
package net.gotev.uploadservice.ftp;

import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadFile;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadRequest;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.UploadTask;

import org.apache.commons.net.ftp.FTP;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FTPUploadRequest extends UploadRequest<FTPUploadRequest> {

    static final String REMOTE_PATH = "ftpRemotePath";
    static final String PORT = "ftpPort";
    static final String USERNAME = "ftpUsername";
    static final String PASSWORD = "ftpPassword";
    static final String DIR_PERMISSIONS = "ftpCreatedDirectoriesPermissions";
    static final String SOCKET_TIMEOUT = "ftpSocketTimeout";
    static final String CONNECT_TIMEOUT = "ftpConnectTimeout";

    private static final Map<String, UploadStatusDelegate> RUNNING = new ConcurrentHashMap<>();

    private final int port;
    private String username = "anonymous";
    private String password = "";
    private UnixPermissions createdDirectoriesPermissions;
    private int socketTimeout = 30000;
    private int connectTimeout = 15000;

    public FTPUploadRequest(Context context, String serverUrl, int port) {
        super(context, null, serverUrl);
        this.port = port > 0 ? port : FTP.DEFAULT_PORT;
    }

    public FTPUploadRequest setUsernameAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public FTPUploadRequest setCreatedDirectoriesPermissions(UnixPermissions permissions) {
        this.createdDirectoriesPermissions = permissions;
        return this;
    }

    public FTPUploadRequest setSocketTimeout(int millis) {
        this.socketTimeout = millis;
        return this;
    }

    public FTPUploadRequest setConnectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public FTPUploadRequest addFileToUpload(String filePath, String remotePath) throws FileNotFoundException {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        UploadFile file = new UploadFile(filePath);
        file.setProperty(REMOTE_PATH, remotePath != null ? remotePath : new File(filePath).getName());
        params.files.add(file);
        return this;
    }

    /**
     * UploadService holds a request's delegate only weakly; the chat's delegates have no other
     * reference once the request is started, so each is kept here until its upload ends.
     */
    @Override
    public String startUpload() {
        if (delegate != null) {
            final UploadStatusDelegate target = delegate;
            final String id = params.id;
            delegate = new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo info) {
                    target.onProgress(context, info);
                }

                @Override
                public void onError(Context context, UploadInfo info, ServerResponse response, Exception e) {
                    RUNNING.remove(id);
                    target.onError(context, info, response, e);
                }

                @Override
                public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
                    RUNNING.remove(id);
                    target.onCompleted(context, info, response);
                }

                @Override
                public void onCancelled(Context context, UploadInfo info) {
                    RUNNING.remove(id);
                    target.onCancelled(context, info);
                }
            };
            RUNNING.put(id, delegate);
        }
        return super.startUpload();
    }

    @Override
    protected void initializeIntent(Intent intent) {
        super.initializeIntent(intent);
        intent.putExtra(PORT, port);
        intent.putExtra(USERNAME, username);
        intent.putExtra(PASSWORD, password);
        if (createdDirectoriesPermissions != null) {
            intent.putExtra(DIR_PERMISSIONS, createdDirectoriesPermissions.toString());
        }
        intent.putExtra(SOCKET_TIMEOUT, socketTimeout);
        intent.putExtra(CONNECT_TIMEOUT, connectTimeout);
    }

    @Override
    protected Class<? extends UploadTask> getTaskClass() {
        return FTPUploadTask.class;
    }
}
