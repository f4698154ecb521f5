/*
 * Each BLE parser turns its body into an int array with toRegisters and hands it to one decoder at
 * offset 0. Each cloud parser hands one large block to several decoders, each offset by its
 * window's start minus the block's first register. The decoders check every index against the
 * array length. Results land in the raw lists and the public fields, which screens read directly
 * or through the getters; the getters return the live lists. The cell count comes from the stored
 * run list, and the forced-start and heating fields come only from the cloud settings block.
 */
package com.inuker.bluetooth.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The decoded state of one battery pack, kept per MAC (BLE) or iotId (cloud) in
 * DataAnalysisHelper.deviceStateMap.
 *
 * Every parser gets the BODY of a "D203 nBytes data CRC" reply: 4 hex characters per 16-bit
 * register, big-endian. The block lists keep the raw register values; the screens apply the
 * scaling. Values the screens read already decoded (cell voltages, temperatures, alarm words,
 * versions, SN, password, dates, balance values) are decoded here.
 *
 * A body shorter than its block is parsed as far as it goes; missing registers keep their
 * previous values. A non-hex register reads as 0.
 */
public class DeviceWorkInfo {

    // ---- Register windows of the replies ----
    private static final int RUN_START = 0;
    /**
     * Registers 0-61; the balance-state window starts right after, at 62.
     */
    private static final int RUN_COUNT = 62;
    private static final int JUNHENG_STATE_START = 62;
    private static final int LAST_BATTERY_START = 71;
    private static final int LAST_BATTERY_COUNT = 16;
    private static final int SN_START = 87;
    private static final int SN_COUNT = 12;
    /**
     * In a cloud settings block, an index is the register minus 128: version at 41, password at
     * 73, balance settings and production date at 76, communication at 81.
     */
    private static final int SET_START = 128;
    private static final int SET_COUNT = 41;
    private static final int VERSION_START = 169;
    private static final int VERSION_COUNT = 32;
    private static final int PWD_START = 201;
    private static final int PWD_COUNT = 3;
    /**
     * 0xCC is register 204.
     */
    private static final int JUNHENG_SET_START = 0xCC;
    private static final int JUNHENG_SET_COUNT = 5;
    private static final int PRODUCT_DATE_START = 204;
    private static final int COMMUNICATION_START = 0xD1;
    /**
     * Registers 215 and 216, which are indices 87 and 88 in a cloud settings block.
     */
    private static final int FORCE_START_REGISTER = 0xD7;
    private static final int CALEFACTION_REGISTER = 0xD8;

    // ---- Positions inside the run block (register = index) ----
    private static final int RUN_CELL_FIRST = 0;
    private static final int RUN_CELL_MAX = 32;
    private static final int RUN_TEMPER_FIRST = 32;
    private static final int TEMPER_MAX = 8;
    /**
     * Read from the stored list, so a frame that ends before register 49 uses the last stored
     * count.
     */
    private static final int RUN_CELL_NUMBER = 49;
    /**
     * Registers 58-61, the last four of the run block.
     */
    private static final int RUN_ALARM_FIRST = 58;

    // ---- Positions inside the balance-state block (register 62 + offset) ----
    private static final int JUNHENG_STATE_CURRENT = 0;
    private static final int JUNHENG_STATE_MILEAGE = 1;
    private static final int JUNHENG_STATE_MOS_TEMPERATURE = 2;

    // ---- Positions inside the balance-settings block (register 0xCC + offset) ----
    private static final int JUNHENG_SET_SWITCH = 0xCF - JUNHENG_SET_START;
    /**
     * The switch is at index 3 (0xCF - 0xCC) and the current at index 4.
     */
    private static final int JUNHENG_SET_CURRENT = 0xD0 - JUNHENG_SET_START;

    // ---- Version block split, in bytes ----
    private static final int VERSION_APPLICATION_BYTES = 16;
    /**
     * 16 bytes are 8 registers each; the machine part gets the remaining 16 of the 32 registers.
     */
    private static final int VERSION_MCU_BYTES = 16;

    /**
     * Subtracted from the unsigned raw value: raw 65 gives 25℃ and raw 0 gives -40℃.
     */
    private static final int TEMPERATURE_OFFSET = 40;
    private static final String DEGREE = "\u2103";

