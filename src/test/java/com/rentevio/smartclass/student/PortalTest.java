/*
 * Drives the portal screens through MainActivity's menu against a local PortalServer, with a
 * ClassroomFixture running alongside. Each test logs in through the real login screen and waits
 * for it to finish. It then opens the screen under test from the menu and checks what the portal
 * answered: session data, toasts, field errors, listed notes, loaded URLs and cookies. restartApi
 * drops the SmartClassApi singleton, so the next getInstance rebuilds it from what was stored.
 * WebView pages are exercised by calling the WebView client and the JavaScript bridge directly.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.album.AlbumFragment;
import com.rentevio.smartclass.student.api.ServerEntry;
import com.rentevio.smartclass.student.api.SmartClassApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

import portal.PortalServer;

/** The school portal's screens, opened from MainActivity's menu, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private ClassroomFixture classroom;
    private PortalServer portal;
    private String base;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Clears any SmartClassApi left over from an earlier test before this one's server
        // settings are written.
        restartApi();
        classroom = new ClassroomFixture();
        // Port 0 lets the server take any free port; base is built from the port it actually got.
        portal = new PortalServer(0, new File("stubs/portal/data"), new File("target/portal-uploads"));
        base = "http://127.0.0.1:" + portal.getPort();
        // The portal address is stored both as a preference and as the saved server, and both
        // happen before MainActivity is built.
        App.getPrefs().edit().putString("smartclass_server_web", base).commit();
        SmartClassApi.saveServer(new ServerEntry("Portal", base));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        portal.close();
        classroom.close();
    }

    /** As when the app starts again: the next getInstance reads the saved session. */
    private static void restartApi() throws ReflectiveOperationException {
        Field instance = SmartClassApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null receiver sets the static field. This depends on the field being named "instance";
        // another name throws NoSuchFieldException here.
        instance.set(null, null);
    }

    /** Picks the menu entry on MainActivity and brings up the screen it starts. */
    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        // clickMenuItem is true only when the menu handled the item. getNextStartedActivity takes
        // the intent that click started, and the screen is built from that very intent.
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private UserLoginActivity logIn(String account, String password) {
        UserLoginActivity login = open(R.id.main_menu_login, UserLoginActivity.class);
        type(login, R.id.account, account);
        type(login, R.id.password, password);
        // Does not wait for the answer; callers await isFinishing or a toast themselves.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void loginOnTheChosenServerSucceedsAndIsRemembered() throws Exception {
        // Saving another server first makes the later check prove that picking the row changed the
        // choice.
        SmartClassApi.saveServer(new ServerEntry("Elsewhere", "http://api.learning-portal.example"));
        SmartClassApi.servers.add(new ServerEntry("Class 1", base));
        UserLoginActivity login = open(R.id.main_menu_login, UserLoginActivity.class);
        login.findViewById(R.id.settings).performClick();
        ShadowLooper.idleMainLooper();
        // The server list is shown as a DialogFragment under the tag "dialog", the same tag the
        // progress dialog is later expected to have left.
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView servers = dialog.getDialog().findViewById(R.id.listView);
        int row = 0;
        // Walks the adapter rows until one carries base as its URL; the row order is not assumed.
        while (!base.equals(((ServerEntry) servers.getAdapter().getItem(row)).getUrl())) {
            row++;
        }
        servers.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        assertEquals(base, SmartClassApi.loadServer().getUrl());

        type(login, R.id.account, "alice");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.login).performClick();
        await("logged in", login::isFinishing);
        // Lets the dialog dismissal posted on finishing run before the fragment check.
        ShadowLooper.idleMainLooper();

        assertNull("progress dialog gone", login.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Rebuilding the API shows the login state, alias and class id came from storage, not from
        // memory.
        restartApi();
        SmartClassApi api = SmartClassApi.getInstance();
        assertTrue(api.isLoggedIn());
        assertEquals("Alice Zhang", api.getAlias());
        assertEquals("class1", api.getClassId());
        // the next login screen comes filled in
        UserLoginActivity again = open(R.id.main_menu_login, UserLoginActivity.class);
        assertEquals("alice", ((TextView) again.findViewById(R.id.account)).getText().toString());
        assertEquals("123456", ((TextView) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsThePortalsError() {
        // 654321 is not alice's password on the portal, so the portal's own error text must reach
        // a toast.
        UserLoginActivity login = logIn("alice", "654321");
        await("portal error shown", () -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        // A failed login leaves the screen open, with no session and no progress dialog.
        assertFalse(login.isFinishing());
        assertFalse(SmartClassApi.getInstance().isLoggedIn());
        assertNull("progress dialog gone", login.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void passwordIsCheckedHereThenChangedAtThePortal() {
        await("logged in", logIn("alice", "123456")::isFinishing);
        PasswdActivity passwd = open(R.id.main_menu_passwd, PasswdActivity.class);
        EditText old = passwd.findViewById(R.id.oldPassword);
        EditText again = passwd.findViewById(R.id.newPassword2);
        View submit = passwd.findViewById(R.id.submit);

        // 111111 differs from the stored password 123456, so the old-password field shows an
        // error.
        type(passwd, R.id.oldPassword, "111111");
        submit.performClick();
        assertNotNull(old.getError());

        type(passwd, R.id.oldPassword, "123456");
        type(passwd, R.id.newPassword1, "abcdef");
        // The two new entries differ in the last letter, so the error is on the repeat field.
        type(passwd, R.id.newPassword2, "abcdeg");
        submit.performClick();
        assertNotNull(again.getError());

        type(passwd, R.id.newPassword2, "abcdef");
        submit.performClick();
        // frame2 becoming visible is the sign the portal accepted the change, and the stored
        // password follows it.
        await("password changed", () -> passwd.findViewById(R.id.frame2).getVisibility() == View.VISIBLE);
        assertEquals("abcdef", SmartClassApi.getInstance().getPassword());
        // the portal now takes the new password and no longer the old one
        await("logged in with the new password", logIn("alice", "abcdef")::isFinishing);
        // Waiting for the toast shows the portal itself refused the old password, not this screen.
        logIn("alice", "123456");
        await("old password refused", () -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void schoolPortalSignsInWithAPasswordHoldingAHash() throws Exception {
        await("logged in", logIn("alice", "123456")::isFinishing);
        PasswdActivity passwd = open(R.id.main_menu_passwd, PasswdActivity.class);
        type(passwd, R.id.oldPassword, "123456");
        // A '#' in an address starts the fragment, which is not sent to the server.
        type(passwd, R.id.newPassword1, "Baobab#12");
        type(passwd, R.id.newPassword2, "Baobab#12");
        passwd.findViewById(R.id.submit).performClick();
        await("password changed", () -> passwd.findViewById(R.id.frame2).getVisibility() == View.VISIBLE);
        WebBrowser browser = open(R.id.main_menu_portal, WebBrowser.class);
        // Fetching the very URL the WebView was given shows the portal signed the user in with
        // this password.
        try (InputStream page = new URL(shadowOf(findWebView(browser)).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("You are signed in."));
        }
    }

    @Test
    public void cloudNotesAreListedAndOpen() {
        await("logged in", logIn("alice", "123456")::isFinishing);
        CloudMediaActivity notes = open(R.id.main_menu_note, CloudMediaActivity.class);
        // The album fragment only appears once the notes arrived, so its presence is the wait
        // condition.
        await("notes listed", () -> notes.getSupportFragmentManager().findFragmentByTag(AlbumFragment.class.getName()) != null);
        Fragment album = notes.getSupportFragmentManager().findFragmentByTag(AlbumFragment.class.getName());
        RecyclerView list = album.getView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 holds "Board notes 2", so the list is not in the order the names number them.
        assertEquals("Board notes 2", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        // a tap opens the photo wall on that note, with the others to page through
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent wall = shadowOf(notes).getNextStartedActivity();
        assertEquals(PhotoWallActivity.class.getName(), wall.getComponent().getClassName());
        // The photo wall gets every note's URL plus the index of the tapped one. Position 1
        // resolves to note-1.png under the portal's /files path.
        assertEquals(base + "/files/note-1.png", wall.getStringArrayExtra("urls")[wall.getIntExtra("index", -1)]);
    }

    @Test
    public void portalPageGetsTheSessionAndTheBridgeLogsInAgainAndCloses() throws Exception {
        await("logged in", logIn("alice", "123456")::isFinishing);
        WebBrowser browser = open(R.id.main_menu_wrong_questions, WebBrowser.class);
        String url = SmartClassApi.getInstance().getWrongQuestionUrl();
        // The session cookie for the page's URL is set by the time the browser is open, and the
        // page is the wrong-question URL.
        assertTrue(CookieManager.getInstance().getCookie(url).startsWith("PortalSession="));
        assertEquals(url, shadowOf(findWebView(browser)).getLastLoadedUrl());

        // 1001: the session expired; the browser logs in again and reopens the page
        callAndroid(browser, "{\"what\":1001}");
        // On 1001 the browser finishes and starts a fresh WebBrowser with the same URL and title.
        await("page reopened", browser::isFinishing);
        Intent reopened = shadowOf(browser).getNextStartedActivity();
        assertEquals(url, reopened.getDataString());
        assertEquals(browser.getTitle(), reopened.getStringExtra("page_title"));

        // 1002: the page closes the browser
        WebBrowser again = Robolectric.buildActivity(WebBrowser.class, reopened).setup().get();
        // 1002 is handled at once: isFinishing is checked with no wait.
        callAndroid(again, "{\"what\":1002}");
        assertTrue(again.isFinishing());
    }

    @Test
    public void storedPasswordIsFilledOnlyIntoTheLoginPageOverHttps() {
        await("logged in", logIn("alice", "123456")::isFinishing);
        for (String scheme : new String[]{"http", "https"}) {
            String page = scheme + "://www.portal.example/login.aspx";
            WebBrowser browser = Robolectric.buildActivity(WebBrowser.class,
                    new Intent(main, WebBrowser.class).setData(Uri.parse(page))).setup().get();
            WebView view = findWebView(browser);
            // Calls the client's onPageFinished directly, as the WebView would once the page is
            // loaded.
            shadowOf(view).getWebViewClient().onPageFinished(view, page);
            String loaded = shadowOf(view).getLastLoadedUrl();
            // The message is the scheme. The last loaded URL must be a javascript: URL holding the
            // quoted password for https, and not for http.
            assertEquals(scheme, "https".equals(scheme), loaded.startsWith("javascript:") && loaded.contains("\"123456\""));
        }
    }

    /** What the page's script does: android.callAndroid(message). */
    private static void callAndroid(WebBrowser browser, String message) throws Exception {
        Object bridge = shadowOf(findWebView(browser)).getJavascriptInterface("android");
        Method method = bridge.getClass().getMethod("callAndroid", String.class);
        // setAccessible lets a public method be invoked on a bridge object whose class is not
        // itself public.
        method.setAccessible(true);
        method.invoke(bridge, message);
    }

    private static WebView findWebView(WebBrowser browser) {
        // Searches only below the browser's container view.
        return findWebView(browser.findViewById(R.id.container));
    }

    /**
     * Depth first in child order; gives the first WebView found, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
