/*
 * Declares the one callback BroadcastScaleManager uses to report a newly found broadcast scale.
 */
package com.dravanex.broadcastscale.abstraction.listener;

import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

public interface BroadcastScaleScanListener {

    /**
     * 扫描到符合的设备时的回调方法
     *
     * @param broadcastDevice 扫描到的目标设备实体
     */
    void onDeviceAppear(BroadcastScaleDevice broadcastDevice);
}
