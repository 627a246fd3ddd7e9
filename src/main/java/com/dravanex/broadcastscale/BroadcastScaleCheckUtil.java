/*
 * Classifies broadcast scale advertisements and reads fields out of their raw scan records.
 * decodeBluetoothName supplies a name, falling back to marker bytes in the record when the device
 * reports none. checkScaleType uses that name to choose which prefix and length checks decide the
 * LibraryDeviceType. decodeInternalModel reads a two-byte model from offsets that depend on that
 * type, and decodeOtherInfo copies version, stability and stored phone MAC fields into the device
 * according to its type.
 */
package com.dravanex.broadcastscale;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.blecenter.utils.DeviceTypeCheckUtil;
import com.dravanex.blecenter.utils.QNLogger;
import com.dravanex.broadcastscale.constant.BroadcastScaleConstant;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

public final class BroadcastScaleCheckUtil {

    public static LibraryDeviceType checkScaleType(ScanResult scanResult) {
        // Stays NOT_COMPANY unless one name branch passes all of its checks, so an unknown name, a
        // failed isCompany check or a short record all give NOT_COMPANY.
        LibraryDeviceType scaleType = LibraryDeviceType.NOT_COMPANY;

        String bluetoothName = decodeBluetoothName(scanResult);
        if (!TextUtils.isEmpty(bluetoothName)) {
            if (bluetoothName.equalsIgnoreCase("QN-S3")) {
                SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
                if (datas != null && datas.size() > 0) {
                    boolean isCompany = DeviceTypeCheckUtil.isCompany(scanResult, BroadcastScaleConstant.BROADCAST_TAG);
                    if (isCompany) {
                        byte[] values = scanResult.getScanRecord().getBytes();
                        // Records of 30 bytes or fewer are logged and left unclassified.
                        if (values != null && values.length > 30) {
                            String prefix = String.format("%02X%02X%02X%02X%02X", values[0], values[1], values[2], values[3], values[4]);
                            QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "普通广播秤前缀=" + prefix);
                            if (prefix.equals("0201060609")) {
                                // Bit 7 of byte 20 picks the type: 0x80 becomes int -128, shifting
                                // by 7 gives -1 and masking gives 1, so the scale is double; 0x05
                                // gives 0 and single.
                                int status = values[20];
                                boolean isDoubleBroadcast = ((status >> 7) & 0x01) == 1;
                                scaleType = isDoubleBroadcast ? LibraryDeviceType.BROADCAST_DOUBLE : LibraryDeviceType.BROADCAST_SINGLE;
                            }
                        } else {
                            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "普通广播秤广播数据为空或者长度不对");
                        }
                    }
                }
            } else if (bluetoothName.equalsIgnoreCase("QS1")) {
                SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
                if (datas != null && datas.size() > 0) {
                    boolean isCompany = DeviceTypeCheckUtil.isCompany(scanResult, BroadcastScaleConstant.BROADCAST_TAG);
                    if (isCompany) {
                        byte[] values = scanResult.getScanRecord().getBytes();
                        // A record must exceed 26 bytes, match the five-byte prefix and carry AABB
                        // or AACC at bytes 7 and 8 to count as QS1 double.
                        if (values != null && values.length > 26) {
                            String prefix = String.format("%02X%02X%02X%02X%02X", values[0], values[1], values[2], values[3], values[4]);
                            if (prefix.equals("0201061BFF")) {
                                String qs1mark = String.format("%02X%02X", values[7], values[8]);
                                if (qs1mark.equals("AABB") || qs1mark.equals("AACC"))
                                    scaleType = LibraryDeviceType.BROADCAST_DOUBLE_QS1;
                            }
                        } else {
                            QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "一对一秤广播数据为空或者长度不对");
                        }
                    }

                }
            } else if (bluetoothName.equalsIgnoreCase("OKOK")) {
                // OKOK and kitchen scales skip the manufacturer data and isCompany checks and rely
                // only on marker bytes in the raw record.
                byte[] datas = scanResult.getScanRecord().getBytes();
                if (null != datas && datas.length > 16) {
                    String prefix = String.format("%02X%02X", datas[2], datas[3]);
                    QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "okok广播秤前缀=" + prefix);
                    if ("AA75".equalsIgnoreCase(prefix))
                        scaleType = LibraryDeviceType.BROADCAST_OKOK;
                } else
                    QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "okok广播秤广播数据为空或者长度不对");
            } else if (bluetoothName.equalsIgnoreCase("KitchenScale")) {
                byte[] datas = scanResult.getScanRecord().getBytes();
                if (null != datas && datas.length > 16) {
                    String prefix = String.format("%02X%02X", datas[2], datas[3]);
                    // The single marker sits at bytes 2 and 3 and the double marker at bytes 7 and
                    // 8; the single one is tested first and wins if both match.
                    String prefixDouble = String.format("%02X%02X", datas[7], datas[8]);
                    QNLogger.logD(BroadcastScaleConstant.BROADCAST_TAG, "厨房广播秤前缀=" + prefix + ",双向前缀：" + prefixDouble);
                    if ("7A5F".equalsIgnoreCase(prefix))
                        scaleType = LibraryDeviceType.BROADCAST_SINGLE_KITCHEN;
                    else if ("7A60".equalsIgnoreCase(prefixDouble))
                        scaleType = LibraryDeviceType.BROADCAST_DOUBLE_KITCHEN;
                } else
                    QNLogger.logE(BroadcastScaleConstant.BROADCAST_TAG, "厨房广播秤广播数据为空或者长度不对");
            }
        }
        return scaleType;
    }

    @SuppressLint("MissingPermission")
    public static String decodeBluetoothName(ScanResult scanResult) {
        String bluetoothName = scanResult.getDevice().getName();
        // A reported name is returned as is; only an empty or null name triggers the byte checks.
        if (TextUtils.isEmpty(bluetoothName)) {
            byte[] datas = scanResult.getScanRecord().getBytes();
            // Records of 16 bytes or fewer leave the name empty, which checkScaleType then treats
            // as not a company scale.
            if (null != datas && datas.length > 16) {
                String prefix = String.format("%02X%02X", datas[2], datas[3]);
                if ("AA75".equalsIgnoreCase(prefix)) { //okok
                    bluetoothName = "OKOK";
                } else if ("7A5F".equalsIgnoreCase(prefix)) { //新厨房秤 系列 单 向 秤
                    bluetoothName = "KitchenScale";
                }

                // This test runs after the bytes 2 and 3 test, so a match at bytes 7 and 8
                // overrides the name chosen there.
                if (String.format("%02X%02X", datas[7], datas[8]).equals("AABB")
                        || String.format("%02X%02X", datas[7], datas[8]).equals("AACC")) // 一对一秤
                    bluetoothName = "QS1";
                else if (String.format("%02X%02X", datas[7], datas[8]).equals("7A60")) // 新厨房秤 双向 秤
                    bluetoothName = "KitchenScale";
            }
        }
        return bluetoothName;
    }

    public static String decodeInternalModel(ScanResult result, LibraryDeviceType scaleType) {
        // Returns an empty string for a null type, a type with no branch, or data too short for
        // its offsets.
        String internalModel = "";
        if (null != scaleType) {
            if (scaleType == LibraryDeviceType.BROADCAST_SINGLE || scaleType == LibraryDeviceType.BROADCAST_DOUBLE) {
                SparseArray<byte[]> datas = result.getScanRecord().getManufacturerSpecificData();
                if (datas != null && datas.size() > 0) {
                    // Only the first manufacturer data entry is read, and its two bytes are
                    // swapped: values[13]=0x34 and values[14]=0x12 give 1234.
                    byte[] values = datas.valueAt(0);
                    if (values != null && values.length > 16)
                        internalModel = String.format("%02X%02X", values[14], values[13]);
                }
            } else if (scaleType == LibraryDeviceType.BROADCAST_DOUBLE_QS1) {
                SparseArray<byte[]> datas = result.getScanRecord().getManufacturerSpecificData();
                if (datas != null && datas.size() > 0) {
                    byte[] values = datas.valueAt(0);
                    if (values != null && values.length > 23)
                        internalModel = String.format("%02X%02X", values[21], values[20]);
                }
            } else if (scaleType == LibraryDeviceType.BROADCAST_OKOK || scaleType == LibraryDeviceType.BROADCAST_SINGLE_KITCHEN) {
                // OKOK and single kitchen scales keep the model in raw bytes 8 and 9 in order,
                // double kitchen scales in bytes 22 and 23.
                byte[] datas = result.getScanRecord().getBytes();
                if (datas != null && datas.length > 16)
                    internalModel = String.format("%02X%02X", datas[8], datas[9]);
            } else if (scaleType == LibraryDeviceType.BROADCAST_DOUBLE_KITCHEN) {
                byte[] datas = result.getScanRecord().getBytes();
                if (datas != null && datas.length > 26)
                    internalModel = String.format("%02X%02X", datas[22], datas[23]);
            }
        }
        return internalModel;
    }

    public static void decodeOtherInfo(ScanResult scanResult, BroadcastScaleDevice device) {
        // Each type reads its own offsets and each branch checks the length it needs, so a short
        // record leaves the device unchanged.
        byte[] datas = scanResult.getScanRecord().getBytes();
        if (null != datas) {
            if (device.isSingleScale() || device.isDoubleScale()) { // 设备类型 为普通秤
                if (datas.length > 26) {
                    /* set ble ver */
                    device.setBleVer(datas[25]);
                    // 蓝牙 模块 类型

                    /* set scale ver */
                    device.setScaleVer(datas[26]);
                    // 设备版本号位
                }

            } else if (device.isQs1DoubleScale()) {
                if (datas.length > 26) {
                    // setSupportStLb gets true only when byte 8 is 0xCC, the second byte of the
                    // AACC marker that checkScaleType accepts.
                    device.setSupportStLb(datas[8] == (byte) 0xCC);
                    byte status = datas[22];
                    // Bit 4 of byte 22 gives stability: 0x10 or 0x30 yields 1, 0x20 yields 0.
                    boolean isWeightStable = ((status >> 4) & 0x01) == 1;
                    device.setWeightScale(isWeightStable);
                    device.setScaleVer(datas[26]);
                    // Stored in the same reversed order that decode compares against the phone
                    // MAC.
                    String mac = String.format("%02X%02X%02X", datas[21], datas[20], datas[19]);//秤记录的手机mac地址后三个字节
                    device.setAppMac(mac);
                }
            } else if (device.isOkOkScale()) {
                if (datas.length > 10) {
                    byte status = datas[10];
                    // Bit 3 of byte 10: 0x18 shifted by 3 is 3, masked to 1, so the weight is
                    // stable.
                    boolean isWeightStable = ((status >> 3) & 0x01) == 1;
                    device.setWeightScale(isWeightStable);
                }
            } else if (device.isSingleKitchenScale()) {
                // Masking with 0xFF stores the byte as 0 to 255, so 0x85 becomes 133 rather than
                // -123.
                if (datas.length > 7)
                    device.setScaleVer((datas[7] & 0XFF));
            } else if (device.isDoubleKitchenScale()) {
                if (datas.length > 21) {
                    // Version at byte 21 and stored phone MAC at bytes 16 to 18, the same MAC
                    // offsets decode checks for double kitchen scales.
                    device.setScaleVer((datas[21] & 0XFF));
                    String mac = String.format("%02X%02X%02X", datas[18], datas[17], datas[16]);//秤记录的手机mac地址后三个字节
                    device.setAppMac(mac);
                }
            }
        }
    }
}
