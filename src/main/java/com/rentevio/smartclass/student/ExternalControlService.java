/*
 * Exposes an ExternalController binder so another app can drive the student session: log in, set
 * or clear the login flag, update the alias or photo, check the connection and read the unread
 * count. Binder calls arrive on binder threads, so work that touches SmartClassApi or the
 * StudentController is posted to the main handler. A ControlListener registered as the
 * controller's screen listener passes unread counts and connect or disconnect events on to the
 * callbacks the client supplied. Unbinding clears those callbacks and drops the binder, and
 * destroying the service asks App to exit after a delay.
 */
package com.rentevio.smartclass.student;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.rentevio.ipc.ChatUnreadMessageListener;
import com.rentevio.ipc.ConnectionStateListener;
import com.rentevio.ipc.ExternalController;
import com.rentevio.ipc.SystemActionListener;
import com.rentevio.smartclass.student.api.SmartClassApi;

/**
 * 第三方操作的Service<br>
 * 通过外部程序启动
 */
public class ExternalControlService extends Service {

	/**
	 * Created lazily on the first bind and shared by later binds until onUnbind drops it; the next
	 * bind then builds a new one, which registers its listener again.
	 */
	private IBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new ControlBinder();
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (binder != null) {
			((ControlBinder) binder).detachListener();
			binder = null;
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		App.exitAfterDelay();
	}

	private class ControlBinder extends ExternalController.Stub {

		private final Handler mainHandler;
		/**
		 * Holds the client's callbacks and the last unread count, and is the object registered
		 * with the controller.
		 */
		private final ControlListener listener;

		ControlBinder() {
			mainHandler = App.getMainHandler();
			listener = new ControlListener();
			attachListener();
		}

