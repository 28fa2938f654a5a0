/*
 * In each test the teacher sends a MsgSessionState with the classroom host and a 1280x720 screen.
 * The test captures the RemoteDisplay start this causes, builds the activity from that intent,
 * then sends a resize to 1280x360 so that the shown display follows a later report. The views of
 * DisplayFragment and its panels (control panel, input method, slides, palette) are then touched
 * or clicked, and the test reads the message the peer receives. Helpers find fragments one level
 * into child managers, find KeyButtons by key code and build multi-pointer MotionEvents. tearDown
 * destroys the display before closing the classroom.
 */
package com.rentevio.remote;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.comm.net.msg.Message2;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMotionEventAndroid;
import com.rentevio.ik.msg.MsgRotateEvent;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.ik.msg.MsgSessionState;
import com.rentevio.ik.widget.KeyButton;
import com.rentevio.smartclass.student.ClassroomFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import peer.ScreenStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The teacher opens the remote display of a host; what the student does on it reaches the peer
 * (the teacher stand-in) as its message, through the real service, handler, activity and panels.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDisplayTest {
    private ClassroomFixture classroom;
    private ActivityController<RemoteDisplay> controller;
    private RemoteDisplay display;

    @Before
    public void setUp() throws Exception {
        classroom = ClassroomFixture.joinWithRemoteSession();
        // the picture fills the view, so its size stays put without the platform's surface callbacks
        AppGlobals.getPrefs().edit().putBoolean("keep_display_ratio", false).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        classroom.close();
    }

    private MsgSessionState state() {
        MsgSessionState state = new MsgSessionState();
        // The host is what makes the app start RemoteDisplay. The 720 height is replaced by 360
        // inside open, so peer coordinates map onto 1280x360.
        state.host = classroom.host;
        state.screenWidth = 1280;
        state.screenHeight = 720;
        return state;
    }

    /** The teacher sends the state; the display it opens is started as Android would. */
    private View open(MsgSessionState state) {
        classroom.teacher.send(state);
        Intent[] started = new Intent[1];
        // The one-element array keeps the first started intent across polls of await.
        await("the display is started", () -> started[0] != null
                || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(RemoteDisplay.class.getName(), started[0].getComponent().getClassName());
        // The display learns its host from the "host" extra.
        assertEquals(classroom.host, started[0].getStringExtra("host"));
        controller = Robolectric.buildActivity(RemoteDisplay.class, started[0]).setup();
        display = controller.get();
        ShadowLooper.idleMainLooper();
        // a later report (a resize) reaches the shown display
        state.screenHeight = 360;
        // After update sees the new height, 600 ms of main-looper time let posted and delayed work
        // apply it before the view is returned.
        update(state);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return fragment(DisplayFragment.class).getView();
    }

    private void update(MsgSessionState state) {
        classroom.teacher.send(state);
        int height = state.screenHeight;
        // The wait is on the screen height, so each update must change the height; an unchanged
        // height would pass at once.
        await("the state arrives", () -> AppGlobals.getRemoteService().getScreenHeight() == height);
    }

    /**
     * Searches the top-level fragments and their direct children only, returning the first
     * instance of the type or null.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : display.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return type.cast(child);
            }
        }
        return null;
    }

    private <T extends Message2> T peerGets(Class<T> type) throws InterruptedException {
        return classroom.receive(type);
    }

    private MsgSessionCommand command(String name) throws InterruptedException {
        // Reads messages until a command with this name arrives, and returns null once receive
        // returns null.
        for (MsgSessionCommand c; (c = peerGets(MsgSessionCommand.class)) != null; ) {
            if (name.equals(c.command)) return c;
        }
        return null;
    }

    /**
     * xy holds one x,y pair per pointer, so n = xy.length / 2; for example, four values give two
     * pointers with ids 0 and 1. Each pointer has pressure 1, and the down time equals the event
     * time.
     */
    private static MotionEvent event(int action, int tool, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private View showPanel(View root) {
        root.findViewById(R.id.controlPanel).performClick();
        // Idling runs the fragment transaction the click started, so the panel's view exists.
        ShadowLooper.idleMainLooper();
        return fragment(ControlPanelFragment.class).getView();
    }

    /**
     * Depth-first search of the view tree that returns the first KeyButton with this key code, or
     * null.
     */
    private static KeyButton key(View panel, int keyCode) {
        if (panel instanceof KeyButton && ((KeyButton) panel).getKeyCode() == keyCode) return (KeyButton) panel;
        if (panel instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {
                KeyButton found = key(((ViewGroup) panel).getChildAt(i), keyCode);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aTouchReachesThePeerInItsPixels() throws Exception {
        MsgSessionState state = state();
        state.touchMode = true;
        View root = open(state);
        View texture = root.findViewById(R.id.textureView);
        float x = texture.getWidth() / 2f, y = texture.getHeight() / 2f;
        // A touch at the view's centre maps to the centre of the peer's 1280x360 screen after the
        // resize, (640, 180); in touch mode it is sent as an absolute position.
        texture.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, x, y));
        MsgMotionEvent down = peerGets(MsgMotionEvent.class);
        assertEquals(MotionEvent.ACTION_DOWN, down.action);
        assertEquals(640, down.x, 1);
        assertEquals(180, down.y, 1);
        assertTrue(down.absolute);
    }

    @Test
    public void desktopPanelKeysAndTypedText() throws Exception {
        View panel = showPanel(open(state()));
        // A desktop peer (androidDevice not set) gets no back key.
        assertNull("no Android keys for a desktop", panel.findViewById(R.id.back));
        // Key 13's button sends key code 13, and key 90's button sends its key with FLAG_CTRL set.
        key(panel, 13).performClick();
        assertEquals(13, peerGets(MsgKeyEventEx.class).keyCode);
        MsgKeyEventEx undo = null;
        key(panel, 90).performClick();
        undo = peerGets(MsgKeyEventEx.class);
        assertEquals(MsgKeyEventEx.FLAG_CTRL, undo.flags);

        panel.findViewById(R.id.keyboard).performClick();
        ShadowLooper.idleMainLooper();
        EditText text = fragment(InputMethodFragment.class).getView().findViewById(R.id.editText);
        // Setting the text sends it as MsgInputText, and Enter's key-up then sends key code 13,
        // the same code as key 13's button.
        text.setText("hello");
        assertEquals("hello", peerGets(MsgInputText.class).text);
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(13, peerGets(MsgKeyEventEx.class).keyCode);
    }

    @Test
    public void androidPeerGetsAndroidTouchesAndKeys() throws Exception {
        MsgSessionState state = state();
        // For an Android peer, touches go out as MsgMotionEventAndroid, and the panel has back and
        // recent keys instead of a keyboard.
        state.androidDevice = true;
        View root = open(state);
        root.findViewById(R.id.textureView).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 10, 10));
        assertEquals(MotionEvent.ACTION_DOWN, peerGets(MsgMotionEventAndroid.class).action);
        View panel = showPanel(root);
        assertNull("no desktop keyboard for an Android peer", panel.findViewById(R.id.keyboard));
        panel.findViewById(R.id.back).performClick();
        assertEquals(KeyEvent.KEYCODE_BACK, peerGets(MsgKeyEvent.class).keyCode);
        panel.findViewById(R.id.recent).performClick();
        assertEquals(KeyEvent.KEYCODE_APP_SWITCH, peerGets(MsgKeyEvent.class).keyCode);
    }

    @Test
    public void aStylusStrokeIsABrushStroke() throws Exception {
        MsgSessionState state = state();
        state.brushMode = true;
        View texture = open(state).findViewById(R.id.textureView);
        int stylus = MotionEvent.TOOL_TYPE_STYLUS;
        texture.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, stylus, 10, 10));
        texture.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, stylus, 20, 15));
        texture.dispatchTouchEvent(event(MotionEvent.ACTION_UP, stylus, 30, 20));
        // Down, move and up with a stylus make one MsgBrush of type 4. Its six floats are the
        // three points' x,y pairs, so index 4 is the third point's x. That is 30 view pixels
        // scaled by 1280 over the view width; a 640-wide view, for example, gives 60.
        MsgBrush brush = peerGets(MsgBrush.class);
        assertEquals(4, brush.type);
        assertEquals(6, brush.pointList.size());
        float scale = 1280f / texture.getWidth();
        assertEquals(30 * scale, brush.pointList.get(4), 0.5);
    }

    /**
     * Two fingers on the screen at (x, y) and (x + 100, y); the second turns 10 degrees, then 20
     * about the first, and both lift. The view lies at (left, top) of the screen: its events carry
     * the screen's positions as raw ones.
     */
    private static void turn(View texture, float x, float y, float left, float top) {
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        // The second pointer's index is shifted into the action's pointer-index bits, so
        // POINTER_DOWN and POINTER_UP refer to it.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The second finger starts 100 px to the right of the first. At 10 degrees it sits at (100
        // cos 10°, 100 sin 10°) ≈ (98.5, 17.4), and at 20 degrees at ≈ (94, 34.2), with y pointing
        // down the screen.
        MotionEvent[] events = {
                event(MotionEvent.ACTION_DOWN, finger, x, y),
                event(MotionEvent.ACTION_POINTER_DOWN | second, finger, x, y, x + 100, y),
                event(MotionEvent.ACTION_MOVE, finger, x, y, x + 98.5f, y + 17.4f),
                event(MotionEvent.ACTION_MOVE, finger, x, y, x + 94, y + 34.2f),
                event(MotionEvent.ACTION_POINTER_UP | second, finger, x, y, x + 94, y + 34.2f),
                event(MotionEvent.ACTION_UP, finger, x, y)};
        for (MotionEvent e : events) {
            // The positions are moved by -left and -top so that they become relative to the view.
            e.offsetLocation(-left, -top);
            texture.dispatchTouchEvent(e);
        }
    }

    @Test
    public void rotationOverFifteenDegreesIsSent() throws Exception {
        MsgSessionState state = state();
        state.touchMode = true;
        View texture = open(state).findViewById(R.id.textureView);
        turn(texture, 100, 200, 0, 0);
        // The first step turns only 10 degrees; the peer receives the whole turn as -20 (within
        // 1).
        assertEquals(-20, peerGets(MsgRotateEvent.class).degrees, 1);
        // on a view 150 px right of and below the screen's corner, fingers well inside the screen
        turn(texture, 170, 170, 150, 150);
        assertEquals(-20, peerGets(MsgRotateEvent.class).degrees, 1);
    }

    @Test
    public void aSlideTapShowsThatSlide() throws Exception {
        MsgSessionState state = state();
        state.pptMode = true;
        state.slidePaths = new String[]{"file:///s1.png", "file:///s2.png", "file:///s3.png"};
        state.currentSlide = 1;
        View root = open(state);
        root.findViewById(R.id.pptControl).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView slides = (RecyclerView) fragment(PPTControllerFragment.class).getView();
        // Measuring and laying out a 1000x200 area makes the RecyclerView create its child rows;
        // without this, getChildAt would find none.
        slides.measure(0, 0);
        slides.layout(0, 0, 1000, 200);
        slides.getChildAt(2).performClick();
        // Child 2, the third slide, is sent as setSlide with value 3.
        assertEquals(3, command("setSlide").value);
    }

    @Test
    public void thePlayButtonPausesThePeersMedia() throws Exception {
        MsgSessionState state = state();
        state.hasMedia = true;
        // With media present and play enabled, a click on the play button must send pauseMedia.
        state.playEnabled = true;
        state.seekEnabled = true;
        state.mediaDuration = 60000;
        state.mediaPosition = 5000;
        View controller = open(state).findViewById(R.id.play);
        controller.performClick();
        command("pauseMedia");
    }

    @Test
    public void theDisplayDecodesThePeersStream() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        // The decoder collects each input buffer as one frame; 1 << 20 is a 1 MiB buffer size.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            frames.add(frame);
        }));
        // ScreenStream streams 320x192 video to the classroom host on AppGlobals.portMain, and
        // try-with-resources closes it after the test.
        try (ScreenStream peer = new ScreenStream(classroom.host, AppGlobals.portMain, 320, 192, 20)) {
            open(state());
            // the platform hands the view its surface
            fragment(DisplayFragment.class).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 192);
            await("frames reach the decoder", () -> frames.size() >= 2);
            assertEquals("SPS in front of the key frame", 0x67, frames.get(0)[4]);
            // back from another screen (settings, files), the picture goes on
            controller.pause();
            frames.clear();
            controller.resume();
            await("frames reach the decoder again", () -> frames.size() >= 2);
        }
    }

    @Test
    public void toolButtonsScreenshotAndPalette() throws Exception {
        View root = open(state());
        View brush = root.findViewById(R.id.brush);
        // A click sends toggleBrush and leaves the brush button activated.
        brush.performClick();
        command("toggleBrush");
        assertTrue(brush.isActivated());
        // A long click on the control-panel button sends MsgScreenshot.
        root.findViewById(R.id.controlPanel).performLongClick();
        peerGets(MsgScreenshot.class);

        // the platform hands the view its surface and a first frame: the floating tools appear
        DisplayFragment fragment = fragment(DisplayFragment.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        fragment.onSurfaceTextureAvailable(surface, 320, 192);
        fragment.onSurfaceTextureUpdated(surface);
        display.findViewById(R.id.palette).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup swatches = (ViewGroup) fragment(PaletteFragment.class).getView();
        // The fourth swatch sends setBrushColor with the fourth colour of brush_preset, so the
        // swatches follow the order of that array.
        swatches.getChildAt(3).performClick();
        int[] preset = display.getResources().getIntArray(R.array.brush_preset);
        assertEquals(preset[3], command("setBrushColor").value);
    }

    @Test
    public void sharingShowsTheGlobalToolsAndTheirBrushDrawsOverApps() throws Exception {
        MsgSessionState state = state();
        // Without a host no display opens; sharing instead adds global tool windows through the
        // WindowManager.
        state.host = null;
        state.sharing = true;
        classroom.teacher.send(state);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View[] tools = new View[1];
        await("the global tools show", () -> (tools[0] = window(windows, R.id.miracast)) != null);
        // The miracast button inside the tools window stays hidden.
        assertEquals(View.GONE, tools[0].findViewById(R.id.miracast).getVisibility());
        // The brush adds a window holding drawingView over other apps and hides itself.
        tools[0].findViewById(R.id.brush).performClick();
        assertNotNull("drawing over other apps", window(windows, R.id.drawingView));
        assertEquals(View.INVISIBLE, tools[0].findViewById(R.id.brush).getVisibility());
    }

    /**
     * Looks through every view the shadow WindowManager holds, returning the first window root
     * that contains the id, or null.
     */
    private static View window(WindowManager windows, int id) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(id) != null) return view;
        }
        return null;
    }
}