    /** Run block, registers 0-61 (indices = register); cloud frames fill registers 0-125. */
    private List<Integer> contentByteArrayByReadRun = new ArrayList<>();
    /** Settings block, index = register - 128; BLE fills 41 values, cloud frames 112. */
    private List<Integer> contentByteArrayByReadSet = new ArrayList<>();
    /** Balance settings, registers 0xCC-0xD0, index = register - 0xCC. */
    private List<Integer> contentByteArrayByReadSetCCtoD0 = new ArrayList<>();
    /** Cell voltages 1-32 ("3.312V"), as many as the cell count at run register 49. */
    private List<String> batteryVArray = new ArrayList<>();
    /** Cell voltages 33-48 from registers 71-86, always 16 entries. */
    private List<String> lastBatteryVArray = new ArrayList<>();
    /** Temperature sensors 1-8 from run registers 32-39 ("25℃"), always 8 entries. */
    private List<String> batteryTemperArray = new ArrayList<>();

    /** Alarm words at run registers 58-61 as 16-character binary strings, bit 15 first. */
    public String alarmInfo1 = "";
    public String alarmInfo2 = "";
    public String alarmInfo3 = "";
    public String alarmInfo4 = "";

    /** Control password, 6 ASCII characters at registers 201-203. */
    public String strControlPwd = "";
    /** Version block 169-200: application (bytes 0-15), MCU (16-31), machine (32-63). */
    public String strVersionByApplication = "";
    public String strVersionByMCU = "";
    public String strVersionByMachine = "";
    /** Production date from registers 204-205, "yyyy-MM-dd" when it reads as a date. */
    public String strProductionTime = "";
    /** Heating register 0xD8 as its 4 hex characters, "" until read. */
    public String strCalefaction = "";
    /** Remaining mileage register (0.1 km) as 4 hex characters, "" until read. */
    public String strLiChengHex = "";
    /** SN code, 24 ASCII characters at registers 87-98. */
    public String sNCode = "";

    /** Register 0xD7: forced start, seconds left. */
    public int forceStart = 0;
    /** Register 0xD1 (raw, used as an index). */
    public int strCommunicationMode = 0;
    /** Register 0xD2 (raw, used as an index). */
    public int strProtocolType = 0;
    /** MOS temperature in °C (raw - 40); -40 until read. */
    public int MOSTemperature = -TEMPERATURE_OFFSET;

    /** Balance current now, A (signed register x 0.1). */
    public float fJunHengDianLiu = 0f;
    /** Balance current setting, A (register 0xD0 / 10). */
    public float fJunHengDianLiuValue = 0f;

    /** Heating on (register 0xD8 == 1). */
    public boolean calefaction = false;
    /** Balancer switch on (register 0xCF == 1). */
    private boolean junHengKaiGuanValue = false;

    /**
     * Pre-sizes the run, settings and balance-settings lists with zeros, so fixed reads such as
     * get(49) never fall off an empty list; cells 33-48 start as "0.000V" and the sensors as
     * "-40℃".
     */
    public DeviceWorkInfo(String mac) {
        fillZeros(contentByteArrayByReadRun, RUN_COUNT);
        fillZeros(contentByteArrayByReadSet, SET_COUNT);
        fillZeros(contentByteArrayByReadSetCCtoD0, JUNHENG_SET_COUNT);
        for (int i = 0; i < LAST_BATTERY_COUNT; i++) {
            lastBatteryVArray.add(formatCellVoltage(0));
        }
        for (int i = 0; i < TEMPER_MAX; i++) {
            batteryTemperArray.add(formatTemperature(0));
        }
    }

    // =====================================================================================
    // Parsers (BLE replies)
    // =====================================================================================

    /** Run block: 62 registers from register 0. */
    public void analysisRunDataInfo(String strData) {
        applyRun(toRegisters(strData));
    }

    /** Cells 33-48: 16 registers from register 71. */
    public void analysisRunDataInfoByLastBatteryValue(String strData) {
        applyLastBatteryV(toRegisters(strData), 0);
    }

    /** Settings block: 41 registers from register 128. */
    public void analysisSetDataInfo(String strData) {
        int[] regs = toRegisters(strData);
        // Raw copy only: no field decoded here lies in registers 128-168, so version, password and
        // the others come from their own replies.
        writeInto(contentByteArrayByReadSet, 0, regs, 0, regs.length);
    }

    /** Version block: 32 registers from register 169. */
    public void analyVersionDataInfo(String strData) {
        applyVersion(toRegisters(strData), 0);
    }

    /** Password: 3 registers from register 201, 6 ASCII characters. */
    public void analyPwdDataInfo(String strData) {
        applyPwd(toRegisters(strData), 0);
    }

