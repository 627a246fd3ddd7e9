/*
 * Shows how an app wires up BroadcastScaleManager, in one Robolectric test that prints instead of
 * asserting. The scan listener connects each scale as soon as it appears, so the first
 * advertisement from each address makes it appear and the later ones are handled as data.
 * Body-scale packets are built in the QN-S3 layout, and each is followed by a print of what the
 * phone is advertising. Kitchen packets use the bare one-way layout, and a final five-second idle
 * lets delayed work run.
 */
package com.dravanex.broadcastscale.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.utils.BleUtils;
import com.dravanex.blecenter.utils.DeviceTypeCheckUtil;
import com.dravanex.broadcastscale.BroadcastScaleManager;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleDataListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleEventListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleStatusListener;
import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * What an app does with the library: the manager, listeners that print what they receive, the
 * scan, and a connect for each scale that appears. The scales are devices, so this example plays
 * two of them under Robolectric, a two-way QN-S3 body scale and a one-way kitchen scale, by handing
 * advertisements built from bytes to the scan callback. Run it with
 * {@code mvn -q test -Dtest=BroadcastScaleExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleExample {

    /**
     * Each scale gets its own address, so getRemoteDevice gives two separate devices.
     */
    private static final String BODY_MAC = "11:22:33:44:55:66";
    private static final String KITCHEN_MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and the Bluetooth that the phone would give the app.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        // The app's part.
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(app);
        // Connects from inside the appear callback, with no operation, as an app would.
        manager.setBroadcastScaleScanListener(device -> {
            System.out.println("appeared:    " + device);
            manager.connect(device, null);
        });
        manager.setBroadcastScaleStatusListener(new BroadcastScaleStatusListener() {
            public void onConnected(BroadcastScaleDevice device) {
                System.out.println("connected:   " + device.getMac());
            }

            public void onDisconnected(BroadcastScaleDevice device) {
                System.out.println("disconnected: " + device.getMac());
            }

            public void onConnectFail(BroadcastScaleDevice device) {
                System.out.println("connect failed: " + device.getMac());
            }

            // Left empty, so the example prints nothing for the interact result.
            public void onDeviceAllowInteract(LibResponse response, BroadcastScaleDevice device) {
            }
        });
        manager.setBroadcastScaleDataListener(new BroadcastScaleDataListener() {
            public void onGetRealTimeData(BroadcastScaleData data, BroadcastScaleDevice device) {
                System.out.println("real time:   " + data);
            }

            public void onGetMeasureEndData(BroadcastScaleData data, BroadcastScaleDevice device) {
                System.out.println("measure end: " + data);
            }

            public void onGetStorageData(List<BroadcastScaleData> list, BroadcastScaleDevice device) {
                System.out.println("stored:      " + list);
            }
        });
        manager.setBroadcastScaleEventListener(new BroadcastScaleEventListener() {
            public void onGetDeviceUnit(WeightUnitEnum unit) {
                System.out.println("unit:        " + unit);
            }

            public void onSetUnitResult(LibResponse response, BroadcastScaleDevice device) {
                System.out.println("unit set:    " + response);
            }
        });
        manager.setBroadcastKitchenScaleDataListener((data, device) -> System.out.println("kitchen:     " + data));
        // Started after every listener is set, since play feeds the scan callback this call
        // registers.
        BleOperator.startScan(app, BleUtils.isRunOnAndroid12Mode(app));

        // The scales' part: a few advertisements, live, then steady.
        int id = DeviceTypeCheckUtil.COMPANY_ID;
        // Each row is status, weight, resistance and count: two live readings of 30.00 and 61.20
        // kg, then a 0x81 end of 62.49 kg with resistance 512, all with count 1.
        for (int[] packet : new int[][]{{0x80, 3000, 0, 1}, {0x80, 6120, 0, 1}, {0x81, 6249, 512, 1}}) {
            int status = packet[0], weight = packet[1], resistance = packet[2], count = packet[3];
            // The same byte layout as qnS3 in ScaleTestBase, except for 0x01 0x01 at the version
            // bytes. The company id is cut to its low and high byte by the cast in play.
            play(adapter, BODY_MAC, "QN-S3", 0x02, 0x01, 0x06, 0x06, 0x09, 'Q', 'N', '-', 'S', '3', 0x14, 0xFF,
                    id, id >> 8, 0, 0, 0, 0, 0, 0, status, weight, weight >> 8, resistance, resistance >> 8,
                    0x01, 0x01, 0x13, 0x02, count, count >> 8);
            AdvertiseData reply = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            // Prints nothing yet while the phone has not advertised anything, since the shadow
            // then returns null.
            System.out.println("phone sends: " + (null == reply ? "nothing yet" : reply.getServiceUuids()));
        }
        // Each row is status and weight, and the weight is written high byte first, so 250 goes
        // out as 0x00 0xFA.
        for (int[] packet : new int[][]{{0x00, 120}, {0x80, 250}}) {
            play(adapter, KITCHEN_MAC, "KitchenScale", 0x10, 0xFF, 0x7A, 0x5F, 0, packet[1] >> 8, packet[1], 0x01,
                    0x05, 0x06, packet[0], 0, 0, 0, 0, 0, 0);
        }

        // Both scales fall silent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * A standalone copy of ScaleTestBase.play that takes the address as a parameter. Each int
     * keeps only its low eight bits when cast to byte.
     */
    private static void play(BluetoothAdapter adapter, String mac, String name, int... values) {
        byte[] record = new byte[values.length];
        for (int i = 0; i < values.length; i++) record[i] = (byte) values[i];
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        // Feeds every registered scan callback, then drains the main looper so the prints happen
        // before play returns.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
