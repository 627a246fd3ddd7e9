/*
 * Lets Robolectric tests drive BroadcastScaleManager without hardware. setUp clears the library's
 * static singletons and scan state, grants the Bluetooth permissions, turns the shadow adapter on,
 * registers this object as all five listeners and starts the scan, so it must run before any play
 * call. Subclasses build advertising records with the static byte builders and pass them to play.
 * Play feeds every scan callback registered with the shadow scanner and drains the main looper,
 * and the test then asserts on the recording lists. JUnit makes a new instance for each test, so
 * those lists start empty each time, while the library's statics need the explicit reset.
 */
package com.dravanex.broadcastscale;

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
import com.dravanex.blecenter.opera.BleAdvertiseExecutorImpl;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.utils.BleUtils;
import com.dravanex.blecenter.utils.DeviceTypeCheckUtil;
import com.dravanex.blecenter.utils.MacUtils;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastKitchenScaleDataListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleDataListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleEventListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleScanListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleStatusListener;
import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sets up what an app does (the manager, its listeners, the scan) and plays the scales, which are
 * devices, by handing advertisements built from bytes to the scan callback that BleOperator
 * registered. Every callback is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScaleTestBase implements BroadcastScaleScanListener, BroadcastScaleStatusListener,
        BroadcastScaleDataListener, BroadcastScaleEventListener, BroadcastKitchenScaleDataListener {

    /**
     * The address every played advertisement comes from. The replies the tests expect begin with
     * its six bytes in reverse order, 66 55 44 33 22 11.
     */
    static final String MAC = "11:22:33:44:55:66";
    /** The bound-MAC bytes of a paired scale that no phone has claimed. */
    static final int[] UNBOUND = {0xFF, 0xFF, 0xFF};
    /**
     * The company id split into its low and high byte, the order in which manufacturer-specific
     * data carries it, so ScanRecord files the payload under that id.
     */
    static final int ID_LO = DeviceTypeCheckUtil.COMPANY_ID & 0xFF, ID_HI = DeviceTypeCheckUtil.COMPANY_ID >> 8;

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BroadcastScaleManager manager;

    /**
     * Each list records, in arrival order, what one listener method received, so a test can check
     * counts as well as values. events holds the status and result callbacks as short strings such
     * as "allow SUCCESS".
     */
    protected final List<BroadcastScaleDevice> appeared = new ArrayList<>();
    protected final List<String> events = new ArrayList<>();
    protected final List<WeightUnitEnum> units = new ArrayList<>();
    protected final List<BroadcastScaleData> realTime = new ArrayList<>();
    protected final List<BroadcastScaleData> measureEnd = new ArrayList<>();
    /**
     * One entry for each onGetStorageData call, each entry the whole batch delivered at once.
     */
    protected final List<List<BroadcastScaleData>> stored = new ArrayList<>();
    protected final List<BroadcastKitchenScaleData> kitchen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The singletons outlive a test in this JVM.
        staticField(BroadcastScaleManager.class, "instance").set(null, null);
        staticField(BleAdvertiseExecutorImpl.class, "instance").set(null, null);
        ((Set<?>) staticField(BleOperator.class, "scanListeners").get(null)).clear();
        // Together with clearing scanListeners just above, this puts BleOperator back to not
        // scanning, so the startScan call at the end of setUp starts from the state a fresh
        // process would have.
        staticField(BleOperator.class, "isScanning").set(null, false);

        app = RuntimeEnvironment.getApplication();
        // Both the scan, connect and advertise permissions and fine location are held, so
        // whichever set the emulated SDK level calls for is granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Turned on before getInstance and startScan, so the scan and any replies run against an
        // enabled adapter.
        shadowOf(adapter).setEnabled(true);

        // A new manager for this test's Application, which getInstance can build only because
        // instance was nulled above.
        manager = BroadcastScaleManager.getInstance(app);
        manager.setBroadcastScaleScanListener(this);
        manager.setBroadcastScaleStatusListener(this);
        manager.setBroadcastScaleDataListener(this);
        manager.setBroadcastScaleEventListener(this);
        manager.setBroadcastKitchenScaleDataListener(this);
        // Started last, after all listeners are set, so no scan callback can arrive before its
        // listener is in place.
        BleOperator.startScan(app, BleUtils.isRunOnAndroid12Mode(app));
    }

    /**
     * Gives a reflective handle on a private static field. getDeclaredField throws
     * NoSuchFieldException if the name no longer exists, so setUp fails instead of silently
     * skipping the reset.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Hands one advertisement of the scale to the scan callback, then runs what was posted. */
    protected void play(String name, byte[] record) {
        // getRemoteDevice gives the device for MAC, so every call of play appears as the same
        // scale and only the name and the record differ.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        // RSSI -60 and timestamp 0 are fixed, and the record is parsed from the raw advertising
        // bytes as Android would parse it.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs what the callbacks posted to the main looper, so listener calls land in the lists
        // before play returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Discovers the scale and connects it as the app does, with a null operation. */
    protected BroadcastScaleDevice connect(String name, byte[] record) {
        play(name, record);
        // Relies on the record having been reported through onDeviceAppear. If nothing was ever
        // reported, the list is empty and get(-1) throws.
        BroadcastScaleDevice device = appeared.get(appeared.size() - 1);
        manager.connect(device, null);
        // Drains the looper so onConnected is already recorded when the caller asserts.
        idle();
        return device;
    }

    /** The service UUID of what the phone advertises now, as hex digits. */
    protected String reply() {
        // The shadow keeps the last data the phone started advertising. It is null before any
        // advertising, and get(0) needs at least one service UUID, so call reply only after the
        // library has answered.
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // With the dashes removed and the letters upper-cased, a UUID gives 32 hex digits, the
        // form the tests compare against.
        return data.getServiceUuids().get(0).toString().replace("-", "").toUpperCase();
    }

    /** This phone's MAC's last three bytes, as a paired scale stores them. */
    protected static int[] phoneMacBytes() {
        // Assumes six colon-separated hex groups. Groups 3 to 5 are the last three bytes, kept in
        // the order of the MAC string.
        String[] mac = MacUtils.getMacFromHardware().split(":");
        return new int[]{Integer.parseInt(mac[3], 16), Integer.parseInt(mac[4], 16), Integer.parseInt(mac[5], 16)};
    }

    /**
     * Each int is cast to byte, keeping its low eight bits, so callers can pass values like weight
     * >> 8 or 0xFF without masking. For example, 6249 becomes 0x69 and 6249 >> 8 becomes 0x18.
     */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** QN-S3: status 20, weight 21-22 and resistance 23-24 little-endian, model 27-28, count 29-30. */
    static byte[] qnS3(int status, int weight, int resistance, int count) {
        // Flags, the local name QN-S3 and a 20-byte manufacturer block under the company id. The
        // 0x05 and 0x07 at 25-26 are read as the BLE and scale versions, and 0x13 0x02 at 27-28 as
        // model 0213, as discoversScales asserts.
        return bytes(0x02, 0x01, 0x06, 0x06, 0x09, 'Q', 'N', '-', 'S', '3', 0x14, 0xFF, ID_LO, ID_HI,
                0, 0, 0, 0, 0, 0, status, weight, weight >> 8, resistance, resistance >> 8, 0x05, 0x07,
                0x13, 0x02, count, count >> 8);
    }

    /** QS1: stored time 15-18, bound MAC 19-21, status 22, total and index 23, weight 24-25, count 29-30. */
    static byte[] qs1(int mark, long time, int[] boundMac, int status, int totalIndex, int weight, int count) {
        // A 27-byte manufacturer block with no name. The time is written low byte first and only
        // four bytes of it are kept, so 1_700_000_000 fits. mark at byte 8 is the value tests vary
        // between 0xBB and 0xCC.
        return bytes(0x02, 0x01, 0x06, 0x1B, 0xFF, ID_LO, ID_HI, 0xAA, mark, 0, 0, 0, 0, 0, 0,
                (int) time, (int) (time >> 8), (int) (time >> 16), (int) (time >> 24),
                boundMac[0], boundMac[1], boundMac[2], status, totalIndex, weight, weight >> 8, 0x03,
                0x34, 0x12, count, count >> 8);
    }

    /** OKOK: count 4, weight 5-6 big-endian, resistance 7 in tens, model 8-9, status 10. */
    static byte[] okok(int status, int weight, int resistance, int count) {
        // A bare 16-byte manufacturer block with no flags or company id, so its first two bytes,
        // 0xAA 0x75, take the id's place. Unlike QN-S3, the weight is written high byte first.
        return bytes(0x10, 0xFF, 0xAA, 0x75, count, weight >> 8, weight, resistance, 0x01, 0x02, status,
                0, 0, 0, 0, 0, 0);
    }

    /** One-way kitchen: weight 5-6 big-endian, version 7, model 8-9, status 10. */
    static byte[] kitchenOneWay(int status, int weight) {
        // The same bare 16-byte layout as okok, with 0x7A 0x5F where the company id would be.
        return bytes(0x10, 0xFF, 0x7A, 0x5F, 0, weight >> 8, weight, 0x04, 0x05, 0x06, status, 0, 0, 0, 0, 0, 0);
    }

    /** Two-way kitchen: bound MAC 16-18, weight 19-20 big-endian, version 21, model 22-23, status 24. */
    static byte[] kitchenTwoWay(int[] boundMac, int status, int weight) {
        // Flags plus a 23-byte manufacturer block under the company id, followed by 0x7A 0x60. The
        // weight is high byte first, and the status at 24 carries the flags and unit that
        // weighsOnKitchenScale sets.
        return bytes(0x02, 0x01, 0x06, 0x17, 0xFF, ID_LO, ID_HI, 0x7A, 0x60, 0, 0, 0, 0, 0, 0, 0,
                boundMac[0], boundMac[1], boundMac[2], weight >> 8, weight, 0x08, 0x07, 0x09, status, 0, 0);
    }

    /**
     * Each listener method only records what it got, so the order and count of callbacks stay
     * visible to the tests.
     */
    @Override
    public void onDeviceAppear(BroadcastScaleDevice device) {
        appeared.add(device);
    }

    @Override
    public void onConnected(BroadcastScaleDevice device) {
        events.add("connected");
    }

    @Override
    public void onDisconnected(BroadcastScaleDevice device) {
        events.add("disconnected");
    }

    @Override
    public void onConnectFail(BroadcastScaleDevice device) {
        events.add("connectFail");
    }

    @Override
    public void onDeviceAllowInteract(LibResponse libResponse, BroadcastScaleDevice device) {
        events.add("allow " + libResponse);
    }

    @Override
    public void onGetDeviceUnit(WeightUnitEnum unit) {
        units.add(unit);
    }

    @Override
    public void onSetUnitResult(LibResponse libResponse, BroadcastScaleDevice device) {
        events.add("setUnit " + libResponse);
    }

    @Override
    public void onGetRealTimeData(BroadcastScaleData data, BroadcastScaleDevice device) {
        realTime.add(data);
    }

    @Override
    public void onGetMeasureEndData(BroadcastScaleData data, BroadcastScaleDevice device) {
        measureEnd.add(data);
    }

    @Override
    public void onGetStorageData(List<BroadcastScaleData> list, BroadcastScaleDevice device) {
        stored.add(list);
    }

    @Override
    public void onGetKitchenScaleMeasureData(BroadcastKitchenScaleData data, BroadcastScaleDevice device) {
        kitchen.add(data);
    }
}