    /** Balance state: 9 registers from register 62. */
    public void analyJunHengStateInfo(String strData) {
        applyJunHengState(toRegisters(strData), 0);
    }

    /** Balance settings: 5 registers from register 0xCC. */
    public void analyJunHengSetValueInfo(String strData) {
        applyJunHengSet(toRegisters(strData), 0);
    }

    /** Communication mode and protocol type: 2 registers from 0xD1, body "00xx00xx". */
    public void analyCommunicationModeProtocolTypeInfo(String strData) {
        applyCommunication(toRegisters(strData), 0);
    }

    /** Production date: 2 registers from register 204. */
    public void analyProductDate(String strData) {
        applyProductDate(toRegisters(strData), 0);
    }

    /** History: 127 registers from register 256; no screen reads them, so nothing is kept. */
    public void analyHistoryInfo(String strData) {
    }

    /** SN code: 12 registers from register 87, 24 ASCII characters. */
    public void analySNCode(String strData) {
        applySNCode(toRegisters(strData), 0);
    }

    // =====================================================================================
    // Parsers (cloud replies: one block covering several BLE windows)
    // =====================================================================================

    /** Cloud run reply: registers 0-125 (0x00-0x7D) in one block. */
    public void analyAliData00To7E(String strData) {
        // The run block starts at register 0, so the offsets are simply 62, 71 and 87.
        int[] regs = toRegisters(strData);
        applyRun(regs);
        applyJunHengState(regs, JUNHENG_STATE_START - RUN_START);
        applyLastBatteryV(regs, LAST_BATTERY_START - RUN_START);
        applySNCode(regs, SN_START - RUN_START);
    }

    /** Cloud settings reply: registers 128-239 (0x80-0xEF) in one block. */
    public void analyAliData80ToEF(String strData) {
        int[] regs = toRegisters(strData);
        // Grows the settings list from 41 entries to the block's length, 112 for a full frame.
        writeInto(contentByteArrayByReadSet, 0, regs, 0, regs.length);
        applyVersion(regs, VERSION_START - SET_START);
        applyPwd(regs, PWD_START - SET_START);
        applyJunHengSet(regs, JUNHENG_SET_START - SET_START);
        applyProductDate(regs, PRODUCT_DATE_START - SET_START);
        applyCommunication(regs, COMMUNICATION_START - SET_START);
        // Forced start and heating are set only here, never by a BLE parser.
        int force = FORCE_START_REGISTER - SET_START;
        if (force < regs.length) {
            forceStart = regs[force];
        }
        int heat = CALEFACTION_REGISTER - SET_START;
        if (heat < regs.length) {
            calefaction = regs[heat] == 1;
            // The raw value as 4 hex characters: 1 gives "0001" with heating on, and 2 gives
            // "0002" with heating off.
            strCalefaction = String.format(Locale.ENGLISH, "%04X", regs[heat]);
        }
    }

    // =====================================================================================
    // Block decoders; off = index in regs of the block's first register
    // =====================================================================================

    private void applyRun(int[] regs) {
        // The frame is copied first, so a cloud frame grows the list to 126 and the cell count
        // read below already holds this frame's value.
        writeInto(contentByteArrayByReadRun, 0, regs, 0, regs.length);
        int available = regs.length;
        // An empty body copies nothing and returns, leaving every decoded field unchanged.
        if (available <= RUN_CELL_FIRST) {
            return;
        }
        // Cells 1-32: as many as the cell count says, at most 32. A cell beyond a short frame
        // keeps its previous reading, if any; the list stops at the first cell with neither.
        int cellNumber = contentByteArrayByReadRun.get(RUN_CELL_NUMBER);
        // Clamped to 0-32: register 49 = 40 gives 32 cells, because cells 33-48 come from
        // registers 71-86.
        int cells = Math.max(0, Math.min(cellNumber, RUN_CELL_MAX));
        List<String> voltages = new ArrayList<>();
        for (int i = 0; i < cells; i++) {
            if (RUN_CELL_FIRST + i < available) {
                voltages.add(formatCellVoltage(regs[RUN_CELL_FIRST + i]));
            } else if (i < batteryVArray.size()) {
                voltages.add(batteryVArray.get(i));
            } else {
                break;
            }
        }
        // The list starts empty and is refilled in place, so a list already taken from
        // getBatteryVArray sees the new readings. For example, a 10-register frame with 16 cells
        // and 12 earlier readings gives cells 1-10 new, 11-12 kept, and a list of 12.
        batteryVArray.clear();
        batteryVArray.addAll(voltages);
        // Temperature sensors 1-8.
        for (int i = 0; i < TEMPER_MAX; i++) {
            // A sensor beyond the frame's end keeps its previous string.
            if (RUN_TEMPER_FIRST + i < available) {
                batteryTemperArray.set(i, formatTemperature(regs[RUN_TEMPER_FIRST + i]));
            }
        }
        // Alarm words 1-4.
        if (RUN_ALARM_FIRST < available) {
            alarmInfo1 = toBinary16(regs[RUN_ALARM_FIRST]);
        }
        if (RUN_ALARM_FIRST + 1 < available) {
            alarmInfo2 = toBinary16(regs[RUN_ALARM_FIRST + 1]);
        }
        if (RUN_ALARM_FIRST + 2 < available) {
            alarmInfo3 = toBinary16(regs[RUN_ALARM_FIRST + 2]);
        }
        if (RUN_ALARM_FIRST + 3 < available) {
            alarmInfo4 = toBinary16(regs[RUN_ALARM_FIRST + 3]);
        }
    }

