package com.dravanex.blecenter.constant;

/**
 * Units of body scales (kg to jin) and of kitchen scales (g to milk ml).
 */
public enum WeightUnitEnum {
    UNIT_KG,
    UNIT_LB,
    UNIT_ST,
    /**
     * Stones with pounds, a unit of its own beside UNIT_ST.
     */
    UNIT_ST_LB,
    UNIT_JIN,
    UNIT_G,
    UNIT_ML,
    UNIT_FL_OZ,
    UNIT_LB_OZ,
    UNIT_ML_MILK,
}
