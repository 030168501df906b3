/*
 * Gathers scan results for BLEManager.scanForBleDevices, which shares the lock and the list with
 * this callback. Results are deduplicated by device address while the lock is held, and a scan
 * failure notifies the lock so the scan returns without waiting out its time.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Collects each device that BLEManager.scanForBleDevices finds once, by address; a failed scan
 * wakes the scan at once.
 */
public class BleScanCallback extends ScanCallback {
    private final Object lock;
    private final List<ScanResult> devices;

    public BleScanCallback(Object lock, List<ScanResult> devices) {
        this.lock = lock;
        this.devices = devices;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        synchronized (lock) {
            String address = result.getDevice().getAddress();
            for (ScanResult known : devices) {
                // The first result for an address is kept, and later ones are dropped even when
                // their signal is stronger, as with BleTest's two results of -50 and -40.
                if (known.getDevice().getAddress().equals(address)) return;
            }
            devices.add(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
