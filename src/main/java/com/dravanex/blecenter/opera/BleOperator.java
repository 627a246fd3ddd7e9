/*
 * Runs one LE scan for the whole process and hands each result to every DeviceManager added with
 * addScanListener. startScan and stopScan share the isScanning flag under the class lock, so a
 * second start while the scan runs does nothing. stopScan then calls every manager's onStopScan,
 * which ends their sessions. getAdapter also serves the advertiser.
 */
package com.dravanex.blecenter.opera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.utils.QNLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one LE scan of the application, shared by every registered device manager.
 */
public final class BleOperator {

    private static final String TAG = "BleOperator";

    /**
     * Copy-on-write, so the scan callback can walk the set while a manager is being added; adding
     * the same manager twice keeps one entry.
     */
    private static final Set<DeviceManager<?, ?>> scanListeners = new CopyOnWriteArraySet<>();
    /**
     * Read and written only inside the two synchronized methods.
     */
    private static boolean isScanning;

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (DeviceManager<?, ?> manager : scanListeners) {
                manager.onDeviceAppear(callbackType, result);
            }
        }
    };

    private BleOperator() {
    }

    public static Context getApplicationCtx(Context context) {
        return null == context ? null : context.getApplicationContext();
    }

    public static void addScanListener(DeviceManager<?, ?> manager) {
        scanListeners.add(manager);
    }

    /**
     * Starts the scan unless it runs already; android12Mode asks for BLUETOOTH_SCAN instead of the
     * location permission.
     */
    @SuppressLint("MissingPermission")
    public static synchronized void startScan(Context context, boolean android12Mode) {
        if (isScanning)
            return;
        String permission = android12Mode ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            QNLogger.logE(TAG, "no scan without " + permission);
            return;
        }
        BluetoothLeScanner scanner = getScanner(context);
        if (null == scanner) {
            QNLogger.logE(TAG, "no scan: Bluetooth LE scanner unavailable");
            return;
        }
        // isScanning is set only after a start, so a missing permission or scanner leaves it false
        // and a later call tries again.
        scanner.startScan(scanCallback);
        isScanning = true;
    }

    /**
     * Stops the scan, which ends every manager's sessions.
     */
    @SuppressLint("MissingPermission")
    public static synchronized void stopScan(Context context) {
        if (isScanning) {
            BluetoothLeScanner scanner = getScanner(context);
            if (null != scanner)
                scanner.stopScan(scanCallback);
            // Cleared even when no scanner can be had, as while Bluetooth is off, so the next
            // startScan is not blocked.
            isScanning = false;
        }
        // Outside the check, so managers end their sessions even when no scan was running.
        for (DeviceManager<?, ?> manager : scanListeners) {
            manager.onStopScan();
        }
    }

    private static BluetoothLeScanner getScanner(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return null == adapter ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * The phone's Bluetooth adapter, also for the advertiser; null where there is none.
     */
    static BluetoothAdapter getAdapter(Context context) {
        // getSystemService may give null, which then yields a null adapter rather than an
        // exception.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return null == bluetoothManager ? null : bluetoothManager.getAdapter();
    }
}
