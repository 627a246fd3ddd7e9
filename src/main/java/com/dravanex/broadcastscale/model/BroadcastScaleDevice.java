/*
 * Describes a broadcast body or kitchen scale found in a BLE scan, and lets it pass between
 * components as a Parcelable. buildDevice asks BroadcastScaleCheckUtil for the scale type of a
 * ScanResult and keeps only six broadcast types. It then fills the inherited name, MAC, RSSI,
 * model and type fields before handing the device to decodeOtherInfo. The type checks below read
 * the stored library type. writeToParcel, readFromParcel and the Parcel constructor all handle the
 * same eleven values in one fixed order.
 */
package com.dravanex.broadcastscale.model;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.base.LibraryDeviceType;
import com.dravanex.broadcastscale.BroadcastScaleCheckUtil;

/**
 * @Description 蓝牙广播体脂秤信息
 */
public class BroadcastScaleDevice extends BaseDevice {

    private boolean isSupportStLb;
    private int bleVer;
    private int scaleVer;
    private boolean isWeightScale;

    String appMac;

    /**
     * Private, so code outside this class gets instances only from buildDevice or through the
     * Parcel route.
     */
    private BroadcastScaleDevice() {
    }

    /**
     * 构造广播体重秤对象
     *
     * @param result 扫描结果
     * @return 广播体重秤对象
     */
    @SuppressLint("MissingPermission")
    public static BroadcastScaleDevice buildDevice(ScanResult result) {
        // A null scan result, or one whose type is not among the six broadcast types, yields null
        // rather than a device, so callers must check for it.
        if (result != null) {
            LibraryDeviceType scaleType = BroadcastScaleCheckUtil.checkScaleType(result);
            if (scaleType == LibraryDeviceType.BROADCAST_SINGLE
                    || scaleType == LibraryDeviceType.BROADCAST_DOUBLE
                    || scaleType == LibraryDeviceType.BROADCAST_OKOK
                    || scaleType == LibraryDeviceType.BROADCAST_DOUBLE_QS1
                    || scaleType == LibraryDeviceType.BROADCAST_SINGLE_KITCHEN
                    || scaleType == LibraryDeviceType.BROADCAST_DOUBLE_KITCHEN) {

                BroadcastScaleDevice device = new BroadcastScaleDevice();
                device.bluetoothName = BroadcastScaleCheckUtil.decodeBluetoothName(result);
                device.mac = result.getDevice().getAddress();
                device.rssi = result.getRssi();
                device.internalModel = BroadcastScaleCheckUtil.decodeInternalModel(result, scaleType);
                device.libDeviceType = scaleType;

                // Runs after the base fields and libDeviceType are set, and works on the same
                // device object that is returned.
                BroadcastScaleCheckUtil.decodeOtherInfo(result, device);
                return device;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "{" +
                "\"BroadcastScaleDevice\": {" +
                "\"bluetoothName\": \"" + bluetoothName + '\"' +
                ", \"mac\": \"" + mac + '\"' +
                ", \"rssi\":" + rssi +
                ", \"internalModel\": \"" + internalModel + '\"' +
                ", \"libDeviceType\": \"" + libDeviceType + '\"' +
                ", \"allowInteract\":" + allowInteract +
                ", \"isSupportStLb\":" + isSupportStLb +
                ", \"bleVer\":" + bleVer +
                ", \"scaleVer\":" + scaleVer +
                ", \"isWeightScale\":" + isWeightScale +
                ", \"appMac\": \"" + appMac + '\"' +
                '}' +
                '}';
    }

    public boolean isSupportStLb() {
        return isSupportStLb;
    }

    public void setSupportStLb(boolean supportStLb) {
        isSupportStLb = supportStLb;
    }

    public int getBleVer() {
        return bleVer;
    }

    public void setBleVer(int bleVer) {
        this.bleVer = bleVer;
    }

    public int getScaleVer() {
        return scaleVer;
    }

    public void setScaleVer(int scaleVer) {
        this.scaleVer = scaleVer;
    }

    public boolean isWeightScale() {
        return isWeightScale;
    }

    public void setWeightScale(boolean weightScale) {
        isWeightScale = weightScale;
    }

    /**
     * Fixed at 0.01 for every device, whatever its type or versions.
     */
    public double getWeightRatio() {
        return 0.01;
    }

    /**
     * 是否为单频体脂秤
     * @return 是单频体脂秤返回值为true
     */
    public boolean isSingleScale() {
        // Each type check compares against a single constant. A null libDeviceType therefore makes
        // all six return false, and isDoubleScale is false for QS1 and kitchen double scales.
        return libDeviceType == LibraryDeviceType.BROADCAST_SINGLE;
    }

    /**
     * 是否为双频体脂秤
     * @return 是双频体脂秤返回值为true
     */
    public boolean isDoubleScale() {
        return libDeviceType == LibraryDeviceType.BROADCAST_DOUBLE;
    }

    /**
     * 是否为OKOK体脂秤
     * @return 是OKOK脂秤返回值为true
     */
    public boolean isOkOkScale() {
        return libDeviceType == LibraryDeviceType.BROADCAST_OKOK;
    }

    /**
     * 是否为QS1双频体脂秤
     * @return 是QS1双频体脂秤返回值为true
     */
    public boolean isQs1DoubleScale() {
        return libDeviceType == LibraryDeviceType.BROADCAST_DOUBLE_QS1;
    }

    /**
     * 是否为单频厨房称
     * @return 是单频厨房称返回值为true
     */
    public boolean isSingleKitchenScale() {
        return libDeviceType == LibraryDeviceType.BROADCAST_SINGLE_KITCHEN;
    }

    /**
     * 是否为双频厨房称
     * @return 是双频厨房返回为true
     */
    public boolean isDoubleKitchenScale() {
        return libDeviceType == LibraryDeviceType.BROADCAST_DOUBLE_KITCHEN;
    }

    public String getAppMac() {
        return appMac;
    }

    public void setAppMac(String appMac) {
        this.appMac = appMac;
    }


    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these eleven writes is the wire format. readFromParcel and the Parcel
        // constructor read in exactly this sequence, so adding or moving a field means changing
        // all three together.
        dest.writeByte(this.isSupportStLb ? (byte) 1 : (byte) 0);
        dest.writeInt(this.bleVer);
        dest.writeInt(this.scaleVer);
        dest.writeByte(this.isWeightScale ? (byte) 1 : (byte) 0);
        dest.writeString(this.appMac);
        dest.writeString(this.bluetoothName);
        dest.writeString(this.mac);
        dest.writeInt(this.rssi);
        dest.writeString(this.internalModel);
        // The enum is stored by ordinal, with -1 for null. Reordering the LibraryDeviceType
        // constants would make a parcel written before the change map to a different type.
        dest.writeInt(this.libDeviceType == null ? -1 : this.libDeviceType.ordinal());
        dest.writeByte(this.allowInteract ? (byte) 1 : (byte) 0);
    }

    /**
     * Overwrites every field of an existing instance from the parcel, mirroring the constructor
     * below.
     */
    public void readFromParcel(Parcel source) {
        this.isSupportStLb = source.readByte() != 0;
        this.bleVer = source.readInt();
        this.scaleVer = source.readInt();
        this.isWeightScale = source.readByte() != 0;
        this.appMac = source.readString();
        this.bluetoothName = source.readString();
        this.mac = source.readString();
        this.rssi = source.readInt();
        this.internalModel = source.readString();
        int tmpLibDeviceType = source.readInt();
        // An ordinal outside the values array throws ArrayIndexOutOfBoundsException; only -1 maps
        // to null.
        this.libDeviceType = tmpLibDeviceType == -1 ? null : LibraryDeviceType.values()[tmpLibDeviceType];
        this.allowInteract = source.readByte() != 0;
    }

    /**
     * Used by CREATOR. It must consume the same eleven values as writeToParcel so that any data
     * following in the same parcel is read from the right position.
     */
    protected BroadcastScaleDevice(Parcel in) {
        this.isSupportStLb = in.readByte() != 0;
        this.bleVer = in.readInt();
        this.scaleVer = in.readInt();
        this.isWeightScale = in.readByte() != 0;
        this.appMac = in.readString();
        this.bluetoothName = in.readString();
        this.mac = in.readString();
        this.rssi = in.readInt();
        this.internalModel = in.readString();
        int tmpLibDeviceType = in.readInt();
        this.libDeviceType = tmpLibDeviceType == -1 ? null : LibraryDeviceType.values()[tmpLibDeviceType];
        this.allowInteract = in.readByte() != 0;
    }

    /**
     * Required by the Parcelable contract; newArray returns an array of null slots of the
     * requested size.
     */
    public static final Parcelable.Creator<BroadcastScaleDevice> CREATOR = new Parcelable.Creator<BroadcastScaleDevice>() {
        @Override
        public BroadcastScaleDevice createFromParcel(Parcel source) {
            return new BroadcastScaleDevice(source);
        }

        @Override
        public BroadcastScaleDevice[] newArray(int size) {
            return new BroadcastScaleDevice[size];
        }
    };
}
