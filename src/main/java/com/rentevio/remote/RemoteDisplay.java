package com.rentevio.remote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Full-screen host for DisplayFragment. It needs a "host" extra and ignores the Back key.
 */
public class RemoteDisplay extends BaseActivity {

    private void showFragment(Intent intent) {
        String host = intent.getStringExtra("host");
        if (host != null) {
            Bundle args = new Bundle();
            args.putString("host", host);
            Fragment frag = new DisplayFragment();
            frag.setArguments(args);
            // Tagged with the class name. onNewIntent runs this again with the new host.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, frag, DisplayFragment.class.getName())
                    .commit();
        } else {
            finish(); // Since there were no hostname
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(6291584);
        showFragment(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showFragment(intent);
    }
}
