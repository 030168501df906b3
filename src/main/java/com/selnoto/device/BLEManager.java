/*
 * Connects the native J2534 layer to one BLE peripheral. It checks runtime permissions, scans for
 * nearby devices, opens a GATT client and sends byte buffers to a write characteristic in
 * MTU-sized chunks, reporting results through native callbacks. The GATT callback and bond
 * receiver objects are built with this manager. The static accessors let other classes read and
 * set its private fields, including the lock and flags that write() waits on. write() blocks on
 * each chunk until the completion flag is set or five seconds pass, so it needs a connection and a
 * stored write characteristic first.
 */
package com.selnoto.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.BondStateReceiver;
import unnamed.BleGattCallback;
import unnamed.BleScanCallback;
import unnamed.GattCompat;
import unnamed.PermissionHelper;

/**
 * Permission lint is silenced for the whole class; bleOpen and scanForBleDevices check the grants
 * at runtime through hasBluetoothPermissions.
 */
@SuppressLint("MissingPermission")
public class BLEManager {

    private static final String TAG = "BLEManager";

    private static final UUID UUID_SERVICE       = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHR_RX        = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHR_TX        = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications on.
     */
    private static final UUID UUID_DESCRIPTOR    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Caller's id for the open device, stored by bleOpen and passed back in every onWrite report.
     */
    private int deviceId = 0;

    private boolean waitingForBond = false;

    /**
     * Starts at 23, the default BLE ATT MTU, until another value is stored through
     * setNegotiatedMtu.
     */
    private int negotiatedMtu = 23;

    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Static accessors take the manager explicitly so other classes can read and change its
     * private connection state.
     */
    public static BluetoothGattCharacteristic getWriteCharacteristic(BLEManager manager) {
        return manager.writeCharacteristic;
    }
    public static void setWriteCharacteristic(BLEManager manager, BluetoothGattCharacteristic characteristic) {
        manager.writeCharacteristic = characteristic;
    }

    public static BluetoothGattCharacteristic getNotifyCharacteristic(BLEManager manager) {
        return manager.notifyCharacteristic;
    }
    public static void setNotifyCharacteristic(BLEManager manager, BluetoothGattCharacteristic characteristic) {
        manager.notifyCharacteristic = characteristic;
    }

    public static int getDeviceId(BLEManager manager) {
        return manager.deviceId;
    }

    public static boolean isWaitingForBond(BLEManager manager) {
        return manager.waitingForBond;
    }
    public static void setWaitingForBond(BLEManager manager, boolean waiting) {
        manager.waitingForBond = waiting;
    }

    public static int getNegotiatedMtu(BLEManager manager) {
        return manager.negotiatedMtu;
    }
    public static void setNegotiatedMtu(BLEManager manager, int mtu) {
        manager.negotiatedMtu = mtu;
    }

    /**
     * Handshake for write(): the writer resets the flag and status under this lock and then waits
     * on it. The static setters below are how a completion result reaches the waiting writer.
     * Volatile keeps both fields visible across threads.
     */
    private final Object writeLock = new Object();
    private volatile boolean writeCompleted = false;
    private volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public static Object getWriteLock(BLEManager manager) { return manager.writeLock; }
    public static void markWriteCompleted(BLEManager manager) {
        manager.writeCompleted = true;
    }
    public static void setWriteStatus(BLEManager manager, int status) {
        manager.writeStatus = status;
    }

    public static boolean invokeEnableNotifications(BLEManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return manager.enableNotifications(gatt, characteristic);
    }

    public static UUID getServiceUuid() { return UUID_SERVICE; }
    public static UUID getChrRxUuid() { return UUID_CHR_RX; }
    public static UUID getChrTxUuid() { return UUID_CHR_TX; }

    private BroadcastReceiver bondReceiver;

    public static void invokeRegisterBondReceiver(BLEManager manager, BluetoothGatt gatt) {
        manager.registerBondReceiver(gatt);
    }
    public static void invokeUnregisterBondReceiver(BLEManager manager) {
        manager.unregisterBondReceiver();
    }

