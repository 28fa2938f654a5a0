/*
 * Tests that FileOpener hands an APK to the system helper's installer screen, and that the install
 * and uninstall screens ask the helper to act and then close with a toast. setUp makes binding to
 * the helper's service component return the binder of a SystemControlService created in-process,
 * so calls land in its static calls list. The calls are then compared as text.
 */
package com.rentevio.smartclass.student.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.core.system.SystemControlService;
import com.rentevio.smartclass.student.ClassroomFixture;
import com.rentevio.smartclass.student.api.FileOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * FileOpener hands an APK to the helper's installer; the install and uninstall screens go through the
 * system helper, bound while in class, and close on its package broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        // Intent naming the helper's service component; bindService with it is answered with the
        // in-process service's binder.
        Intent helper = new Intent().setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(helper, helper.getComponent(),
                Robolectric.buildService(SystemControlService.class).create().get().onBind(helper));
        // calls is static and outlives each test, so it is cleared before the test's own calls are
        // recorded.
        SystemControlService.calls.clear();
        classroom = new ClassroomFixture().joinClass();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    private void assertClosedWith(Activity screen, int message) {
        // Polls until the screen finishes; the latest toast must then be the given message.
        ClassroomFixture.await("screen closed", screen::isFinishing);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installsThroughTheHelperAndClosesOnPackageAdded() {
        String apk = new File(getClass().getResource("/pushed.apk").getPath()).getAbsolutePath();
        FileOpener.openFile(app, new File(apk));
        Intent handed = shadowOf(app).getNextStartedActivity();
        // The APK is handed to the helper package's installer screen, not opened by this app.
        assertEquals("com.rentevio.core.system/.PackageInstallerActivity", handed.getComponent().flattenToShortString());
        // The handed intent targets another package, so this app's PackageInstallerActivity is
        // built from its data with ACTION_VIEW.
        Activity screen = Robolectric.buildActivity(PackageInstallerActivity.class,
                new Intent(Intent.ACTION_VIEW, handed.getData())).setup().get();
        assertClosedWith(screen, R.string.install_success);
        // Exactly one call, carrying the APK's absolute path.
        assertEquals("[installApp(" + apk + ")]", SystemControlService.calls.toString());
    }

    @Test
    public void uninstallsThroughTheHelperAndClosesOnPackageRemoved() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.pushed";
        // The package must be known to the package manager before the uninstall screen looks for
        // it.
        shadowOf(app.getPackageManager()).installPackage(installed);
        Activity screen = Robolectric.buildActivity(UninstallerActivity.class,
                new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.example.pushed"))).setup().get();
        assertClosedWith(screen, R.string.uninstall_success);
        assertEquals("[uninstallApp(com.example.pushed)]", SystemControlService.calls.toString());
    }
}
