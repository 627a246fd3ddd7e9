/*
 * Decodes raw advertisement bytes from several broadcast scale variants into body-scale or
 * kitchen-scale results. For some variants it answers each packet by posting a BLE advertisement
 * whose service UUID packs the scale MAC, model id and the unit the app wants. Every decode first
 * reads the unit bits from the status byte, reports them to BroadcastScaleManager and, when a unit
 * change is pending, confirms it. Body-scale decoding keeps state between calls: measureEndCount
 * suppresses repeated steady packets, and mStorageDataList collects stored records until the flow
 * controller is asked to fetch them. The controller reference is dereferenced without a null
 * check, so it must be set before such packets arrive.
 */
package com.dravanex.broadcastscale;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.dravanex.blecenter.abstraction.Decoder;
import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibCommonResponse;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 广播秤数据解析类
 */
public class BroadcastScaleDecoder implements Decoder {

    /**
     * Collects stored records, with no two sharing a measure time. Iteration must hold the list's
     * own lock, as decodeMeasureData does, because a synchronized list only guards single calls.
     */
    private final List<BroadcastScaleData> mStorageDataList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only get() results are null-checked, never this reference itself, so
     * setBroadcastFlowController must run before any packet reaches the unit-confirmation or
     * storage paths.
     */
    private WeakReference<BroadcastFlowController> broadcastFlowController;
    /**
     * Set true the first time a storage fetch is triggered. Nothing in this class sets it back, so
     * a decoder instance triggers the fetch at most once.
     */
    private boolean hasSendStorageData;
    /**
     * Bound to the main looper, so resetMeasureEndCount always runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no steady packet is being suppressed, so the next steady packet is always reported.
     */
    private int measureEndCount = -1;   //测量结束的包的count，（同一个测量数据，count一致）
    /**
     * Holds the index of the last stored record with a nonzero index. It is only written and
     * logged here.
     */
    private int currentStoreCount;//当前储存计数
    /*
     * 5s后重置measureEndCount
     * */
    private Runnable resetMeasureEndCount = () -> measureEndCount = -1;

    /**
     * Returns a snapshot so callers can iterate without holding the list's lock.
     */
    public List<BroadcastScaleData> getStorageDataList() {
        return new ArrayList<>(mStorageDataList);
    }

    /**
     * Leaves hasSendStorageData as it is, so a cleared list does not re-enable the fetch trigger.
     */
    public void clearStorageDataList() {
        mStorageDataList.clear();
    }

    public void setBroadcastFlowController(WeakReference<BroadcastFlowController> broadcastFlowController) {
        this.broadcastFlowController = broadcastFlowController;
    }
    @Override
    public void release() {
        // Drops a pending reset so it cannot fire after release. measureEndCount itself keeps its
        // current value.
        mHandler.removeCallbacks(resetMeasureEndCount);
        broadcastFlowController = null;
    }


