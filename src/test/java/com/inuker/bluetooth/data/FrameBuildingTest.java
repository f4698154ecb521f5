/*
 * Checks the text helpers that BMS frames are built from: CRC-16/Modbus as four hex digits, hex
 * text to bytes and back, and the read, write, two-register write and clock frames of
 * CreateCtrDataHelper.
 */
package com.inuker.bluetooth.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J13 build BMS frames, J14 CRC and hex conversion. */
public class FrameBuildingTest {

    @Test
    public void crcIsModbusLowByteFirst() {
        // CRC-16/Modbus of 01 03 00 00 00 01 is 0x0A84, sent low byte first.
        assertEquals("840A", BaseVolume.getCRC("010300000001"));
    }

    @Test
    public void hexTextAndBytesConvertBothWays() {
        byte[] bytes = BaseVolume.hexStringToBytes("d2037c");
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x03, 0x7C}, bytes);
        assertEquals("d2037c", BaseVolume.bytesToHexString(bytes));
        // A null text gives an empty array, not null.
        assertEquals(0, BaseVolume.hexStringToBytes(null).length);
    }

    @Test
    public void readAndWriteFramesCarryFieldsAndTheirCrc() {
        // 62 is 003E: head D203, start register 0000, count 003E, then the CRC of those twelve
        // digits.
        String read = CreateCtrDataHelper.Companion.getReadDataByLocNumber(0, 62);
        assertEquals("D2030000003E", read.substring(0, 12));
        assertEquals(BaseVolume.getCRC("D2030000003E"), read.substring(12));

        String write = CreateCtrDataHelper.Companion.getWriteDataByLocNumber(0xD8, 1);
        assertEquals("D20600D80001" + BaseVolume.getCRC("D20600D80001"), write);

        // 267 is 010B, and 0x12345 fills two registers, 0001 then 2345, so the count is 0002.
        String pair = CreateCtrDataHelper.Companion.getWriteDataByLocNumber2(267, 0x12345);
        assertEquals("8110010B000200012345", pair.substring(0, 20));

        // The year 2024 goes out as the single byte 18 (24), like month through second.
        String clock = CreateCtrDataHelper.Companion.getWriteTime(0xD4, 3, 2024, 5, 6, 7, 8, 9);
        assertEquals("D21000D40003180506070809", clock.substring(0, 24));
    }
}
