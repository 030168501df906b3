/*
 * Asks for ACCESS_FINE_LOCATION under request code 24 whichever button triggers the listener; the
 * answer reaches SplashActivity's onRequestPermissionsResult with that code.
 */
package unnamed;

import android.Manifest;
import android.content.DialogInterface;

import com.selnoto.scandoc.SplashActivity;

/**
 * OK of the location explanation below Android 12: asks for fine location with request 24.
 */
public class ScanPermissionListener implements DialogInterface.OnClickListener {
    private final SplashActivity activity;

    public ScanPermissionListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 24);
    }
}
