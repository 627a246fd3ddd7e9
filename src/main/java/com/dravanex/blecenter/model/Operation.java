package com.dravanex.blecenter.model;

import com.dravanex.blecenter.constant.WeightUnitEnum;

/**
 * What the app asks of a device when it connects; a null unit lets the flow control choose.
 */
public class Operation {

    /**
     * Null unless the app sets it; toString then prints weightUnit=null, the unset case.
     */
    private WeightUnitEnum weightUnit;

    public WeightUnitEnum getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(WeightUnitEnum weightUnit) {
        this.weightUnit = weightUnit;
    }

    @Override
    public String toString() {
        return "Operation{weightUnit=" + weightUnit + '}';
    }
}
