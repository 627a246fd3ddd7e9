package com.dravanex.blecenter.abstraction;

/**
 * Turns a device's raw data into readings; released with its flow control.
 */
public interface Decoder {

    /**
     * Called by FlowControl.release when the device's session ends.
     */
    void release();
}
