/* Stand-in for libj2534.so, the maker's J2534 pass-thru library (a binary that can't be had). It
 * keeps the BLE manager that the app registers and prints the calls that the real library would
 * act on; the real library drives the adapter. */
#include <jni.h>
#include <stdio.h>

static jobject manager;

JNIEXPORT void JNICALL Java_com_selnoto_j2534_J2534Native_setAndroidBleContext(JNIEnv *env, jclass cls, jobject m) {
    if (manager) (*env)->DeleteGlobalRef(env, manager);
    manager = (*env)->NewGlobalRef(env, m);
}

JNIEXPORT void JNICALL Java_com_selnoto_j2534_J2534Native_clearAndroidBleContext(JNIEnv *env, jclass cls) {
    if (manager) (*env)->DeleteGlobalRef(env, manager);
    manager = NULL;
}

JNIEXPORT void JNICALL Java_com_selnoto_device_BLEManager_onConnect(JNIEnv *env, jobject self, jint deviceId, jint connId, jint mode) {
    fprintf(stderr, "j2534: onConnect device=%d conn=%d mode=%d\n", deviceId, connId, mode);
}

JNIEXPORT void JNICALL Java_com_selnoto_device_BLEManager_onRead(JNIEnv *env, jobject self, jint deviceId, jint length, jbyteArray data) {
    fprintf(stderr, "j2534: onRead device=%d length=%d\n", deviceId, length);
}

JNIEXPORT void JNICALL Java_com_selnoto_device_BLEManager_onWrite(JNIEnv *env, jobject self, jint deviceId, jint status) {
    fprintf(stderr, "j2534: onWrite device=%d status=%d\n", deviceId, status);
}
