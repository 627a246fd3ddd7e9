/*
 * Holds one decoded body scale broadcast: which measurement stage the reading belongs to, when it
 * was taken, the unitless weight and two impedance values. Fields are set through plain setters
 * with no checks. toString renders them as JSON-shaped text wrapped in an outer BroadcastScaleData
 * key for logging.
 */
package com.dravanex.broadcastscale.model;

import com.dravanex.broadcastscale.constant.BroadcastScaleDataType;

/**
 * @Description 蓝牙广播体重数据信息
 */
public class BroadcastScaleData {
    /**
     * Null until set; toString then prints the quoted text null.
     */
    private BroadcastScaleDataType dataType;
    /**
     * Defaults to 0 when no measurement time is assigned.
     */
    private long measureTime;
    /**
     * 体重值，不带单位
     */
    private double weight;
    /**
     * 50kHz的阻抗值
     */
    private double resistance50;
    /**
     * 500kHz的阻抗值
     */
    private double resistance500;

    public BroadcastScaleDataType getDataType() {
        return dataType;
    }

    public void setDataType(BroadcastScaleDataType dataType) {
        this.dataType = dataType;
    }

    public long getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getResistance50() {
        return resistance50;
    }

    public void setResistance50(double resistance50) {
        this.resistance50 = resistance50;
    }

    public double getResistance500() {
        return resistance500;
    }

    public void setResistance500(double resistance500) {
        this.resistance500 = resistance500;
    }

    @Override
    public String toString() {
        // Only dataType is quoted and numbers are printed bare, giving for example
        // {"BroadcastScaleData": {"dataType": "STORAGE", "measureTime":0, ...}} with the closing
        // braces added last.
        return "{" +
                "\"BroadcastScaleData\": {" +
                "\"dataType\": \"" + dataType + '\"' +
                ", \"measureTime\":" + measureTime +
                ", \"weight\":" + weight +
                ", \"resistance50\":" + resistance50 +
                ", \"resistance500\":" + resistance500 +
                '}' +
                '}';
    }

}
