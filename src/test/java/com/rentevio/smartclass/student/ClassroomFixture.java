/*
 * Sets up one student classroom for a test: a TeacherServer on a random loopback address, the
 * student's RemoteControlService created through Robolectric, and its binder handed to the app's
 * static connections. Tests construct the fixture, then call joinClass (or joinWithRemoteSession)
 * to wait until the student is connected. They send through teacher and read the replies with
 * receive, which keeps the main looper running because the student handles arrivals there. await
 * and receive both poll in rounds of idling the looper. close must run after each test, since the
 * system property and the logged-in flag it resets are process-wide.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.comm.net.NetUtils;
import com.comm.net.msg.Message2;
import com.rentevio.remote.AppGlobals;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.student.api.SmartClassApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.function.BooleanSupplier;

import teacher.TeacherServer;

/**
 * For tests: the student's RemoteControlService, created and bound as Android would, set (by its
 * fixed-address preference) to join a teacher stand-in on a loopback address of its own, so that
 * builds running side by side don't meet on port 39128.
 */
public class ClassroomFixture implements Closeable {
    /**
     * The address the teacher listens on. In the fixed-address case the student's preference
     * points to it, and tests bind their own servers to it too.
     */
    public final String host;
    public final TeacherServer teacher;
    public final ServiceController<RemoteControlService> service;
    public final StudentController student;

    public ClassroomFixture() throws IOException {
        this(null);
    }

    /**
     * With a class id, the student finds the teacher by discovery instead (logged in to that
     * class; discovery kept on the loopback interface).
     */
    public ClassroomFixture(String discoveryClassId) throws IOException {
        Random random = new Random();
        host = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
        teacher = new TeacherServer(host, TeacherServer.DEFAULT_PORT);
        if (discoveryClassId == null) {
            // Written with commit, which stores the change before it returns, so the preference is
            // in place before the service is created below.
            App.getPrefs().edit().putString(MainActivity.PREF_FIXED_SERVER_IP, host).commit();
        } else {
            // close leaves the preference set, so an address stored by an earlier fixture is
            // removed here for the discovery case.
            App.getPrefs().edit().remove(MainActivity.PREF_FIXED_SERVER_IP).commit();
            System.setProperty(NetUtils.PROPERTY_LOCAL_IP, "127.0.0.1");
            // The class id saved for the student is the same one the teacher announces below.
            // close clears the login flag again.
            SmartClassApi.getInstance().saveUser("s1", "Student", null, discoveryClassId, "Class 1");
            SmartClassApi.getInstance().setLoggedIn(true);
            MsgHDServerInfo info = new MsgHDServerInfo();
            info.classId = discoveryClassId;
            info.className = "Class 1";
            teacher.startDiscovery(info);
        }
        // create runs the service's onCreate. The binder is then taken straight from onBind rather
        // than through bindService, and it must be a StudentController for the cast to hold.
        service = Robolectric.buildService(RemoteControlService.class).create();
        student = (StudentController) service.get().onBind(null);
        bindApp((IBinder) student);
    }

    /**
     * Joins the class and hands the student's binder to AppGlobals' connection too, as the remote
     * part's session (AppGlobals keeps it in a static field, which outlives an earlier test's service).
     */
    public static ClassroomFixture joinWithRemoteSession() throws Exception {
        // Uses the fixed-address constructor and waits for the join before the second connection
        // is told, so that connection only sees a student that is already connected.
        ClassroomFixture classroom = new ClassroomFixture().joinClass();
        serviceConnected(AppGlobals.class, "connection", (IBinder) classroom.student);
        return classroom;
    }

    /**
     * Hands the binder to App's connection (App keeps it in a static field, which outlives the
     * Application of an earlier test) and to every later bindService.
     */
    static void bindApp(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then answers any bindService for RemoteControlService with this binder,
        // rather than with a service of its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteControlService.class), binder);
        serviceConnected(App.class, "remoteConnection", binder);
    }

    /** Tells the ServiceConnection in the holder's static field that the service's binder is there. */
    private static void serviceConnected(Class<?> holder, String connection, IBinder binder) {
        try {
            // The field is read with get(null), so it must be static. A renamed or missing field
            // becomes an AssertionError and fails the test.
            Field field = holder.getDeclaredField(connection);
            field.setAccessible(true);
            ((ServiceConnection) field.get(null)).onServiceConnected(
                    new ComponentName(RuntimeEnvironment.getApplication(), RemoteControlService.class), binder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the platform's consent screen hands back when the student agrees to the screen capture:
     * its projection (here a local IMediaProjection that allows all) in the binder extra.
     */
    public static Intent screenCaptureGranted() {
        Binder binder = new Binder();
        // The proxy answers asBinder with the binder below, every boolean method with true and
        // every int method with 0. Everything else, void methods included, gets null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy makes queryLocalInterface on this binder return it, so AIDL's
        // asInterface uses the proxy directly instead of making a remote call.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /**
     * The student agrees to the screen capture: the service gets the platform's projection.
     */
    public void grantScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        student.setProjection(manager.getMediaProjection(Activity.RESULT_OK, screenCaptureGranted()));
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        // Up to 1000 rounds of idling the looper and then sleeping 10 ms make up the 10 s. The
        // loop stops as soon as the condition holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the last sleep, so a condition met during that sleep still
        // passes. The message names what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * The next message of this type the teacher gets, running the main looper meanwhile (the
     * student handles what arrives there); fails after 10 s.
     */
    public <T extends Message2> T receive(Class<T> type) {
        try {
            for (int i = 0; i < 1000; i++) {
                // Idling comes before each take, so replies the student produces on the main
                // looper can go out before the teacher is asked.
                ShadowLooper.idleMainLooper();
                T msg = teacher.take(type, 10);
                if (msg != null) {
                    return msg;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(type.getSimpleName() + " reaches the teacher");
    }

    /**
     * Waits until the teacher has taken the student into the class.
     */
    public ClassroomFixture joinClass() {
        await("the student joins the class", student::isConnected);
        return this;
    }

    @Override
    public void close() {
        // The service is destroyed before the teacher closes. The local-IP property and the login
        // flag are process-wide, so they are reset here for the next test.
        service.destroy();
        teacher.close();
        System.clearProperty(NetUtils.PROPERTY_LOCAL_IP);
        SmartClassApi.getInstance().setLoggedIn(false);
    }
}
