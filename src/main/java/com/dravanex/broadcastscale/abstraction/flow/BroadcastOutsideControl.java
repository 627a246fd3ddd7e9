/*
 * Declares a unit-change call that takes only the target unit and no device argument; per its
 * Javadoc, implementations return a non-null LibResponse.
 */
package com.dravanex.broadcastscale.abstraction.flow;

import androidx.annotation.NonNull;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibResponse;

public interface BroadcastOutsideControl {

    /**
     * 设置设备的单位
     * @param targetWeightUnit 目标单位
     * @return 调用结果，非{@code null}，根据返回的信息进行App的接下来的动作
     */
    LibResponse setScaleUnit(@NonNull WeightUnitEnum targetWeightUnit);
}
