/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered to it has no effect
 * here.
 */
package com.rentevio.smartclass.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    public BootBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
