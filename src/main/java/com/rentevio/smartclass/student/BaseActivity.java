/*
 * Base for the student screens that tracks whether the activity is resumed, queues UI work from
 * runWhenResumed until onPostResume, and reaches the teacher through a lazily fetched
 * StudentController. The resumed flag is raised in onCreate, onResumeFragments and onPostResume,
 * and lowered in onUserLeaveHint and onPause. runWhenResumed and the drain in onPostResume share
 * the pending list under the activity's own lock. A "finish" extra, set by launchClearingTask,
 * makes the target close itself whether it is created fresh or brought forward. Fragments of type
 * ResumeAwareFragment may swallow the back key, and they are enabled or disabled as window focus
 * changes.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.comm.net.msg.Message2;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * CLEAR_TOP removes everything above an existing instance of the target, which then receives
     * the "finish" extra in onNewIntent and closes too; a fresh instance closes in onCreate.
     * NEW_TASK is added when the caller is not a BaseActivity, because a context outside an
     * activity cannot start one without it.
     */
    public static void launchClearingTask(Context context, Class<? extends BaseActivity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("finish", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private StudentController controller;

    /**
     * The controller is fetched on first use and fetched again on later calls while
     * App.getRemoteService returns null; until then the message is dropped without notice.
     */
    protected void sendToTeacher(Message2 message) {
        if (controller == null) {
            controller = App.getRemoteService();
        }
        if (controller != null) {
            controller.send(null, message);
        }
    }

    private List<Runnable> pendingRunnables;
    private boolean resumed;

    // 与 onPostResume 执行暂存任务同步：工作线程也会调用
    protected synchronized void runWhenResumed(Runnable runnable) {
        // Off the main thread the runnable is posted to the UI thread rather than run inline, so
        // callers never touch views from a worker thread.
        if (isActivityResumed()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(runnable);
            } else {
                runnable.run();
            }
        } else {
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayList<>();
            }
            // The same Runnable instance is queued at most once.
            if (!pendingRunnables.contains(runnable)) {
                pendingRunnables.add(runnable);
            }
        }
    }

    protected boolean isActivityResumed() {
        return this.resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Because the flag starts as resumed, work requested during creation runs at once instead
        // of being queued.
        this.resumed = true;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        App.bindRemoteService();
        if (getIntent().getBooleanExtra("finish", false)) {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {   // 拦截返回按钮
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                // The first ResumeAwareFragment that consumes the back key stops the loop, and the
                // key is not passed on to super.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ResumeAwareFragment) {
                        if (((ResumeAwareFragment) fragment).consumesBackKey()) {
                            return true;
                        }
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("finish", false)) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // 更新 Resumed 状态
        this.resumed = true;
        // 执行 pending 的方法
        synchronized (this) {
            // The flag is already set at this point, so a runnable that calls runWhenResumed again
            // runs directly instead of adding to the list being iterated.
            if (pendingRunnables != null && pendingRunnables.size() > 0) {
                for (Runnable runnable : pendingRunnables) {
                    runnable.run();
                }
                pendingRunnables.clear();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        this.resumed = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The flag is lowered here as well as in onPause, so work requested once the user starts
        // leaving is queued.
        this.resumed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ResumeAwareFragments have their children enabled only while the window has focus, and
        // disabled while something else such as a dialog holds it.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ResumeAwareFragment) {
                    ((ResumeAwareFragment) fragment).setChildrenEnabled(hasFocus);
                }
            }
        }
    }
}
