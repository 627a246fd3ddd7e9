package com.dravanex.broadcastscale.abstraction.manage;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

/**
 * Entry point for acting on a broadcast scale from outside the scan flow; failures come back in
 * the returned LibResponse rather than as exceptions.
 */
public interface BroadcastOutsideManage {

    /**
     * 设置体脂秤的体重单位
     *
     * @param weightUnit 体重单位
     * @param device     待连接与操作的设备
     * @return 异常信息
     */
    LibResponse setScaleUnit(WeightUnitEnum weightUnit, BroadcastScaleDevice device);
}
