package com.rentevio.smartclass.student.handler;

/**
 * Opens the remote display of the host the teacher names.
 */
public class RemoteDisplayHandler extends FeatureModule {
}
