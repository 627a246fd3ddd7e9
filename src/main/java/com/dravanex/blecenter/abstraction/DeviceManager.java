package com.dravanex.blecenter.abstraction;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BaseProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one executor per connected MAC and receives what BleOperator scans; listener callbacks are
 * posted on mHandler, the main looper.
 */
public abstract class DeviceManager<E extends BaseProfileExecutor, D extends BaseDevice> {

    protected final Context mContext;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent, because onStopScan disconnects, and so removes, while it walks the keys.
     */
    protected final Map<String, E> mDeviceMap = new ConcurrentHashMap<>();

    protected DeviceManager(Context context) {
        mContext = context;
    }

    public abstract String getModuleTag();

    public abstract void disconnect(String mac);

    /**
     * Called by BleOperator for each scan result.
     */
    public abstract void onDeviceAppear(int callbackType, ScanResult scanResult);

    /**
     * Called by BleOperator when its scan ends.
     */
    public abstract void onStopScan();

    /**
     * Checks the device before a subclass connects it.
     */
    public LibResponse connect(D device, @Nullable Operation operation) {
        // A null device and an empty MAC fail alike, since every executor is kept under its MAC.
        if (null == device || TextUtils.isEmpty(device.getMac())) {
            QNLogger.logE(getModuleTag(), "connect: the device or its mac is empty");
            return LibCommonResponse.PARAMETER_INVALID;
        }
        // Only the check passes here; a subclass connects after this returns SUCCESS.
        return LibCommonResponse.SUCCESS;
    }

    /**
     * Checks that the device is valid and connected before a call acts on it.
     */
    public LibResponse commonInvokeCheck(D device, String methodName) {
        LibResponse libResponse = LibCommonResponse.SUCCESS;
        // The null test comes first so getMac is never read from a null device; a device counts as
        // connected only while its MAC has an executor.
        if (null == device || TextUtils.isEmpty(device.getMac()))
            libResponse = LibCommonResponse.PARAMETER_INVALID;
        else if (null == mDeviceMap.get(device.getMac()))
            libResponse = LibBleResponse.DEVICE_NOT_CONNECTED;
        // Only failures are logged, prefixed with the caller's method name.
        if (!libResponse.isSuccess())
            QNLogger.logE(getModuleTag(), methodName + ": " + libResponse);
        return libResponse;
    }

    /**
     * Removes the entry only while it is that executor, since a later connect may have replaced it.
     */
    public void removeDevice(String mac, E executor) {
        // The two-argument remove also compares the value, so a newer executor under the same MAC
        // stays.
        mDeviceMap.remove(mac, executor);
    }
}
