package com.rentevio.smartclass.student.handler;

/**
 * Answers the teacher's requests about the installed apps.
 */
public class AppListHandler extends FeatureModule {
}
