package am.doit.dohome.strip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launchWithTwoStripsEndsOnMainScreenShowingTheDefaultGroup() {
        BTControlActivity main = Host.launch("C4:4F:33:00:00:01", "C4:4F:33:00:00:02");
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
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle(0);
        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        Host.run(6000);
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; )
            assertTrue(started.getComponent() == null);
    }
}
