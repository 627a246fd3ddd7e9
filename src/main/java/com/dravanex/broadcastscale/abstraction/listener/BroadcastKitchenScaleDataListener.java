package com.dravanex.broadcastscale.abstraction.listener;

import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

/**
 * 厨房秤数据的监听器
 */
public interface BroadcastKitchenScaleDataListener {

    /**
     * 厨房秤测量的实时数据的回调
     *
     * @param scaleData 实时测量到的厨房秤的单位数据
     * @param device    测量的设备实体
     */
    void onGetKitchenScaleMeasureData(BroadcastKitchenScaleData scaleData, BroadcastScaleDevice device);

}
