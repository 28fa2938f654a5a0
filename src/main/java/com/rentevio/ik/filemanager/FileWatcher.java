package com.rentevio.ik.filemanager;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches one local file for writes. The id is the file's path, so one file has one id; the
 * watcher stops by itself when the file is deleted or moved away.
 */
final class FileWatcher extends FileObserver {

    private static final Map<String, FileWatcher> watching = new HashMap<>();

    private final File file;
    private volatile boolean stopped = true;

    FileWatcher(File file) {
        super(file.getAbsolutePath(), CLOSE_WRITE | DELETE_SELF | MOVE_SELF);
        this.file = file;
    }

    long getId() {
        return file.getAbsolutePath().hashCode();
    }

    boolean isStopped() {
        return stopped;
    }

    @Override
    public void startWatching() {
        synchronized (watching) {
            watching.put(file.getAbsolutePath(), this);
        }
        stopped = false;
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        stopped = true;
        synchronized (watching) {
            if (watching.get(file.getAbsolutePath()) == this) {
                watching.remove(file.getAbsolutePath());
            }
        }
        super.stopWatching();
    }

    static void unwatch(File file) {
        FileWatcher watcher;
        synchronized (watching) {
            watcher = watching.get(file.getAbsolutePath());
        }
        if (watcher != null) {
            watcher.stopWatching();
        }
    }

    @Override
    public void onEvent(int event, String path) {
        if ((event & (DELETE_SELF | MOVE_SELF)) != 0) {
            stopWatching();
        } else {
            Log.d(FileWatcher.class.getSimpleName(), file + " written");
        }
    }
}
