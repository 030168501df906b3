/*
 * Resumes or fails a BLEManager connection that stalled on bonding. BleGattCallback registers it
 * when the device connects while bonding. The first bond broadcast for the same device that
 * settles to BONDED or NONE clears the wait and unregisters the receiver, then either continues
 * with the MTU request or reports connId 0.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnoto.device.BLEManager;

/**
 * Waits for the bond of a link's device: bonded, the set-up goes on; bond none, it has failed.
 */
public class BondStateReceiver extends BroadcastReceiver {
    private final BLEManager manager;
    private final BluetoothGatt gatt;

    public BondStateReceiver(BLEManager manager, BluetoothGatt gatt) {
        this.manager = manager;
        this.gatt = gatt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        // Broadcasts for another device, for interim states such as BONDING, or arriving after the
        // wait has ended are all ignored.
        if (!BLEManager.isWaitingForBond(manager) || !gatt.getDevice().equals(device)
                || (state != BluetoothDevice.BOND_BONDED && state != BluetoothDevice.BOND_NONE)) {
            return;
        }
        // The wait is cleared first, so a broadcast that is already queued finds it false and
        // returns, and only one outcome is acted on.
        BLEManager.setWaitingForBond(manager, false);
        BLEManager.invokeUnregisterBondReceiver(manager);
        if (state == BluetoothDevice.BOND_BONDED) {
            BleGattCallback.continueSetup(gatt);
        } else {
            manager.onConnect(BLEManager.getDeviceId(manager), 0, BluetoothGatt.GATT_FAILURE);
        }
    }
}
