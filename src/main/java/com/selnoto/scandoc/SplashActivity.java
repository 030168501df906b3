/*
 * Startup gate that collects permissions and then starts the library. On API 29 and below it first
 * requests storage write access (code 23); next it requests Bluetooth scan access (code 24); then
 * it sets the library paths, initializes J2534 and starts Sdlibrary. After that it opens
 * MainActivity and finishes itself. Each stage runs either directly from onCreate or from
 * onRequestPermissionsResult, depending on whether the permission was already held.
 */
package com.selnoto.scandoc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.selnoto.j2534.J2534Init;

import java.util.Locale;

import unnamed.BaseActivity;
import unnamed.DialogClickListener;
import unnamed.PermissionHelper;
import unnamed.ScanPermissionListener;

public class SplashActivity extends BaseActivity {
    public static final int NO_REQUEST = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 30 and up the storage step is skipped entirely and only the Bluetooth check runs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Если нет — запрашиваем разрешение
            PermissionHelper.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    23
            );
        } else {
            if (!hasScanPermission()) {
                requestScanPermission();
            } else {
                initializeAndStart();
            }
        }
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 23) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение получено
                if (!hasScanPermission()) {
                    requestScanPermission();
                } else {
                    initializeAndStart();
                }
            } else {
                // Разрешение не выдано
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog can't be cancelled, so its button is the only way out.
                builder.setTitle("Warning!")
                        .setMessage("To run the program, you need to allow access to the disk.")
                        .setCancelable(false)
                        .setNegativeButton("Ok",
                                new DialogClickListener(3));
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else
            if (requestCode == 24) {
                initializeAndStart();
            }
    }


    /**
     * The base path is the internal files dir, unless external storage is mounted writable. For
     * example, MEDIA_MOUNTED_READ_ONLY counts as available but not writable, so it keeps the
     * internal path.
     */
    public final void initializeAndStart() {
        GlobalState globalState = (GlobalState) getApplicationContext();
        String strBasePath = globalState.getFilesDir().getPath();

        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            strBasePath = globalState.getExternalFilesDir(null).getPath();
        }

        Log.i("###", "BasePath: " + strBasePath);

        // The paths are set before StartSDLibrary so the library has them when it starts.
        globalState.AndroidBase(strBasePath);
        // Points the library at the shared Documents folder tree on primary storage.
        globalState.AndroidStorage("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        J2534Init.init(getApplicationContext());
        try {
            globalState.StartSDLibrary();
            Log.i("###", "StartSDLibrary OK");
        } catch (Exception ex) {
            Log.e("###", "StartSDLibrary FAILED", ex);
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack.
        finish();
    }

    /**
     * API 31 and up needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need
     * ACCESS_FINE_LOCATION instead.
     */
    public final boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    PermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // старые API — нужно разрешение на местоположение
            return PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * API 31 and up requests the permissions directly with code 24. Older versions first show a
     * non-cancellable explanation dialog whose OK button is handled by ScanPermissionListener.
     */
    public final void requestScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}, 24);
        } else {
            String title, message;

            // Russian, German and Greek get translated text; every other language falls back to
            // English.
            String lang = Locale.getDefault().getLanguage();
            switch (lang) {
                case "ru":
                    title = "Разрешение на местоположение";
                    message = "Для поиска BLE-устройств (Bluetooth Low Energy) Android требует разрешение на определение местоположения. Приложение не отслеживает ваше местоположение.";
                    break;

                case "de":
                    title = "Standortberechtigung";
                    message = "Für die Suche nach BLE-Geräten (Bluetooth Low Energy) benötigt Android die Standortberechtigung. Die App verfolgt Ihren Standort nicht.";
                    break;

                case "el":
                    title = "Άδεια τοποθεσίας";
                    message = "Για την αναζήτηση συσκευών BLE (Bluetooth Low Energy) το Android απαιτεί άδεια τοποθεσίας. Η εφαρμογή δεν παρακολουθεί την τοποθεσία σας.";
                    break;

                default:
                    title = "Location Permission";
                    message = "Android requires location permission to scan for BLE devices (Bluetooth Low Energy). The app does not track your location.";
                    break;
            }

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new ScanPermissionListener(this))
                    .show();
        }
    }
}
