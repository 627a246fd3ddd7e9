package com.dravanex.broadcastscale.abstraction.listener;

import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import java.util.List;

/**
 * Weight-scale data callbacks. The manager only calls these with non-null arguments and a
 * non-empty storage list.
 */
public interface BroadcastScaleDataListener {
    /**
     * 设备的实时测量数据回调
     *
     * @param scaleData 实时测量到的秤的全量数据
     * @param device    测量的设备实体
     */
    void onGetRealTimeData(BroadcastScaleData scaleData, BroadcastScaleDevice device);

    /**
     * 设备的测量结束数据回调
     *
     * @param scaleData 测量结束时秤的全量数据
     * @param device    测量的设备实体
     */
    void onGetMeasureEndData(BroadcastScaleData scaleData, BroadcastScaleDevice device);

    /**
     * 离线存储数据的回调，实时测量仍然使用 onGetMeasureEndData
     *
     * @param storageList 从秤读到的多次测量的离线存储数据
     * @param device      测量的设备实体
     */
    void onGetStorageData(List<BroadcastScaleData> storageList, BroadcastScaleDevice device);
}
