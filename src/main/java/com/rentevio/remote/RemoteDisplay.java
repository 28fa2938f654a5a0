package com.rentevio.remote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

/**
 * Full-screen host for DisplayFragment. It needs a "host" extra and ignores the Back key. Started
 * from its launcher entry (ACTION_MAIN) it runs on its own instead: without a host, showing the
 * server the user finds, and it opens the server search, which connects to the last server.
 */
public class RemoteDisplay extends BaseActivity {

    private void showFragment(Intent intent) {
        String host = intent.getStringExtra("host");
        boolean standalone = host == null && Intent.ACTION_MAIN.equals(intent.getAction());
        if (host != null || standalone) {
            AppGlobals.setStandaloneApp(standalone);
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
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showFragment(getIntent());
        if (savedInstanceState == null && AppGlobals.isStandaloneApp() && !isFinishing()) {
            startActivity(new Intent(this, FindServerActivity.class).putExtra("auto_connect", true));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showFragment(intent);
    }
}
