/*
 * Builds a settings intent naming this app's package and starts it from the held activity.
 * getInstance makes a new wrapper on every call, so callers share no state.
 */
package am.doit.dohome.strip.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where permissions are granted.
 */
public class PermissionPageUtil {
    private final Activity mActivity;

    private PermissionPageUtil(Activity activity) {
        mActivity = activity;
    }

    public static PermissionPageUtil getInstance(Activity activity) {
        return new PermissionPageUtil(activity);
    }

    public void JumpPermissionPage() {
        // The package URI chooses whose details page opens, and here it is always this app's own.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mActivity.getPackageName(), null));
        mActivity.startActivity(intent);
    }
}
