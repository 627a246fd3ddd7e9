/*
 * Exercises each public use of BroadcastScaleManager by feeding crafted advertisements through
 * ScaleTestBase.play, then checking the recorded callbacks and the phone's advertised reply. The
 * scale is connected first, and the packet used for that produces no data. After that, each
 * packet's status byte, count and repeats decide whether the library reports live, final or stored
 * data, and identical repeats are expected to be dropped.
 */
package com.dravanex.broadcastscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.broadcastscale.constant.BroadcastScaleDataType;
import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * One test for each use of the library, called as an app calls it.
 */
public class UsageTest extends ScaleTestBase {

    @Test
    public void discoversScales() {
        // Weight 6249 in the packet is 62.49 kg, and status 0x80 marks a live reading.
        play("QN-S3", qnS3(0x80, 6249, 500, 1));
        assertEquals(1, appeared.size());
        BroadcastScaleDevice device = appeared.get(0);
        assertTrue(device.isDoubleScale());
        assertEquals(MAC, device.getMac());
        // Model bytes 0x13 0x02 come back as 0213, and the 0x05 and 0x07 just before them as the
        // BLE and scale versions.
        assertEquals("0213", device.getInternalModel());
        assertEquals(5, device.getBleVer());
        assertEquals(7, device.getScaleVer());
    }

    @Test
    public void connectsScale() {
        play("QN-S3", qnS3(0x80, 6249, 500, 1));
        // A null device is rejected with PARAMETER_INVALID instead of being connected.
        assertEquals(LibCommonResponse.PARAMETER_INVALID, manager.connect(null, null));
        assertEquals(LibCommonResponse.SUCCESS, manager.connect(appeared.get(0), null));
        idle();
        assertEquals(List.of("connected"), events);
        // With no operation the unit is kg: 01 in the reply.
        play("QN-S3", qnS3(0x80, 6249, 500, 1));
        // The expected reply is the scale MAC reversed, then model 0213, then the unit byte.
        assertEquals("66554433221102130100000000000000", reply());
    }

    @Test
    public void weighsOnBodyScale() {
        connect("QN-S3", qnS3(0x80, 6249, 500, 1));
        play("QN-S3", qnS3(0x80, 6000, 480, 1));
        play("QN-S3", qnS3(0x81, 6249, 510, 2));
        play("QN-S3", qnS3(0x81, 6249, 510, 2));
        // After the connect, the single 0x80 packet is reported as real time and the first 0x81 as
        // the measurement end. The identical repeat of the 0x81 packet is dropped, leaving one of
        // each.
        assertEquals(1, realTime.size());
        assertEquals(60.0, realTime.get(0).getWeight(), 0);
        // A real-time reading reports its resistance through getResistance50, and the final one
        // through getResistance500.
        assertEquals(480, realTime.get(0).getResistance50(), 0);
        assertEquals(1, measureEnd.size());
        BroadcastScaleData end = measureEnd.get(0);
        assertEquals(BroadcastScaleDataType.MEASURE_END, end.getDataType());
        assertEquals(62.49, end.getWeight(), 0);
        assertEquals(510, end.getResistance500(), 0);
        // A live packet between two identical end packets is enough for the second end to count
        // again, even though the count is still 2.
        play("QN-S3", qnS3(0x80, 6000, 480, 2));
        play("QN-S3", qnS3(0x81, 6249, 510, 2));
        assertEquals(2, measureEnd.size());
        assertEquals("66554433221102130100000000000000", reply());
    }

