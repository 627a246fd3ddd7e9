package com.dravanex.blecenter.base;

import android.os.Parcelable;

/**
 * What every device of the library shares; subclasses fill the fields from the scan result and
 * parcel them.
 */
public abstract class BaseDevice implements Parcelable {

    protected String bluetoothName;
    protected String mac;
    protected String internalModel;
    protected int rssi;
    /**
     * NOT_COMPANY where the scan result matched no kind of scale.
     */
    protected LibraryDeviceType libDeviceType;
    /**
     * Set by the flow control once a packet of the device has been accepted.
     */
    protected boolean allowInteract;

    public String getMac() {
        return mac;
    }

    public String getInternalModel() {
        return internalModel;
    }

    /**
     * False until a packet is accepted, and false again after a failed response.
     */
    public boolean isAllowInteract() {
        return allowInteract;
    }

    public void setAllowInteract(boolean allowInteract) {
        this.allowInteract = allowInteract;
    }
}
