/*
 * Robolectric tests of BLEManager and its callbacks on shadowed Bluetooth. NativeSide subclasses
 * the manager in place of the native library and records each onConnect, onRead and onWrite as a
 * string. The helpers grant the Bluetooth permissions, build the peer's GATT service and drive a
 * connection through the shadow GATT so the whole set-up chain runs before the next line. Each
 * test then checks the recorded calls and the manager's state through its static accessors.
 */
package com.selnoto.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selnoto.j2534.J2534Init;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Every test connects to this one address, so the helpers and broadcasts all refer to the same
     * remote device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /** Stands where the native library stands: records what BLEManager tells it. */
    static class NativeSide extends BLEManager {
        /**
         * Recorded in call order as space-separated lines; "connect 7 1 0" means device 7 is ready
         * with mode 0.
         */
        final List<String> calls = new ArrayList<>();

        NativeSide(Context context) {
            super(context);
        }

        @Override
        public void onConnect(int deviceId, int connId, int mode) {
            calls.add("connect " + deviceId + " " + connId + " " + mode);
        }

        @Override
        public void onRead(int deviceId, int length, byte[] data) {
            // The payload is turned into text with the default charset, so tests can compare
            // readable bytes.
            calls.add("read " + deviceId + " " + length + " " + new String(data));
        }

        @Override
        public void onWrite(int deviceId, int status) {
            // The write test expects exactly one such line per write call, whatever the number of
            // chunks.
            calls.add("write " + deviceId + " " + status);
        }
    }

    private NativeSide granted() {
        // Granted before construction. Tests that build NativeSide directly run without these
        // permissions, so their scan finds nothing and their write fails.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return new NativeSide(app);
    }

    /** The peer's service FFF0, with FFF1 (notify, with its CCCD) and FFF2 (write). */
    private static BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // FFF1 is notify-only and carries the CCCD, whose write through onDescriptorWrite
        // completes the set-up.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLEManager.getChrRxUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        // FFF2 takes the writes; a service missing either characteristic fails discovery.
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEManager.getChrTxUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Opens device 7 to a peer with the given service; the link comes up unless it is bonding. */
    private BluetoothGatt open(NativeSide manager, UUID serviceUuid, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The bond state is set before bleOpen, so the connect callback sees it.
        shadowOf(device).setBondState(bondState);
        manager.bleOpen(ADDRESS, 7);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last entry is the GATT that bleOpen has just created.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = service(serviceUuid);
        // Service and notification permission must be in place before notifyConnection, because
        // the connection runs the whole chain at once: MTU, discovery, notification enable and
        // descriptor write.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(BLEManager.getChrRxUuid()));
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private boolean bondReceiverRegistered() {
        // Looks for any registered receiver whose filter has the bond-change action, which is how
        // BondStateReceiver shows up.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Test
    public void initRegistersTheManagerOnceAndCleanupUnregistersIt() throws Exception {
        // bleManager is private to J2534Init, so it is read through reflection.
        Field registered = J2534Init.class.getDeclaredField("bleManager");
        registered.setAccessible(true);
        // Calling cleanup first gives a known empty start, whatever earlier code left behind.
        J2534Init.cleanup();
        J2534Init.init(app);
        Object manager = registered.get(null);
        assertNotNull(manager);
        // A second init must keep the same manager, not replace it.
        J2534Init.init(app);
        assertSame(manager, registered.get(null));
        J2534Init.cleanup();
        assertNull(registered.get(null));
    }

    @Test
    public void scanListsEachAdvertiserOnceByNameAndAddress() {
        // Without permissions the scan returns an empty array instead of failing.
        assertEquals(0, new NativeSide(app).scanForBleDevices(10).length);

        NativeSide manager = granted();
        BluetoothDevice named = adapter.getRemoteDevice("00:00:00:00:00:01");
        BluetoothDevice plain = adapter.getRemoteDevice("00:00:00:00:00:02");
        shadowOf(plain).setName("Adapter2");
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{5, 0x09, 'O', 'B', 'D', '1'});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(named, record, -50, 0));
        // A second result for the same device, with another signal and timestamp, must collapse
        // into one entry.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(named, record, -40, 1));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(plain, null, -60, 2));

        // Each entry is the name, then ";m", then the address. A device without a scan record is
        // listed by the device's own name, as Adapter2 shows.
        String[] found = manager.scanForBleDevices(50);
        // Sorted because the order of the scan's results isn't fixed.
        Arrays.sort(found);
        assertArrayEquals(new String[]{"Adapter2;m00:00:00:00:00:02", "OBD1;m00:00:00:00:00:01"}, found);
    }

    @Test
    public void connectReadiesTheLinkAndReportsItsLoss() {
        NativeSide manager = granted();
        BluetoothGatt gatt = open(manager, BLEManager.getServiceUuid(), BluetoothDevice.BOND_NONE);
        // A device that isn't bonding runs straight through to one ready report, with mode 0, and
        // the full 247 MTU.
        assertEquals(List.of("connect 7 1 0"), manager.calls);
        assertEquals(247, BLEManager.getNegotiatedMtu(manager));
        assertNotNull(BLEManager.getWriteCharacteristic(manager));

        // A disconnect reports connId 0 with status 0 and clears the write characteristic.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(List.of("connect 7 1 0", "connect 7 0 0"), manager.calls);
        assertNull(BLEManager.getWriteCharacteristic(manager));
    }

    @Test
    public void aBondingDeviceIsWaitedFor() {
        NativeSide manager = granted();
        open(manager, BLEManager.getServiceUuid(), BluetoothDevice.BOND_BONDING);
        // Nothing is reported while the device bonds, and the bond receiver is waiting.
        assertTrue(manager.calls.isEmpty());
        assertTrue(bondReceiverRegistered());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // Broadcasts are delivered on the main looper, which must idle before the receiver has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        // Once BONDED arrives, the set-up resumes, reports ready once and drops its receiver.
        assertEquals(List.of("connect 7 1 0"), manager.calls);
        assertFalse(bondReceiverRegistered());
    }

    @Test
    public void aPeerWithoutTheServiceFailsTheSetUp() {
        NativeSide manager = granted();
        // A peer offering only a different service makes onServicesDiscovered report failure.
        open(manager, UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothDevice.BOND_NONE);
        assertEquals(List.of("connect 7 0 " + BluetoothGatt.GATT_FAILURE), manager.calls);
    }

    @Test
    public void writeSendsConfirmedMtuSizedChunksAndReportsOnce() {
        // An unopened manager without permissions reports device id 0 and GATT_FAILURE, and sends
        // nothing.
        assertWrite(new NativeSide(app), null, 0, List.of(), "write 0 " + BluetoothGatt.GATT_FAILURE);
        // At MTU 23 a chunk holds 20 bytes, so 45 bytes go out as 20, 20 and 5, with one success
        // report.
        assertWrite(granted(), BLEManager.getServiceUuid(), 0, List.of(20, 20, 5), "write 7 0");
        // When the second chunk is refused the write stops there: two chunks are sent and the
        // refusal is reported once.
        assertWrite(granted(), BLEManager.getServiceUuid(), 2, List.of(20, 20), "write 7 " + BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
    }

    /** Writes 45 bytes at the default MTU to a peer that refuses chunk number refuse (0: none). */
    private void assertWrite(NativeSide manager, UUID serviceUuid, int refuse, List<Integer> chunks, String reported) {
        List<Integer> sent = new ArrayList<>();
        if (serviceUuid != null) {
            BluetoothGatt gatt = open(manager, serviceUuid, BluetoothDevice.BOND_NONE);
            // Forces the default MTU so that the chunk sizes don't depend on the negotiated 247.
            BLEManager.setNegotiatedMtu(manager, 23);
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Wraps the app's callback to log each chunk's size and, on chunk number refuse, to
            // swap in a refusal status before passing it on.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    sent.add(c.getValue().length);
                    app.onCharacteristicWrite(g, c, sent.size() == refuse ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status);
                }
            });
            // Drops the ready report left by open, so only the write's own report is compared.
            manager.calls.clear();
        }
        // 45 bytes is more than two 20-byte chunks, so the last chunk is a short one.
        manager.write(new byte[45]);
        assertEquals(chunks, sent);
        assertEquals(List.of(reported), manager.calls);
    }

    @Test
    public void notificationsOfFff1AreRead() {
        NativeSide manager = granted();
        BluetoothGatt gatt = open(manager, BLEManager.getServiceUuid(), BluetoothDevice.BOND_NONE);
        // Calls the three-argument onCharacteristicChanged directly, as a peer's notification
        // would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                BLEManager.getNotifyCharacteristic(manager), "41 0C".getBytes());
        // Index 1 follows the ready report; the five bytes come back with their length.
        assertEquals("read 7 5 41 0C", manager.calls.get(1));
    }

    @Test
    public void closeDisconnectsAndDropsTheBondReceiver() {
        NativeSide manager = granted();
        BluetoothGatt gatt = open(manager, BLEManager.getServiceUuid(), BluetoothDevice.BOND_BONDING);
        // Closing while the device is still bonding must disconnect and close the GATT and also
        // remove the bond receiver.
        manager.bleClose();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(bondReceiverRegistered());
    }
}
