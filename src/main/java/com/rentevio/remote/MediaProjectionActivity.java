/*
 * Asks the user for screen-capture consent, passes the resulting MediaProjection to the remote
 * session, and then closes. onCreate starts the system consent screen with request code 1, and
 * onActivityResult turns the reply into a projection.
 */
package com.rentevio.remote;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MediaProjectionActivity extends AppCompatActivity {

	private MediaProjectionManager projectionManager;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On refusal getMediaProjection returns null, so the session is left unchanged, as it is
		// when there is no session; the activity finishes in every case.
		if (1 == requestCode) {
			MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
			RemoteSession session = AppGlobals.getRemoteService();
			if (projection != null && session != null) {
				session.setProjectionSource(projection);
			}
		}
		finish();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
	}
}
