/*
 * Carries one kitchen scale reading as a plain mutable holder: the weight, its unit, flags for
 * steadiness, tare, a negative value and overload, plus a measurement time and a weightRadio
 * value. Every field has a matching getter and setter with no validation, so nothing checks the
 * flags against the weight or against each other. toString prints all eight fields in a readable
 * form for logging.
 */
package com.dravanex.broadcastscale.model;

import com.dravanex.blecenter.constant.WeightUnitEnum;

public class BroadcastKitchenScaleData {

    /**
     * False until set, so a freshly created instance reports an unsteady reading.
     */
    private boolean isSteady;
    private long measureTime;

    private double weight;
    private boolean isPeel;
    /**
     * Null until set, and toString then prints null for the unit.
     */
    private WeightUnitEnum unit;
    private boolean isNegative;
    private boolean isOverload;

    /**
     * Stored and returned unchanged; nothing in this class applies it to the weight.
     */
    private double weightRadio;


    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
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

    public boolean isPeel() {
        return isPeel;
    }

    public void setPeel(boolean peel) {
        isPeel = peel;
    }

    public WeightUnitEnum getUnit() {
        return unit;
    }

    public void setUnit(WeightUnitEnum unit) {
        this.unit = unit;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public void setNegative(boolean negative) {
        isNegative = negative;
    }

    public boolean isOverload() {
        return isOverload;
    }

    public void setOverload(boolean overload) {
        isOverload = overload;
    }

    public void setWeightRadio(double weightRadio) {
        this.weightRadio = weightRadio;
    }

    public double getWeightRadio() {
        return weightRadio;
    }

    @Override
    public String toString() {
        return "BroadcastKitchenScaleData{" +
                "isSteady=" + isSteady +
                ", measureTime=" + measureTime +
                ", weight=" + weight +
                ", isPeel=" + isPeel +
                ", unit=" + unit +
                ", isNegative=" + isNegative +
                ", isOverload=" + isOverload +
                ", weightRadio=" + weightRadio +
                '}';
    }
}
