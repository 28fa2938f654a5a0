/*
 * Holds, in one process-wide instance, the context given to init and the log folder given to
 * setDirectory. init keeps only the application context, so no Activity is held.
 */
package com.rentevio.common.util;

import android.content.Context;

import java.io.File;

/** Where the app keeps its log files. */
public final class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    private Context context;
    private File directory;

    private LogManager() {
    }

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the log folder and creates it. */
    public void setDirectory(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }
}
