/*
 * Application class that sets up shared globals, logging and the upload service at startup, and
 * owns the single binding to RemoteControlService. A static RemoteServiceConnection caches the
 * StudentController binder: getRemoteService returns it or null, bindRemoteService binds only
 * while it is null, and listenForRemote either calls back at once or binds and waits. Two listener
 * slots are notified on connect, one set by setConnectedListener and one by listenForRemote.
 * exitAfterDelay disconnects the controller, then 1500 ms later unbinds and kills the process.
 */
package com.rentevio.smartclass.student;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.LogManager;
import com.rentevio.remote.AppGlobals;
import com.rentevio.smartclass.student.api.FileOpener;

import java.io.File;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

public class App extends Application {
	private static String pendingLog;

    public App() {
    }

    public static App getInstance() {
        return (App) AppGlobals.getApplication();
    }

    /**
     * One instance is shared by every bind and unbind call; its service field is the cached
     * controller and stays null until the first connect and again after a disconnect.
     */
    private static class RemoteServiceConnection implements ServiceConnection {
        private StudentController service;
        private RemoteListener listener;
        private RemoteListener pendingListener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.service = (StudentController) service;

            // Both listener slots are told of every connect, reconnects included; either slot may
            // be null.
            if (listener != null) {
                listener.onRemoteConnected(this.service);
            }
            if(pendingListener != null){
                pendingListener.onRemoteConnected(this.service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the cache lets bindRemoteService bind again; the toast tells the user the
            // service dropped.
            service = null;
            Toast.makeText(getInstance(), R.string.remote_service_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    private static final RemoteServiceConnection remoteConnection = new RemoteServiceConnection();

    interface RemoteListener {
        void onRemoteConnected(StudentController controller);
    }

    public static void setConnectedListener(RemoteListener listener) {
        remoteConnection.listener = listener;
    }

    public static StudentController getRemoteService() {
        return remoteConnection.service;
    }

    /**
     * Does nothing while a controller is cached; calls made before the first connect each issue a
     * new bind.
     */
    public static void bindRemoteService() {
        if (getRemoteService() == null) {
            Context context = getInstance();
            context.bindService(new Intent(context, RemoteControlService.class), remoteConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Replaces the pending listener, then either calls it now with the cached controller or binds,
     * in which case onServiceConnected calls it later.
     */
    static void listenForRemote(RemoteListener listener){
	    remoteConnection.pendingListener = listener;
	    StudentController controller = getRemoteService();
	    if(controller != null){
	        listener.onRemoteConnected(controller);
        }else {
	        bindRemoteService();
        }
    }

    private static void unbindRemoteService() {
        if (getRemoteService() != null) {
            getInstance().unbindService(remoteConnection);
        }
    }

    /**
     * Asks the controller, if any, to disconnect, then waits 1500 ms on the main handler before
     * unbinding and killing its own process, so the disconnect has that long to run.
     */
    static void exitAfterDelay() {
        StudentController controller = getRemoteService();
        if (controller != null) {
            controller.disconnect();
        }
        String packageName = getInstance().getPackageName();
        Log.w("3秒后程序退出", packageName);

        getMainHandler().postDelayed(new Runnable() {
            public void run() {
                unbindRemoteService();
                Process.killProcess(Process.myPid());
            }
        }, 1500);
    }

    public static Handler getMainHandler() {
        return AppGlobals.getMainHandler();
    }

    public static SharedPreferences getPrefs() {
        return AppGlobals.getPrefs();
    }

    /**
     * 数据存储目录
     */
    public static File getAppDataDir() {
        return AppGlobals.getAppDir();
    }

    public static boolean isSystemUid() {
        return AppGlobals.isSystemUid();
    }

	public static void savePendingLog() {
		if(pendingLog != null) {
			FileUtils.write(FileOpener.uuidFile, pendingLog.getBytes());
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.init(this, "Student", false);
        AppGlobals.portMain = 37372;
        AppGlobals.portSecondary = 37373;

        // Only when Build.MODEL is exactly "G13C" is connected forced true at startup; other
        // models leave it as AppGlobals set it.
        if("G13C".equals(Build.MODEL)) {
            AppGlobals.connected = true;
        }

        // 日志管理器设置日志目录
        LogManager logManager = LogManager.getInstance();
        logManager.init(this);
        logManager.setDirectory(new File(getAppDataDir(), "Logs"));

        // 上传服务初始化
        UploadService.NAMESPACE = getPackageName();
        UploadService.HTTP_STACK = new OkHttpStack();

        // 绑定系统控制服务，连接成功后即解除绑定
        Intent intent = new Intent();
        intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        // BIND_AUTO_CREATE creates the service if it is not running, and the callback's
        // self-unbind leaves no lasting connection.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Unbinds without checking for a cached controller, unlike unbindRemoteService.
        unbindService(remoteConnection);
    }
}
