package com.dravanex.blecenter.base;

/**
 * The kind of device that a scan result was recognised as; NOT_COMPANY for anything else.
 */
public enum LibraryDeviceType {
    /**
     * The default for scan results that match none of the kinds below.
     */
    NOT_COMPANY,
    BROADCAST_SINGLE,
    BROADCAST_DOUBLE,
    BROADCAST_OKOK,
    BROADCAST_DOUBLE_QS1,
    BROADCAST_SINGLE_KITCHEN,
    BROADCAST_DOUBLE_KITCHEN,
}