    /**
     * 解析测量数据
     *
     * @param context
     * @param operation
     * @param needNoticeSetUnitResult
     * @param data                    广播数据时传入
     * @return BroadcastScaleData
     */
    BroadcastScaleData decodeMeasureData(Context context, Operation operation, boolean needNoticeSetUnitResult, byte[] data, BroadcastScaleDevice device) {
        //首先判断下单位是否正确
        checkDeviceUnit(context, data, device, operation, needNoticeSetUnitResult);
        // One result object per call; every branch returns it or null. Null means a short packet,
        // a repeated end packet, a stored record, or an unsupported device type.
        BroadcastScaleData broadcastScaleData = new BroadcastScaleData();
        // QS1 layout: time in bytes 15–18, status byte 22, counts byte 23, weight bytes 24–25, end
        // count bytes 29–30. The 31-byte check covers index 30.
        if (device.isQs1DoubleScale()) {//洗鞋机双频广播秤
            if (data.length < 31) {
                return null;
            }
            // Bit 0 marks a steady reading, bits 1–2 hold the unit (read in checkDeviceUnit), bit
            // 5 flags resistance and bit 6 flags a stored record.
            byte status = data[22];
            boolean isSteady = ((status & 0x01) == 1);
            boolean isStoreData = ((status >> 6 & 0x01) == 1);//6位是否有储存数据
            boolean isHasResistance = ((status >> 5 & 0x01) == 1);//5位是否有阻抗信息
            // The stored-record total and the index of this record come from the two halves of
            // byte 23.
            int totalStoreDataCount = ConvertUtils.byteHighFourBit2Int(data[23]);
            int currentSendCount = ConvertUtils.byteLowFourBit2Int(data[23]);
            QNLogger.logInteriorD(BroadcastScaleConstant.BROADCAST_TAG, "status: " + ConvertUtils.byte2HexString(status) + " dataType: " + ConvertUtils.byte2HexString(data[23]) + " totalStoreDataCount: " + totalStoreDataCount + " currentSendCount: " + currentSendCount);
            QNLogger.logInteriorD(BroadcastScaleConstant.BROADCAST_TAG, "isSteady: " + isSteady + " isStoreData: " + isStoreData);

            if (isStoreData) {
                // A stored packet with index 0 is dropped before any reply advertisement is
                // posted.
                if (currentSendCount != 0) {
                    currentStoreCount = currentSendCount;
                } else {
                    QNLogger.logInteriorD(BroadcastScaleConstant.BROADCAST_TAG, "currentStoreCount: " + currentStoreCount + " currentSendCount: " + currentSendCount + "return");
                    return null;
                }
            }
            //重新发广播
            BleAdvertiseExecutorImpl.getInstance(context).postAdvertiseData(buildAdvertiseDataQS1(device.getMac(), device.getInternalModel(), transOperationToUnit(operation, device), isSteady, isStoreData, currentSendCount));
            //区分测量中、测量结束、存储数据回调
            BroadcastScaleDataType dataType = isStoreData ? BroadcastScaleDataType.STORAGE : isSteady ? BroadcastScaleDataType.MEASURE_END : BroadcastScaleDataType.REAL_TIME_WEIGHT;
            // Storage takes priority over measure-end, which takes priority over real-time. A
            // stored packet is never treated as a live end packet, even if it is steady.
            broadcastScaleData.setDataType(dataType);

            // Stored records carry their own timestamp in bytes 15–18, and that value is the key
            // used to detect duplicates below. Live readings take the current time instead.
            long measureTime = isStoreData ? ConvertUtils.secondBytes2Utc(data[15], data[16], data[17], data[18]) : ConvertUtils.getCurrentSeconds();
            broadcastScaleData.setMeasureTime(measureTime);

            // Resistance bytes are not read for this variant. When bit 5 is set, nextInt(41) gives
            // 0–40, so both frequencies get the same value in 480–520.
            if (isHasResistance) {
                Random random = new Random();
                int resistanceValue = random.nextInt(41) + 480;//480~520随机数
                broadcastScaleData.setResistance50(resistanceValue);
                broadcastScaleData.setResistance500(resistanceValue);
            }
            // Weight comes from bytes 24 and 25, with byte 25 passed first, scaled by the device's
            // weight ratio.
            double weight = ConvertUtils.twoByte2Double(data[25], data[24], device.getWeightRatio());
            broadcastScaleData.setWeight(weight);
            // End packets repeat with the same count. For counts 7, 7, 7, only the first is
            // returned and the rest give null. Five seconds after the latest new count,
            // measureEndCount returns to -1, so a later 7 is reported again.
            if (isSteady) {
                //获取measureEndCount，count相同的测量结束包不重复回调
                int count = ConvertUtils.twoByte2Int(data[30], data[29]);
                if (count == measureEndCount) {
                    return null;
                } else {
                    measureEndCount = count;
                    // The reset armed by an older count is replaced, so it can't clear this one
                    // early.
                    mHandler.removeCallbacks(resetMeasureEndCount);
                    mHandler.postDelayed(resetMeasureEndCount, 5000);
                }
            } else {
                // A live non-steady packet clears the count, so the next end packet is reported
                // even if its count matches. Stored packets leave it untouched.
                if (!isStoreData) {
                    measureEndCount = -1;
                }
            }

            if (isStoreData) {
                boolean hasContainStoreData = false;

                // The same record is advertised repeatedly, so a matching measure time means it is
                // already collected. The scan holds the list lock for the whole loop.
                synchronized (mStorageDataList) {
                    for (int i = 0; i < mStorageDataList.size(); i++) {
                        if (mStorageDataList.get(i).getMeasureTime() == broadcastScaleData.getMeasureTime()) {
                            hasContainStoreData = true;
                        }
                    }
                }

                if (!hasContainStoreData) {
                    mStorageDataList.add(broadcastScaleData);
                    // The fetch fires only for a newly added record whose total field equals 1,
                    // and only once per instance because of hasSendStorageData.
                    if (totalStoreDataCount == 1 && !hasSendStorageData) {
                        hasSendStorageData = true;
                        if (null != broadcastFlowController.get()) {
                            broadcastFlowController.get().fetchStorageDataList();//发送同步数据指令;
                        }
                    }
                }
                // Stored records never reach the caller here; they are read later through
                // getStorageDataList.
                return null;
            } else {
                //返回界面
                return broadcastScaleData;
            }
        } else if (device.isOkOkScale()) {//680
            // This variant uses status byte 10, end count byte 4, weight bytes 5–6 and resistance
            // byte 7. The 17-byte check is the only length guard. No reply advertisement is
            // posted.
            if (data.length < 17) {
                return null;
            }
            byte status = data[10];
            boolean isSteady = ((status & 0x01) == 1);
            BroadcastScaleDataType dataType = isSteady ? BroadcastScaleDataType.MEASURE_END : BroadcastScaleDataType.REAL_TIME_WEIGHT;
            broadcastScaleData.setDataType(dataType);

            broadcastScaleData.setMeasureTime(ConvertUtils.getCurrentSeconds());

            // The resistance byte is scaled by ten, so a raw value of 50 becomes 500 for both
            // frequencies.
            int resistanceValue = ConvertUtils.byte2Int(data[7]) * 10;
            broadcastScaleData.setResistance50(resistanceValue);
            broadcastScaleData.setResistance500(resistanceValue);
            double weight = ConvertUtils.twoByte2Double(data[5], data[6], device.getWeightRatio());
            broadcastScaleData.setWeight(weight);

            // No timer is armed in this branch, so a repeated count stays suppressed until a
            // non-steady packet clears it.
            if (isSteady) {
                int count = ConvertUtils.byte2Int(data[4]);
                if (count == measureEndCount) {
                    return null;
                } else {
                    measureEndCount = count;
                }
            } else {
                measureEndCount = -1;
            }
            //返回界面
            return broadcastScaleData;
        } else if (device.isSingleScale() || device.isDoubleScale()) {//单频、双频
            // Single and double variants share one layout: status byte 20, weight bytes 21–22,
            // resistance bytes 23–24, end count bytes 29–30.
            if (data.length < 31) {
                return null;
            }
            byte status = data[20];
            boolean isSteady = ((status & 0x01) == 1);
            // Only the double variant gets a reply advertisement, and it carries the app's target
            // unit.
            if (device.isDoubleScale()) {//deviceType双频
                BleAdvertiseExecutorImpl.getInstance(context).postAdvertiseData(buildAdvertiseData(device.getMac(), device.getInternalModel(), transOperationToUnit(operation, device)));
            }
            BroadcastScaleDataType dataType = isSteady ? BroadcastScaleDataType.MEASURE_END : BroadcastScaleDataType.REAL_TIME_WEIGHT;
            broadcastScaleData.setDataType(dataType);
            broadcastScaleData.setMeasureTime(ConvertUtils.getCurrentSeconds());

            int resistanceValue = ConvertUtils.twoByte2Int(data[24], data[23]);
            broadcastScaleData.setResistance50(resistanceValue);
            broadcastScaleData.setResistance500(resistanceValue);
            double weight = ConvertUtils.twoByte2Double(data[22], data[21], device.getWeightRatio());
            broadcastScaleData.setWeight(weight);

            if (isSteady) {
                int count = ConvertUtils.twoByte2Int(data[30], data[29]);
                if (count == measureEndCount) {
                    return null;
                } else {
                    measureEndCount = count;
                    mHandler.removeCallbacks(resetMeasureEndCount);
                    mHandler.postDelayed(resetMeasureEndCount, 5000);
                }
            } else {
                measureEndCount = -1;
            }
            //返回界面
            return broadcastScaleData;
        } else {
            // checkDeviceUnit has already reported kg for this device, since its default unit code
            // is 1.
            return null;
        }
    }

