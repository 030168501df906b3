/*
 * Loads the native j2534 library, creates a BLEManager from the given context and hands it to the
 * native layer. cleanup clears that native reference and lets init run again.
 */
package com.selnoto.j2534;

import android.content.Context;
import android.util.Log;

import com.selnoto.device.BLEManager;

/**
 * J2534 jni lib initialization & cleanup managements.
 * */
public class J2534Init {

    private static BLEManager bleManager;

    private static boolean initialized = false;

    public static void init(Context applicationContext) {
        // Repeated calls are ignored until cleanup resets the flag.
        if (initialized) {
            return;
        }
        System.loadLibrary("j2534");

        Log.i("J2534Init", "libj2534.so loaded");

        bleManager = new BLEManager(applicationContext);

        J2534Native.setAndroidBleContext(bleManager);

        initialized = true;
        Log.i("J2534Init", "BLE context set");
    }

    public static void cleanup() {
        if (!initialized) return;

        J2534Native.clearAndroidBleContext();
        bleManager = null;
        initialized = false;

        Log.i("J2534Init", "cleanup done");
    }
}
