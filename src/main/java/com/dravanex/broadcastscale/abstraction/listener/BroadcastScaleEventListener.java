package com.dravanex.broadcastscale.abstraction.listener;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

/**
 * Unit callbacks. onGetDeviceUnit carries no device, so with several scales the source is not
 * identified.
 */
public interface BroadcastScaleEventListener {

    /**
     * 获取当前设备的单位回调
     *
     * @param currentWeightUnit 当前的设备单位
     */
    void onGetDeviceUnit(WeightUnitEnum currentWeightUnit);

    /**
     * 设置设备单位的回调
     *
     * @param libResponse 设置的结果
     * @param device      操作的目标设备
     */
    void onSetUnitResult(LibResponse libResponse, BroadcastScaleDevice device);
}
