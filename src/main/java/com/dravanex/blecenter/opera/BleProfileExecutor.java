package com.dravanex.blecenter.opera;

/**
 * The class object is the lock that device managers take when they are created.
 */
public class BleProfileExecutor {
}
