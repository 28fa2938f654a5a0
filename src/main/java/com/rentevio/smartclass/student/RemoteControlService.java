/*
 * Runs the student side of a classroom session as a foreground service that finds a server, opens
 * a TCP session to it, and keeps that session alive with timed reconnects. The inner binder tracks
 * the session state, the teacher's settings and credit messages, a chat room with its messages and
 * uploads, and a set of feature modules that start and stop with the session. The connection
 * thread connects in the background, then attaches the client to the binder and registers the
 * student. Discovery stops once the server connects and restarts when it drops. The status
 * notification switches between online and offline text as sessions start and stop.
 */
package com.rentevio.smartclass.student;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.FileUtils;
import com.rentevio.drawing.DrawingView;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.RemoteSessionBinder;
import com.rentevio.smartclass.msg.MsgChatMessage;
import com.rentevio.smartclass.msg.MsgChatRoom;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.msg.MsgPraise;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgSettings;
import com.rentevio.smartclass.student.api.DownloadTask;
import com.rentevio.smartclass.student.api.FileOpener;
import com.rentevio.smartclass.student.api.ServerDiscovery;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.chat.model.ChatMessage.Attachment;
import com.rentevio.smartclass.student.chat.model.ChatMessage.ImageSource;
import com.rentevio.smartclass.student.handler.AppListHandler;
import com.rentevio.smartclass.student.handler.DesktopLiveHandler;
import com.rentevio.smartclass.student.handler.FeatureModule;
import com.rentevio.smartclass.student.handler.FileDownloadHandler;
import com.rentevio.smartclass.student.handler.LockScreenHandler;
import com.rentevio.smartclass.student.handler.MiracastHandler;
import com.rentevio.smartclass.student.handler.QAHandler;
import com.rentevio.smartclass.student.handler.RaceHandler;
import com.rentevio.smartclass.student.handler.RemoteDisplayHandler;
import com.rentevio.smartclass.student.handler.ScreenshotHandler;
import com.rentevio.smartclass.student.handler.SystemControlReceiver;
import com.rentevio.smartclass.student.handler.VoteHandler;
import com.rentevio.system.binder.SystemControl;
import com.remote.core.ClientListener;
import com.remote.core.Peer;
import com.remote.core.RemoteService;
import com.comm.net.TcpClient;
import com.comm.net.msg.Message2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.ftp.FTPUploadRequest;
import net.gotev.uploadservice.ftp.UnixPermissions;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Android service that owns one RemoteControlBinder and one ServerDiscovery, and runs in the
 * foreground under a single status notification for as long as it exists.
 */
public class RemoteControlService extends RemoteService {

    /**
     * Computed once per process, so startForeground and every later updateNotification call use
     * the same id and replace one notification instead of stacking new ones.
     */
    private static final int notificationId = (int) System.nanoTime();

