/*
 * Holds a shared tag string constant for broadcast scale code.
 */
package com.dravanex.broadcastscale.constant;

public final class BroadcastScaleConstant {

    public static final String BROADCAST_TAG = "BroadcastScale";
}
