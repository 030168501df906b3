/*
 * Drives a BLEManager connection through a chain of set-up steps, each GATT callback starting the
 * next: connection, an optional wait for bonding that BondStateReceiver ends, the MTU request,
 * service discovery, and then enabling notifications, whose descriptor write completes the chain.
 * All link state lives in BLEManager and is reached through its static accessors; this class only
 * sets that state and reports outcomes through onConnect. Writes are synchronised with
 * BLEManager.write through the manager's write lock, and notifications on FFF1 are forwarded to
 * onRead.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.selnoto.device.BLEManager;

/**
 * The course of a BLEManager link: connected, bonded if the device is bonding, a larger MTU,
 * service FFF0 with FFF2 (write) and FFF1 (notify), notifications on; then it is ready.
 * onConnect(deviceId, connId, mode) tells the native side: connId 1 when the link is ready, 0 when
 * it is lost or its set-up failed; mode is the GATT status of the step that decided it
 * (GATT_FAILURE where that step has none).
 */
@SuppressLint("MissingPermission")
public class BleGattCallback extends BluetoothGattCallback {
    /** The MTU asked for once connected: 244 bytes a write chunk. */
    public static final int REQUESTED_MTU = 247;

    private final BLEManager manager;

    /** Must not read the manager's state: BLEManager makes this before its constructor runs. */
    public BleGattCallback(BLEManager manager) {
        this.manager = manager;
    }

    /** Goes on with a connected (and, if it was bonding, bonded) link. */
    public static void continueSetup(BluetoothGatt gatt) {
        // Both the connected path and BondStateReceiver come through here, so the MTU request is
        // always the first step once the link, and any bond, is up.
        gatt.requestMtu(REQUESTED_MTU);
    }

    /**
     * Every outcome is reported under the manager's current device id.
     */
    private void report(int connId, int mode) {
        manager.onConnect(BLEManager.getDeviceId(manager), connId, mode);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // While the device is bonding, no MTU request is made. BondStateReceiver later either
            // resumes through continueSetup or reports failure once the bond settles.
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                BLEManager.setWaitingForBond(manager, true);
                BLEManager.invokeRegisterBondReceiver(manager, gatt);
            } else {
                continueSetup(gatt);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect clears the bond wait and both characteristics before reporting, so the
            // manager keeps nothing of the lost link. The status passes through as mode, as in
            // BleTest's "connect 7 0 0" for a clean disconnect.
            BLEManager.invokeUnregisterBondReceiver(manager);
            BLEManager.setWaitingForBond(manager, false);
            BLEManager.setWriteCharacteristic(manager, null);
            BLEManager.setNotifyCharacteristic(manager, null);
            report(0, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A failed MTU exchange leaves the manager's MTU as it was, and discovery goes ahead
        // either way.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BLEManager.setNegotiatedMtu(manager, mtu);
        }
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A peer without FFF0 gives a null service. Both characteristics must then be found, or
        // the set-up is reported as failed.
        BluetoothGattService service = gatt.getService(BLEManager.getServiceUuid());
        BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(BLEManager.getChrTxUuid());
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(BLEManager.getChrRxUuid());
        if (tx == null || rx == null) {
            // A discovery that succeeded but lacks the service still needs a failure code, so
            // GATT_SUCCESS becomes GATT_FAILURE and any other status is passed on. BleTest's peer
            // with a different service gets mode GATT_FAILURE this way.
            report(0, status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
            return;
        }
        // Both characteristics are stored before notifications are enabled; a disconnect clears
        // them again.
        BLEManager.setWriteCharacteristic(manager, tx);
        BLEManager.setNotifyCharacteristic(manager, rx);
        // When enabling fails at once, the failure is reported here, since otherwise
        // onDescriptorWrite is the step that reports.
        if (!BLEManager.invokeEnableNotifications(manager, gatt, rx)) {
            report(0, BluetoothGatt.GATT_FAILURE);
        }
    }

    /** The CCCD write of FFF1 is the last step of the set-up. */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A successful CCCD write reports connId 1 with mode GATT_SUCCESS (0), which BleTest sees
        // as "connect 7 1 0"; a failed one reports 0 with its status.
        report(status == BluetoothGatt.GATT_SUCCESS ? 1 : 0, status);
    }

    /** write() waits on writeLock for this: status first, then completion, then the notify. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Holding the lock across all three steps means a waiting writer never wakes to see the
        // completed mark paired with a stale status.
        Object writeLock = BLEManager.getWriteLock(manager);
        synchronized (writeLock) {
            BLEManager.setWriteStatus(manager, status);
            BLEManager.markWriteCompleted(manager);
            writeLock.notifyAll();
        }
    }

    /** Before Android 13. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Routes the older callback into the three-argument form, taking the value from the
        // characteristic itself.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Only FFF1 is passed up, with its length and raw bytes; BleTest's 5-byte notification
        // arrives as "read 7 5 ...".
        if (BLEManager.getChrRxUuid().equals(characteristic.getUuid())) {
            manager.onRead(BLEManager.getDeviceId(manager), value.length, value);
        }
    }
}
