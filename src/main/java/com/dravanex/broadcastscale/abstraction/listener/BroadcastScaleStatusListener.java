package com.dravanex.broadcastscale.abstraction.listener;

import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

/**
 * Connection-state callbacks, posted by the manager on its handler and only for a non-null device.
 */
public interface BroadcastScaleStatusListener {
    /**
     * 设备连接成功的回调方法
     *
     * @param device 连接成功的设备实体
     */
    void onConnected(BroadcastScaleDevice device);

    /**
     * 设备断开连接的回调方法
     *
     * @param device 断开连接的设备实体
     */
    void onDisconnected(BroadcastScaleDevice device);

    /**
     * 设备连接失败的回调方法
     *
     * @param device 连接失败的设备实体
     */
    void onConnectFail(BroadcastScaleDevice device);

    /**
     * 设备允许进行交互命令的回调
     *
     * @param libResponse 结果
     * @param device      设备实体
     */
    void onDeviceAllowInteract(LibResponse libResponse, BroadcastScaleDevice device);
}
