/*
 * Runs the app for a set time instead of asserting. The service is created by hand, its binder is
 * handed to ClassroomFixture, and MainActivity is shown. A loop then advances the main looper in
 * 100 ms steps alongside real sleeps. Once a second it does what the platform would: it starts or
 * refreshes the activities the app asked for, delivers screen-capture consent, and gives views
 * their surfaces. It then writes the visible text and a picture of all windows, printing the text
 * only when it changed. started, surfaced and top carry this state from one second to the next.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The start of the program in its host, Robolectric (run by the README's command; not one of the
 * tests): creates App, starts MainActivity, which binds RemoteControlService, lets the service join
 * the teacher at -Dteacher.host (default 127.0.0.1; empty: found by discovery on this machine),
 * runs the main looper in step with the clock for -Dstart.seconds (default 60) while the teacher's
 * messages arrive, and writes what the screen shows, every second, to target/start/screen.txt and
 * target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    /**
     * Output directory, created at start and overwritten each second.
     */
    private final File out = new File("target/start");
    /**
     * One controller per activity class name, so a second start of the same class becomes a new
     * intent instead of a second instance.
     */
    private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
    /**
     * Views already given a surface; a view gets one at most once for the whole run.
     */
    private final Set<View> surfaced = new HashSet<>();
    /**
     * The activity shown last, which receives the screen-capture result.
     */
    private Activity top;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        App.getPrefs().edit().putString(MainActivity.PREF_FIXED_SERVER_IP, System.getProperty("teacher.host", "127.0.0.1")).commit();
        System.setProperty(com.comm.net.NetUtils.PROPERTY_LOCAL_IP, "127.0.0.1");
        // Android's part: the in-process service is created and its binder handed to bindService.
        ServiceController<RemoteControlService> service = Robolectric.buildService(RemoteControlService.class).create();
        // The service is only created, not started; onBind(null) gives the binder the fixture
        // hands to the app.
        ClassroomFixture.bindApp(service.get().onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        top = main.get();
        out.mkdirs();
        String last = null;
        // With the default 60 the run lasts 60000 ms of real time. Each pass sleeps at least one
        // second, so there are at most 60 passes.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                // Sleeping 100 ms and advancing the looper 100 ms keeps looper time roughly level
                // with wall time. The teacher's messages, arriving on other threads, then meet
                // timers that are due.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            startActivities(app);
            for (View window : windows(app)) {
                giveSurfaces(window);
            }
            String screen = describe(app);
            // Printing only on change keeps the console to one block per new screen, while the
            // files are rewritten every pass.
            if (!screen.equals(last)) {
                System.out.println("---- screen\n" + screen);
                last = screen;
            }
            write(app, screen);
        }
        // Tears down in the reverse order of setup: the activity first, then the service it bound.
        main.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Android's part: each of its own activities the app starts is created and shown (one that runs already
     * gets the intent as a new intent), and one that finished is destroyed. The platform's screen-capture
     * consent is answered as when the student agrees: its projection goes back to the activity that asked.
     */
    private void startActivities(Context app) throws ClassNotFoundException {
        // Finished activities are destroyed and dropped first, so a later start of the same class
        // builds a new controller.
        for (Iterator<ActivityController<? extends Activity>> it = started.values().iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> shown = it.next();
            if (shown.get().isFinishing()) {
                shown.pause().stop().destroy();
                it.remove();
            }
        }
        // Built only for its component, to recognise the consent request among the started
        // intents.
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        Intent intent;
        while ((intent = Shadows.shadowOf((Application) app).getNextStartedActivity()) != null) {
            if (consent.getComponent().equals(intent.getComponent())) {
                // The consent intent's component is outside the app's package, so after the result
                // is delivered the check below skips it.
                Shadows.shadowOf(top).receiveResult(intent, Activity.RESULT_OK, ClassroomFixture.screenCaptureGranted());
            }
            // Intents with no component or for another package are consumed and not shown.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (started.containsKey(name)) {
                started.get(name).newIntent(intent);
            } else {
                started.put(name, Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().visible());
            }
            // Whichever activity was started or refreshed last becomes top.
            top = started.get(name).get();
        }
    }

    /**
     * Android's part for a TextureView or SurfaceView: once laid out, it has its surface; a
     * TextureView loses it when it leaves the window.
     */
    private void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            final TextureView texture = (TextureView) view;
            // A TextureView that is not laid out yet, or has no listener, is not added to
            // surfaced, so a later pass tries again. add returning false stops a second surface.
            if (texture.getWidth() > 0 && texture.getSurfaceTextureListener() != null && surfaced.add(texture)) {
                final SurfaceTexture surface = new SurfaceTexture(0);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
                // Only detach is reported. The view stays in surfaced, so a view that attaches
                // again gets no new surface.
                texture.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
                    }
                });
            }
        } else if (view instanceof SurfaceView && view.getWidth() > 0 && surfaced.add(view)) {
            final Surface surface = new Surface(new SurfaceTexture(0));
            // The holder hands the callbacks a real Surface in place of the shadow's own.
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                // Only surfaceCreated is called, once per callback registered at this moment.
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            // Recursion happens only for plain groups; children of a TextureView or SurfaceView
            // are not visited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static List<View> windows(Context app) {
        // The top-level views of every window the app added, in the window manager's order.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String describe(Context app) {
        StringBuilder text = new StringBuilder();
        for (View window : windows(app)) {
            // Window texts come first, one line per non-empty TextView in depth-first order, then
            // one line per notification.
            texts(window, text);
        }
        List<Notification> notifications = Shadow.<ShadowNotificationManager>extract(
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications) {
            text.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * The screen's text, and a picture of its windows (overlays centred, as ToastWindow places them).
     */
    private void write(Context app, String screen) throws Exception {
        try (OutputStream stream = new FileOutputStream(new File(out, "screen.txt"))) {
            stream.write(screen.getBytes(StandardCharsets.UTF_8));
        }
        List<View> windows = windows(app);
        // Needs at least one window. The first sets the picture's size, and a zero side is raised
        // to 1 because Bitmap.createBitmap rejects sizes below 1.
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            canvas.save();
            // Centres each window on the first. For example, a 200x100 overlay on a 480x800 base
            // is drawn at (140, 350).
            canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            // save and restore keep one window's offset from adding to the next.
            canvas.restore();
        }
        try (OutputStream stream = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
