/*
 * Tests the splash screen's paths to the main screen. Host.start prepares the app with the given
 * devices. laterStart also marks the first run as done, grants fine location and sets the GPS
 * provider on or off before building SplashActivity. The tests check that two strips give the main
 * screen a title with a count of 2, and that refusing location finishes the splash without
 * starting any component. They also check that returning from location settings starts exactly one
 * main screen and that the main screen receives the scaned extra. The last test checks that a
 * music load reported from another thread before setup does not throw.
 */
package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.SplashActivity;
import am.doit.dohome.strip.Utils.MySpUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launchWithTwoStripsEndsOnMainScreenShowingTheDefaultGroup() {
        BTControlActivity main = Host.launch("C4:4F:33:00:00:01", "C4:4F:33:00:00:02");
        // The title is the my_devices text followed by the device count in brackets, here (2).
        assertEquals(main.getString(R.string.my_devices) + "(2)",
                ((TextView) main.findViewById(R.id.bt_topbar_title)).getText().toString());
    }

    @Test
    public void refusingLocationLeavesWithoutOpeningTheMainScreen() {
        Host.start("C4:4F:33:00:00:01");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        // Marks that a rationale may still be shown, then answers the last permission request with
        // a denial.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle(0);
        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        // Runs 6 s of scheduled work after the splash is destroyed. Every Intent started
        // afterwards must have no component, so no explicit screen, including the main screen, is
        // opened.
        Host.run(6000);
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; )
            assertTrue(started.getComponent() == null);
    }

    /** A later start (no notice), with the location permission granted and location on or off. */
    private static ActivityController<SplashActivity> laterStart(boolean locationOn) {
        Application app = Host.start("C4:4F:33:00:00:01");
        MySpUtils.saveFirstRun(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void returningFromTheLocationSettingsOpensOneMainScreen() {
        ActivityController<SplashActivity> controller = laterStart(false);
        SplashActivity splash = controller.get();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // With location off, the splash opens the location settings for a result with request code
        // 1.
        assertEquals(1, settings.requestCode);
        // Stopping, turning GPS on, delivering the result and then restarting copies a return from
        // the settings screen. Both the result and the resume happen before the 7 s run.
        controller.pause().stop();
        shadowOf((LocationManager) splash.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        Host.run(7000);
        int mains = 0;
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; )
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BTControlActivity.class.getName())) mains++;
        // Counting every started main screen, rather than looking for just one, catches a second
        // start.
        assertEquals(1, mains);
    }

    @Test
    public void theMainScreenGetsTheResultOfTheScanThatTheSplashWaitedFor() {
        SplashActivity splash = laterStart(true).get();
        splash.onLoadMusicComplish(new ArrayList<>()); // the music is loaded before the scan ends
        Intent[] main = new Intent[1];
        // Waits until the splash starts its next screen.
        Host.until(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(BTControlActivity.class.getName(), main[0].getComponent().getClassName());
        // The main screen is told that the scan has already finished, through the scaned extra.
        assertTrue(main[0].getBooleanExtra("scaned", false));
    }

    @Test
    public void aMusicLoadReportedOnTheLoaderThreadBeforeAnythingIsArmedDoesNotFail() throws Exception {
        Host.start("C4:4F:33:00:00:01");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get(); // the notice is showing
        Throwable[] thrown = new Throwable[1];
        Thread loader = new Thread(() -> splash.onLoadMusicComplish(new ArrayList<>()));
        // Any exception on the loader thread is caught here. join then makes sure the thread has
        // finished before the test checks that nothing was thrown.
        loader.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        loader.start();
        loader.join();
        assertNull(thrown[0]);
    }
}