    /**
     * Builds the status notification; tapping it brings the launcher activity forward, and the
     * online flag only picks which text string is shown.
     */
    private Notification buildNotification(boolean online) {
        Context context = getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An explicit component plus the launcher action and category opens MainActivity the same
        // way the home screen would; SINGLE_TOP reuses an existing top instance, and NEW_TASK is
        // needed because the intent starts from a non-activity context.
        intent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String text = getString(online
                ? R.string.student_notification_online
                : R.string.student_notification_offline);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        // Notification channels exist only from Android O, so the channel id is set only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppGlobals.getNotificationChannelId());
        }
        Notification notification = builder.build();
        // These flags stop the user from swiping the notification away while the service runs.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Static helper that uploads a chat file or image by FTP to the session's server and sends the
     * chat message to the room only after the upload completes. It reaches the controller through
     * App.getRemoteService() and returns the upload task id. It returns null when there is no
     * controller, when the session has not supplied both FTP and HTTP URLs (for example before
     * MsgHDSessionInfo arrives or after stopSession), or when the file is not found.
     */
    private static String uploadChatFile(String roomId, File file, final ChatMessage message) {
        String taskId = null;
        final StudentController self = App.getRemoteService();
        if (self != null) {
            Context context = self.getContext();
            String ftpUrl = self.getFtpUrl();
            String httpUrl = self.getHttpUrl();
            // Both URLs come from sessionInfo; with no active session they are null, and no upload
            // starts.
            if (ftpUrl != null && httpUrl != null) {
                final Uri uri = Uri.parse(ftpUrl);
                // Takes the FTP login from the URL's user-info part, split at ':' into user name
                // and password; both parts must be present for the indexes used below.
                String[] credentials = uri.getUserInfo().split(":");
                // Files are grouped by author id on the server; for example, author 7 and file
                // a.jpg give .temp/chat/7/a.jpg, and the same relative path is appended to the
                // HTTP base to build the link peers download from.
                String serverPath = ".temp/chat/" + message.getAuthor().getId() + "/" + file.getName();
                final MsgChatMessage msg = new MsgChatMessage();
                msg.timestamp = message.getCreatedAt().getTime();
                msg.id = message.getId();
                msg.fromRoom = roomId;
                msg.fromMember = message.getAuthor().getId();
                msg.toMember = message.getRecipient() != null ? message.getRecipient().getId() : null;
                // An attachment takes precedence over an image; a message with neither is sent
                // with no file or image link.
                if (message.getAttachment() != null) {
                    String fileUrl = Uri.withAppendedPath(Uri.parse(httpUrl), serverPath).toString();
                    msg.file = fileUrl;
                    msg.fileSize = file.length();
                } else if (message.getImageUrl() != null) {
                    String fileUrl = Uri.withAppendedPath(Uri.parse(httpUrl), serverPath).toString();
                    msg.image = fileUrl;
                }
                // The upload is retried up to three times, with 5-second connect and socket
                // timeouts, and directories it creates are opened to all users.
                FTPUploadRequest request = new FTPUploadRequest(context, uri.getHost(), uri.getPort())
                        .setMaxRetries(3)
                        .setUsernameAndPassword(credentials[0], credentials[1])
                        .setCreatedDirectoriesPermissions(new UnixPermissions("777"))
                        .setSocketTimeout(5000)
                        .setConnectTimeout(5000)
                        .setDelegate(new UploadStatusDelegate() {
                            @Override
                            public void onProgress(Context context, UploadInfo uploadInfo) {
                                // Progress updates mutate the shared ChatMessage and go through
                                // notifyMessageChanged, which moves the listener call onto the
                                // main thread.
                                message.setProgress(uploadInfo.getProgressPercent());
                                ((RemoteControlBinder) self).notifyMessageChanged(message);
                            }

                            @Override
                            public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                                // A progress of -1 is the failure marker used across chat uploads
                                // and downloads; cancellation is shown the same way.
                                message.setProgress(-1);
                                ((RemoteControlBinder) self).notifyMessageChanged(message);
                            }

                            @Override
                            public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                                message.setProgress(uploadInfo.getProgressPercent());
                                ((RemoteControlBinder) self).notifyMessageChanged(message);
                                // The controller is looked up again when the upload finishes, so
                                // the message is sent only if a controller still exists at that
                                // point.
                                StudentController controller = App.getRemoteService();
                                if (controller != null) {
                                    controller.send(null, msg);
                                }
                            }

                            @Override
                            public void onCancelled(Context context, UploadInfo uploadInfo) {
                                message.setProgress(-1);
                                ((RemoteControlBinder) self).notifyMessageChanged(message);
                            }
                        });
                try {
                    // The upload is queued with startUpload; its returned id becomes the message's
                    // upload id in the callers.
                    taskId = request.addFileToUpload(file.getAbsolutePath(), serverPath).startUpload();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return taskId;
    }

    /**
     * The session binder, which receives server messages and TCP client events as a ClientListener
     * and serves the UI as a StudentController. Its fields hold the session, chat room, listener,
     * projection and connection state, and most of its methods read or change them.
     */
    private class RemoteControlBinder extends RemoteSessionBinder implements ClientListener,
            StudentController {
        /**
         * Once true, connectServer refuses all new connections; it is set by the shutdown/reboot
         * broadcast and by onCaptureDone.
         */
        private boolean shutdown;
        private String roomId;
        private String roomName;
        private ChatMember[] roomMembers;
        private MsgHDSessionInfo sessionInfo;
        private int score;
        /**
         * When true, connection failures show a toast; only connect() sets it, and connectServer
         * and stopSession clear it.
         */
        private boolean reportConnectFailure;
        /**
         * True from startSession until stopSession; chat sending, praise and projections check it,
         * and isConnected returns it.
         */
        private boolean active;
        private MediaProjection mediaProjection;
        private ProjectionListener projectionListener;
        private ScreenListener connectionListener;
        private ProgressListener unreadListener;
        private MessageListener chatMessageListener;
        private PowerManager.WakeLock wakeLock;

        /**
         * Session listeners, held without duplicates; each new one is told the current state as
         * soon as it is added.
         */
        private final List<SessionListener> stateListeners = new ArrayList<>(4);
        /**
         * All chat messages in arrival order, both room and private; the unread counters and
         * history queries scan this list.
         */
        private final List<ChatMessage> chatMessages = new ArrayList<>();
        /**
         * Feature modules, each also registered as a handler; they are started with the session
         * and stopped when it ends.
         */
        private final List<FeatureModule> services = new ArrayList<>(16);
        private final SystemControlReceiver systemControlReceiver;
        private final ScreenshotHandler screenshotHandler;
        private final FileDownloadHandler downloadHandler;
        private final BroadcastReceiver shutdownReceiver;
        private ConnectionThread connectionThread;
        /**
         * Time the last connection attempt began; scheduleReconnect waits until 15 seconds after
         * it.
         */
        private long lastActiveTime;

        /**
         * Builds and registers every feature module, keeping direct references to the three that
         * other methods call. It then watches for device shutdown and reboot.
         */
        RemoteControlBinder(Context context) {
            super(RemoteControlService.this, context);

            services.add(new LockScreenHandler());
            services.add(new QAHandler());
            services.add(new RaceHandler());
            services.add(new VoteHandler());
            services.add(new DesktopLiveHandler());
            services.add(new RemoteDisplayHandler());
            services.add(new MiracastHandler());
            services.add(new AppListHandler());
            services.add(systemControlReceiver = new SystemControlReceiver());
            services.add(screenshotHandler = new ScreenshotHandler());
            services.add(downloadHandler = new FileDownloadHandler(context));

            // Each module is also passed to addHandler, so it can take part in message handling as
            // well as session start and stop.
            for (FeatureModule service : services) {
                addHandler(service);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction(Intent.ACTION_REBOOT);

            // Sets shutdown before disconnecting, so the failure callbacks cannot start another
            // connection while the device powers off.
            shutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    shutdown = true;
                    disconnect();
                }
            };

            registerReceiver(shutdownReceiver, filter);
        }

        /**
         * Creates the wake lock lazily once and acquires it only if not held. Wake locks count
         * references by default, so the isHeld check keeps a single release enough. The flags turn
         * the screen on brightly and keep it on a while after release.
         */
        private void acquireWakeLock() {
            if (wakeLock == null) {
                PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
                if (manager != null) {
                    wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "smart_class_student");
                }
            }
            // The PowerManager lookup can fail to produce a lock, so both acquire and release
            // check for null.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        /**
         * Releases only a held lock, so calling it with no session, or twice, does nothing.
         */
        private void releaseWakeLock() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        /**
         * Discovery is stopped once a server connection is up, since no further hosts are needed.
         */
        @Override
        protected void onServerConnected() {
            super.onServerConnected();
            stopSearch();
        }

        /**
         * Ends the session first, then restarts discovery so another server or the same one can be
         * found again.
         */
        @Override
        protected void onServerDisconnected() {
            super.onServerDisconnected();
            stopSession();
            resetSearch();
        }

        /**
         * Starts the session only once per connection: repeated session info re-runs the caller's
         * other steps but does not restart modules. Order: listeners learn of the session, modules
         * start, a projection request is scheduled, the screen is woken and the notification turns
         * online.
         */
        private void startSession() {
            if (!active) {
                active = true;

                if (connectionListener != null) {
                    connectionListener.onStarted(this);
                }
                for (SessionListener listener : stateListeners) {
                    listener.onConnected(this);
                }

                // Modules get the application context rather than the service, so they do not hold
                // on to the binder's own context.
                Context appContext = getApplicationContext();
                for (FeatureModule service : services) {
                    service.start(appContext);
                }

                // Runs after active is set, because the delayed screenshot check requires an
                // active session.
                scheduleScreenshot();
                acquireWakeLock();
                updateNotification(true);
            }
        }

        /**
         * Undoes startSession and clears the per-session state. Because sessionInfo becomes null,
         * getFtpUrl and getHttpUrl return null and chat uploads stop, and the teacher name falls
         * back to "".
         */
        private void stopSession() {
            if (active) {
                active = false;
                // Clearing the score here means a later session starts from zero until a new
                // MsgCredit arrives.
                sessionInfo = null;
                score = 0;
                reportConnectFailure = false;
                if (connectionListener != null) {
                    connectionListener.onStopped(this);
                }
                for (SessionListener listener : stateListeners) {
                    listener.onDisconnected(this);
                }
                Context appContext = getApplicationContext();
                for (FeatureModule service : services) {
                    service.stop(appContext);
                }

                stopProjection();
                releaseWakeLock();
                updateNotification(false);
            }
        }

        /**
         * Handles the message types this class knows about by handing each to connection.post
         * rather than running it inline; all other types go to the superclass.
         */
        @Override
        protected void onMessage(Peer connection, String sessionId, Message2 message) {
            if (message instanceof MsgHDSessionInfo) {
                Log.d("RemoteControlBinder", "验证用户通过");
                final MsgHDSessionInfo msg = (MsgHDSessionInfo) message;
                // The message is copied into a final local so the posted Runnable can read it
                // after onMessage returns.
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        // sessionInfo must be set before sendStudentInfo and startSession, because
                        // getClassName and the FTP and HTTP getters read it.
                        sessionInfo = msg;
                        Log.i("session", sessionInfo.toString());
                        sendStudentInfo();
                        startSession();
                    }
                });
            } else if (message instanceof MsgCredit) {
                final MsgCredit msg = (MsgCredit) message;
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        // The score is stored for getScore and pushed to every session listener.
                        score = msg.score;
                        for (SessionListener listener : stateListeners) {
                            listener.onScoreChanged(score);
                        }
                    }
                });
            } else if (message instanceof MsgSettings) {
                final MsgSettings msg = (MsgSettings) message;
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null platform URL leaves the stored preference unchanged.
                        if (msg.platformUrl != null) {
                            PlatformPrefs.setPlatformUrl(msg.platformUrl);
                        }
                    }
                });
            } else if (message instanceof MsgReview) {
                final MsgReview msg = (MsgReview) message;
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        // The review's category selects praise or non-praise styling for the
                        // on-screen toast window.
                        new ToastWindow(RemoteControlService.this.getApplicationContext(), msg.optionTag, msg.category == MsgReview.CATEGORY_PRAISE).show();
                    }
                });
            } else if (message instanceof MsgChatRoom) {
                final MsgChatRoom msg = (MsgChatRoom) message;
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        handleChatRoom(msg);
                    }
                });
            } else if (message instanceof MsgChatMessage) {
                final MsgChatMessage msg = (MsgChatMessage) message;
                connection.post(new Runnable() {
                    @Override
                    public void run() {
                        handleChatMessage(msg);
                    }
                });
            } else {
                // Anything not matched above goes to the superclass.
                super.onMessage(connection, sessionId, message);
            }
        }

        /**
         * Turns a server chat message into a local ChatMessage. It is dropped when its sender is
         * not a current room member, which also covers the case of no room at all.
         */
        private void handleChatMessage(MsgChatMessage msg) {
            ChatMember source = findRoomMember(msg.fromMember);
            if (source != null) {
                ChatMessage message = new ChatMessage(msg.id, source, null);
                if (msg.toMember != null) {
                    // If the recipient id is not a room member, findRoomMember returns null and
                    // the message is treated as a room message.
                    ChatMember target = findRoomMember(msg.toMember);
                    message.setRecipient(target);
                }
                // Only one content kind is kept, checked in order: text, then image, then file.
                if (msg.text != null) {
                    message.setText(msg.text);
                } else if (msg.image != null) {
                    message.setImage(new ImageSource(msg.image));
                } else if (msg.file != null) {
                    message.setAttachment(new Attachment(msg.file, msg.fileSize));
                }
                chatMessages.add(message);
                // If the open chat screen shows the message, it is marked read at once and the
                // unread counters stay the same; otherwise the counters are recalculated.
                if (chatMessageListener != null && chatMessageListener.showMessage(message)) {
                    message.markRead();
                } else {
                    notifyChatChanged();
                }
            }
        }

        /**
         * Drops the current connection and schedules a new attempt for 15 seconds after
         * lastActiveTime. For example, an attempt started at t=1000 ms that fails at t=4000 ms is
         * retried after 12000 ms; if more than 15 s have passed, the delay is clamped to 0. Any
         * pending retry is removed first, so only one is ever queued.
         */
        private synchronized void scheduleReconnect() {
            getHandler().removeCallbacks(reconnectRunnable);
            disconnect();
            // disconnect may block while it joins the connection thread, which is why callers run
            // this method on a separate thread.
            long next = lastActiveTime + 15000L - System.currentTimeMillis();
            getHandler().postDelayed(reconnectRunnable, Math.max(0, next));
        }

        /**
         * Retries only when a remote address exists and a fixed server IP is configured; otherwise
         * reconnection is left to discovery.
         */
        private final Runnable reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                String serverIp = getFixedServerIp();
                if (!TextUtils.isEmpty(getRemoteAddress()) && !TextUtils.isEmpty(serverIp)) {
                    connectServer(serverIp);
                }
            }
        };

        /**
         * Starts a connection thread to serverIp on the fixed port 39128. It is synchronized with
         * disconnect and scheduleReconnect, which run on other threads. A call for the IP already
         * being tried does nothing, and a call after shutdown does nothing. A different IP stops
         * the old thread first, which waits for it to end.
         */
        @Override
        public synchronized void connectServer(String serverIp) {
            reportConnectFailure = false;
            // reportConnectFailure was cleared just above, so even an ignored call leaves failure
            // toasts off.
            if (shutdown || connectionThread != null && connectionThread.serverIp.equals(serverIp)) {
                return;
            }
            if (connectionThread != null) {
                connectionThread.stop();
                connectionThread = null;
            }
            // lastActiveTime is set after the thread starts, so the 15-second reconnect delay
            // counts from this attempt.
            connectionThread = new ConnectionThread(this, serverIp, 39128);
            connectionThread.start();
            lastActiveTime = System.currentTimeMillis();
        }

        /**
         * User-driven connect: after connectServer, failure toasts are turned on when a thread is
         * trying this exact IP. This must follow connectServer because that method clears the
         * flag.
         */
        @Override
        public void connect(String serverIp) {
            connectServer(serverIp);
            ConnectionThread current = connectionThread;
            // After shutdown connectionThread may be null or aim elsewhere, so the flag stays
            // false and no toast appears.
            reportConnectFailure = current != null && current.serverIp.equals(serverIp);
        }

        /**
         * 发送用户信息
         */
        private void sendStudentInfo() {
            // Class id and name come from the stored account, not from sessionInfo, while the name
            // falls back from alias to account.
            MsgHDStudentInfo studentInfo = new MsgHDStudentInfo();
            studentInfo.classId = SmartClassApi.getInstance().getClassId();
            studentInfo.className = SmartClassApi.getInstance().getClassName();
            studentInfo.name = getStudentName();
            studentInfo.avatar = getAvatar();
            if (studentInfo.avatar != null && studentInfo.avatar.startsWith("file://")) {
                studentInfo.setData(FileUtils.readFile(new File(Uri.parse(studentInfo.avatar).getPath())));
                studentInfo.avatar = null;
            }
            send(null, studentInfo);
        }

        @Override
        public void markAllRead() {
            markRead(chatMessages);
        }

        /**
         * Stops and forgets the connection thread; stop joins that thread and closes the session,
         * so this can block briefly.
         */
        @Override
        public synchronized void disconnect() {
            if (connectionThread != null) {
                connectionThread.stop();
                connectionThread = null;
            }
        }

        /**
         * A listener already present is ignored. A new one is called at once with onConnected or
         * onDisconnected, so it never has to wait for the next change.
         */
        @Override
        public void addSessionListener(SessionListener listener) {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
                if (active) {
                    listener.onConnected(this);
                } else {
                    listener.onDisconnected(this);
                }
            }
        }

        @Override
        public void removeSessionListener(SessionListener listener) {
            stateListeners.remove(listener);
        }

        /**
         * Returns null and shows a toast when there is no session or no chat room; the offline
         * check comes first. Otherwise the message goes to the server and is kept locally. It is
         * marked read so the user's own messages never count as unread.
         */
        @Override
        public ChatMessage sendTextMessage(ChatMember recipient, String text) {
            ChatMessage message = null;
            if (!active) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
            } else if (roomId == null) {
                Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            } else {
                ChatMember sender = createLocalMember();
                message = new ChatMessage(randomId(), sender, text);
                message.setRecipient(recipient);
                MsgChatMessage msg = new MsgChatMessage();
                msg.timestamp = message.getCreatedAt().getTime();
                msg.id = message.getId();
                msg.fromRoom = roomId;
                msg.fromMember = sender.getId();
                msg.toMember = recipient != null ? recipient.getId() : null;
                msg.text = text;
                // Text messages need no upload, so they are sent at once, unlike images and files.
                send(null, msg);
                chatMessages.add(message);
                message.markRead();
            }
            return message;
        }

        /**
         * Adds an image message at once with the local file as its image, then compresses the
         * image in the background and uploads the result. Upload id and progress are filled in
         * when compression finishes. Returns null with a toast when offline or when there is no
         * room.
         */
        @Override
        public ChatMessage sendImageMessage(ChatMember recipient, File file) {
            ChatMessage message = null;
            if (!active) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
            } else if (roomId == null) {
                Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            } else {
                final ChatMessage copy = new ChatMessage(randomId(), createLocalMember(), null);
                copy.setRecipient(recipient);
                copy.setImage(new ImageSource("file://" + file.getAbsolutePath()));
                // A failure to create the output directory is only logged; compression is still
                // attempted and reports any error through onError.
                File dir = FileOpener.compressDir;
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Log.w(getClass().getSimpleName(), "创建目录失败，请检查权限");
                    }
                }
                // Luban skips compression for images under its ignoreBy threshold, here 100 KB,
                // and writes compressed copies into the shared compress directory.
                Luban.with(getApplicationContext())
                        .load(file)
                        .ignoreBy(100)
                        .setTargetDir(dir.getAbsolutePath())
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(File f) {
                                // The compressed file is uploaded, not the original; roomId is
                                // read when compression finishes, not when the message was
                                // created.
                                String taskId = uploadChatFile(roomId, f, copy);
                                if (taskId != null) {
                                    copy.setUploadId(taskId);
                                    copy.setProgress(0);
                                    notifyMessageChanged(copy);
                                } else {
                                    copy.setUploadId(null);
                                    copy.setProgress(-1);
                                    notifyMessageChanged(copy);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                copy.setUploadId(null);
                                copy.setProgress(-1);
                                notifyMessageChanged(copy);
                            }
                        })
                        .launch();

                // The message is returned and stored before compression finishes, so the UI can
                // show it right away and update it through notifyMessageChanged.
                message = copy;
                copy.markRead();
                chatMessages.add(copy);
            }
            return message;
        }

        /**
         * With an active session, a new projection replaces and stops the old one and is handed
         * once to the waiting projection listener, which is then cleared. Without a session the
         * projection is stopped at once and not kept.
         */
        @Override
        public void setProjection(MediaProjection mp) {
            if (active) {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                mediaProjection = mp;
                if (projectionListener != null) {
                    projectionListener.onProjectionReady(mediaProjection);
                    projectionListener = null;
                }
            } else {
                // Stopping an unwanted projection at once keeps screen capture off while no
                // session runs.
                mp.stop();
            }
        }

        @Override
        public void setDrawingView(DrawingView view) {
            screenshotHandler.setDrawingView(view);
        }

        @Override
        public void requestCapture(ScreenshotHandler.CaptureCallback callback) {
            screenshotHandler.capture(getApplicationContext(), 0, callback);
        }

        /**
         * Starts downloading a message's attachment under chat/<author name>, unless it has no
         * attachment or a download id shows one is already running. Callbacks update the message's
         * file, id and progress; 100 means done and -1 means failed.
         */
        @Override
        public void downloadAttachment(final ChatMessage message) {
            Attachment attachment = message.getAttachment();
            if (attachment != null && message.getDownloadId() == null) {
                // Downloads are grouped by author name, so different authors' files of the same
                // name go to separate folders.
                final String path = "chat/" + message.getAuthor().getName();
                String fileId = downloadHandler.downloadFile(attachment.getUrl(), path, new DownloadTask.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        message.setProgress(progress);
                        notifyMessageChanged(message);
                    }

                    @Override
                    public void onComplete(File file) {
                        message.getAttachment().setFile(file);
                        message.setDownloadId(null);
                        message.setProgress(100);
                        notifyMessageChanged(message);
                    }

                    @Override
                    public void onFailed() {
                        message.setDownloadId(null);
                        message.setProgress(-1);
                        notifyMessageChanged(message);
                    }
                });
                // A null id from downloadFile means the download never started, so progress is set
                // straight to -1.
                message.setDownloadId(fileId);
                message.setProgress(fileId != null ? 0 : -1);
                notifyMessageChanged(message);
            }
        }

        /**
         * Sends a file as an attachment message. The 20 MiB check comes first, so an oversized
         * file is refused even when offline. The message is stored and returned whether or not the
         * upload starts; a failed start shows as progress -1.
         */
        @Override
        public ChatMessage sendFileMessage(ChatMember recipient, File file) {
            ChatMessage message = null;
            // 20971520 bytes is 20 × 1024 × 1024, so a 25 MB file is refused with a toast and no
            // message is created.
            if (file.length() > 20971520L) {
                Toast.makeText(getContext(), R.string.file_size_limit, Toast.LENGTH_SHORT).show();
            } else if (!active) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
            } else if (roomId == null) {
                Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            } else {
                ChatMessage copy = new ChatMessage(randomId(), createLocalMember(), null);
                copy.setRecipient(recipient);
                copy.setAttachment(new Attachment("file://" + file.getAbsolutePath(), file.length()));
                // The original file is uploaded unchanged; unlike images, attachments are not
                // compressed.
                String taskId = uploadChatFile(roomId, file, copy);
                message = copy;
                if (taskId != null) {
                    copy.setUploadId(taskId);
                    copy.setProgress(0);
                    copy.markRead();
                    chatMessages.add(copy);
                } else {
                    copy.setUploadId(null);
                    copy.setProgress(-1);
                    copy.markRead();
                    chatMessages.add(copy);
                }
            }
            return message;
        }

        /**
         * Marks read only private messages (recipient set) written by the given member, matching
         * what getUnreadCount counts; room messages from that member stay unread.
         */
        @Override
        public void markMemberRead(ChatMember member) {
            boolean changed = false;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread() && message.getAuthor().equals(member) && message.getRecipient() != null) {
                    message.markRead();
                    changed = true;
                }
            }
            if (changed) {
                notifyChatChanged();
            }
        }

        /**
         * Holds a single chat listener, so each call replaces the previous one. The new listener
         * gets the current room at once, which may be all nulls when there is no room. Passing
         * null clears it.
         */
        @Override
        public void addChatListener(MessageListener listener) {
            chatMessageListener = listener;
            if (chatMessageListener != null) {
                chatMessageListener.onRoomChanged(roomId, roomName, roomMembers);
            }
        }

        /**
         * Holds a single listener and pushes the current unread counts to it right away.
         */
        @Override
        public void addProgressListener(ProgressListener listener) {
            unreadListener = listener;
            notifyChatChanged();
        }

        @Override
        public void addScreenListener(ScreenListener listener) {
            connectionListener = listener;
        }

        /**
         * If a projection already exists it is handed over at once. Otherwise the listener waits
         * (a later call replaces it) and a screenshot permission activity is scheduled to obtain
         * one.
         */
        @Override
        public void addProjectionListener(ProjectionListener listener) {
            if (mediaProjection != null) {
                listener.onProjectionReady(mediaProjection);
            } else {
                projectionListener = listener;
                scheduleScreenshot();
            }
        }

        /**
         * Uploads the avatar with upload type 1. Upload failures are ignored.
         */
        @Override
        public void uploadAvatar(File file) {
            SmartClassApi.getInstance().upload(1, file, new SmartClassApi.UploadCallback() {
                @Override
                public void onFailure(int code, String message) {}

                @Override
                public void onSuccess(int code, String url) {
                    // A null result from applyAvatar counts as success: listeners get the updated
                    // profile and the server gets the new student info.
                    if (url != null && SmartClassApi.getInstance().applyAvatar(url) == null) {
                        for (SessionListener listener : stateListeners) {
                            listener.onJoinedClass(RemoteControlBinder.this.getClassName(),
                                    RemoteControlBinder.this.getTeacherName(),
                                    RemoteControlBinder.this.getStudentName(),
                                    RemoteControlBinder.this.getAvatar());
                        }
                        RemoteControlBinder.this.sendStudentInfo();
                    }
                }

                @Override
                public void onStart(int code) {}
            });
        }

        /**
         * Marks every unread message in the given list and updates the counters only if something
         * changed, so repeated calls cause no extra callbacks.
         */
        @Override
        public void markRead(List<ChatMessage> messages) {
            boolean changed = false;
            for (ChatMessage message : messages) {
                if (message.isUnread()) {
                    message.markRead();
                    changed = true;
                }
            }
            if (changed) {
                notifyChatChanged();
            }
        }

        /**
         * Builds a new ChatMember for the local user on every call; its online flag follows the
         * session state. Comparisons with stored messages rely on ChatMember.equals.
         */
        private ChatMember createLocalMember() {
            SmartClassApi api = SmartClassApi.getInstance();
            return new ChatMember(api.getUserId(), api.getAlias(), api.getAvatar(), active);
        }

        /**
         * Uses the low 64 bits of a random UUID written as a signed decimal string, so ids can
         * start with a minus sign.
         */
        private String randomId() {
            return Long.toString(UUID.randomUUID().getLeastSignificantBits());
        }

        /**
         * Reason 0 leads to no reconnect. Any other reason reconnects on a new thread, because
         * scheduleReconnect may block while joining the connection thread.
         */
        @Override
        public void onClientDisconnected(String host, int reason) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            if (0 != reason) {
                // A plain thread keeps this callback from waiting on that join.
                new Thread() {
                    @Override
                    public void run() {
                        scheduleReconnect();
                    }
                }.start();
            }
        }

        /**
         * Shows a toast only for attempts started through connect(), then always schedules a retry
         * on a separate thread; the toast is posted to the main thread because the callback may
         * arrive on another one.
         */
        @Override
        public void onConnectTimeout() {
            // 显示连接失败
            if (reportConnectFailure) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            new Thread() {
                @Override
                public void run() {
                    scheduleReconnect();
                }
            }.start();
        }

        /**
         * Same handling as a timeout: optional toast on the main thread, then a retry scheduled
         * off the calling thread.
         */
        @Override
        public void onConnectFailed(String reason) {
            if (reportConnectFailure) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            new Thread() {
                @Override
                public void run() {
                    scheduleReconnect();
                }
            }.start();
        }

        @Override
        public void onClientConnected(String ip) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        /**
         * Returns whether a session has started, not whether the socket is open; a connected
         * client that has not yet received session info reports false.
         */
        @Override
        public boolean isConnected() {
            return active;
        }

        /**
         * Sends the current class, teacher, name and avatar to every listener again and resends
         * the student info to the server.
         */
        @Override
        public void release() {
            for (SessionListener listener : stateListeners) {
                listener.onJoinedClass(this.getClassName(), this.getTeacherName(), this.getStudentName(), this.getAvatar());
            }
            sendStudentInfo();
        }

        /**
         * Linear search with ChatMember.equals; returns false when there is no room.
         */
        private boolean isRoomMember(ChatMember recipient) {
            if (roomMembers != null) {
                for (ChatMember member : roomMembers) {
                    if (member.equals(recipient)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 接收到群组信息
         */
        private void handleChatRoom(MsgChatRoom payload) {
            // A null room id removes the room, its members and all messages, without telling the
            // chat listener. Otherwise members are rebuilt from the payload, all marked online.
            // Messages are kept only if the room id is the same as before, and then only those
            // whose people are still members. The chat listener is told of the new room.
            if (payload.roomId == null) {
                // 删除群
                roomId = null;
                roomName = null;
                roomMembers = null;
                chatMessages.clear();
            } else {
                // 创建群
                boolean sameRoom = payload.roomId.equals(roomId);
                roomId = payload.roomId;
                roomName = payload.roomName;
                // The member array is rebuilt on every update rather than changed in place, so
                // references already handed out keep the old list.
                roomMembers = new ChatMember[payload.members.length];
                for (int i = 0; i < roomMembers.length; i++) {
                    MsgChatRoom.Member m = payload.members[i];
                    roomMembers[i] = new ChatMember(m.id, m.name, m.photo, true);
                }
                if (sameRoom) {
                    // 删除与群不相关的聊天消息
                    List<ChatMessage> temp = new ArrayList<>();
                    for (ChatMessage chatMessage : chatMessages) {
                        // Since && binds tighter than ||, a message is removed when its recipient
                        // is set and no longer a member, or when its author is no longer a member.
                        if (chatMessage.getRecipient() != null && !isRoomMember(chatMessage.getRecipient()) ||
                                !isRoomMember(chatMessage.getAuthor())) {
                            temp.add(chatMessage);
                        }
                    }
                    chatMessages.removeAll(temp);
                } else {
                    // 删除聊天消息
                    chatMessages.clear();
                }
                // Unread counters are not recalculated here, even though messages may have been
                // removed.
                if (chatMessageListener != null) {
                    chatMessageListener.onRoomChanged(roomId, roomName, roomMembers);
                }
            }
        }

        /**
         * The progress listener gets both the total unread count and the room-only count; the
         * screen listener gets only the total.
         */
        private void notifyChatChanged() {
            if (unreadListener != null) {
                int unreadCount = countUnreadMessages();
                int roomUnreadCount = getRoomUnreadCount();
                unreadListener.onUnreadChanged(this, unreadCount, roomUnreadCount);
            }
            if (connectionListener != null) {
                connectionListener.onUnreadChanged(countUnreadMessages());
            }
        }

        /**
         * Posts the update to the main thread, because upload, download and compression callbacks
         * may arrive on other threads.
         */
        private void notifyMessageChanged(final ChatMessage message) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (chatMessageListener != null) {
                        chatMessageListener.onMessageChanged(message);
                    }
                }
            });
        }

        /**
         * Counts unread private messages from the given member; room messages (no recipient) are
         * excluded, matching markMemberRead.
         */
        @Override
        public int getUnreadCount(ChatMember member) {
            int count = 0;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread() && message.getAuthor().equals(member)
                        && message.getRecipient() != null) {
                    count++;
                }
            }
            return count;
        }

        private int countUnreadMessages() {
            int count = 0;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * A null target selects the room conversation, meaning every message with no recipient.
         * Otherwise it selects the private conversation in both directions between the target and
         * the local user.
         */
        private List<ChatMessage> getMessagesWith(ChatMember target) {
            List<ChatMessage> out = new ArrayList<>();
            if (target != null) {
                for (ChatMessage message : chatMessages) {
                    if (target.equals(message.getAuthor()) && createLocalMember().equals(message.getRecipient())
                            || target.equals(message.getRecipient()) && createLocalMember().equals(message.getAuthor())) {
                        out.add(message);
                    }
                }
            } else {
                for (ChatMessage message : chatMessages) {
                    if (message.getRecipient() == null) {
                        out.add(message);
                    }
                }
            }
            return out;
        }

        /**
         * Returns the unread messages after the last read one in the conversation. For example,
         * read, unread, read, unread, unread gives index 3 and returns the last two. An all-unread
         * list is returned whole, and a list ending in a read message gives an empty result. The
         * result is a subList view of a new list.
         */
        @Override
        public List<ChatMessage> getMessageHistory(ChatMember target) {
            List<ChatMessage> out = getMessagesWith(target);
            if (out.size() > 0) {
                // 从末尾向前找到最后一条已读消息，返回其后的未读消息
                int index = 0;
                // The scan runs from the end, so unread messages before the last read one are left
                // out.
                for (int i = out.size() - 1; i >= 0; i--) {
                    if (!out.get(i).isUnread()) {
                        index = i + 1;
                        break;
                    }
                }
                out = out.subList(index, out.size());
            }
            return out;
        }

        /**
         * Pages backwards: finds the first message at or after the timestamp and returns up to
         * count messages just before it.
         */
        @Override
        public List<ChatMessage> loadMessages(ChatMember target, Date timestamp, int count) {
            List<ChatMessage> messages = getMessagesWith(target);
            if (messages.size() > 0) {
                int index = messages.size();
                // With a null timestamp the newest message's time is used, so that message itself
                // is excluded; an older one with the same time would be found first.
                long time = timestamp != null ? timestamp.getTime() : messages.get(messages.size() - 1).getCreatedAt().getTime();
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage m = messages.get(i);
                    if (m.getCreatedAt().getTime() >= time) {
                        index = i;
                        break;
                    }
                }
                // For example, 10 messages, a match at index 6 and count 4 give indexes 2 to 5. If
                // no message is at or after the time, index stays at the size and the last count
                // messages are returned.
                messages = messages.subList(Math.max(0, index - count), index);
            }
            return messages;
        }

        /**
         * Looks up a member by id; returns null when there is no room or no match, which
         * handleChatMessage uses to drop messages.
         */
        private ChatMember findRoomMember(String id) {
            if (roomMembers != null) {
                for (ChatMember roomMember : roomMembers) {
                    if (roomMember.getId().equals(id)) {
                        return roomMember;
                    }
                }
            }
            return null;
        }

        @Override
        public int getScore() {
            return score;
        }

        @Override
        public void requestUpgrade(final String url) {
            downloadHandler.openDownload(RemoteControlService.this.getApplicationContext(), url);
        }

        /**
         * Prefers the class name from the session; without a session it falls back to the stored
         * account's class name, or "" if none is stored.
         */
        @Override
        public String getClassName() {
            String className;
            if (sessionInfo != null) {
                className = sessionInfo.className;
            } else {
                className = SmartClassApi.getInstance().getClassName();
                if (className == null) {
                    className = "";
                }
            }
            return className;
        }

        /**
         * An empty alias is ignored. Otherwise the alias is saved in the session store, sent to
         * the server and pushed to listeners.
         */
        @Override
        public void setAlias(final String alias) {
            if (!TextUtils.isEmpty(alias)) {
                SmartClassApi.getInstance().setAlias(alias).saveSession();
                sendStudentInfo();
                for (SessionListener listener : stateListeners) {
                    listener.onJoinedClass(getClassName(), getTeacherName(), getStudentName(), getAvatar());
                }
            }
        }

        /**
         * Counts unread room messages only, meaning those with no recipient.
         */
        @Override
        public int getRoomUnreadCount() {
            int count = 0;
            for (ChatMessage chatMessage : this.chatMessages) {
                if (chatMessage.isUnread() && chatMessage.getRecipient() == null) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public MediaProjection getProjection() {
            return mediaProjection;
        }

        @Override
        public Collection<DownloadTask> getDownloadTasks() {
            return downloadHandler.getTasks();
        }

        @Override
        public SystemControl getSystemControl() {
            return systemControlReceiver.getControlService();
        }

        /**
         * The FTP and HTTP URLs exist only while sessionInfo is set; uploadChatFile needs both.
         */
        @Override
        public String getFtpUrl() {
            return sessionInfo != null ? sessionInfo.ftpUrl : null;
        }

        @Override
        public String getHttpUrl() {
            return sessionInfo != null ? sessionInfo.httpUrl : null;
        }

        /**
         * Returns "" rather than null when there is no session, so listeners get a usable string.
         */
        @Override
        public String getTeacherName() {
            return sessionInfo != null ? sessionInfo.teacherName : "";
        }

        /**
         * Final teardown. It sets shutdown first so that nothing started afterwards can reconnect.
         * It then clears the listeners and messages, so the disconnect callbacks reach nobody.
         * Finally it removes the modules, the shutdown receiver and the wake lock before the
         * superclass runs.
         */
        @Override
        public void onCaptureDone(Context ac) {
            // Must come before disconnect, so any failure callback that fires during teardown
            // cannot start a new connection.
            shutdown = true;
            downloadHandler.shutdown();
            stateListeners.clear();
            chatMessages.clear();
            // 先断开：会话结束时还要停止各功能模块
            disconnect();
            services.clear();
            // Pairs with the registerReceiver call in the constructor; unregistering twice would
            // throw, so this runs once.
            unregisterReceiver(shutdownReceiver);
            releaseWakeLock();
            super.onCaptureDone(ac);
        }

        /**
         * Sends praise only during an active session; the return value tells the caller whether it
         * was sent.
         */
        @Override
        public boolean sendPraise(String uniqueId) {
            final boolean sent;
            if (active) {
                // 发送评优信息
                MsgPraise msg = new MsgPraise();
                msg.uniqueId = uniqueId;
                send(null, msg);
                sent = true;
            } else {
                sent = false;
            }
            return sent;
        }

        /**
         * Uses the alias when one is set, otherwise the account name.
         */
        @Override
        public String getStudentName() {
            String alias = SmartClassApi.getInstance().getAlias();
            return alias != null ? alias : SmartClassApi.getInstance().getAccount();
        }

        @Override
        public String getAvatar() {
            return SmartClassApi.getInstance().getAvatar();
        }

        /**
         * After one second, if there is still an active session and no projection, it opens
         * ScreenshotActivity to request screen capture.
         */
        private void scheduleScreenshot() {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Rechecked when the delay ends, because the session may have ended or a
                        // projection may have arrived during the wait. MediaProjection only exists
                        // from Lollipop on.
                        if (mediaProjection == null && active) {
                            Context context = RemoteControlService.this.getApplicationContext();
                            Intent intent = new Intent(context, ScreenshotActivity.class);
                            // Starting an activity from a service context requires NEW_TASK;
                            // CLEAR_TASK makes it open as a fresh task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            }, 1000L);
        }

        /**
         * Stops and forgets the projection, so the next session must request a new one.
         */
        private void stopProjection() {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }

        /**
         * Returns the configured fixed server address, or null. When it is set, discovery results
         * are ignored and only the timed reconnect connects, always to this address.
         */
        public String getFixedServerIp() {
            return App.getPrefs().getString("fixed_server_ip", null);
        }
    }

    /**
     * One connection attempt: a thread that starts a TcpClient, waits until it connects or is
     * stopped, then attaches the client to the binder and registers the student. stop ends the
     * attempt and closes both the client and the binder's session.
     */
    private static class ConnectionThread implements Runnable {
        private String serverIp;
        private int serverPort;
        private RemoteControlBinder binder;
        private TcpClient client;
        private Thread thread;
        /**
         * Atomic flags, because start and stop run on the caller's thread while run checks stopped
         * from its own thread.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private int appVersionCode;
        private String appVersionName;

        /**
         * Stores the target. A failed package lookup is only printed, leaving the version fields
         * at their defaults.
         */
        ConnectionThread(RemoteControlBinder binder, String ip, int port) {
            this.binder = binder;
            this.serverIp = ip;
            this.serverPort = port;
            try {
                Context app = App.getInstance();
                PackageManager pm = app.getPackageManager();
                PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
                appVersionCode = info.versionCode;
                appVersionName = info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts at most one thread; further calls do nothing.
         */
        void start() {
            if (!started.get()) {
                started.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Does nothing for a thread that was never started. Otherwise it signals stop, waits for
         * run to end, closes and detaches the client, closes the binder's session and drops the
         * binder reference.
         */
        void stop() {
            if (started.get()) {
                stopped.set(true);
                // 等线程结束后再关闭：线程可能在此之后才创建客户端
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                if (client != null) {
                    client.close();
                    client.setReceiver(null);
                    client.setListener(null);
                    client = null;
                }

                // The session is closed after the client, so it ends whether or not the connection
                // had been attached.
                binder.closeSession();
                binder = null;
            }
        }

        /**
         * Runs on its own thread. The binder gets both incoming messages and connection events
         * before the client starts.
         */
        @Override
        public void run() {
            client = new TcpClient(serverIp, serverPort);
            // 绑定客户端
            client.setReceiver(binder);
            client.setListener(binder);
            client.start();
            // 等待连接
            while (!stopped.get()) {
                // Checks about every 5 ms; an interrupt is only printed and the loop goes on until
                // stopped or connected.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reads the field once into a local so that the null check and isConnected apply
                // to the same object.
                TcpClient current = client;
                if (current != null && current.isConnected()) {
                    break;
                }
            }
            // Skipped when stop came first, so a stopped attempt never attaches a connection or
            // registers.
            if (!stopped.get()) {
                // 绑定会话管理器
                binder.attachConnection(client);
                // 告诉服务器用户已上线
                MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                info.userType = MsgHDRegisterInfo.USER_TYPE_STUDENT;
                info.uniqueId = SmartClassApi.getInstance().getUserId();
                // Registration identifies this device to the server as a student by user id.
                binder.send(null, info);
            }
        }
    }

    /**
     * Active discovery, or null when not searching; at most one exists.
     */
    private ServerDiscovery serverSearcher;
    /**
     * The single binder, made in createBinder; setTarget and the discovery listener use it
     * directly.
     */
    private RemoteControlBinder binder;

    /**
     * Starts discovery if it is not already running. A found host is used only while no session is
     * active and no fixed server IP is set.
     */
    private void startSearch() {
        if (serverSearcher == null) {
            serverSearcher = new ServerDiscovery();
            serverSearcher.setListener(new ServerDiscovery.Listener() {
                @Override
                public void onServerFound(String host) {
                    StudentController controller = App.getRemoteService();
                    // A fixed IP takes priority over discovered hosts, so only the timed reconnect
                    // connects.
                    if (controller != null && !controller.isConnected() && TextUtils.isEmpty(binder.getFixedServerIp())) {
                        controller.connectServer(host);
                    }
                }
            });
            serverSearcher.start();
            Log.i(getClass().getSimpleName(), "自动搜索服务...");
        }
    }

    /**
     * Replaces the foreground notification in place through the shared id.
     */
    private void updateNotification(boolean online) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, buildNotification(online));
        }
    }

    /**
     * Removes the listener as well, so a late discovery result cannot call connectServer.
     */
    private void stopSearch() {
        if (serverSearcher != null) {
            serverSearcher.stop();
            serverSearcher.setListener(null);
            serverSearcher = null;
            Log.i(getClass().getSimpleName(), "搜索服务结束");
        }
    }

    /**
     * Discovery restarts only when a target is set.
     */
    private void resetSearch() {
        stopSearch();
        if (!TextUtils.isEmpty(getTarget())) {
            startSearch();
        }
    }

    /**
     * Updates the target, restarts discovery for it and schedules a reconnect; this needs binder
     * to exist already.
     */
    @Override
    public void setTarget(String dst) {
        // The superclass runs first, so resetSearch reads the new value through getTarget.
        super.setTarget(dst);
        resetSearch();
        // This also drops any current connection, since scheduleReconnect disconnects before
        // queuing the retry.
        binder.scheduleReconnect();
    }

    /**
     * Keeps the binder in a field as well as returning it, so the service's own methods can reach
     * it.
     */
    @Override
    protected RemoteService.SessionBinder createBinder(Context context) {
        binder = new RemoteControlBinder(context);
        return binder;
    }

    /**
     * Enters the foreground with the offline notification before setting the target, which starts
     * discovery and the connection.
     */
    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
        // Starts in the offline state; startSession switches the text to online.
        startForeground(notificationId, buildNotification(false));
        // The target is this app's classroom server: found on the network, or at the fixed address
        // when one is set; setting it starts the search and the connection.
        setTarget(getPackageName());
    }

    /**
     * Stops discovery and removes the foreground notification before the superclass tears down the
     * service.
     */
    @Override
    public void onDestroy() {
        stopSearch();
        stopForeground(true);
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }
}