    /**
     * 解析厨房秤测量数据
     *
     * @param context
     * @param operation
     * @param needNoticeSetUnitResult
     * @param data                    广播数据时传入
     * @param device
     * @return BroadcastScaleData
     */
    BroadcastKitchenScaleData decodeKSMeasureData(Context context, Operation operation, boolean needNoticeSetUnitResult, byte[] data, BroadcastScaleDevice device) {
        //首先判断下单位是否正确
        WeightUnitEnum unitEnum = checkKSDeviceUnit(context, data, device, operation, needNoticeSetUnitResult);
        // The unit returned by checkKSDeviceUnit is stored as is. It is null when a double
        // kitchen-scale packet is shorter than 27 bytes, but that packet is then dropped below.
        BroadcastKitchenScaleData broadcastKitchenScaleData = new BroadcastKitchenScaleData();
        broadcastKitchenScaleData.setUnit(unitEnum);
        broadcastKitchenScaleData.setMeasureTime(ConvertUtils.getCurrentSeconds());

        // Status byte 10 holds the unit in bits 1–3, tare in bit 4, negative in bit 5, overload in
        // bit 6 and steady in bit 7. Weight is the raw integer from bytes 5 and 6.
        if (device.isSingleKitchenScale()) {//单频厨房秤
            if (data.length < 17) {
                return null;
            }
            byte status = data[10];
            double weight = ConvertUtils.twoByte2Int(data[5], data[6]);
            boolean isPeel = ((status >> 4 & 0x01) == 1);
            boolean isNegative = ((status >> 5 & 0x01) == 1);
            boolean isOverload = ((status >> 6 & 0x01) == 1);
            boolean isSteady = ((status >> 7 & 0x01) == 1);
            broadcastKitchenScaleData.setWeight(weight);
            broadcastKitchenScaleData.setPeel(isPeel);
            // Weight is stored unscaled, and a ratio of 1 is recorded with it.
            broadcastKitchenScaleData.setWeightRadio(1);
            broadcastKitchenScaleData.setNegative(isNegative);
            broadcastKitchenScaleData.setOverload(isOverload);
            broadcastKitchenScaleData.setSteady(isSteady);
            return broadcastKitchenScaleData;
        } else if (device.isDoubleKitchenScale()) {//双频厨房秤
            // Same status bits in byte 24, with weight in bytes 19–20.
            if (data.length < 27) {
                return null;
            }
            byte status = data[24];
            double weight = ConvertUtils.twoByte2Int(data[19], data[20]);
            boolean isPeel = ((status >> 4 & 0x01) == 1);
            boolean isNegative = ((status >> 5 & 0x01) == 1);
            boolean isOverload = ((status >> 6 & 0x01) == 1);
            boolean isSteady = ((status >> 7 & 0x01) == 1);
            broadcastKitchenScaleData.setWeight(weight);
            broadcastKitchenScaleData.setWeightRadio(1);
            broadcastKitchenScaleData.setPeel(isPeel);
            broadcastKitchenScaleData.setNegative(isNegative);
            broadcastKitchenScaleData.setOverload(isOverload);
            broadcastKitchenScaleData.setSteady(isSteady);
            // A reply advertisement is posted for every double kitchen-scale packet after the
            // result is filled. Kitchen packets have no repeat suppression.
            BleAdvertiseExecutorImpl.getInstance(context).postAdvertiseData(buildAdvertiseDataKS(device.getMac(), device.getInternalModel(), transKSOperationToUnit(operation, device)));
            return broadcastKitchenScaleData;
        } else {
            return null;
        }
    }

