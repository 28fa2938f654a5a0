package com.rentevio.smartclass.student.handler;

/**
 * Starts and stops screen mirroring (Miracast).
 */
public class MiracastHandler extends FeatureModule {
}