    private void applyLastBatteryV(int[] regs, int off) {
        for (int i = 0; i < LAST_BATTERY_COUNT; i++) {
            if (off + i < regs.length) {
                // A cell beyond the frame's end keeps its previous string.
                lastBatteryVArray.set(i, formatCellVoltage(regs[off + i]));
            }
        }
    }

    private void applyJunHengState(int[] regs, int off) {
        if (off + JUNHENG_STATE_CURRENT < regs.length) {
            // Read as signed 16-bit: 0xFFF6 gives -10, which is -1.0 A, and 0x0032 gives 5.0 A.
            fJunHengDianLiu = ((short) regs[off + JUNHENG_STATE_CURRENT]) / 10f;
        }
        if (off + JUNHENG_STATE_MILEAGE < regs.length) {
            // Kept as hex: 0x03E8 gives "03E8", which is 1000 × 0.1 km = 100 km.
            strLiChengHex = String.format(Locale.ENGLISH, "%04X", regs[off + JUNHENG_STATE_MILEAGE]);
        }
        if (off + JUNHENG_STATE_MOS_TEMPERATURE < regs.length) {
            // Unsigned raw minus 40: raw 0 gives -40 and raw 70 gives 30.
            MOSTemperature = regs[off + JUNHENG_STATE_MOS_TEMPERATURE] - TEMPERATURE_OFFSET;
        }
    }

    private void applyJunHengSet(int[] regs, int off) {
        // A block that ends at or before the window, such as a cloud settings body of 76 registers
        // or fewer, changes nothing.
        if (off >= regs.length) {
            return;
        }
        // Copies at most 5 registers, fewer when the block ends inside the window.
        writeInto(contentByteArrayByReadSetCCtoD0, 0, regs, off,
                Math.min(JUNHENG_SET_COUNT, regs.length - off));
        if (off + JUNHENG_SET_SWITCH < regs.length) {
            junHengKaiGuanValue = regs[off + JUNHENG_SET_SWITCH] == 1;
        }
        if (off + JUNHENG_SET_CURRENT < regs.length) {
            // Unsigned, divided by 10: 50 gives 5.0 A.
            fJunHengDianLiuValue = regs[off + JUNHENG_SET_CURRENT] / 10f;
        }
    }

    private void applyCommunication(int[] regs, int off) {
        if (off < regs.length) {
            // A BLE body "00020001" gives mode 2 and protocol 1.
            strCommunicationMode = regs[off];
        }
        if (off + 1 < regs.length) {
            strProtocolType = regs[off + 1];
        }
    }

    private void applyVersion(int[] regs, int off) {
        int appRegs = VERSION_APPLICATION_BYTES / 2;
        int mcuRegs = VERSION_MCU_BYTES / 2;
        int machineRegs = VERSION_COUNT - appRegs - mcuRegs;
        // Each part is decoded only when all its registers are present: a 20-register body updates
        // the application and MCU parts but not the machine part, which needs 32.
        if (off + appRegs <= regs.length) {
            strVersionByApplication = versionText(regs, off, appRegs);
        }
        if (off + appRegs + mcuRegs <= regs.length) {
            strVersionByMCU = versionText(regs, off + appRegs, mcuRegs);
        }
        if (off + VERSION_COUNT <= regs.length) {
            strVersionByMachine = versionText(regs, off + appRegs + mcuRegs, machineRegs);
        }
    }

