/*
 * Thin static wrappers over the Context and Activity runtime permission calls. The answer to a
 * request arrives later in that activity's onRequestPermissionsResult, under the request code
 * given here.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission calls shared by the screens, GlobalState and BLEManager.
 */
public class PermissionHelper {
    /** PERMISSION_GRANTED or PERMISSION_DENIED, as the context itself answers. */
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