    //秤的单位检测
    private void checkDeviceUnit(Context context, byte[] data, BroadcastScaleDevice device, Operation operation, boolean needNoticeSetUnitResult) {
        // Device types outside the three body-scale variants keep code 1 and are reported as kg.
        int unit = 1;//默认kg
        if (device.isQs1DoubleScale()) {//洗鞋机双频广播秤
            // Bits 1–2 of the status byte. For example, status 0x05 gives (0x05 >> 1) & 3 = 2,
            // which is lb, and its bit 0 marks a steady reading.
            unit = (data[22] >> 1) & 0x03;
        } else if (device.isOkOkScale()) {//680
            unit = (data[10] >> 1) & 0x03;
        } else if (device.isDoubleScale() || device.isSingleScale()) {//单频、双频
            unit = (data[20] >> 1) & 0x03;
        }
        WeightUnitEnum unitEnum;
        switch (unit) {
            case 0:
                // Code 0 means st/lb only on devices that support it; elsewhere it falls back to
                // kg.
                if (device.isSupportStLb()) {
                    unitEnum = WeightUnitEnum.UNIT_ST_LB;
                } else {
                    unitEnum = WeightUnitEnum.UNIT_KG;
                }
                break;
            case 2:
                unitEnum = WeightUnitEnum.UNIT_LB;
                break;
            case 1:
                unitEnum = WeightUnitEnum.UNIT_KG;
                break;
            case 3:
                unitEnum = WeightUnitEnum.UNIT_JIN;
                break;
            default:
                unitEnum = WeightUnitEnum.UNIT_KG;
                break;
        }
        // The detected unit is pushed to the manager on every packet, whether or not a unit change
        // is pending.
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(context);
        if (null != manager) {
            manager.onGetDeviceUnit(unitEnum);
        }
        //判断是否为回调校验单位结果
        if (needNoticeSetUnitResult && null != broadcastFlowController.get() && null != manager) {
            // A pending change succeeds on an exact match, on an ST target while the scale shows
            // lb, or on an ST_LB target for a device without st/lb while the scale shows lb.
            // Clearing the controller's flag stops further confirmations; a mismatch reports
            // nothing.
            WeightUnitEnum targetUnit = operation.getWeightUnit();
            //没有st，lb兼容处理
            if (targetUnit == unitEnum) {
                broadcastFlowController.get().needNoticeSetUnitResult = false;
                manager.onSetUnitResult(LibCommonResponse.SUCCESS, device);
            } else {
                switch (targetUnit) {
                    case UNIT_ST_LB:
                        if (!device.isSupportStLb()) {
                            if (unitEnum == WeightUnitEnum.UNIT_LB) {
                                broadcastFlowController.get().needNoticeSetUnitResult = false;
                                manager.onSetUnitResult(LibCommonResponse.SUCCESS, device);
                            }
                        }
                        break;
                    case UNIT_ST:
                        //设置st时秤显示lb也算成功
                        if (unitEnum == WeightUnitEnum.UNIT_LB) {
                            broadcastFlowController.get().needNoticeSetUnitResult = false;
                            manager.onSetUnitResult(LibCommonResponse.SUCCESS, device);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //厨房秤的单位检测
    private WeightUnitEnum checkKSDeviceUnit(Context context, byte[] data, BroadcastScaleDevice device, Operation operation, boolean needNoticeSetUnitResult) {
        // Device types outside the two kitchen variants keep code 0 and are reported as grams.
        int unit = 0;//默认g
        if (device.isSingleKitchenScale()) {//单频厨房秤
            // Bits 1–3 of status byte 10. Codes 0, 1, 6 and 7 all map to grams.
            unit = (data[10] >> 1) & 0x07;
        } else if (device.isDoubleKitchenScale()) {//双频厨房秤
            // A record without status byte 24 is dropped by decodeKSMeasureData; no unit is read.
            if (data.length < 27) {
                // Returning here also skips the manager notification for this packet.
                return null;
            }
            // For example, status 0x84 gives (0x84 >> 1) & 7 = 2, which is ml, and bit 7 marks it
            // steady.
            unit = (data[24] >> 1) & 0x07;
        }
        WeightUnitEnum unitEnum;
        switch (unit) {
            case 2:
                unitEnum = WeightUnitEnum.UNIT_ML;
                break;
            case 3:
                unitEnum = WeightUnitEnum.UNIT_FL_OZ;
                break;
            case 4:
                unitEnum = WeightUnitEnum.UNIT_LB_OZ;
                break;
            case 5:
                unitEnum = WeightUnitEnum.UNIT_ML_MILK;
                break;
            default:
                unitEnum = WeightUnitEnum.UNIT_G;
                break;
        }
        BroadcastScaleManager manager = BroadcastScaleManager.getInstance(context);
        if (null != manager) {
            manager.onGetDeviceUnit(unitEnum);
        }
        //判断是否为回调校验单位结果
        if (needNoticeSetUnitResult && null != broadcastFlowController.get() && null != manager) {
            WeightUnitEnum targetUnit = operation.getWeightUnit();
            // Kitchen units have no fallback cases: only an exact match confirms the change.
            if (targetUnit == unitEnum) {
                broadcastFlowController.get().needNoticeSetUnitResult = false;
                manager.onSetUnitResult(LibCommonResponse.SUCCESS, device);
            }
        }
        return unitEnum;
    }

    /**
     * 构造广播数据 普通的
     *
     * @param mac
     * @param modelId
     * @param unit
     * @return AdvertiseData
     */
    private AdvertiseData buildAdvertiseData(String mac, String modelId, int unit) {
        // Unlike the QS1 and kitchen builders, this UUID is built by ConvertUtils from the scale
        // MAC, model and unit alone, with no phone MAC or time.
        UUID uuid = ConvertUtils.buildUuid(mac, modelId, unit);
        if (uuid == null) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildAdvertiseData失败，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        // The device name and TX power are left out, so the advertisement carries only the service
        // UUID.
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false);
        return dataBuilder.build();
    }

    /**
     * 构造洗鞋机双频广播秤的广播数据
     * 单位字节：低两位为单位；
     * 测量结束时高四位为0xF，存储数据时高四位为当前发送的第几条
     *
     * @param mac
     * @param modelId
     * @param unit
     * @return
     */
    private AdvertiseData buildAdvertiseDataQS1(String mac, String modelId, int unit, boolean isSteady, boolean isStoreData, int currentCount) {
        //获取appmac
        String appMac = MacUtils.getMacFromHardware();
        // The phone's hardware MAC supplies the last three octets used in the UUID.
        QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "appMac=" + appMac);
        UUID uuid = buildUuidQS1(mac, appMac, modelId, unit, isSteady, isStoreData, currentCount);
        if (uuid == null) {
            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "buildAdvertiseDataQS1，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        //屏蔽广播名称
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//修改为不显示设备名称
                //注意，这里添加了ServiceUuid
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }

    /**
     * 厨房秤广播
     *
     * @param mac
     * @param modelId
     * @param unit
     * @return
     */
    private AdvertiseData buildAdvertiseDataKS(String mac, String modelId, int unit) {
        //获取appmac
        String appMac = MacUtils.getMacFromHardware();
        // Unlike the other log calls, this one passes no tag.
        QNLogger.logD("appMac=" + appMac);
        UUID uuid = buildUuidKS(mac, appMac, modelId, unit);
        if (uuid == null) {
            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "buildAdvertiseDataKS，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        //屏蔽广播名称
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//修改为不显示设备名称
                //注意，这里添加了ServiceUuid
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }

    /**
     * 将传入的单位转成广播固定单位值
     */
    private int transOperationToUnit(Operation operation, BroadcastScaleDevice device) {
        // Outgoing codes follow the QS1 UUID format: 0 st/lb, 1 kg, 2 lb, 3 jin. ST and LB both
        // send 2, and ST_LB sends 0 only on devices that support it, otherwise 2.
        int unit;
        switch (operation.getWeightUnit()) {
            case UNIT_ST:
                unit = 2;
                break;
            case UNIT_ST_LB:
                if (device.isSupportStLb()) {
                    unit = 0;
                } else {
                    unit = 2;
                }
                break;
            case UNIT_LB:
                unit = 2;
                break;
            case UNIT_KG:
                unit = 1;
                break;
            case UNIT_JIN:
                unit = 3;
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }

    /**
     * 将厨房秤传入的单位转成广播固定单位值
     */
    private int transKSOperationToUnit(Operation operation, BroadcastScaleDevice device) {
        // Kitchen codes sent out are 1, 2, 8, 16 and 4. These differ from the 0–5 codes read back
        // in checkKSDeviceUnit; fl oz is sent as 8 but read as 3.
        int unit;
        switch (operation.getWeightUnit()) {
            case UNIT_G:
                unit = 1;
                break;
            case UNIT_ML:
                unit = 2;
                break;
            case UNIT_FL_OZ:
                unit = 8;
                break;
            case UNIT_LB_OZ:
                unit = 16;
                break;
            case UNIT_ML_MILK:
                unit = 4;
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }

    /**
     * 给广播构造UUID
     * 格式： 秤mac（低位在前） + model id + 单位 + app mac后3字节（低位在前） + 当前秒数（低位在前）
     *
     * @param mac   mac地址，格式：00:00:00:00:00:00
     * @param unit  单位：00-st/lb，01-kg，02-lb，03-斤
     * @return uuid
     */
    private UUID buildUuidQS1(String mac, String appmac, String modelId, int unit, boolean isSteady, boolean isStoreData, int currentCount) {
        if (TextUtils.isEmpty(mac)) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidQS1时mac为空");
            return null;
        }
        // A MAC must split into exactly six parts on colons; any other shape gives null.
        String[] macArray = mac.split(":");
        if (macArray == null || macArray.length != 6) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidQS1时mac数据异常:" + mac);
            return null;
        }

        String[] appMacArray = appmac.split(":");
        if (appMacArray == null || appMacArray.length != 6) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidQS1时APPmca数据异常:" + mac);
            return null;
        }
        // The last three octets of the phone MAC are reversed, so AA:BB:CC:DD:EE:FF becomes
        // FFEEDD.
        String appMac = appMacArray[5] + appMacArray[4] + appMacArray[3];

        String data = "";
        // The scale MAC goes in reversed, so 11:22:33:44:55:66 becomes 665544332211.
        for (int i = macArray.length - 1; i >= 0; i--) {
            data += macArray[i];
        }


        data += modelId;
        String unitStr;
        if (isStoreData) {
            // Stored packets put the record index in the high nibble above the two unit bits.
            // Index 3 with unit 1 gives 0x31, which becomes "31".
            unitStr = Integer.toHexString((unit & 0x03) | (currentCount << 4 & 0xff));
        } else if (isSteady) {
            // Steady packets set the high nibble to 0xF, so unit 2 gives "f2".
            unitStr = Integer.toHexString((unit & 0x03) | 0xf0);
        } else {
            // Live non-steady packets send the unit alone, without masking.
            unitStr = Integer.toHexString(unit);
        }

        QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "unitStr:" + unitStr);

        // Pads a single hex digit, turning "1" into "01", so the unit always takes two characters.
        if (unitStr.length() == 1) {
            unitStr = "0" + unitStr;
        }
        data += unitStr;
        data += appMac;
        Calendar calendar = Calendar.getInstance();
        // Whole seconds since the epoch; only the low four bytes are used.
        long time = calendar.getTimeInMillis() / 1000;

        int first = (int) (time >> 24 & 0xFF);
        int second = (int) (time >> 16 & 0xFF);
        int third = (int) (time >> 8 & 0xFF);
        int fourth = (int) (time & 0xFF);
        // The four bytes are written low byte first, so 0x12345678 becomes 78563412. This makes
        // each UUID differ with the current second.
        data += String.format("%02X", fourth) + String.format("%02X", third) + String.format("%02X", second) + String.format("%02X", first);
        // An empty result from strToUuid gives null, and no advertisement is built.
        String uuid = ConvertUtils.strToUuid(data);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidQS1时数据为:" + uuid);

        try {
            // A string that UUID.fromString rejects, such as one with non-hex model text, is
            // logged and gives null.
            return UUID.fromString(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidQS1时总数据异常:" + data);
            return null;
        }
    }

    /**
     * 厨房秤使用广播Uuid
     * 格式： 秤mac（低位在前） + 02 + model id + 单位 + app mac后3字节（低位在前） + 000000
     *
     * @param mac    mac地址，格式：00:00:00:00:00:00
     * @param appmac
     * @param modelId
     * @param unit
     * @return
     */
    public static UUID buildUuidKS(String mac, String appmac, String modelId, int unit) {
        if (TextUtils.isEmpty(mac)) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidKS时mac为空");
            return null;
        }
        String[] macArray = mac.split(":");

        if (macArray == null || macArray.length != 6) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidKS时mac数据异常:" + mac);
            return null;
        }

        String[] appMacArray = appmac.split(":");
        if (appMacArray == null || appMacArray.length != 6) {
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidKS时APPmca数据异常:" + mac);
            return null;
        }
        // Same reversed phone-MAC tail as in the QS1 builder.
        String appMac = appMacArray[5] + appMacArray[4] + appMacArray[3];

        String data = "";
        for (int i = macArray.length - 1; i >= 0; i--) {
            data += macArray[i];
        }

        data += "02";  //固定为02
        data += modelId;

        // Two uppercase hex digits, so 16 becomes "10".
        String unitStr = String.format("%02X", unit);
        data += unitStr;
        data += appMac;

        // There is no timestamp here, so the same inputs always give the same UUID.
        data += "000000";//预留位
        String uuid = ConvertUtils.strToUuid(data);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidKS时数据为:" + uuid);

        try {
            return UUID.fromString(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "buildUuidKS时总数据异常:" + data);
            return null;
        }
    }
}
