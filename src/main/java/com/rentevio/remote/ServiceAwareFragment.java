/*
 * Base fragment that, on each resume, polls every 300 ms for the RemoteSession and calls
 * onRemoteConnected once it exists; pausing stops the poll. Tasks passed to runWhenResumed while
 * the fragment is not resumed are queued and run in order on the next resume.
 */
package com.rentevio.remote;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.comm.net.MessageChannel;
import com.comm.net.msg.Message2;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceAwareFragment extends Fragment implements Runnable {
	/**
	 * Uses the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();
	private MessageChannel controller;
	private List<Runnable> pendingTasks;
	private float density;

	protected void sendRequest(Message2 request) {
		if (controller == null) {
			// Once found, the controller is cached and not looked up again. Without one, the
			// request is dropped.
			controller = AppGlobals.getController();
		}
		if (controller != null) {
			controller.send(null, request);
		}
	}

	protected void onRemoteConnected(RemoteSession service) {

	}

	protected void runWhenResumed(Runnable task) {
		if (isActive()) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				handler.post(task);
			} else {
				task.run();
			}
		} else {
			if (pendingTasks == null) {
				pendingTasks = new ArrayList<>();
			}
			// Equal tasks are queued only once.
			if (!pendingTasks.contains(task)) {
				pendingTasks.add(task);
			}
		}
	}

	protected void onWindowFocusChanged(boolean hasFocus) {
		List<Fragment> children = getChildFragmentManager().getFragments();
		if (children != null && children.size() > 0) {
			for (Fragment child : children) {
				if (child instanceof ServiceAwareFragment) {
					((ServiceAwareFragment) child).onWindowFocusChanged(hasFocus);
				}
			}
		}
	}

	protected boolean isActive() {
		return isResumed() && isAdded();
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean onBackPressed() {
		return false;
	}

	public float getDensity() {
		if (density == 0 && getResources() != null) {
			density = getResources().getDisplayMetrics().density;
		}
		return density;
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted rather than run directly, so onRemoteConnected runs after the pending tasks
		// below.
		handler.post(this);
		if (pendingTasks != null && pendingTasks.size() > 0) {
			for (Runnable task : pendingTasks) {
				task.run();
			}
			pendingTasks.clear();
		}
	}

	@Override
	public void run() {
		RemoteSession service = AppGlobals.getRemoteService();
		if (service != null) {
			onRemoteConnected(service);
		} else {
			// Polling stops once a session is found, and onPause removes a pending retry.
			handler.postDelayed(this, 300);
		}
	}
}
