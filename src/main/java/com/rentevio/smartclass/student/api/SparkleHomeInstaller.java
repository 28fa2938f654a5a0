/*
 * Installs a bundled package from the app's assets when the installed one is missing or older.
 * startIfOutdated checks the installed versionCode on the caller's thread and only then starts
 * this thread. Its run copies the asset into the temp directory and hands it to
 * FileOpener.openFile on the main thread, which routes the archive to the installer. An extracted
 * copy left by an earlier run is reused without copying again. The other static helpers only
 * report whether the package is installed and whether an asset is bundled.
 */
package com.rentevio.smartclass.student.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.student.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SparkleHomeInstaller extends Thread {

    private final static String ASSET_APK = "com.trueease.sparklehome_9.apk";
    private final static String ASSET_DIR = "sparklehome";

    private final Context context;

    /**
     * Private, so instances come only from startIfOutdated.
     */
    private SparkleHomeInstaller(Context context) {
        this.context = context;
    }

    private void openInstaller(final File file) {
        // Posts to the main looper because run executes on this worker thread, and the opener
        // starts activities.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileOpener.openFile(context, file);
            }
        });
    }

    private boolean isOutdated() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.trueease.sparklehome", 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing package leaves versionCode at 0, so it counts as outdated, the same as any
        // installed versionCode below 9.
        return 9 > versionCode;
    }

    /**
     * 是否已安装 sparklehome
     */
    public static boolean isInstalled(Context context) {
        // Any lookup failure, not only a missing package, is reported as not installed.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.trueease.sparklehome", 0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean hasAsset(Context context, String name) {
        try {
            // Lists only the top level of the assets, so name must be a top-level entry.
            String list[] = context.getAssets().list("");
            if (list != null && list.length > 0) {
                for (String f : list) {
                    if (name.equals(f)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean copyStream(InputStream in, File file) {
        // Refuses a directory target and creates missing parent folders. On a copy error the
        // partial file is deleted and false is returned. The input stream is left open for the
        // caller to close.
        if (file.isDirectory()) return false;
        final File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) return false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            for (int len; (len = in.read(buff)) != -1; ) {
                fos.write(buff, 0, len);
            }
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (file.exists()) file.delete();
        }
        return false;
    }

    private void extractApk() {
        final File dataDir = App.getAppDataDir();

        // Gives up without any message when the app data directory cannot be used.
        if (dataDir == null || !(dataDir.isDirectory() || dataDir.mkdirs())) return;

        final File apk = new File(FileOpener.tempDir, ASSET_APK);

        // An existing file is taken as complete, because it only appears through the rename below.
        if (apk.exists()) {
            openInstaller(apk);
            return;
        }

        InputStream in = null;
        try {
            in = context.getAssets().open(ASSET_APK);
            // 先写入临时文件，写完再改名，中断时不会留下不完整的安装包
            final File part = new File(FileOpener.tempDir, ASSET_APK + ".tmp");
            if (copyStream(in, part) && part.renameTo(apk)) {
                openInstaller(apk);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 判断 sparklehome 是否过期，并开启线程安装
     */
    public static void startIfOutdated(Context context) {
        SparkleHomeInstaller installer = new SparkleHomeInstaller(context);
        if (installer.isOutdated()) {
            installer.start();
        }
    }

    /**
     * 是否有内置安装包
     */
    public static boolean hasBundledApk(Context context) {
        return hasAsset(context, ASSET_APK);
    }

    /**
     * 是否有内置 sparklehome
     */
    public static boolean hasSparkleHomeAsset(Context context) {
        return hasAsset(context, ASSET_DIR);
    }

    @Override
    public void run() {
        // Locks on the class so that two installer threads never extract into the same files at
        // once.
        synchronized (SparkleHomeInstaller.class) {
            extractApk();
        }
    }
}
