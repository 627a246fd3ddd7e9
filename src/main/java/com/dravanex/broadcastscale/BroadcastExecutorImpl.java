/*
 * Drives one broadcast scale session: connect marks the executor connected, tells
 * BroadcastScaleManager, starts a BLE scan and arms a 5000 ms timeout. Each received ScanResult
 * goes through applyBroadcast, which rearms that timeout and hands the data to a
 * BroadcastFlowController built in the constructor. If no broadcast arrives within 5000 ms, the
 * timeout calls disconnect, which notifies the manager and releases the controller. Unit changes
 * and interaction notices are passed between the controller and the manager.
 */
package com.dravanex.broadcastscale;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BaseProfileExecutor;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.blecenter.utils.BleUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.broadcastscale.abstraction.flow.BroadcastOutsideControl;
import com.dravanex.broadcastscale.constant.BroadcastScaleConstant;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

public class BroadcastExecutorImpl extends BaseProfileExecutor implements BroadcastOutsideControl {
    /**
     * Stays null when the target device is missing or is not a BroadcastScaleDevice, and is set
     * back to null by release, so each use checks it first.
     */
    protected BroadcastFlowController mFlowController;

    protected BroadcastExecutorImpl(Context context, BaseDevice targetBaseDevice, Operation operation) {
        super(context, targetBaseDevice);
        initFlowController(operation);
    }

    protected void initFlowController(Operation operation) {
        if (null == mTargetBaseDevice) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "设备连接对象为空!");
            return;
        }
        if (!(mTargetBaseDevice instanceof BroadcastScaleDevice)) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "设备连接对象类型错误!");
            return;
        }
        mFlowController = new BroadcastFlowController(mContext, this,
                new BroadcastScaleDecoder(), (BroadcastScaleDevice) mTargetBaseDevice, operation);
    }

    public String getModuleTag() {
        return BroadcastScaleConstant.BROADCAST_TAG;
    }

    protected void applyBroadcast(ScanResult scanResult) {
        // Removing before posting keeps a single pending timeout, so the 5000 ms window restarts
        // from the latest broadcast and a scale that keeps broadcasting never times out.
        mHandler.removeCallbacks(timeoutCallback);
        mHandler.postDelayed(timeoutCallback, 5000);
        if (null != mFlowController)
            mFlowController.decode(scanResult);
    }

    protected void removeSelfFromManager() {
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(mContext);
        if (null != manager)
            manager.removeDevice(mTargetBaseDevice.getMac(), this);
    }

    protected void connect() {
        isConnected = true;
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(mContext);
        if (null != manager)
            manager.onConnected((BroadcastScaleDevice) mTargetBaseDevice);
        BleOperator.startScan(mContext, BleUtils.isRunOnAndroid12Mode(mContext));
        mHandler.postDelayed(timeoutCallback, 5000);
    }

    public void disconnect() {
        // Guarded by isConnected, which release clears, so a second call, including one from the
        // timeout, does nothing.
        if (this.isConnected) {
            mHandler.removeCallbacks(timeoutCallback);
            BroadcastScaleManager manager = BroadcastScaleManager.getInstance(mContext);
            if (null != manager)
                manager.onDisconnected((BroadcastScaleDevice) mTargetBaseDevice);
            release();
        }
    }

    private Runnable timeoutCallback = () -> {
        QNLogger.logE(getModuleTag(), "BroadcastDevice timeoutCallback");
        disconnect();
    };

    @Override
    public LibResponse setScaleUnit(@NonNull WeightUnitEnum targetWeightUnit) {
        // A null controller means the device check in initFlowController failed or release already
        // ran, so the request is reported as not connected.
        if (null == mFlowController)
            return LibBleResponse.DEVICE_NOT_CONNECTED;
        return mFlowController.setScaleUnit(targetWeightUnit);
    }

    @Override
    protected void release() {
        // The controller is released and dropped before isConnected is cleared, leaving
        // applyBroadcast and setScaleUnit with nothing to forward to afterwards.
        super.release();
        if (null != mFlowController)
            mFlowController.release();
        mFlowController = null;
        isConnected = false;
    }

    public void noticeAllowInteract(LibResponse response) {
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(mContext);
        if (null != manager)
            manager.onDeviceAllowInteract(response, (BroadcastScaleDevice) mTargetBaseDevice);
    }
}
