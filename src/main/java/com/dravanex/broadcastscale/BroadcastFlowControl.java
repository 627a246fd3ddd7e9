/*
 * Shared base for the broadcast scale flow: it fills in a default weight unit on the Operation and
 * supplies BroadcastScaleManager as the device manager. needNoticeSetUnitResult carries a pending
 * unit change from setScaleUnit in the subclass to the decoder on the next decoded broadcast.
 */
package com.dravanex.broadcastscale;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.abstraction.FlowControl;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.broadcastscale.abstraction.flow.BroadcastOutsideControl;
import com.dravanex.broadcastscale.constant.BroadcastScaleConstant;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

public abstract class BroadcastFlowControl extends FlowControl<BroadcastExecutorImpl, BroadcastScaleDecoder, BroadcastScaleDevice, BroadcastScaleManager> implements BroadcastOutsideControl {

    /**
     * Volatile makes a write from setScaleUnit visible to whichever thread decodes the next
     * broadcast.
     */
    protected volatile boolean needNoticeSetUnitResult;

    protected BroadcastFlowControl(Context context, BroadcastExecutorImpl bleProfileExecutor, BroadcastScaleDecoder broadcastScaleDecoder, BroadcastScaleDevice broadcastScaleDevice, Operation operation) {
        super(context, bleProfileExecutor, broadcastScaleDecoder, broadcastScaleDevice, operation);
    }

    protected void initOperation(@Nullable Operation operation) {
        Operation broadcastOperation;
        if (null != operation)
            broadcastOperation = operation;
        else
            broadcastOperation = new Operation();

        // Only a missing unit is filled, and it is filled on the caller's Operation when one was
        // passed: kitchen scales default to g, every other type to kg.
        if (null == broadcastOperation.getWeightUnit()) {
            if (mDevice.isSingleKitchenScale() || mDevice.isDoubleKitchenScale()) // 厨房秤默认单位 g
                broadcastOperation.setWeightUnit(WeightUnitEnum.UNIT_G);
            else
                broadcastOperation.setWeightUnit(WeightUnitEnum.UNIT_KG);
        }
        QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "传入的操作符: " + broadcastOperation);
        mOperation = broadcastOperation;
    }

    public void decode(BluetoothGattCharacteristic characteristic) {
        // 广播秤 仅需要 decode(ScanResult scanResult)
    }

    @Override
    public BroadcastScaleManager getDeviceManager() {
        // Looked up on each call rather than cached.
        return BroadcastScaleManager.getInstance(mContext);
    }
}
