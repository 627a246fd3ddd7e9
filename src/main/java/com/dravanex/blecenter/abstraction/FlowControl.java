package com.dravanex.blecenter.abstraction;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BaseProfileExecutor;

/**
 * Runs one device's session: the executor it belongs to, the decoder of its data, the device and
 * what the app asked for.
 */
public abstract class FlowControl<E extends BaseProfileExecutor, Dec extends Decoder, D extends BaseDevice,
        M extends DeviceManager<E, D>> {

    protected Context mContext;
    protected E mProfileExecutor;
    protected Dec mDecoder;
    protected D mDevice;
    protected Operation mOperation;

    protected FlowControl(Context context, E profileExecutor, Dec decoder, D device, Operation operation) {
        mContext = context;
        mProfileExecutor = profileExecutor;
        mDecoder = decoder;
        mDevice = device;
        // Runs last, so an override can read the fields above; a subclass's own field initializers
        // have not run yet at this point.
        initOperation(operation);
    }

    /**
     * Fills mOperation from what the app passed, which may be null.
     */
    protected abstract void initOperation(@Nullable Operation operation);

    public abstract M getDeviceManager();

    /**
     * Records whether the device may take commands and tells the manager through the executor.
     */
    public void noticeAllowInteract(LibResponse response, D device) {
        // The device flag is set first, so whatever the executor triggers already sees it; a
        // failed response clears it again.
        device.setAllowInteract(response.isSuccess());
        mProfileExecutor.noticeAllowInteract(response);
    }

    public void release() {
        // Only the decoder is released; the executor leaves its manager through its own release.
        mDecoder.release();
    }
}
