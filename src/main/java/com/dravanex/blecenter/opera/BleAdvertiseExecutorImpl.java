/*
 * Keeps one advertiser helper per process, bound to the application context and built lazily in
 * getInstance. postAdvertiseData stops whatever the shared callback is advertising before it
 * starts the new payload, so a post replaces the last one, and a null payload only stops.
 * buildStartOrStopAdvertiseData gives the empty payload that is posted to replace an earlier
 * reply.
 */
package com.dravanex.blecenter.opera;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.blecenter.utils.QNLogger;

/**
 * Sends the application's one advertisement, with which the phone answers two-way scales.
 */
public final class BleAdvertiseExecutorImpl {

    private static final String TAG = "BleAdvertise";

    /**
     * Only the application context is stored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BleAdvertiseExecutorImpl instance = null;

    private final Context mContext;

    /**
     * Passed to both stopAdvertising and startAdvertising; Android identifies an advertisement by
     * its callback, so each stop ends what the previous start began.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            QNLogger.logE(TAG, "advertise failed: " + errorCode);
        }
    };

    private BleAdvertiseExecutorImpl(Context context) {
        mContext = context;
    }

    /**
     * Null for a null context; the first non-null context fixes the instance, and every later call
     * gets it back whatever context it passes.
     */
    public static BleAdvertiseExecutorImpl getInstance(Context context) {
        Context appCtx = BleOperator.getApplicationCtx(context);
        if (null == appCtx)
            return null;
        if (null == instance) {
            // Checked again under the lock so that two first callers build one instance; volatile
            // publishes it to callers that skip the lock.
            synchronized (BleAdvertiseExecutorImpl.class) {
                if (null == instance)
                    instance = new BleAdvertiseExecutorImpl(appCtx);
            }
        }
        return instance;
    }

    /**
     * Replaces what is advertised now with the data; null only stops it.
     */
    @SuppressLint("MissingPermission")
    public synchronized void postAdvertiseData(AdvertiseData advertiseData) {
        BluetoothAdapter adapter = BleOperator.getAdapter(mContext);
        BluetoothLeAdvertiser advertiser = null == adapter ? null : adapter.getBluetoothLeAdvertiser();
        // Android gives no advertiser while Bluetooth is off or where LE advertising is
        // unsupported, and then nothing is stopped or started.
        if (null == advertiser) {
            QNLogger.logE(TAG, "no advertise: Bluetooth LE advertiser unavailable");
            return;
        }
        advertiser.stopAdvertising(advertiseCallback);
        if (null == advertiseData)
            return;
        // Not connectable: the payload is only broadcast.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
    }

    /**
     * An advertisement with nothing in it, which replaces the reply this phone was sending.
     */
    public AdvertiseData buildStartOrStopAdvertiseData() {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
    }
}
