/*
 * Decides from a scan result's manufacturer-specific data whether the record comes from the
 * company's scales, and logs the reason under the caller's tag when it does not.
 */
package com.dravanex.blecenter.utils;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

public final class DeviceTypeCheckUtil {

    /**
     * The company identifier that the company's scales put in their manufacturer-specific data.
     */
    public static final int COMPANY_ID = 0xFFFF;

    private DeviceTypeCheckUtil() {
    }

    /**
     * True when the first manufacturer-specific entry carries COMPANY_ID.
     */
    public static boolean isCompany(ScanResult scanResult, String tag) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        SparseArray<byte[]> datas = null == scanRecord ? null : scanRecord.getManufacturerSpecificData();
        if (null == datas || datas.size() == 0) {
            QNLogger.logE(tag, "no manufacturer data");
            return false;
        }
        // SparseArray keeps its keys ascending, so with entries 0x0010 and 0xFFFF this reads
        // 0x0010 and the record is refused.
        int companyId = datas.keyAt(0);
        if (companyId != COMPANY_ID) {
            QNLogger.logE(tag, String.format("company identifier %04X is not %04X", companyId, COMPANY_ID));
            return false;
        }
        return true;
    }
}
