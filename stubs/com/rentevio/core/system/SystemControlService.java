/*
 * Stand-in for an outside program: the system helper app com.rentevio.core.system, which the student
 * app binds for lock, reboot, launch, kill, install and uninstall. It is not the helper: it answers
 * every ISystemControl call through the project's binder code (SystemControl.SystemControlStub),
 * records it, and for an install or uninstall sends the package broadcast the system would send
 * afterwards; it locks, reboots and installs nothing.
 */
package com.rentevio.core.system;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.rentevio.system.binder.SystemAudioListener;
import com.rentevio.system.binder.SystemControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemControlService extends Service {

    /** Every call received, in order, written as name(argument). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final IBinder binder = new SystemControl.SystemControlStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void shutdown() {
            record("shutdown", "");
        }

        @Override
        public void reboot() {
            record("reboot", "");
        }

        @Override
        public void lockScreen() {
            record("lockScreen", "");
        }

        @Override
        public void setMonitorEnabled(boolean enabled) {
            record("setMonitorEnabled", enabled);
        }

        @Override
        public void launchApp(String packageName) {
            record("launchApp", packageName);
        }

        @Override
        public void killApp(String packageName) {
            record("killApp", packageName);
        }

        @Override
        public void installApp(String apkFilepath) {
            record("installApp", apkFilepath);
            PackageInfo info = getPackageManager().getPackageArchiveInfo(apkFilepath, 0);
            if (info != null) {
                announce(Intent.ACTION_PACKAGE_ADDED, info.packageName);
            }
        }

        @Override
        public void uninstallApp(String packageName) {
            record("uninstallApp", packageName);
            announce(Intent.ACTION_PACKAGE_REMOVED, packageName);
        }

        @Override
        public void setAudioListener(SystemAudioListener listener) {
            record("setAudioListener", listener != null);
        }
    };

    private void record(String name, Object argument) {
        String call = name + "(" + argument + ")";
        calls.add(call);
        Log.i("SystemHelper", call);
    }

    private void announce(String action, String packageName) {
        sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
