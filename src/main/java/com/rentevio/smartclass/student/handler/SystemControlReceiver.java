package com.rentevio.smartclass.student.handler;

import com.rentevio.system.binder.SystemControl;

/**
 * Carries out the teacher's system commands through the system helper app.
 */
public class SystemControlReceiver extends FeatureModule {

    /**
     * The system helper's interface, or null while it is not bound.
     */
    public SystemControl getControlService() {
        return null;
    }
}
