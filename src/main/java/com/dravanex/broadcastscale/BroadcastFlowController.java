/*
 * Turns each raw scan record from a broadcast scale into manager callbacks. For QS1 double and
 * double kitchen scales, decode first compares the phone MAC suffix stored in the record with this
 * phone's and disconnects the executor if another phone owns the scale. Otherwise it marks the
 * device as allowed to interact and routes the decoded data by scale type. setScaleUnit only
 * records the requested unit and raises needNoticeSetUnitResult, which the decoder receives with
 * the next broadcast.
 */
package com.dravanex.broadcastscale;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleAdvertiseExecutorImpl;
import com.dravanex.blecenter.utils.ConvertUtils;
import com.dravanex.blecenter.utils.MacUtils;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.broadcastscale.constant.BroadcastScaleConstant;
import com.dravanex.broadcastscale.constant.BroadcastScaleDataType;
import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class BroadcastFlowController extends BroadcastFlowControl {

    protected BroadcastFlowController(Context context, BroadcastExecutorImpl bleProfileExecutor, BroadcastScaleDecoder broadcastScaleDecoder, BroadcastScaleDevice broadcastScaleDevice, Operation operation) {
        super(context, bleProfileExecutor, broadcastScaleDecoder, broadcastScaleDevice, operation);
        // The decoder gets a weak reference back to this controller, so it can reach it without
        // keeping it alive.
        mDecoder.setBroadcastFlowController(new WeakReference<>(this));
    }

    public void decode(ScanResult scanResult) {
        byte[] data = scanResult.getScanRecord().getBytes();
        if (null == data) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "Decoder 收到的 data 为 null");
            return;
        }
        QNLogger.logI(BroadcastScaleConstant.BROADCAST_TAG, "收到: " + ConvertUtils.bytes2HexString(data));

        if (mDevice.isQs1DoubleScale()) {
            // Index 21 is read below, so a record of 21 bytes or fewer is dropped without changing
            // any state.
            if (data.length <= 21) {
                QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "一对一秤广播数据长度不对");
                return;
            }
            // Bytes 19 to 21 are read in reverse to match the phone MAC's last three octets in
            // reverse: for phone MAC 11:22:33:44:55:66, phoneMac is 665544, and data[19]=0x44,
            // data[20]=0x55, data[21]=0x66 give the matching 665544.
            String scaleMac = String.format("%02X%02X%02X", data[21], data[20], data[19]);//秤记录的手机mac地址后三个字节
            String[] macArray = MacUtils.getMacFromHardware().split(":");
            String phoneMac = macArray[5] + macArray[4] + macArray[3];
            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "scaleMac=" + scaleMac + ",matchMac=" + phoneMac + ",phoneMac=" + Arrays.toString(macArray));
            // FFFFFF is accepted as well as an exact match; any other value disconnects and posts
            // the data from buildStartOrStopAdvertiseData before returning.
            if (!scaleMac.equalsIgnoreCase(phoneMac) && !scaleMac.equalsIgnoreCase("FFFFFF")) {
                QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "一对一秤已被其他设备连接!");
                mProfileExecutor.disconnect();
                BleAdvertiseExecutorImpl bleAdvertiseExecutor = BleAdvertiseExecutorImpl.getInstance(mContext);
                if (null != bleAdvertiseExecutor)
                    bleAdvertiseExecutor.postAdvertiseData(bleAdvertiseExecutor.buildStartOrStopAdvertiseData());
                return;
            }
        } else if (mDevice.isDoubleKitchenScale()) {
            // Same ownership check as above with the suffix at bytes 16 to 18, so records of 18
            // bytes or fewer are dropped.
            if (data.length <= 18) {
                QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "一对一厨房秤广播数据长度不对");
                return;
            }
            String scaleMac = String.format("%02X%02X%02X", data[18], data[17], data[16]);//秤记录的手机mac地址后三个字节
            String[] macArray = MacUtils.getMacFromHardware().split(":");
            String phoneMac = macArray[5] + macArray[4] + macArray[3];
            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "scaleMac=" + scaleMac + ",matchMac=" + phoneMac + ",phoneMac=" + Arrays.toString(macArray));
            if (!scaleMac.equalsIgnoreCase(phoneMac) && !scaleMac.equalsIgnoreCase("FFFFFF")) {
                QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "一对一厨房秤已被其他设备连接!");
                mProfileExecutor.disconnect();
                BleAdvertiseExecutorImpl bleAdvertiseExecutor = BleAdvertiseExecutorImpl.getInstance(mContext);
                if (null != bleAdvertiseExecutor)
                    bleAdvertiseExecutor.postAdvertiseData(bleAdvertiseExecutor.buildStartOrStopAdvertiseData());
                return;
            }
        }

        // Reached for every record that passes the checks above, including every record from types
        // with no ownership check.
        noticeAllowInteract(LibCommonResponse.SUCCESS, mDevice);

        // Body scales yield either a real-time weight or a measure-end result; any other data
        // type, or a null result, produces no callback.
        if (mDevice.isSingleScale() || mDevice.isDoubleScale() || mDevice.isOkOkScale() || mDevice.isQs1DoubleScale()) {
            BroadcastScaleData measureData = mDecoder.decodeMeasureData(mContext, mOperation, needNoticeSetUnitResult, data, mDevice);
            if (null != measureData && null != getDeviceManager()) {
                if (measureData.getDataType() == BroadcastScaleDataType.REAL_TIME_WEIGHT)
                    getDeviceManager().onGetRealTimeData(measureData, mDevice);
                else if (measureData.getDataType() == BroadcastScaleDataType.MEASURE_END)
                    getDeviceManager().onGetMeasureEndData(measureData, mDevice);
            }
        } else if (mDevice.isSingleKitchenScale() || mDevice.isDoubleKitchenScale()) {
            BroadcastKitchenScaleData kitchenScaleData = mDecoder.decodeKSMeasureData(mContext, mOperation, needNoticeSetUnitResult, data, mDevice);
            BroadcastScaleManager manager = BroadcastScaleManager.getInstance(mContext);
            if (null != kitchenScaleData && null != manager)
                manager.onGetKitchenScaleMeasureData(kitchenScaleData, mDevice);
        }
    }

    public void fetchStorageDataList() {
        List<BroadcastScaleData> storageDataList = mDecoder.getStorageDataList();
        // Nothing is delivered while the decoder holds no stored records; otherwise the decoder's
        // list is cleared before the fetched list goes to the manager.
        if (!storageDataList.isEmpty() && null != getDeviceManager()) {
            mDecoder.clearStorageDataList();
            getDeviceManager().onGetStorageData(storageDataList, mDevice);
        }
    }

    @Override
    public LibResponse setScaleUnit(@NonNull WeightUnitEnum targetWeightUnit) {
        // Only QS1 double, double and double kitchen scales accept a unit change, and only while
        // the device reports that it allows interaction.
        if (!mDevice.isAllowInteract())
            return LibBleResponse.DEVICE_NOT_ALLOW_INTERACT;
        else if (!(mDevice.isQs1DoubleScale() || mDevice.isDoubleScale() || mDevice.isDoubleKitchenScale()))
            return LibBleResponse.ILLEGAL_DEVICE;

        // Nothing is sent here; the new unit and the raised flag take effect when the next
        // broadcast is decoded.
        mOperation.setWeightUnit(targetWeightUnit);
        needNoticeSetUnitResult = true;
        return LibCommonResponse.SUCCESS;
    }
}
