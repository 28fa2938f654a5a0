/*
 * Full-screen player for a live H.264 screen stream, with a drawing layer on top. Each start
 * creates a LiveDecoder whose thread opens a TcpClient to the host and port from the intent, waits
 * for the connection, then feeds frames to an H264Decoder that outputs to the SurfaceView's
 * surface. Incoming packets reach onData: a MsgLiveOpen configures and starts the codec, and
 * MsgLiveData frames are queued once a key frame has been seen. Starting and stopping follow both
 * the activity and the surface lifecycles under the activity's lock, and the drawing fragment's
 * save tool captures the screen through the remote controller.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.audio.H264Decoder;
import com.rentevio.smartclass.student.handler.ScreenshotHandler;
import com.rentevio.smartclass.student.api.FileOpener;
import com.network.tcp.ClientListener;
import com.network.tcp.DataListener;
import com.comm.net.TcpClient;
import com.comm.net.msg.Message2;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 直播
 */
public final class DesktopLiveActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Connection target from the intent; onCreate and onNewIntent overwrite it, and a running
     * decoder keeps the values it started with.
     */
    private String host;
    private int port;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; startDecoder requires it non-null.
     */
    private Surface surface;
    /**
     * Non-null from startDecoder until stopDecoder; both change it only while holding the
     * activity's lock.
     */
    private LiveDecoder liveDecoder;
    private DrawingFragment drawingFragment;

    /**
     * Owns one streaming session: onData fills the queue, while run() on its own thread connects,
     * decodes and finally releases the codec. The three flags are shared between those two sides,
     * and stopRequested only goes from false to true, so the activity makes a new instance for
     * each start.
     */
    private static class LiveDecoder implements DataListener, Runnable {
        private final AtomicBoolean decoderStarted = new AtomicBoolean(false);
        private final AtomicBoolean keyFrameReceived = new AtomicBoolean(false);
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);
        /**
         * Synchronized, so onData can add frames while run() removes them without further locking.
         */
        private final List<Frame> frameQueue = Collections.synchronizedList(new LinkedList<Frame>());
        private Thread decodeThread;
        private H264Decoder codec;
        private Surface outputSurface;
        private String host;
        private int port;
        private ClientListener clientListener;
        private TcpClient client;

        LiveDecoder(Surface outputSurface, ClientListener listener) {
            this.outputSurface = outputSurface;
            this.clientListener = listener;
        }

        /**
         * One encoded frame; the feed loop reuses endOfStream as its "done with this frame" flag.
         */
        private static class Frame {
            byte[] data;
            int offset, size;
            long presentationTime;
            boolean endOfStream;
        }

        /**
         * Sets stopRequested so run() leaves its loops and releases the codec, and posts a toast
         * to the main thread; calls made once stopping has begun show nothing.
         */
        private void reportDecodeError() {
            if (!stopRequested.get()) {
                stopRequested.set(true);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getInstance(), R.string.media_decoder_occur_errors, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * Stops the loop (later data is dropped), joins until run() has released the codec, then
         * closes and detaches the client, which run() may have made only after this call began.
         * This blocks the caller, which is the UI thread for activity callbacks.
         */
        void stop() {
            if (decodeThread != null) {
                stopRequested.set(true);
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                decodeThread = null;
                if (client != null) {
                    client.close();
                    client.setReceiver(null);
                    client.setListener(null);
                    client = null;
                }
            }
        }

        /**
         * Only the first call starts a thread; later calls are ignored until stop() clears
         * decodeThread.
         */
        void start(String host, int port) {
            if (decodeThread == null) {
                this.host = host;
                this.port = port;
                decodeThread = new Thread(this);
                decodeThread.start();
            }
        }

        @Override
        public void onData(String host, byte[] data, int offset, int length) {
            // Packets that do not parse into a message are dropped.
            Message2 msg = Message2.fromBytes(data, offset, length);
            if (msg == null) return;

            if (msg instanceof MsgLiveOpen) {
                MsgLiveOpen msgLiveOpen = (MsgLiveOpen) msg;
                if (stopRequested.get()) return;
                // Only the first MsgLiveOpen configures the codec; later ones are ignored once it
                // has started.
                if (decoderStarted.get()) return;
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", msgLiveOpen.width, msgLiveOpen.height);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, msgLiveOpen.frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, msgLiveOpen.bitrate);
                // Input buffers are at least 1048576 bytes, and above 10 fps they grow to
                // width*height if that is larger: 1920x1080 at 25 fps gives 2073600, while the
                // same size at 10 fps stays at 1048576.
                int decodeInputSize = 1048576;
                if(msgLiveOpen.frameRate > 10) {
                    decodeInputSize = Math.max(decodeInputSize, msgLiveOpen.width * msgLiveOpen.height);
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, decodeInputSize);
                try {
                    codec = new H264Decoder(format, outputSurface);
                    codec.start();
                    // Set only after start succeeds; on failure reportDecodeError ends the session
                    // instead.
                    decoderStarted.set(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    reportDecodeError();
                }
            } else if (msg instanceof MsgLiveData) {
                MsgLiveData msgLiveData = (MsgLiveData) msg;
                if (stopRequested.get()) return;
                // Data arriving before the codec has started is discarded, not buffered.
                if (!decoderStarted.get()) return;
                Frame frame = new Frame();
                frame.data = msgLiveData.data;
                frame.offset = 0;
                frame.size = msgLiveData.dataLength;
                frame.presentationTime = -1;

                // Until the first key frame arrives, non-key frames are dropped so decoding never
                // begins mid-group; after it, every frame is queued.
                if (keyFrameReceived.get()) {
                    frameQueue.add(frame);
                } else if (msgLiveData.keyFrame) {
                    // 第一个帧必须是关键帧
                    frameQueue.add(frame);
                    keyFrameReceived.set(true);
                }
            }
        }

        @Override
        public void run() {
            client = new TcpClient(host, port);
            client.setListener(clientListener);
            client.setReceiver(this);
            client.start();

            // 等待连接上
            while (!stopRequested.get()) {
                // Polls every 5 ms until the client connects or a stop is requested.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TcpClient c = client;
                if (c != null && c.isConnected()) {
                    break;
                }
            }

            long frameCount = 0;
            while (!stopRequested.get()) {
                // Until a MsgLiveOpen has started the codec, the loop polls every 100 ms.
                if (!decoderStarted.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (frameQueue.size() > 0) {
                    // One frame per pass, oldest first.
                    Frame frame = frameQueue.remove(0);
                    // Timestamp in microseconds from the frame count. At 25 fps, frame 50 gets
                    // 1000000*50/25 = 2,000,000 us; a stream that announced no rate counts 1 fps.
                    frame.presentationTime = 1000000L * frameCount / Math.max(1, Math.round(codec.getFrameRate()));
                    frameCount++;

                    try {
                        // queueInput is retried with the same frame while it returns 0; any other
                        // value, -1 included, marks the frame done. Each try also releases at most
                        // one ready output buffer.
                        while (!frame.endOfStream) {
                            switch (codec.queueInput(frame.data, frame.offset, frame.size, frame.presentationTime)) {
                                case 0: {
                                    break;
                                }
                                case -1: {
                                    frame.endOfStream = true;
                                    break;
                                }
                                default: {
                                    frame.endOfStream = true;
                                    break;
                                }
                            }
                            int index = codec.dequeueOutput();
                            if (index >= 0) {
                                codec.releaseOutput(index);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        reportDecodeError();
                    }
                } else {
                    // With the queue empty, the pass only drains one output buffer, without
                    // sleeping, and loops straight back.
                    try {
                        int index = codec.dequeueOutput();
                        if (index >= 0) {
                            codec.releaseOutput(index);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        reportDecodeError();
                    }
                }
            }

            // The codec is released here on the decode thread, never from onData, and the field is
            // nulled afterwards.
            if (codec != null) {
                try {
                    codec.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                codec = null;
            }
        }
    }

    /**
     * Starts only when no decoder exists and both a surface and a host are known; surfaceCreated
     * and onResume both call it, so whichever of them comes last starts playback.
     */
    private void startDecoder() {
        synchronized (this) {
            if (liveDecoder == null && surface != null && host != null) {
                liveDecoder = new LiveDecoder(surface, eventListener);
                liveDecoder.start(host, port);
            }
        }
    }

    /**
     * Blocks until the decode thread ends, because LiveDecoder.stop joins it; UI-thread callers
     * wait for that.
     */
    private void stopDecoder() {
        synchronized (this) {
            if (liveDecoder != null) {
                liveDecoder.stop();
                liveDecoder = null;
            }
        }
    }

    /**
     * Stops now and hands startDecoder to runWhenResumed, so the new session uses the activity's
     * current surface, host and port.
     */
    private void restartDecoder() {
        stopDecoder();
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                startDecoder();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.student_activity_desktop_live);

        Intent intent = getIntent();
        host = intent.getStringExtra("host");
        port = intent.getIntExtra("port", 0);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);

        drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        // A transparent canvas in mark mode lets drawings sit over the video surface.
        drawingFragment.setCanvasBackground(android.R.color.transparent);
        drawingFragment.enableMarkMode();
        drawingFragment.setToolClickListener(DrawingFragment.DrawingTool.SAVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs in a later message on the view's handler rather than inside the
                // click callback.
                v.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        saveScreenshot();
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android calls onNewIntent between onPause and onResume for a running activity, so the
        // decoder stopped in onPause restarts in onResume with the new host and port.
        host = intent.getStringExtra("host");
        port = intent.getIntExtra("port", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always tears the stream down; onResume starts a fresh session.
        stopDecoder();
    }

    @Override
    public void onResume() {
        super.onResume();
        startDecoder();
    }

    @Override
    public void onBackPressed() {
        // 阻止返回键退出
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surface = holder.getSurface();
        startDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops before clearing the surface, so the codec is released before its output surface
        // goes away.
        stopDecoder();
        this.surface = null;
    }

    private final ClientListener eventListener = new ClientListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onConnectFailed(String host, int port) {
        }

        @Override
        public void onClosed(String host) {
        }

        @Override
        public void onRestartRequested(String from) {
            // Runs on a new thread because stopDecoder joins the decode thread and closes the
            // client that delivers this callback.
            new Thread() {
                @Override
                public void run() {
                    restartDecoder();
                }
            }.start();
        }
    };
    private void saveScreenshot() {
        // Saved captures get a generated name with a .jpg suffix in FileOpener.drawingsDir.
        final File outputFile = new File(FileOpener.drawingsDir, PasswordEncoder.newFileName(null) + ".jpg");
        final Context context = this;

        StudentController controller = App.getRemoteService();
        // Without a connected controller, the save tool does nothing.
        if (controller != null) {
            controller.requestCapture(new ScreenshotHandler.CaptureCallback() {
                @Override
                public void onCaptureStart() {
                    DesktopLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Editing stays off while the capture runs and is turned back on in
                            // onCaptured, whatever the result.
                            drawingFragment.setEditingEnabled(false);
                        }
                    });
                }

                @Override
                public void onCaptured(final File src) {
                    // The copy runs on the callback's thread, and only the UI updates move to the
                    // main thread; a null src or a failed copy reports failure.
                    final boolean captureResult = src != null && FileUtils.copyFile(src, outputFile);
                    DesktopLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingFragment.setEditingEnabled(true);
                            if (captureResult) {
                                Toast.makeText(context, R.string.drawing_screenshot_successful, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.drawing_screenshot_failure, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }
}