    private void applyPwd(int[] regs, int off) {
        // All 3 registers are needed; a shorter body keeps the old password.
        if (off + PWD_COUNT <= regs.length) {
            strControlPwd = asciiText(regs, off, PWD_COUNT);
        }
    }

    private void applySNCode(int[] regs, int off) {
        // All 12 registers are needed; a shorter body keeps the old SN.
        if (off + SN_COUNT <= regs.length) {
            sNCode = asciiText(regs, off, SN_COUNT);
        }
    }

    /**
     * Two registers. Read as, in this order: 4 ASCII digits/letters (e.g. "2405"); a 32-bit
     * yyyymmdd number; year register + month/day bytes; bytes YY MM DD xx (year - 2000, as the
     * clock register 0xD4 is written). Anything else keeps the 8 hex characters; 0000/FFFF gives "".
     */
    private void applyProductDate(int[] regs, int off) {
        if (off + 2 > regs.length) {
            return;
        }
        int r0 = regs[off];
        int r1 = regs[off + 1];
        // Both all-zero and all-FFFF clear the date instead of falling through to hex.
        if ((r0 == 0 && r1 == 0) || (r0 == 0xFFFF && r1 == 0xFFFF)) {
            strProductionTime = "";
            return;
        }
        int[] b = {(r0 >> 8) & 0xFF, r0 & 0xFF, (r1 >> 8) & 0xFF, r1 & 0xFF};
        boolean ascii = true;
        for (int x : b) {
            // The cast gives chars 0-255; isLetterOrDigit also accepts Latin-1 letters such as
            // 0xE8, which the > 0x7E test rules out. "2405" arrives as 0x3234 0x3035.
            if (!Character.isLetterOrDigit((char) x) || x > 0x7E) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            strProductionTime = "" + (char) b[0] + (char) b[1] + (char) b[2] + (char) b[3];
            return;
        }
        // For example, 20240515 arrives as 0x0134 0xD883 and gives "2024-05-15".
        long v32 = ((long) r0 << 16) | r1;
        if (v32 >= 20000101L && v32 <= 20991231L
                && isDate((int) (v32 / 10000), (int) (v32 / 100 % 100), (int) (v32 % 100))) {
            strProductionTime = formatDate((int) (v32 / 10000), (int) (v32 / 100 % 100), (int) (v32 % 100));
            return;
        }
        // Bytes are binary, not BCD: 0x07E8 0x0515 gives year 2024, month 5, day 0x15 = 21, so
        // "2024-05-21".
        if (r0 >= 2000 && r0 <= 2099 && isDate(r0, b[2], b[3])) {
            strProductionTime = formatDate(r0, b[2], b[3]);
            return;
        }
        // 0x1805 0x0F00 gives 24, 5, 15, so "2024-05-15"; the fourth byte is ignored.
        if (b[0] <= 99 && isDate(2000 + b[0], b[1], b[2])) {
            strProductionTime = formatDate(2000 + b[0], b[1], b[2]);
            return;
        }
        // For example, 0x1234 0x5678 fails every form (month 0x34 = 52 in the last one) and gives
        // "12345678".
        strProductionTime = String.format(Locale.ENGLISH, "%04X%04X", r0, r1);
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    /** 4 hex characters per register; a trailing partial group is dropped. */
    private static int[] toRegisters(String body) {
        if (body == null) {
            return new int[0];
        }
        // "0CE40CE5" gives [3300, 3301]; a 10-character body gives 2 registers, and the last 2
        // characters are dropped.
        int n = body.length() / 4;
        int[] regs = new int[n];
        for (int i = 0; i < n; i++) {
            try {
                regs[i] = Integer.parseInt(body.substring(i * 4, i * 4 + 4), 16);
            } catch (NumberFormatException e) {
                // An unparsable group becomes 0, so the registers after it still decode.
                regs[i] = 0;
            }
        }
        return regs;
    }

    /** Writes regs[from, from + count) into list starting at index, growing it with zeros. */
    private static void writeInto(List<Integer> list, int index, int[] regs, int from, int count) {
        int end = Math.min(from + count, regs.length);
        for (int i = from; i < end; i++) {
            int at = index + i - from;
            // Pads with zeros up to the target index, so a cloud block can write past the list's
            // pre-sized length.
            while (list.size() <= at) {
                list.add(0);
            }
            list.set(at, regs[i]);
        }
    }

    private static void fillZeros(List<Integer> list, int size) {
        while (list.size() < size) {
            list.add(0);
        }
    }

    private static String formatCellVoltage(int millivolts) {
        // 3300 gives "3.300V"; Locale.ENGLISH keeps the dot as the decimal mark on any device
        // locale.
        return String.format(Locale.ENGLISH, "%.3fV", millivolts / 1000f);
    }

    private static String formatTemperature(int raw) {
        return (raw - TEMPERATURE_OFFSET) + DEGREE;
    }

    private static String toBinary16(int value) {
        // Masked to 16 bits and left-padded: 5 gives "0000000000000101", with bit 15 at string
        // index 0.
        String bits = Integer.toBinaryString(value & 0xFFFF);
        StringBuilder sb = new StringBuilder();
        for (int i = bits.length(); i < 16; i++) {
            sb.append('0');
        }
        return sb.append(bits).toString();
    }

    /** High byte first; stops at the first 0x00, skips other non-printable bytes, trims. */
    private static String asciiText(int[] regs, int off, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + count && i < regs.length; i++) {
            int[] bytes = {(regs[i] >> 8) & 0xFF, regs[i] & 0xFF};
            for (int b : bytes) {
                // A zero byte ends the text even in the middle of a register: 0x4100 gives "A".
                if (b == 0) {
                    return sb.toString().trim();
                }
                // Non-printable bytes, such as 0xFF, are dropped without ending the text.
                if (b >= 0x20 && b <= 0x7E) {
                    sb.append((char) b);
                }
            }
        }
        return sb.toString().trim();
    }

