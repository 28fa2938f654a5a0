/*
 * Base for this app's activities: it asks AppGlobals to bind the remote service in onCreate,
 * passes Back key releases and window focus changes on to every attached ServiceAwareFragment, and
 * closes the screen when the action bar's home item is picked. Subclasses send messages through
 * sendRequest, which looks up the controller in AppGlobals on first use and keeps it. The resumed
 * flag follows the pause, leave-hint and resume callbacks. Tasks queued in pendingTasks run once
 * the activity has fully resumed.
 */
package com.rentevio.remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.comm.net.MessageChannel;
import com.comm.net.msg.Message2;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Cached on the first sendRequest that finds a controller. While AppGlobals returns null, the
     * lookup is retried on every call and the message goes nowhere.
     */
    private MessageChannel binder;
    private List<Runnable> pendingTasks;
    private boolean resumed;

    protected void sendRequest(Message2 msg) {
        if (binder == null) {
            binder = AppGlobals.getController();
        }
        if (binder != null) {
            binder.send(null, msg);
        }
    }

    /**
     * Removes each fragment found under the given tags, rather than hiding it, in one transaction.
     * Tags with no fragment are skipped, and with no tags an empty transaction is committed.
     */
    protected void hideFragments(String... tags) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        for (String tag : tags) {
            Fragment frag = manager.findFragmentByTag(tag);
            if (frag != null) {
                trans.remove(frag);
            }
        }
        trans.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        resumed = true;
        // Binding is requested before super.onCreate, so it is already under way when any
        // fragments restored by super.onCreate are created.
        AppGlobals.bindRemoteService();// Bind to remote service
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is swallowed if any ServiceAwareFragment takes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> list = getSupportFragmentManager().getFragments();
            if (list != null) {
                // Fragments are asked in the fragment manager's order, and the first one that
                // returns true ends the loop, so later fragments never see that Back.
                for (Fragment frag : list) {
                    if (frag instanceof ServiceAwareFragment && ((ServiceAwareFragment) frag).onBackPressed()) {
                        return true;// Taken by the fragment
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        // Tasks run in list order on this thread, then the list is emptied so none runs again on
        // the next resume.
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (Runnable r : pendingTasks) {
                r.run();// 立即执行
            }
            pendingTasks.clear();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        resumed = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        resumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment frag : fragments) {
                if (frag instanceof ServiceAwareFragment) {
                    ((ServiceAwareFragment) frag).onWindowFocusChanged(hasFocus);
                }
            }
        }
    }
}
