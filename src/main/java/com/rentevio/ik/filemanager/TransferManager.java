/*
 * Holds one shared instance that starts FTP transfers and keeps local file watchers. download and
 * upload check the URI scheme of the first source and of the destination, build a task and pass it
 * to submitTask. submitTask drops finished tasks, refuses a duplicate id and runs each accepted
 * task on its own new thread. The returned task id can be looked up later with findTask, and 0 is
 * returned when validation fails. watch and unwatch are synchronized on the instance; the task
 * methods are not.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 文件传输管理器
 */
public final class TransferManager {

    private static final String TAG = TransferManager.class.getSimpleName();
    private static TransferManager instance;

    private List<FileWatcher> monitors = new ArrayList<>();
    /**
     * A reusable buffer of monitors to remove after the loop, so monitors is not changed while it
     * is being iterated; finishedTasks does the same job for tasks.
     */
    private List<FileWatcher> staleMonitors = new ArrayList<>();

    private List<TransferTask> tasks = new LinkedList<>();
    private List<TransferTask> finishedTasks = new ArrayList<>(4);

    private TransferManager() {

    }

    public static TransferManager getInstance() {
        if (instance == null) {
            synchronized (TransferManager.class) {
                if (instance == null) {
                    instance = new TransferManager();
                }
            }
        }
        return instance;
    }

    private void submitTask(TransferTask task) {
        // 去掉已经完成的任务
        for (TransferTask t : tasks) {
            if (t.isFinished()) {
                finishedTasks.add(t);
            }
        }
        tasks.removeAll(finishedTasks);
        finishedTasks.clear();

        TransferTask runningTask = findTask(task.getId());
        if (runningTask == null) {
            tasks.add(task);
            new Thread(task).start();
        } else {
            // A duplicate id is only logged; the new task is not started and the caller still gets
            // its id.
            Log.e(getClass().getSimpleName(), String.format("任务(id = %s)重复提交!", String.valueOf(task.getId())));
        }
    }

    public long download(List<FileNode> srcFiles, FileNode baseDest) {
        // Only the first source's scheme is checked, and an empty list throws
        // IndexOutOfBoundsException at get(0).
        Uri remoteUri = srcFiles.get(0).getUri();
        String scheme = remoteUri.getScheme();

        if (!"ftp".equals(scheme)) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }

        Uri localUri = baseDest.getUri();
        scheme = localUri.getScheme();
        if (!"file".equals(scheme)) {
            Log.e(TAG, "下载目录无效!");
            Log.e(TAG, localUri.toString());
            return 0;
        }

        String destFilePath = localUri.getPath();
        File localDestDir = new File(destFilePath);
        TransferTask task = new FtpDownloadTask(srcFiles, localDestDir, false);
        submitTask(task);
        return task.getId();
    }

    public TransferTask findTask(long id) {
        // Linear search; finished tasks remain findable until the next submission prunes them.
        for (TransferTask t : tasks) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * 取消监视文件
     */
    public synchronized void unwatch(File file) {
        FileWatcher.unwatch(file);
    }

    public long upload(List<FileNode> srcFiles, FileNode baseDest) {
        // Mirrors download with the schemes reversed: the sources must be local file URIs and the
        // destination an ftp URI.
        Uri localUri = srcFiles.get(0).getUri();
        String scheme = localUri.getScheme();

        if (!"file".equals(scheme)) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }

        Uri remoteUri = baseDest.getUri();
        scheme = remoteUri.getScheme();
        if (!"ftp".equals(scheme)) {
            Log.e(TAG, "上传目录无效!");
            Log.e(TAG, remoteUri.toString());
            return 0;
        }

        TransferTask task = new FtpUploadTask(srcFiles, remoteUri, false);
        submitTask(task);
        return task.getId();
    }

    /**
     * 放置一个文件监视器，替换同一文件已有的监视器
     */
    public synchronized void watch(File localPath) {
        // A path that does not exist is ignored and no watcher is placed.
        if (!localPath.exists()) {
            return;
        }
        FileWatcher newMonitor = new FileWatcher(localPath);
        for (FileWatcher m : monitors) {
            // Already-stopped monitors are cleaned out in the same pass as monitors being
            // replaced.
            if (m.isStopped()) {
                staleMonitors.add(m);
                continue;
            }
            // A monitor whose id equals the new monitor's id is stopped and replaced.
            if (m.getId() == newMonitor.getId()) {
                m.stopWatching();
                staleMonitors.add(m);
            }
        }

        if (staleMonitors.size() > 0) {
            monitors.removeAll(staleMonitors);
            staleMonitors.clear();
        }

        monitors.add(newMonitor);
        // The new monitor starts only after any monitors it replaces have been stopped and
        // removed.
        newMonitor.startWatching();
    }

}
