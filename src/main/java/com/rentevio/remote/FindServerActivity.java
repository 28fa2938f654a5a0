/*
 * Hosts FindServerDialog and reports its outcome to the caller. Cancelling the dialog finishes
 * with RESULT_CANCELED and dismissing it finishes with RESULT_OK; the "auto_connect" extra, false
 * by default, is passed on to the dialog.
 */
package com.rentevio.remote;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

public class FindServerActivity extends AppCompatActivity implements DialogInterface.OnDismissListener, ISimpleDialogCancelListener {

	@Override
	public void onCancelled(int which) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean autoConnect = getIntent().getBooleanExtra("auto_connect", false);
		FindServerDialog.create(this, getSupportFragmentManager())
                .setAutoConnect(autoConnect)
                .show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		setResult(RESULT_OK);
		finish();
	}
}