    /**
     * The adapter stays null when the Bluetooth service is unavailable; bleOpen and
     * scanForBleDevices then log and return without acting.
     */
    public BLEManager(Context context) {
        this.context = context;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = btManager != null ? btManager.getAdapter() : null;
    }

    /**
     * From Android 12 both the scan and connect permissions must be granted; on older releases
     * fine location alone is required.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionHelper.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && PermissionHelper.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionHelper.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private final BluetoothGattCallback gattCallback = new BleGattCallback(this);

    private void registerBondReceiver(BluetoothGatt gatt) {
        // Removing the old receiver first keeps at most one bond-state receiver registered at a
        // time.
        unregisterBondReceiver();
        bondReceiver = new BondStateReceiver(this, gatt);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, filter);
    }

    private void unregisterBondReceiver() {
        if (bondReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so the field is still cleared.
                context.unregisterReceiver(bondReceiver);
            } catch (IllegalArgumentException e) {
            }
            bondReceiver = null;
        }
    }

    /**
     * Returns false without writing anything if the characteristic cannot notify, local enabling
     * fails or the descriptor is missing. Otherwise the result says whether the descriptor write
     * was started, not whether the device accepted it.
     */
    private boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
        if ((chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {

            return false;
        }

        boolean ok = gatt.setCharacteristicNotification(chr, true);
        if (!ok) {
            return false;
        }

        BluetoothGattDescriptor desc = chr.getDescriptor(UUID_DESCRIPTOR);

        if (desc == null) {

            return false;
        }

        // Before Android 13 the value is staged on the descriptor and the call returns a boolean;
        // from Android 13 the value is passed directly and an int status code is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(desc);
        } else {
            return gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothGatt.GATT_SUCCESS;
        }
    }

    public void bleClose() {
        waitingForBond = false;
        unregisterBondReceiver();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    public void bleOpen(String address, int deviceId) {
        if (!hasBluetoothPermissions()) {
            Log.e(TAG, "Bluetooth permissions not granted, cannot connect");
            return;
        }

        if (bluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter is not available, cannot connect");
            return;
        }

        // Stored before connecting so reports for this connection carry the new id.
        this.deviceId = deviceId;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            Log.i(TAG, "Connect to BLE device " + device.getName());
            // A client left by an earlier open is released before it is replaced.
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            // autoConnect false asks for a direct connection attempt; progress arrives on the
            // shared gattCallback.
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        } else {
            Log.e(TAG, "BLE device not found.");
        }
    }

    /**
     * Blocks the caller for up to timeout milliseconds while results collect in devices, then
     * returns one entry per result as name, ";m" and address. A timeout of 0 makes Object.wait
     * wait until notified. A missing permission, adapter or scanner gives an empty array.
     */
    public String[] scanForBleDevices(long timeout) {
        if (!hasBluetoothPermissions()) {
            Log.e(TAG, "Bluetooth permissions not granted");
            return new String[0];
        }

        if (bluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter is not available");
            return new String[0];
        }

        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            Log.e(TAG, "Bluetooth LE Scanner is not available");
            return new String[0];
        }

        final List<ScanResult> devices = new ArrayList<>();
        final Object lock = new Object();

        BleScanCallback scanCallback = new BleScanCallback(lock, devices);