		/**
		 * Checks storage, audio and camera permission, and from Android M on the overlay
		 * permission, stopping at the first one missing. If any is missing it opens
		 * ExternalRequestPermissions; NEW_TASK is needed because the activity is started from a
		 * service context.
		 */
		private void ensurePermissions() {
			Context ctx = getApplicationContext();
			boolean hasPermissions = true;
			// 存储权限
			hasPermissions = hasPermissions && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			// 录音权限
			hasPermissions = hasPermissions && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
			// 摄像头权限
			hasPermissions = hasPermissions && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
			// 悬浮窗权限
			hasPermissions = hasPermissions && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx));
			// 跳转到权限设置窗口
			if (!hasPermissions) {
				Intent intent = new Intent(getApplicationContext(), ExternalRequestPermissions.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}

		@Override
		public void start() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ensurePermissions();
				}
			});
		}

		@Override
		public void addConnectionStateListener(ConnectionStateListener cb) {
			// Only one callback of each kind is kept, so a second add replaces the first.
			listener.connectionCallback = cb;
		}

		@Override
		public void addChatUnreadMessageListener(ChatUnreadMessageListener cb) {
			listener.unreadCallback = cb;
		}

		/**
		 * System action callbacks are accepted but not stored.
		 */
		@Override
		public void addSystemActionListener(SystemActionListener cb) {
		}

		@Override
		public boolean isConnected() {
			// True as soon as a user id is stored, whatever the state of the network link; isMicOn
			// reports the controller's connection instead.
			return SmartClassApi.getInstance().getUserId() != null;
		}

		/**
		 * 断开
		 */
		@Override
		public void stop() {
			// Clears the stored session first, then drops the controller's connection.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi.getInstance().clearSession();
					StudentController remoteService = App.getRemoteService();
					if (remoteService != null) {
						remoteService.disconnect();
					}
				}
			});
		}

		@Override
		public boolean isScreenOn() {
			return SmartClassApi.getInstance().isLoggedIn();
		}

		@Override
		public boolean isLocked() {
			// Sets the login flag, saves the session and registers the screen listener again; true
			// is returned before the posted work has run.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi.getInstance().setLoggedIn(true).saveSession();
					attachListener();
				}
			});
			return true;
		}

		@Override
		public boolean isPlaying() {
			// Clears the login flag, saves the session and disconnects; like isLocked, it returns
			// true without waiting.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi.getInstance().setLoggedIn(false).saveSession();
					StudentController remoteService = App.getRemoteService();
					if (remoteService != null) {
						remoteService.disconnect();
					}
				}
			});
			return true;
		}

		@Override
		public boolean isMicOn() {
			StudentController remoteService = App.getRemoteService();
			// False while no controller is bound.
			return remoteService != null && remoteService.isConnected();
		}

		/**
		 * 重置网络连接
		 */
		@Override
		public void reset() {
			// Marks all messages read on the controller, and does nothing when none is bound.
			StudentController remoteService = App.getRemoteService();
			if (remoteService != null) {
				remoteService.markAllRead();
			}
		}

		/**
		 * 登录
		 */
		@Override
		public void login(final String account, final String name, final String photoUrl, final String classId, final String className) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi api = SmartClassApi.getInstance();
					final String oldUserId = api.getUserId();
					api.saveUser(account, name, photoUrl, classId, className);

					// The connection is dropped only when the account changes: logging in twice as
					// the same account keeps it, while a first login with no previous id, or a
					// different account, disconnects.
					if (oldUserId == null || !oldUserId.equals(account)) {
						StudentController remoteService = App.getRemoteService();
						if (remoteService != null) {
							remoteService.disconnect();
						}
					}
				}
			});
		}

		@Override
		public void sendMessage(final String alias) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi api = SmartClassApi.getInstance();
					// The alias is stored only for a logged-in user, and the controller is
					// released only when it is connected.
					if (api.getUserId() != null) {
						api.setAlias(alias).saveSession();
						StudentController remoteService = App.getRemoteService();
						if (remoteService != null && remoteService.isConnected()) {
							remoteService.release();
						}
					}
				}
			});
		}

		@Override
		public void sendCommand(final String photoUrl) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SmartClassApi api = SmartClassApi.getInstance();
					// Unlike sendMessage, the controller is released whenever it is connected,
					// even when no user id is stored and the photo was not saved.
					if (api.getUserId() != null) {
						api.setPhoto(photoUrl).saveSession();
					}
					StudentController remoteService = App.getRemoteService();
					if (remoteService != null && remoteService.isConnected()) {
						remoteService.release();
					}
				}
			});
		}

		@Override
		public int getStatus() {
			// The last count received through onUnreadChanged, and 0 before any arrives.
			return listener.unreadCount;
		}

		void attachListener() {
			// listenForRemote calls back with the controller once one is available, and the
			// listener is attached at that point.
			App.listenForRemote(new App.RemoteListener() {
				@Override
				public void onRemoteConnected(StudentController service) {
					service.addScreenListener(listener);
				}
			});
		}

		/**
		 * Clears the client callbacks and unregisters from the controller by passing null; the
		 * unread count is kept.
		 */
		void detachListener() {
			listener.reset();
			StudentController remoteService = App.getRemoteService();
			if (remoteService != null) {
				remoteService.addScreenListener(null);
			}
		}
	}

	private static class ControlListener implements ScreenListener {

		/**
		 * Cached so getStatus can answer even when no unread callback is set.
		 */
		private int unreadCount;

		private ChatUnreadMessageListener unreadCallback;
		private ConnectionStateListener connectionCallback;

		private void reset() {
			unreadCallback = null;
			connectionCallback = null;
		}

		@Override
		public void onUnreadChanged(int unreadCount) {
			this.unreadCount = unreadCount;
			// Each callback crosses into the client process; a RemoteException there is logged and
			// swallowed, so the controller's notification goes on.
			if (unreadCallback != null) {
				try {
					unreadCallback.onUnreadMessage(unreadCount);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onStarted(StudentController host) {
			if (connectionCallback != null) {
				try {
					connectionCallback.onConnected();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onStopped(StudentController host) {
			if (connectionCallback != null) {
				try {
					connectionCallback.onDisconnected();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
