/*
 * Launches RemoteDisplay without a host, which starts FindServerActivity. The test rebuilds that
 * activity from the captured intent and fetches its FindServerDialog by the tag "dialog". A
 * ServerBeacon on the classroom's loopback host and AppGlobals.portSecondary answers scans under
 * the name "Classroom PC". The tests cover tapping the listed server, reconnecting to the saved
 * last_server, a QR code, and the settings screen (disconnect, the gesture toggle and reopening
 * the search). tearDown destroys the activities before closing the beacon and the classroom.
 */
package com.rentevio.remote;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.comm.net.NetUtils;
import com.google.zxing.client.android.Intents;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.smartclass.student.ClassroomFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import peer.ServerBeacon;

/**
 * The remote part started on its own: the display without a host, the server search it opens
 * (UDP scan on loopback, tap, last server, QR code) and its settings, against the teacher stand-in
 * (the peer) and a server answering scans on the same loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class FindServerTest {
    private ClassroomFixture classroom;
    private ServerBeacon beacon;
    private ActivityController<RemoteDisplay> display;
    private ActivityController<FindServerActivity> search;

    @Before
    public void setUp() throws Exception {
        classroom = ClassroomFixture.joinWithRemoteSession();
        // this device's address, which the scan is bound to: the beacon's loopback address
        System.setProperty(NetUtils.PROPERTY_LOCAL_IP, classroom.host);
        // The beacon answers on the same address the scan is bound to, under the name the list row
        // must show.
        beacon = new ServerBeacon(classroom.host, AppGlobals.portSecondary, "Classroom PC");
        // commit writes synchronously, so no stale last_server or tablet_mode from another test
        // can steer this one's activities.
        AppGlobals.getPrefs().edit().remove("last_server").remove("tablet_mode").commit();
    }

    @After
    public void tearDown() {
        // Connecting finishes the search, which may already be destroyed, so it is torn down only
        // while it is still alive.
        if (search != null && !search.get().isDestroyed()) search.pause().stop().destroy();
        if (display != null) display.pause().stop().destroy();
        beacon.close();
        classroom.close();
    }

    /** Started from its launcher entry; returns the server search it opens. */
    private Intent startOnItsOwn() {
        // An ACTION_MAIN intent without a "host" extra is the launcher case. setup takes the
        // activity through create, start and resume, and idling the looper runs the posted work
        // that starts the search.
        display = Robolectric.buildActivity(RemoteDisplay.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RemoteDisplay.class)).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(display.get()).getNextStartedActivity();
    }

    private FindServerDialog openSearch(Intent intent) {
        search = Robolectric.buildActivity(FindServerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return (FindServerDialog) search.get().getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The display's Settings button opens the settings dialog. */
    private ActivityController<SettingsActivity> openSettings() {
        // The next started activity is the one the Settings click launched; building it from that
        // intent does what Android would do.
        sideButton(R.id.settings).performClick();
        Intent intent = shadowOf(display.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private View sideButton(int id) {
        return display.get().findViewById(id);
    }

    @Test
    public void aServerAnsweringOnLoopbackIsListedAndATapConnects() {
        Intent intent = startOnItsOwn();
        assertEquals(View.VISIBLE, sideButton(R.id.recorder).getVisibility());
        assertEquals(View.VISIBLE, sideButton(R.id.live).getVisibility());
        // A launch without a host asks the search to connect automatically.
        assertTrue(intent.getBooleanExtra("auto_connect", false));
        ListView list = openSearch(intent).getDialog().findViewById(R.id.listView);
        // Polls until the beacon's answer makes exactly one entry.
        await("the server is listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("Classroom PC (" + classroom.host + ")",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Tapping the first row connects: the session's server address becomes the host, the host
        // is saved as last_server, and the search finishes.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        RemoteSession session = AppGlobals.getRemoteService();
        assertEquals(classroom.host, session.getServerAddress());
        assertEquals(classroom.host, AppGlobals.getPrefs().getString("last_server", null));
        assertTrue(search.get().isFinishing());
        // back on the display, which has no host of its own: the found server stays
        display.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(classroom.host, session.getServerAddress());

        // settings, "Disconnect": the session ends
        ActivityController<SettingsActivity> settings = openSettings();
        // The preferences are rows of the fragment's ListView, so each click goes to the row
        // position that position() finds by key.
        ListView prefs = ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).getView().findViewById(android.R.id.list);
        prefs.performItemClick(null, position(prefs, "disconnect"), 0);
        assertEquals("disconnect", classroom.receive(MsgSessionCommand.class).command);
        assertNull(session.getServerAddress());
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void theNextStartConnectsToTheLastServer() {
        // With last_server saved, the search opened with auto_connect connects and closes without
        // a tap.
        AppGlobals.getPrefs().edit().putString("last_server", classroom.host).commit();
        openSearch(startOnItsOwn());
        await("connected to the last server", () -> classroom.host.equals(AppGlobals.getRemoteService().getServerAddress()));
        await("the search closes", () -> search.get().isFinishing());
    }

    @Test
    public void aQrCodeConnectsToItsHost() {
        // Opened directly, so its intent carries no auto_connect extra.
        FindServerDialog dialog = openSearch(new Intent(RuntimeEnvironment.getApplication(), FindServerActivity.class));
        Activity activity = search.get();
        // Text that isn't the expected JSON connect action shows the QR error toast.
        scan(activity, dialog, "hello");
        assertEquals(activity.getString(R.string.toast_qr_code_error), ShadowToast.getTextOfLatestToast());
        // A connect action with a tcp URL connects to its host, and both the server address and
        // the device name become that host.
        scan(activity, dialog, "{\"action\":\"connect\",\"data\":\"tcp://" + classroom.host + ":" + AppGlobals.portSecondary + "\"}");
        ShadowLooper.idleMainLooper();
        RemoteSession session = AppGlobals.getRemoteService();
        assertEquals(classroom.host, session.getServerAddress());
        assertEquals(classroom.host, session.getDeviceName());
    }

    /** The scan button opens the scanner, which returns this text. */
    private static void scan(Activity activity, FindServerDialog dialog, String text) {
        dialog.getDialog().findViewById(R.id.scanCode).performClick();
        // The scanner is captured as a start for result; receiveResult then delivers RESULT_OK
        // with Intents.Scan.RESULT as if the scanner had returned the text.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
    }

    @Test
    public void settingsChangeWhatTheDisplayReadsAndOpenTheSearch() throws Exception {
        startOnItsOwn();
        DisplayFragment fragment = (DisplayFragment) display.get().getSupportFragmentManager().findFragmentByTag(DisplayFragment.class.getName());
        ActivityController<SettingsActivity> settings = openSettings();
        PreferenceFragment prefs = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settingsFragment);
        // With no session connected, the disconnect preference is not shown at all.
        assertNull("no session running: nothing to disconnect", prefs.findPreference("disconnect"));

        // gesture control off: a swipe turns no page; on again: it does
        ListView list = prefs.getView().findViewById(android.R.id.list);
        int gesture = position(list, "tablet_mode");
        // The first click turns gesture control off, so the onNextPage call that follows sends
        // nothing. The second click turns it back on. The key the peer then receives is PAGE_UP
        // from onPreviousPage, which shows that the earlier next-page call produced no key.
        list.performItemClick(null, gesture, 0);
        fragment.onNextPage();
        list.performItemClick(null, gesture, 0);
        fragment.onPreviousPage();
        assertEquals(KeyEvent.KEYCODE_PAGE_UP, classroom.receive(MsgKeyEvent.class).keyCode);

        // The "connection" row starts FindServerActivity and finishes the settings.
        list.performItemClick(null, position(list, "connection"), 0);
        assertEquals(FindServerActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
    }

    /**
     * Linear search over the rows; a missing key fails the test with an AssertionError naming that
     * key.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }
}
