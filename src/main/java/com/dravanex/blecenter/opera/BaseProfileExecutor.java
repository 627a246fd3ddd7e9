package com.dravanex.blecenter.opera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.blecenter.base.BaseDevice;
import com.dravanex.blecenter.exception.LibResponse;

/**
 * One connected device's executor, kept by its manager while the session lasts.
 */
public abstract class BaseProfileExecutor {

    protected Context mContext;
    protected BaseDevice mTargetBaseDevice;
    /**
     * Main looper, so posted and delayed work runs on the main thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    protected volatile boolean isConnected;

    protected BaseProfileExecutor(Context context, BaseDevice targetBaseDevice) {
        mContext = context;
        mTargetBaseDevice = targetBaseDevice;
    }

    /**
     * Ends the session: the executor leaves its manager, so the device is reported by the scan
     * again.
     */
    protected void release() {
        removeSelfFromManager();
    }

    protected abstract void removeSelfFromManager();

    public abstract void noticeAllowInteract(LibResponse response);
}
