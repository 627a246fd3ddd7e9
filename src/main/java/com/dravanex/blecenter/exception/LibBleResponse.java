package com.dravanex.blecenter.exception;

/**
 * Failures of a call that acts on a device.
 */
public enum LibBleResponse implements LibResponse {
    DEVICE_NOT_CONNECTED,
    DEVICE_NOT_ALLOW_INTERACT,
    ILLEGAL_DEVICE;

    @Override
    public boolean isSuccess() {
        // Every constant here is a failure.
        return false;
    }
}
