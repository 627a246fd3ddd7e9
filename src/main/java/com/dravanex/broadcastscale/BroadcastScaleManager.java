/*
 * Manages broadcast scales as one shared instance that turns BLE scan results into
 * BroadcastScaleDevice objects and routes them. A device whose MAC has no executor in mDeviceMap
 * is reported to the scan listener. Once connect has stored a BroadcastExecutorImpl for that MAC,
 * later advertisements go to that executor's applyBroadcast instead. The status, data, event and
 * kitchen-scale callbacks implemented here pass results to whichever app listener is set, posted
 * through mHandler. Each drops the call when that listener or a needed argument is null. Ending a
 * scan disconnects every device that still has an executor.
 */
package com.dravanex.broadcastscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.abstraction.DeviceManager;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.opera.BleProfileExecutor;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastKitchenScaleDataListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleDataListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleEventListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleScanListener;
import com.dravanex.broadcastscale.abstraction.listener.BroadcastScaleStatusListener;
import com.dravanex.broadcastscale.abstraction.manage.BroadcastOutsideManage;
import com.dravanex.broadcastscale.constant.BroadcastScaleConstant;
import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import java.util.List;

public final class BroadcastScaleManager extends DeviceManager<BroadcastExecutorImpl, BroadcastScaleDevice>
        implements BroadcastOutsideManage, BroadcastScaleStatusListener, BroadcastScaleDataListener,
        BroadcastScaleEventListener, BroadcastKitchenScaleDataListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object; the lint suppression covers the Context the manager keeps through its base
     * class.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BroadcastScaleManager instance = null;

    /**
     * Returns null when BleOperator yields no context, so callers must check. The first call
     * creates the manager under a lock on BleProfileExecutor.class and registers it with
     * BleOperator as a scan listener. Later calls return the existing instance without locking.
     */
    public static BroadcastScaleManager getInstance(Context context) {
        Context sdkCtx = BleOperator.getApplicationCtx(context);
        if (null == sdkCtx) {
            return null;
        }
        if (null == instance) {
            synchronized (BleProfileExecutor.class) {
                if (null == instance) {
                    instance = new BroadcastScaleManager(sdkCtx);
                }
                BleOperator.addScanListener(instance);

            }
        }
        return instance;
    }

    /**
     * Private, so the only instance comes from getInstance, built from the context BleOperator
     * returned.
     */
    private BroadcastScaleManager(Context context) {
        super(context);
    }

    // 监听列表
    private BroadcastScaleScanListener broadcastScaleScanListener;
    private BroadcastScaleStatusListener broadcastScaleStatusListener;
    private BroadcastScaleDataListener broadcastScaleDataListener;
    private BroadcastScaleEventListener broadcastScaleEventListener;
    private BroadcastKitchenScaleDataListener broadcastKitchenScaleDataListener;


    /**
     * Each setter replaces the single stored listener of its kind; passing null silences those
     * callbacks, because every relay below checks its listener for null first.
     */
    public void setBroadcastScaleScanListener(BroadcastScaleScanListener broadcastScaleScanListener) {
        this.broadcastScaleScanListener = broadcastScaleScanListener;
    }

    public void setBroadcastScaleStatusListener(BroadcastScaleStatusListener broadcastScaleStatusListener) {
        this.broadcastScaleStatusListener = broadcastScaleStatusListener;
    }

    public void setBroadcastScaleDataListener(BroadcastScaleDataListener broadcastScaleDataListener) {
        this.broadcastScaleDataListener = broadcastScaleDataListener;
    }

    public void setBroadcastScaleEventListener(BroadcastScaleEventListener broadcastScaleEventListener) {
        this.broadcastScaleEventListener = broadcastScaleEventListener;
    }

    public void setBroadcastKitchenScaleDataListener(BroadcastKitchenScaleDataListener broadcastKitchenScaleDataListener) {
        this.broadcastKitchenScaleDataListener = broadcastKitchenScaleDataListener;
    }

    /**
     * A null device from buildDevice means the result is dropped. For a MAC that already has an
     * executor, the raw ScanResult is handed to it and the scan listener is not told, so a
     * connected scale is not reported again as newly found.
     */
    @Override
    public void onDeviceAppear(int callbackType, ScanResult scanResult) {
        BroadcastScaleDevice device = BroadcastScaleDevice.buildDevice(scanResult);
        if (null != device) {
            BroadcastExecutorImpl broadcastExecutor = mDeviceMap.get(device.getMac());
            if (null == broadcastExecutor) {
                // 如果不包含目标
                QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "发现广播秤: " + device);
                // QS1 双秤只上报 appMac 为 FFFFFF 的设备
                if (device.isQs1DoubleScale() && !device.getAppMac().equalsIgnoreCase("FFFFFF")) {
                    // Other QS1 double-scale entries end here without reaching the scan listener;
                    // the match ignores case, so ffffff also passes.
                    return;
                }
                if (null != broadcastScaleScanListener) {
                    // Posting to mHandler means the listener runs later on the handler's thread,
                    // not inside this scan callback.
                    mHandler.post(() -> broadcastScaleScanListener.onDeviceAppear(device));
                }
            } else {
                //直接将还原出来的device进行广播应用
                broadcastExecutor.applyBroadcast(scanResult);
            }
        }
    }

    /**
     * Calls disconnect for each MAC that has an executor, so every connected broadcast scale is
     * disconnected when scanning ends.
     */
    @Override
    public void onStopScan() {
        // 在结束扫描时，对当前的所有设备进行强行断开连接
        for (String mac : mDeviceMap.keySet()) {
            disconnect(mac);
        }
    }

    @Override
    public String getModuleTag() {
        return BroadcastScaleConstant.BROADCAST_TAG;
    }

    /**
     * Runs the base-class commonInvokeCheck first and returns its failure unchanged, then rejects
     * a null unit with PARAMETER_INVALID. Only after both checks does it look up the executor that
     * connect stored for the device's MAC and let it change the unit.
     */
    @Override
    public LibResponse setScaleUnit(WeightUnitEnum targetWeightUnit, BroadcastScaleDevice device) {
        LibResponse libResponse = commonInvokeCheck(device, "setScaleUnit");
        if (!libResponse.isSuccess()) {
            return libResponse;
        }
        if (null == targetWeightUnit) {
            QNLogger.logE(getModuleTag(), "传入的weightUnitEnum为null");
            return LibCommonResponse.PARAMETER_INVALID;
        }
        return mDeviceMap.get(device.getMac()).setScaleUnit(targetWeightUnit);
    }

    /**
     * Like the other status relays, this forwards only when a listener is set and the device is
     * non-null.
     */
    @Override
    public void onConnected(BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleStatusListener && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleStatusListener.onConnected(broadcastDevice));
        }
    }

    @Override
    public void onDisconnected(BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleStatusListener && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleStatusListener.onDisconnected(broadcastDevice));
        }
    }

    @Override
    public void onConnectFail(BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleStatusListener && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleStatusListener.onConnectFail(broadcastDevice));
        }
    }

    @Override
    public void onDeviceAllowInteract(LibResponse libResponse, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleStatusListener && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleStatusListener.onDeviceAllowInteract(libResponse, broadcastDevice));
        }
    }

    /**
     * Carries no device, so only the unit itself is checked for null before posting.
     */
    @Override
    public void onGetDeviceUnit(WeightUnitEnum currentWeightUnit) {
        if (null != broadcastScaleEventListener && null != currentWeightUnit) {
            mHandler.post(() -> broadcastScaleEventListener.onGetDeviceUnit(currentWeightUnit));
        }
    }

    @Override
    public void onSetUnitResult(LibResponse libResponse, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleEventListener && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleEventListener.onSetUnitResult(libResponse, broadcastDevice));
        }
    }

    /**
     * Real-time and measure-end relays need listener, data and device all non-null; if any one is
     * missing, the update is dropped silently.
     */
    @Override
    public void onGetRealTimeData(BroadcastScaleData scaleData, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleDataListener && null != scaleData && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleDataListener.onGetRealTimeData(scaleData, broadcastDevice));
        }
    }

    @Override
    public void onGetMeasureEndData(BroadcastScaleData scaleData, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleDataListener && null != scaleData && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleDataListener.onGetMeasureEndData(scaleData, broadcastDevice));
        }
    }

    /**
     * A null or empty storage list is dropped, so the listener only gets a list with at least one
     * record.
     */
    @Override
    public void onGetStorageData(List<BroadcastScaleData> storageList, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastScaleDataListener && null != storageList && !storageList.isEmpty() && null != broadcastDevice) {
            mHandler.post(() -> broadcastScaleDataListener.onGetStorageData(storageList, broadcastDevice));
        }
    }

    @Override
    public void onGetKitchenScaleMeasureData(BroadcastKitchenScaleData scaleData, BroadcastScaleDevice broadcastDevice) {
        if (null != broadcastKitchenScaleDataListener && null != scaleData && null != broadcastDevice) {
            mHandler.post(() -> broadcastKitchenScaleDataListener.onGetKitchenScaleMeasureData(scaleData, broadcastDevice));
        }
    }

    /**
     * The base-class connect decides validity. Only on success is a new executor built and stored
     * under the device's MAC, replacing any earlier one for that MAC. The same response is
     * returned whether or not it succeeded.
     */
    @Override
    public LibResponse connect(BroadcastScaleDevice device, @Nullable Operation operation) {
        // 需要检测设备的有效性。
        LibResponse libResponse = super.connect(device, operation);
        if (libResponse.isSuccess()) {
            BroadcastExecutorImpl broadcastExecutor = new BroadcastExecutorImpl(mContext, device, operation);
            mDeviceMap.put(device.getMac(), broadcastExecutor);
            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "Put Action Now BroadcastScale DeviceMap Size: " + mDeviceMap.size());

            // Started after the put, so the executor is already in mDeviceMap, where
            // onDeviceAppear, setScaleUnit and disconnect look it up.
            broadcastExecutor.connect();
        }
        return libResponse;
    }

    @Override
    public void disconnect(String mac) {
        // Empty MACs and MACs without an executor are ignored. The executor's release removes its
        // entry from mDeviceMap.
        if (!TextUtils.isEmpty(mac)) {
            BroadcastExecutorImpl broadcastExecutor = mDeviceMap.get(mac);
            if (null != broadcastExecutor) {
                broadcastExecutor.disconnect();
            }
        }
    }

}
