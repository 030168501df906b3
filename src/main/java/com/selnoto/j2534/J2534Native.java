package com.selnoto.j2534;

/**
 * Abstract only to hold libj2534's static native entry points.
 */
public abstract class J2534Native {

    // setup Android application's BLE context to J2534 lib
    public static native void setAndroidBleContext(Object manager);

    // clear the Android BLE context in the J2534 lib
    public static native void clearAndroidBleContext();
}
