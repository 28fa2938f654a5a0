/*
 * Gives the app one place to request package installs and removals. Callers check isSupported,
 * then call getInstance and the abstract install or uninstall method. The private subclass
 * forwards these to the system control of the running remote service.
 */
package com.rentevio.smartclass.student.custom;

import android.os.RemoteException;

import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.StudentController;
import com.rentevio.system.binder.SystemControl;

public abstract class CustomDeviceManager {

    /**
     * Set once here and never reassigned in this class, so isSupported is always true and
     * getInstance never throws in the shown code.
     */
    private static CustomDeviceManager instance = new SystemHelperManager(); // 自定义设备管理

    public abstract void installPackage(String packagePath);

    public abstract void uninstallPackage(String packageName);

    public static boolean isSupported() {
        return instance != null;
    }

    public static CustomDeviceManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("不支持自定义设备管理功能");
        }
        return instance;
    }

    /**
     * Installs and uninstalls through the system helper app, which the service binds while the
     * student is in class (StudentController.getSystemControl); without it the request is dropped.
     */
    private static class SystemHelperManager extends CustomDeviceManager {

        /**
         * Null when App has no remote service or that service has no system control yet.
         */
        private static SystemControl control() {
            StudentController controller = App.getRemoteService();
            return controller != null ? controller.getSystemControl() : null;
        }

        @Override
        public void installPackage(String packagePath) {
            try {
                SystemControl control = control();
                if (control != null) {
                    control.installApp(packagePath);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void uninstallPackage(String packageName) {
            try {
                SystemControl control = control();
                if (control != null) {
                    control.uninstallApp(packageName);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
