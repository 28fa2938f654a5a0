package com.rentevio.smartclass.student.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.rentevio.system.binder.SystemControl;

/**
 * Binds the system helper app (com.rentevio.core.system) while the student is in class and hands
 * out its SystemControl interface (lock, reboot, launch, kill, install, uninstall).
 */
public class SystemControlReceiver extends FeatureModule implements ServiceConnection {

    private SystemControl controlService;

    @Override
    public void start(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop(Context context) {
        controlService = null;
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        controlService = SystemControl.SystemControlStub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        controlService = null;
    }

    /**
     * The system helper's interface, or null while it is not bound.
     */
    public SystemControl getControlService() {
        return controlService;
    }
}
