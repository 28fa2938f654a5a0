/*
 * Holds process-wide state for the remote-control part. init captures the application, the default
 * preferences, a main-thread Handler, whether the process runs under the system uid, the storage
 * folder name and the debug flag, and on Android O and later it also creates a notification
 * channel. Most getters only return what init stored, so init must run before them. The class also
 * owns the single binding to RemoteControlService: bindRemoteService starts it, the connection
 * keeps the RemoteSession that getRemoteService and getController return, and a registered
 * ServiceCallback hears each connect.
 */
package com.rentevio.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.comm.net.MessageChannel;
import com.rentevio.common.util.FileUtils;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;
import com.rentevio.smartclass.student.RemoteControlService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

public final class AppGlobals {
    /**
     * Before init, appRef is null, so getApplication and everything that uses it would throw.
     */
    private static SoftReference<Application> appRef;
    private static SharedPreferences prefs;
    private static Handler mainHandler;
    private static Boolean systemUid;
    private static String appFolderName;
    private static boolean debug;
    private static String notificationChannelId;
    private static boolean standaloneApp;

    public static Application getApplication() {
        return appRef.get();
    }

    public static void init(Application app, String appFolder, boolean isDebug) {
        appRef = new SoftReference<>(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        mainHandler = new Handler(Looper.getMainLooper());
        final String uidName = app.getPackageManager().getNameForUid(android.os.Process.myUid());
        // The uid's package-manager name is matched by prefix only, and a null name counts as not
        // system.
        systemUid = uidName != null && uidName.startsWith("android.uid.system");
        appFolderName = appFolder;
        debug = isDebug;
        // Runs after appRef and appFolderName are set, because getAppDir reads both.
        prepareDocumentDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ApplicationInfo info = app.getApplicationInfo();
            // The channel id is the package name and its visible name is the app label.
            // notificationChannelId stays null on older releases or when no NotificationManager is
            // returned.
            final NotificationChannel channel = new NotificationChannel(
                    info.packageName,
                    info.loadLabel(app.getPackageManager()),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                notificationChannelId = channel.getId();
            }
        }
    }

    /**
     * Only one listener is kept, and a later call replaces it. It is not cleared after use, so it
     * also hears every later reconnect.
     */
    static void setConnectListener(ServiceCallback listener) {
        connection.connectListener = listener;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Unboxes systemUid, so calling this before init throws a NullPointerException.
     */
    public static boolean isSystemUid() {
        return systemUid;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * True while the remote part runs on its own: its display was started from its own launcher
     * entry, without a host given by the app it is part of (RemoteDisplay sets it).
     */
    public static boolean isStandaloneApp() {
        return standaloneApp;
    }

    static void setStandaloneApp(boolean standalone) {
        standaloneApp = standalone;
    }

    /**
     * The directory is chosen in this order: Documents/<folder> in public external storage on
     * Android N and later; <folder> under the external root on older releases; the internal files
     * dir, without the folder name, when external storage is not mounted.
     */
    public static File getAppDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), appFolderName);
            } else {
                return new File(Environment.getExternalStorageDirectory(), appFolderName);
            }
        }
        return AppGlobals.getApplication().getFilesDir();
    }

    public static void prepareDocumentDir() {
        final Application app = getApplication();
        final File appDir = getAppDir();
        final File docDir = new File(appDir, "Document");
        // The temp file is prepared only when the Document subfolder already exists or mkdirs
        // succeeds.
        if (docDir.exists() || docDir.mkdirs()) {
            FileUtils.prepareFile(app, appDir, ".temp.pdf");
        }
    }

    public static String getNotificationChannelId() {
        return notificationChannelId;
    }

    public static int portMain = 37372, portSecondary = 37373;
    public static boolean connected = false;
    public static MsgStudyoAutoLogin autoLoginMsg = null;
    public static int ebookLabel = 0;

    /**
     * Scans every installed package for this app's own package name and returns its first
     * signature as a char string. Returns null if the package is not in the list.
     */
    public static String getSignature() {
        Context context = getApplication();
        String sign = null;
        final List<PackageInfo> apps = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        final String appPkg = context.getApplicationContext().getPackageName();
        for (PackageInfo app : apps) {
            if (app.packageName.equals(appPkg)) {
                sign = app.signatures[0].toCharsString();
                break;
            }
        }
        return sign;
    }

    public static boolean isAuthorized() {
        InputStream is = null;
        String ver = null;
        try {
            // Uses the last 7 bytes returned by a single read of at most 64 bytes. If the resource
            // is empty, shorter than 7 bytes or fails to open, the exception is caught and ver
            // stays null.
            byte[] buf = new byte[64];
            is = AppGlobals.getApplication().getResources().openRawResource(AppResources.RawRes.spspps);
            final int len = is.read(buf);
            ver = new String(buf, len - 7, 7);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        String hashCode = getSignature();
        if (hashCode != null) {
            // toHexString gives lowercase hex without leading zeros, up to 8 digits.
            hashCode = Integer.toHexString(hashCode.hashCode());
        }
        // Example: a signature hash of 0x1a2b3c4d becomes "1a2b3c4d", which passes when ver is
        // "a2b3c4d". A system-uid process passes without either value.
        return (isSystemUid() || hashCode != null && ver != null && hashCode.endsWith(ver));
    }

    public interface ServiceCallback {
        void onReady(RemoteSession service);
    }

    /**
     * Returns the same object as getRemoteService, typed as its MessageChannel. It is null until
     * the service connects and again after it disconnects.
     */
    public static MessageChannel getController() {
        return connection.service;
    }

    public static RemoteSession getRemoteService() {
        return connection.service;
    }

    private final static RemoteServiceConnection connection = new RemoteServiceConnection();

    /**
     * BIND_AUTO_CREATE starts RemoteControlService if it is not running. No bind happens while a
     * session is already held.
     */
    static void bindRemoteService() {
        if (getRemoteService() == null) {
            final Application app = getApplication();
            app.bindService(new Intent(app, RemoteControlService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The only ServiceConnection for the remote service; its service field is what the static
     * getters read.
     */
    private static class RemoteServiceConnection implements ServiceConnection {
        private RemoteSession service;
        private ServiceCallback connectListener;
        private ServiceCallback readyListener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(getClass().getSimpleName(), "大屏控制服务已连接！");
            // The binder returned by RemoteControlService must be a RemoteSession, or this cast
            // throws ClassCastException.
            service = (RemoteSession) binder;
            // connectListener is told before readyListener.
            if (connectListener != null) {
                connectListener.onReady(service);
            }
            if (readyListener != null) {
                readyListener.onReady(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(getClass().getSimpleName(), "大屏控制服务异常断开！");
            Toast.makeText(AppGlobals.getApplication(), AppResources.StringRes.remote_service_disconnected, Toast.LENGTH_SHORT).show();
            // Clearing the session makes getRemoteService return null. ServiceAwareFragment
            // polling then waits again, and bindRemoteService will bind anew.
            service = null;
        }
    }
}