        // Classic discovery runs alongside an LE scan with no filters and default settings; both
        // are stopped after the wait.
        bluetoothAdapter.startDiscovery();
        bluetoothLeScanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);

        synchronized (lock) {
            try {
                // The wait ends early if something notifies lock; an interrupt also ends it, and
                // the results collected so far are still returned.
                lock.wait(timeout);
            } catch (InterruptedException e) {

            }
        }

        bluetoothLeScanner.stopScan(scanCallback);
        bluetoothAdapter.cancelDiscovery();

        String[] deviceNames = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            ScanResult sr = devices.get(i);
            String name = sr.getScanRecord() != null
                    ? sr.getScanRecord().getDeviceName()
                    : null;
            // The advertised name is preferred and the device's cached name is the fallback; if
            // both are null the entry reads "null;m" followed by the address.
            if (name == null) {
                name = sr.getDevice().getName();
            }
            deviceNames[i] = name + ";m" + sr.getDevice().getAddress();
        }

        return deviceNames;
    }

    /**
     * Splits data into chunks and sends them one at a time, waiting for each to finish before
     * starting the next. Every path ends with exactly one onWrite call. It reports failure when
     * not connected, or the failing status at the first chunk that cannot start, times out or
     * reports an error; otherwise it reports success. An empty array sends nothing and reports
     * success.
     */
    public void write(byte[] data) {
        if (writeCharacteristic == null || bluetoothGatt == null) {
            Log.e(TAG, "Cannot write: not connected");
            onWrite(deviceId, BluetoothGatt.GATT_FAILURE);
            return;
        }

        if (bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.e(TAG, "Device is not bonded!");

        }

        // The ATT header takes 3 bytes of each packet.
        int attOverhead = 3;
        // Payload per packet is the MTU less the header, clamped to 20..512. For example, MTU 23
        // gives 20, MTU 247 gives 244, and MTU 517 gives 514, cut to 512. With 20-byte chunks a
        // 50-byte buffer goes out as 20, 20 and 10 bytes.
        int chunkSize = negotiatedMtu - attOverhead;

        if (chunkSize > 512) {
            chunkSize = 512;
        }

        if (chunkSize < 20) {
            chunkSize = 20;
        }

        int offset = 0;
        while (offset < data.length) {
            int remaining = data.length - offset;
            int toSend = Math.min(remaining, chunkSize);
            byte[] chunk = new byte[toSend];
            System.arraycopy(data, offset, chunk, 0, toSend);

            synchronized (writeLock) {
                // Reset before starting the write so a completion left from the previous chunk
                // cannot satisfy this wait.
                writeCompleted = false;
                writeStatus = BluetoothGatt.GATT_SUCCESS;

                int status;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        status = GattCompat.writeCharacteristic(bluetoothGatt, writeCharacteristic, chunk);
                    } else {
                        writeCharacteristic.setValue(chunk);
                        boolean queued = bluetoothGatt.writeCharacteristic(writeCharacteristic);
                        status = queued ? BluetoothGatt.GATT_SUCCESS
                                        : BluetoothGatt.GATT_FAILURE;
                    }
                } catch (IllegalArgumentException e) {

                    // An IllegalArgumentException from the write call ends the whole transfer as a
                    // failure.
                    Log.e(TAG, "Write rejected: chunk " + toSend
                            + " bytes at offset " + offset + "/" + data.length
                            + " mtu=" + negotiatedMtu + ": " + e.getMessage());
                    onWrite(deviceId, BluetoothGatt.GATT_FAILURE);
                    return;
                }

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Failed to initiate write at offset " + offset
                            + "/" + data.length);
                    onWrite(deviceId, status);
                    return;
                }

                // Wait up to 5 seconds for the write callback.
                long deadline = System.currentTimeMillis() + 5000;
                try {
                    // The remaining time is recomputed on each wakeup so spurious or unrelated
                    // notifies do not extend the five-second limit. Stopping at zero matters
                    // because wait(0) would block with no limit.
                    while (!writeCompleted) {
                        long timeLeft = deadline - System.currentTimeMillis();
                        if (timeLeft <= 0) break;
                        writeLock.wait(timeLeft);
                    }
                } catch (InterruptedException ignored) {
                }

                if (!writeCompleted) {

                    Log.e(TAG, "Write timeout at offset " + offset + "/" + data.length);
                    onWrite(deviceId, BluetoothGatt.GATT_FAILURE);
                    return;
                }

                if (writeStatus != BluetoothGatt.GATT_SUCCESS) {

                    Log.e(TAG, "Write failed at offset " + offset
                            + "/" + data.length + " status: " + writeStatus);
                    onWrite(deviceId, writeStatus);
                    return;
                }
            }

            offset += toSend;
        }

        onWrite(deviceId, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Implemented in the native library; onWrite reports the outcome of each write() call with the
     * stored device id.
     */
    public native void onConnect(int deviceId, int connId, int mode);
    public native void onRead(int deviceId, int length, byte[] data);
    public native void onWrite(int deviceId, int status);
}
