/*
 * Wraps the Android 13 writeCharacteristic, which takes the value as an argument and returns an
 * int status instead of a boolean, in a class of its own.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Android 13's characteristic write, for BLEManager.write on Android 13 and later.
 */
public class GattCompat {
    /** A confirmed write (WRITE_TYPE_DEFAULT); gives back the write's status code. */
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