    /** ASCII text; if the field holds no text but is not blank, its registers as hex. */
    private static String versionText(int[] regs, int off, int count) {
        String text = asciiText(regs, off, count);
        if (text.length() > 0) {
            return text;
        }
        // The hex runs up to the last register that is neither 0 nor 0xFFFF: [0x0102, 0x0000, …]
        // gives "0102", and an all-blank field gives "".
        int last = -1;
        for (int i = off; i < off + count && i < regs.length; i++) {
            if (regs[i] != 0 && regs[i] != 0xFFFF) {
                last = i;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = off; i <= last; i++) {
            sb.append(String.format(Locale.ENGLISH, "%04X", regs[i]));
        }
        return sb.toString();
    }

    private static boolean isDate(int year, int month, int day) {
        // Checks ranges only: month 1-12 and day 1-31, whatever the month.
        return year >= 2000 && year <= 2099 && month >= 1 && month <= 12 && day >= 1 && day <= 31;
    }

    private static String formatDate(int year, int month, int day) {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
    }

    // =====================================================================================
    // Getters and setters
    // =====================================================================================

    public List<Integer> getContentByteArrayByReadRun() {
        // Returns the live list, so parser updates show through and a caller's changes alter this
        // object.
        return contentByteArrayByReadRun;
    }

    public List<Integer> getContentByteArrayByReadSet() {
        return contentByteArrayByReadSet;
    }

    public List<Integer> getContentByteArrayByReadSetCCtoD0() {
        return contentByteArrayByReadSetCCtoD0;
    }

    public List<String> getBatteryVArray() {
        return batteryVArray;
    }

    public List<String> getLastBatteryVArray() {
        return lastBatteryVArray;
    }

    public List<String> getBatteryTemperArray() {
        return batteryTemperArray;
    }

    public String getStrControlPwd() {
        return strControlPwd;
    }

    public String getStrVersionByApplication() {
        return strVersionByApplication;
    }

    public String getStrVersionByMCU() {
        return strVersionByMCU;
    }

    public String getStrVersionByMachine() {
        return strVersionByMachine;
    }

    public String getStrProductionTime() {
        return strProductionTime;
    }

    public String getSNCode() {
        return sNCode;
    }

    public void setSNCode(String sNCode) {
        // Overwritten by the next SN read from either parser.
        this.sNCode = sNCode;
    }

    public int getStrCommunicationMode() {
        return strCommunicationMode;
    }

    public int getStrProtocolType() {
        return strProtocolType;
    }

    public int getWorkModel() {
        return 0;
    }

    public boolean getCalefaction() {
        return calefaction;
    }

    public boolean isJunHengKaiGuanValue() {
        return junHengKaiGuanValue;
    }

    public boolean isLiZuFlag() {
        return false;
    }

    public boolean canShouldShowXiuDengRen() {
        return false;
    }

    public boolean canShouldShowDanji() {
        return false;
    }
}
