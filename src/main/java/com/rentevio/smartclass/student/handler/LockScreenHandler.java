package com.rentevio.smartclass.student.handler;

/**
 * Locks the student's screen while the teacher locks the class.
 */
public class LockScreenHandler extends FeatureModule {
}
