package com.rentevio.smartclass.student.handler;

/**
 * Takes part in the teacher's race (answer first).
 */
public class RaceHandler extends FeatureModule {
}
