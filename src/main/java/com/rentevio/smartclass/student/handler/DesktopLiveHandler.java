package com.rentevio.smartclass.student.handler;

/**
 * Opens and closes the teacher's desktop live stream.
 */
public class DesktopLiveHandler extends FeatureModule {
}
