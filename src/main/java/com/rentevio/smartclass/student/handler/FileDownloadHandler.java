package com.rentevio.smartclass.student.handler;

import android.content.Context;

import com.coolerfall.download.DownloadManager;
import com.rentevio.smartclass.student.api.DownloadTask;
import com.rentevio.smartclass.student.api.FileOpener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Downloads chat attachments and the upgrade package (StudentController.requestUpgrade) into the
 * app's Download folder; it handles no message.
 */
public class FileDownloadHandler extends FeatureModule {
    private final List<DownloadTask> tasks = new ArrayList<>();
    private final DownloadManager manager = new DownloadManager();

    public FileDownloadHandler(Context context) {
    }

    /**
     * Starts downloading url into the folder subDir; returns the task's id, or null when it did not
     * start.
     */
    public String downloadFile(String url, String subDir, DownloadTask.Callback callback) {
        DownloadTask task = new DownloadTask(manager, url, subDir, callback);
        if (url == null || task.isDownloading()) {
            return null;
        }
        task.start();
        // it starts unless its folder cannot be made
        if (!task.getFile().getParentFile().isDirectory()) {
            return null;
        }
        tasks.add(task);
        return task.getFile().getAbsolutePath();
    }

    /**
     * Downloads url, then opens the file (an upgrade package goes to the installer).
     */
    public void openDownload(final Context context, String url) {
        downloadFile(url, null, new DownloadTask.Callback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(File file) {
                FileOpener.openFile(context, file);
            }
        });
    }

    public Collection<DownloadTask> getTasks() {
        return tasks;
    }

    public void shutdown() {
        for (DownloadTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
