/*
 * Labels which stage of a measurement a broadcast weight reading represents.
 */
package com.dravanex.broadcastscale.constant;

public enum BroadcastScaleDataType {
    /**
     * 实时的重量数据
     */
    REAL_TIME_WEIGHT,
    /**
     * 稳定的最终重量，即测量的结束值
     */
    MEASURE_END,
    /**
     * 存储的重量数据
     */
    STORAGE,
}
