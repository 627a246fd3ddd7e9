/*
 * Robolectric tests that play scan records through the broadcast-scale manager and check what
 * reaches its listeners. They cover which records become devices, decoded weights and units, and
 * when a measure-end is delivered or dropped. They also cover the replies advertised to two-way
 * scales, the answers of setScaleUnit and when a session ends. Timing rules are checked in
 * simulated seconds through idleFor.
 */
package com.dravanex.broadcastscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravanex.blecenter.constant.WeightUnitEnum;
import com.dravanex.blecenter.exception.LibBleResponse;
import com.dravanex.blecenter.exception.LibCommonResponse;
import com.dravanex.blecenter.model.Operation;
import com.dravanex.blecenter.opera.BleOperator;
import com.dravanex.broadcastscale.model.BroadcastKitchenScaleData;
import com.dravanex.broadcastscale.model.BroadcastScaleDevice;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that the uses in UsageTest rest on: detection, decoding, de-duplication, stored records,
 * units, pairing, the end of a session and the replies.
 */
public class RulesTest extends ScaleTestBase {

    /**
     * Advances the main looper's clock and runs every task posted there that falls due, which
     * includes what DeviceManager posts on mHandler.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void detectsTheSixKindsAndNamesUnnamedRecords() {
        // The flag 0x00 must give a single scale and 0x80 a double one.
        play("QN-S3", qnS3(0x00, 0, 0, 0));
        play("QN-S3", qnS3(0x80, 0, 0, 0));
        play("OKOK", okok(0, 0, 0, 0));
        // This 0xBB record must not support st-lb, while the unnamed 0xCC record below must.
        play("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 0, 0));
        play("KitchenScale", kitchenOneWay(0, 0));
        play("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        // These last three records carry no name, and each device must still be reported with the
        // name its kind implies, as toString shows.
        play(null, okok(0, 0, 0, 0));
        play(null, qs1(0xCC, 0, UNBOUND, 0, 0, 0, 0));
        play(null, kitchenTwoWay(UNBOUND, 0, 0));
        assertEquals(9, appeared.size());
        assertTrue(appeared.get(0).isSingleScale());
        assertTrue(appeared.get(1).isDoubleScale());
        assertTrue(appeared.get(2).isOkOkScale());
        assertEquals("0102", appeared.get(2).getInternalModel());
        assertTrue(appeared.get(3).isQs1DoubleScale());
        assertEquals("1234", appeared.get(3).getInternalModel());
        assertFalse(appeared.get(3).isSupportStLb());
        assertTrue(appeared.get(4).isSingleKitchenScale());
        assertEquals(4, appeared.get(4).getScaleVer());
        assertTrue(appeared.get(5).isDoubleKitchenScale());
        assertEquals("0709", appeared.get(5).getInternalModel());
        assertTrue(appeared.get(6).toString().contains("\"bluetoothName\": \"OKOK\""));
        assertTrue(appeared.get(7).isQs1DoubleScale() && appeared.get(7).isSupportStLb());
        assertTrue(appeared.get(8).toString().contains("\"bluetoothName\": \"KitchenScale\""));
    }

    @Test
    public void reportsNothingElse() {
        play("Other", qnS3(0x80, 0, 0, 0));
        // Two bytes of an otherwise accepted QN-S3 record are overwritten, and the result must not
        // be reported either.
        byte[] otherCompany = qnS3(0x80, 0, 0, 0);
        otherCompany[12] = 0x4C;
        otherCompany[13] = 0x00;
        play("QN-S3", otherCompany);
        // Records cut to 30 and to 16 bytes must be refused, as must a kitchen record sent under
        // the name OKOK.
        play("QN-S3", Arrays.copyOf(qnS3(0x80, 0, 0, 0), 30));
        play("OKOK", Arrays.copyOf(okok(0, 0, 0, 0), 16));
        play("OKOK", kitchenOneWay(0, 0));
        play("QS1", qs1(0xBB, 0, new int[]{1, 2, 3}, 0, 0, 0, 0));
        assertTrue(appeared.isEmpty());
    }

    @Test
    public void decodesBodyScales() {
        connect("OKOK", okok(0, 0, 0, 0));
        // 0x01 | (2 << 1) = 5 sets bit 0 and puts 2 above it; the packet must be a measure-end of
        // 6249 × 0.01 = 62.49 with resistance 500 and unit lb.
        play("OKOK", okok(0x01 | (2 << 1), 6249, 50, 3));
        assertEquals(62.49, measureEnd.get(0).getWeight(), 0);
        assertEquals(500, measureEnd.get(0).getResistance50(), 0);
        assertEquals(WeightUnitEnum.UNIT_LB, units.get(units.size() - 1));
        // Without bit 0 the packet is live: 3 above it must give jin, and 6000 must read 60.0.
        play("OKOK", okok(3 << 1, 6000, 50, 3));
        assertEquals(60.0, realTime.get(0).getWeight(), 0);
        assertEquals(WeightUnitEnum.UNIT_JIN, units.get(units.size() - 1));
        manager.disconnect(MAC);

        connect("QS1", qs1(0xCC, 0, UNBOUND, 0, 0, 0, 0));
        // 0x1869 is 6249, so QS1 must also end at 62.49, here with unit st-lb.
        play("QS1", qs1(0xCC, 0, UNBOUND, 0x01, 0, 0x1869, 9));
        assertEquals(62.49, measureEnd.get(1).getWeight(), 0);
        assertEquals(WeightUnitEnum.UNIT_ST_LB, units.get(units.size() - 1));
        manager.disconnect(MAC);

        connect("QN-S3", qnS3(0x00, 0, 0, 0));
        play("QN-S3", qnS3(0x00, 0, 0, 0));
        assertEquals(WeightUnitEnum.UNIT_KG, units.get(units.size() - 1));
    }

    @Test
    public void decodesKitchenScales() {
        connect("KitchenScale", kitchenOneWay(0, 0));
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7};
        // Codes 0 to 7 are sent with 0x20 and 0x40 always set; the list below is the unit each
        // code must give, with 0, 1, 6 and 7 read as g.
        for (int code : codes) {
            play("KitchenScale", kitchenOneWay(0x20 | 0x40 | (code << 1), 0x0102));
        }
        BroadcastKitchenScaleData data = kitchen.get(kitchen.size() - 1);
        // 0x0102 is 1 × 256 + 2 = 258.
        assertEquals(258, data.getWeight(), 0);
        assertTrue(data.isNegative() && data.isOverload());
        assertFalse(data.isSteady() || data.isPeel());
        assertEquals(Arrays.asList(WeightUnitEnum.UNIT_G, WeightUnitEnum.UNIT_G, WeightUnitEnum.UNIT_ML,
                WeightUnitEnum.UNIT_FL_OZ, WeightUnitEnum.UNIT_LB_OZ, WeightUnitEnum.UNIT_ML_MILK,
                WeightUnitEnum.UNIT_G, WeightUnitEnum.UNIT_G), kitchen.stream().map(BroadcastKitchenScaleData::getUnit).toList());
        // A one-way kitchen scale is not answered.
        assertNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }

    @Test
    public void deliversEachMeasureEndOnce() {
        // Timeline from the first packet: count 1 ends at 0 s and count 2 at 3 s. The repeat of
        // count 2 at 5 s is dropped, and the repeat at 8 s, 5 s after count 2, is delivered again.
        connect("QN-S3", qnS3(0x80, 0, 0, 0));
        play("QN-S3", qnS3(0x81, 6249, 0, 1));
        play("QN-S3", qnS3(0x80, 6000, 0, 1));
        idleFor(3);
        play("QN-S3", qnS3(0x81, 6249, 0, 2));
        idleFor(2);
        // The reset armed by count 1 must not clear count 2.
        play("QN-S3", qnS3(0x81, 6249, 0, 2));
        assertEquals(2, measureEnd.size());
        idleFor(3);
        play("QN-S3", qnS3(0x81, 6249, 0, 2));
        assertEquals(3, measureEnd.size());
        manager.disconnect(MAC);

        // OKOK forgets a count only on a live packet.
        connect("OKOK", okok(0, 0, 0, 0));
        // Three OKOK measure-ends with count 7, sent 4 s apart, give one delivery, and the 4 s
        // gaps keep the session alive.
        play("OKOK", okok(0x01, 6249, 0, 7));
        idleFor(4);
        play("OKOK", okok(0x01, 6249, 0, 7));
        idleFor(4);
        play("OKOK", okok(0x01, 6249, 0, 7));
        assertEquals(4, measureEnd.size());
    }

    @Test
    public void handlesStoredRecordsAndRepliesToQs1() {
        connect("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 0, 0));
        play("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 6000, 0));
        int[] phone = phoneMacBytes();
        // The first three bytes of phoneMacBytes in reverse order, as the reply must carry them.
        String appMac = String.format("%02X%02X%02X", phone[2], phone[1], phone[0]);
        // The reply must start with 665544332211 and 1234, then a byte that reads 01 before any
        // measure-end and F1 after one.
        assertTrue(reply().startsWith("665544332211123401" + appMac));
        play("QS1", qs1(0xBB, 0, UNBOUND, 0x01, 0, 6249, 4));
        assertTrue(reply().startsWith("6655443322111234F1" + appMac));
        // Index 0 is dropped unanswered; a stored record does not make the measure-end repeat.
        play("QS1", qs1(0xBB, 1_700_000_000L, UNBOUND, 0x40, 0x10, 6000, 1));
        assertTrue(reply().startsWith("6655443322111234F1"));
        // After the stored record with 0x13 the byte must read 31; a repeated measure-end must
        // leave measureEnd at one, and a repeat of the record must add nothing to stored.
        play("QS1", qs1(0xBB, 1_700_000_000L, UNBOUND, 0x40, 0x13, 6000, 1));
        assertTrue(reply().startsWith("665544332211123431"));
        play("QS1", qs1(0xBB, 0, UNBOUND, 0x01, 0, 6249, 4));
        assertEquals(1, measureEnd.size());
        assertEquals(1, stored.size());
        // Sent once a session: a repeated last record is not delivered again.
        play("QS1", qs1(0xBB, 1_700_000_000L, UNBOUND, 0x40, 0x13, 6000, 1));
        assertEquals(1, stored.size());
    }

    @Test
    public void answersSetScaleUnit() {
        // The failures covered are a null device, a null unit, a one-way scale after its first
        // packet, a disconnected device and an executor already released.
        assertEquals(LibCommonResponse.PARAMETER_INVALID, manager.setScaleUnit(WeightUnitEnum.UNIT_KG, null));
        BroadcastScaleDevice oneWay = connect("QN-S3", qnS3(0x00, 0, 0, 0));
        assertEquals(LibCommonResponse.PARAMETER_INVALID, manager.setScaleUnit(null, oneWay));
        play("QN-S3", qnS3(0x00, 0, 0, 0));
        assertEquals(LibBleResponse.ILLEGAL_DEVICE, manager.setScaleUnit(WeightUnitEnum.UNIT_LB, oneWay));
        manager.disconnect(MAC);
        assertEquals(LibBleResponse.DEVICE_NOT_CONNECTED, manager.setScaleUnit(WeightUnitEnum.UNIT_LB, oneWay));
        // An executor built and released outside the manager must itself answer
        // DEVICE_NOT_CONNECTED.
        BroadcastExecutorImpl released = new BroadcastExecutorImpl(app, oneWay, new Operation());
        released.release();
        assertEquals(LibBleResponse.DEVICE_NOT_CONNECTED, released.setScaleUnit(WeightUnitEnum.UNIT_LB));

        // st asked, lb shown: done.
        BroadcastScaleDevice qs1 = connect("QS1", qs1(0xBB, 0, UNBOUND, 0, 0, 0, 0));
        play("QS1", qs1(0xBB, 0, UNBOUND, 1 << 1, 0, 0, 0));
        assertEquals(LibCommonResponse.SUCCESS, manager.setScaleUnit(WeightUnitEnum.UNIT_ST, qs1));
        play("QS1", qs1(0xBB, 0, UNBOUND, 1 << 1, 0, 0, 0));
        // The byte after 1234 must read 02 once st has been asked.
        assertTrue(reply().startsWith("66554433221112340"));
        assertEquals('2', reply().charAt(17));
        // The packet that shows unit code 2 completes the change, which must be reported once as
        // setUnit SUCCESS.
        play("QS1", qs1(0xBB, 0, UNBOUND, 2 << 1, 0, 0, 0));
        assertEquals(1, events.stream().filter("setUnit SUCCESS"::equals).count());
        manager.disconnect(MAC);

        BroadcastScaleDevice kitchenScale = connect("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        play("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        assertEquals(LibCommonResponse.SUCCESS, manager.setScaleUnit(WeightUnitEnum.UNIT_FL_OZ, kitchenScale));
        play("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        // For fl oz this byte must read 08, and the packet showing code 3, which is fl oz in the
        // kitchen list, completes the change.
        assertEquals("08", reply().substring(18, 20));
        play("KitchenScale", kitchenTwoWay(UNBOUND, 3 << 1, 0));
        assertEquals(2, events.stream().filter("setUnit SUCCESS"::equals).count());
    }

    @Test
    public void checksThePairedPhone() {
        connect("KitchenScale", kitchenTwoWay(UNBOUND, 0, 0));
        // The packet carrying this phone's MAC bytes makes the session allowed.
        play("KitchenScale", kitchenTwoWay(phoneMacBytes(), 0, 5));
        assertEquals(List.of("connected", "allow SUCCESS"), events);
        // The bytes of another phone must end the session: no more kitchen data arrives, and the
        // last advertisement must be the empty one, with no service UUIDs.
        play("KitchenScale", kitchenTwoWay(new int[]{1, 2, 3}, 0, 6));
        assertEquals(List.of("connected", "allow SUCCESS", "disconnected"), events);
        assertEquals(1, kitchen.size());
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().isEmpty());
    }

    @Test
    public void endsSessionsOnSilenceAndStopScan() {
        // The OKOK packet at 4 s keeps the session alive; it must still be alive 4 s after that
        // packet and gone 5 s after it.
        connect("OKOK", okok(0, 0, 0, 0));
        idleFor(4);
        play("OKOK", okok(0, 0, 0, 0));
        idleFor(4);
        assertEquals(List.of("connected", "allow SUCCESS"), events);
        idleFor(1);
        assertEquals(List.of("connected", "allow SUCCESS", "disconnected"), events);
        // After that silent end, the same scale must be reported again as a new device.
        play("OKOK", okok(0, 0, 0, 0));
        assertEquals(2, appeared.size());

        manager.connect(appeared.get(1), null);
        // stopScan must end the session through onStopScan, and a new scan must report the scale
        // once more.
        BleOperator.stopScan(app);
        idle();
        assertEquals("disconnected", events.get(events.size() - 1));
        BleOperator.startScan(app, true);
        play("OKOK", okok(0, 0, 0, 0));
        assertEquals(3, appeared.size());
    }
}
