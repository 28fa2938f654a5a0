package com.rentevio.smartclass.student.handler;

import android.content.Context;

import com.rentevio.smartclass.student.api.DownloadTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Downloads the files the teacher pushes, chat attachments and the upgrade package.
 */
public class FileDownloadHandler extends FeatureModule {
    private final List<DownloadTask> tasks = new ArrayList<>();

    public FileDownloadHandler(Context context) {
    }

    /**
     * Starts downloading url into the folder subDir; returns the task's id, or null when it did not
     * start.
     */
    public String downloadFile(String url, String subDir, DownloadTask.Callback callback) {
        return null;
    }

    public void openDownload(Context context, String url) {
    }

    public Collection<DownloadTask> getTasks() {
        return tasks;
    }

    public void shutdown() {
    }
}
