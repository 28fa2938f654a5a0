package com.rentevio.smartclass.student.handler;

/**
 * The app-list feature's place among the service's modules; it handles no message (none asks for
 * the installed apps).
 */
public class AppListHandler extends FeatureModule {
}
