package com.rentevio.smartclass.student;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 未处于 Resume 状态时提交的任务会被暂存，恢复后再执行；恢复后轮询学生端服务，直到可用。
 */
public abstract class ResumeAwareFragment extends android.support.v4.app.Fragment implements Runnable {
  /**
   * Tasks submitted while not resumed. Created lazily and cleared after each onResume.
   */
  private List<Runnable> pendingTasks;

  /**
   * Runs the task at once when resumed, posting it to the main handler if called off the main
   * thread. Otherwise it queues the task once (duplicates are judged by equals) until the next
   * onResume. Synchronized with onResume's run of the queue, as workers call this too.
   */
  protected synchronized void runWhenResumed(Runnable runnable) {
    if(isActiveAndAdded()) {
      if(Looper.myLooper() != Looper.getMainLooper()) {
        getHandler().post(runnable);
      } else {
        runnable.run();
      }
    } else {
      if(this.pendingTasks == null) {
        this.pendingTasks = new ArrayList<>();
      }
      if(!this.pendingTasks.contains(runnable)) {
        this.pendingTasks.add(runnable);
      }
    }
  }

  protected void onStudentReady(StudentController controller) {
  }

  protected void setChildrenEnabled(boolean enabled) {
    List<android.support.v4.app.Fragment> childList = this.getChildFragmentManager().getFragments();
    if(childList != null && childList.size() > 0) {
      for(android.support.v4.app.Fragment fragment : childList) {
        if(fragment instanceof ResumeAwareFragment) {
          ((ResumeAwareFragment) fragment).setChildrenEnabled(enabled);
        }
      }
    }
  }

  protected boolean isActiveAndAdded() {
    return isResumed() && isAdded();
  }

  public Handler getHandler() {
    return App.getMainHandler();
  }

  public boolean consumesBackKey() {
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the service poll, so run() never reposts itself while paused.
    getHandler().removeCallbacks(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts the service poll. Queued tasks below then run on the main thread in insertion order.
    getHandler().post(this);

    synchronized(this) {
      if(this.pendingTasks != null && this.pendingTasks.size() > 0) {
        for(Runnable runnable : this.pendingTasks) {
          runnable.run();
        }
        this.pendingTasks.clear();
      }
    }
  }

  @Override
  public void run() {
    StudentController controller = App.getRemoteService();
    if(controller != null) {
      onStudentReady(controller);
    } else {
      // Retries every 300 ms until the service appears. onStudentReady then fires once per resume.
      getHandler().postDelayed(this, 300);
    }
  }
}