    @Test
    public void receivesStoredRecords() {
        // The QS1 record with zero fields serves only to discover and connect the scale.
        BroadcastScaleDevice device = connect("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 0, 0));
        assertTrue(device.isQs1DoubleScale());
        // Status 0x40 packets become stored records. With 0x22 and then 0x11 in the
        // total-and-index byte, and the repeat of the first packet adding nothing, they arrive as
        // one batch of two records, the 1_700_000_000 one first.
        play("QS1", qs1(0xBB, 1_700_000_000L, UNBOUND, 0x40, 0x22, 6000, 1));
        // Already after the first stored record, the phone answers with the MAC reversed and then
        // model 1234 from the record's bytes 0x34 0x12.
        assertTrue(reply().startsWith("66554433221112342"));
        play("QS1", qs1(0xBB, 1_700_000_000L, UNBOUND, 0x40, 0x22, 6000, 1));
        play("QS1", qs1(0xBB, 1_700_000_100L, UNBOUND, 0x40, 0x11, 6100, 2));
        assertEquals(1, stored.size());
        List<BroadcastScaleData> records = stored.get(0);
        assertEquals(2, records.size());
        assertEquals(1_700_000_000L, records.get(0).getMeasureTime());
        assertEquals(61.0, records.get(1).getWeight(), 0);
        assertEquals(BroadcastScaleDataType.STORAGE, records.get(1).getDataType());
        // Stored records arrive only through onGetStorageData, never as measurement ends.
        assertTrue(measureEnd.isEmpty());
    }

    @Test
    public void weighsOnKitchenScale() {
        BroadcastScaleDevice device = connect("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        assertTrue(device.isDoubleKitchenScale());
        // Status 0x80 | 0x10 | 2 << 1 is 0x94. Its flags come back as steady and peel, and the
        // unit field value 2 as millilitres.
        play("KitchenScale", kitchenTwoWay(UNBOUND, 0x80 | 0x10 | (2 << 1), 1234));
        BroadcastKitchenScaleData data = kitchen.get(kitchen.size() - 1);
        assertEquals(1234, data.getWeight(), 0);
        assertEquals(WeightUnitEnum.UNIT_ML, data.getUnit());
        assertTrue(data.isSteady());
        assertTrue(data.isPeel());
        assertFalse(data.isNegative() || data.isOverload());
        int[] phone = phoneMacBytes();
        // The expected reply holds the scale MAC reversed, the record's 07 09, and this phone's
        // last three MAC bytes in reverse order.
        assertEquals(String.format("665544332211020709%02X%02X%02X%02X000000", 1, phone[2], phone[1], phone[0]), reply());
        // A record cut before its status byte is dropped.
        play("KitchenScale", Arrays.copyOf(kitchenTwoWay(UNBOUND, 0x80, 1), 20));
        assertEquals(1, kitchen.size());
    }

    @Test
    public void setsUnit() {
        BroadcastScaleDevice device = connect("QN-S3", qnS3(0x80, 6249, 500, 1));
        // Right after connecting, the unit cannot be set yet. One more advertisement from the
        // scale makes the same call succeed.
        assertEquals(LibBleResponse.DEVICE_NOT_ALLOW_INTERACT, manager.setScaleUnit(WeightUnitEnum.UNIT_LB, device));
        play("QN-S3", qnS3(0x80 | (1 << 1), 6249, 500, 1));
        assertEquals(LibCommonResponse.SUCCESS, manager.setScaleUnit(WeightUnitEnum.UNIT_LB, device));
        play("QN-S3", qnS3(0x80 | (1 << 1), 6249, 500, 1));
        // Sending the request does not by itself count as success. The scale still reports unit
        // field value 1, while the phone's reply already carries 02 for lb.
        assertFalse(events.contains("setUnit SUCCESS"));
        assertEquals("66554433221102130200000000000000", reply());
        // Only once the scale reports field value 2 is the result raised, once for the two
        // identical packets, with lb recorded as the scale's unit.
        play("QN-S3", qnS3(0x80 | (2 << 1), 6249, 500, 1));
        play("QN-S3", qnS3(0x80 | (2 << 1), 6249, 500, 1));
        assertEquals(1, events.stream().filter("setUnit SUCCESS"::equals).count());
        assertEquals(WeightUnitEnum.UNIT_LB, units.get(units.size() - 1));
    }

    @Test
    public void acceptsOnlyScalesPairedWithThisPhone() {
        connect("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 0, 0));
        // Status 0x01 with this phone's MAC in the bound bytes gives allow SUCCESS and a 70 kg
        // result.
        play("QS1", qs1(0xBB, 0, phoneMacBytes(), 0x01, 0, 7000, 1));
        assertEquals(List.of("connected", "allow SUCCESS"), events);
        assertEquals(70.0, measureEnd.get(0).getWeight(), 0);

        // Another phone's MAC in the bound bytes disconnects the scale, drops the weight, and
        // leaves the phone advertising no service UUID.
        play("QS1", qs1(0xBB, 0, new int[]{0x01, 0x02, 0x03}, 0x01, 0, 7000, 2));
        assertEquals(List.of("connected", "allow SUCCESS", "disconnected"), events);
        assertEquals(1, measureEnd.size());
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().isEmpty());
    }

    @Test
    public void disconnects() {
        BroadcastScaleDevice device = connect("QN-S3", qnS3(0x80, 6249, 500, 1));
        // The second disconnect of the same MAC raises no second event.
        manager.disconnect(device.getMac());
        manager.disconnect(device.getMac());
        idle();
        assertEquals(List.of("connected", "disconnected"), events);
        // After the disconnect, the same scale is reported as appearing again.
        play("QN-S3", qnS3(0x80, 6249, 500, 1));
        assertEquals(2, appeared.size());
    }

    @Test
    public void handsDeviceOn() {
        // Mark 0xCC with status 0x10 yields a device that reports lb support and the weight-scale
        // type.
        play("QS1", qs1(0xCC, 0, UNBOUND, 0x10, 0, 0, 0));
        BroadcastScaleDevice device = appeared.get(0);
        Parcel parcel = Parcel.obtain();
        // Written to the parcel and read back from position 0, the copy keeps the same toString
        // and flags.
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BroadcastScaleDevice copy = BroadcastScaleDevice.CREATOR.createFromParcel(parcel);
        assertEquals(device.toString(), copy.toString());
        assertTrue(copy.isQs1DoubleScale() && copy.isSupportStLb() && copy.isWeightScale());
    }
}
