// Stands in for a battery pack (BMS) with its BLE module: no radio exists here, so a run or test
// creates one with a name, an address and register values, and BluetoothClient links to it by
// address. It answers the frames it is sent from its table of 16-bit registers and logs them;
// its bootloader and BLE module take firmware upgrades and keep what they were sent.
package battery;

import com.inuker.bluetooth.data.BaseVolume;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import bluetooth.data.BluetoothRegulate;

public class Battery {

    private static final Map<String, Battery> ALL = new HashMap<>();

    public final String address;
    public String name;
    /** Product id answered to "AT+PRODUCTINFO=?". */
    public String pid = "";
    /** Advertised firmware/protocol version, 3 bytes (scan record bytes 5-7). */
    public int version = 0x03010B;
    public final int[] registers = new int[65536];
    /** Everything written to the pack, in order: frames as upper-case hex, text as text. */
    public final List<String> received = new ArrayList<>();
    /** GATT service and characteristics the BLE module offers (add CHARACTER_OTA for a B40). */
    public UUID service = BluetoothRegulate.SERVICE;
    public final Set<UUID> characters = new HashSet<>(Arrays.asList(BluetoothRegulate.CHARACTER_DATA, BluetoothRegulate.CHARACTER_NAME));
    /** False while the pack is off or out of range: connects fail. */
    public boolean on = true;
    /** Set by the link while connected; run when the pack goes off. */
    public Runnable linkLost;
    /** The pack has a bootloader that answers the A5 40 upgrade frames; false: it ignores them. */
    public boolean bootloader = true;
    /** Running the bootloader: from a boot request (A5 40 01) until an upgrade finishes. */
    public boolean boot;
    /** The S3 lines of the A5 40 upgrade received since the last flash clear. */
    public final List<String> s19 = new ArrayList<>();
    /** The image of a .bin upgrade (8110 0F02) or of a module upgrade on the OTA characteristic. */
    public byte[] image = new byte[0];
    /** A .bin upgrade was accepted (8110 0F01) and has not finished. */
    public boolean binUpgrading;
    private long s19Sum = -1, binSum;
    private boolean flashCleared;
    private int nextPacket;
    private String part = "";

    private Battery(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Creates a pack and registers it under its address (replacing any pack there). */
    public static Battery create(String name, String address) {
        Battery battery = new Battery(name, address);
        synchronized (ALL) {
            ALL.put(address.toUpperCase(), battery);
        }
        return battery;
    }

    public static Battery find(String address) {
        synchronized (ALL) {
            return address == null ? null : ALL.get(address.toUpperCase());
        }
    }

    public static void clear() {
        synchronized (ALL) {
            ALL.clear();
        }
    }

    /** Writes values to consecutive registers from reg. */
    public Battery set(int reg, int... values) {
        for (int i = 0; i < values.length; i++)
            registers[reg + i] = values[i] & 0xFFFF;
        return this;
    }

    public int get(int reg) {
        return registers[reg];
    }

    /** Switches the pack off: the link drops. */
    public void powerOff() {
        on = false;
        if (linkLost != null) linkLost.run();
    }

    /**
     * The advertisement: flags; manufacturer data with the version (bytes 5-7), the address and
     * "JHB" (bytes 14-16); the complete name.
     */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[20 + nameBytes.length];
        byte[] head = {0x02, 0x01, 0x06, 0x0E, (byte) 0xFF, (byte) (version >> 16), (byte) (version >> 8), (byte) version};
        System.arraycopy(head, 0, record, 0, head.length);
        byte[] mac = BaseVolume.hexStringToBytes(address.replace(":", ""));
        System.arraycopy(mac, 0, record, 8, Math.min(6, mac.length));
        record[14] = 'J';
        record[15] = 'H';
        record[16] = 'B';
        record[18] = (byte) (nameBytes.length + 1);
        record[19] = 0x09;
        System.arraycopy(nameBytes, 0, record, 20, nameBytes.length);
        return record;
    }

    /** A write on one characteristic; returns the notification the pack answers with, or null. */
    public synchronized byte[] receive(UUID character, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (BluetoothRegulate.CHARACTER_NAME.equals(character)) {
            received.add("NAME:" + text);
            if (!text.equals("?") && data.length <= 19) name = text;
            return name.getBytes(StandardCharsets.UTF_8);
        }
        if (text.startsWith("AT+")) {
            received.add(text);
            return text.equals("AT+PRODUCTINFO=?") ? ("+PRODUCTINFO:" + pid + "\r\n").getBytes(StandardCharsets.UTF_8) : null;
        }
        String hex = BaseVolume.bytesToHexString(data).toUpperCase();
        received.add(hex);
        if (hex.startsWith("A540")) return bootloader(data);
        if (!crcOk(hex)) {
            // a frame longer than one write comes in pieces: keep them until the CRC closes it
            part = hex.startsWith("8110") ? hex : part.isEmpty() ? "" : part + hex;
            if (part.isEmpty() || !crcOk(part)) return null;
            hex = part;
            part = "";
        }
        if (BluetoothRegulate.CHARACTER_OTA.equals(character)) return module(hex);
        String head = hex.substring(0, 4);
        int reg = Integer.parseInt(hex.substring(4, 8), 16);
        int count = Integer.parseInt(hex.substring(8, 12), 16);
        if (head.equals("D203") || head.equals("8103")) {
            StringBuilder reply = new StringBuilder(head.equals("D203") ? "D203" : "5103").append(String.format("%02X", count * 2));
            for (int i = 0; i < count; i++) reply.append(String.format("%04X", registers[(reg + i) & 0xFFFF]));
            return frame(reply.toString());
        }
        if (head.equals("D206")) {
            registers[reg] = count;
            return data;
        }
        if ((head.equals("D210") || head.equals("8110")) && (reg >> 8) != 0x0F) {
            String values = hex.substring(12, hex.length() - 4);
            for (int i = 0; i + 4 <= values.length(); i += 4)
                registers[(reg + i / 4) & 0xFFFF] = Integer.parseInt(values.substring(i, i + 4), 16);
            return frame((head.equals("D210") ? "D210" : "5110") + hex.substring(4, 12));
        }
        if (head.equals("8110")) return binUpgrade(hex.substring(4, 8), hex.substring(12, hex.length() - 4));
        return null;
    }

    private static boolean crcOk(String hex) {
        return hex.length() >= 12 && BaseVolume.getCRC(hex.substring(0, hex.length() - 4)).equalsIgnoreCase(hex.substring(hex.length() - 4));
    }

    /** A5 40 type 08 data sum: 1 boot request, 2 check (ASCII sum of the S3 lines), 3 flash clear, 4 one S3 line (48 bytes), 5 finish. */
    private byte[] bootloader(byte[] d) {
        if (!bootloader || d.length < 13 || sum(d, d.length - 1) != d[d.length - 1]) return null;
        int type = d[2], error = 0;
        if (type == 1) {
            boot = true;
        } else if (!boot) {
            return null;
        } else if (type == 2) {
            s19Sum = Long.parseLong(BaseVolume.bytesToHexString(Arrays.copyOfRange(d, 4, 8)), 16);
        } else if (type == 3) {
            s19.clear();
            flashCleared = true;
        } else if (type == 4) {
            String line = new String(d, 4, d.length - 5, StandardCharsets.US_ASCII).replaceAll("\u0000+$", "");
            if (!flashCleared) error = 0x0A;
            else if (!s3LineOk(line)) error = 4;
            else s19.add(line);
        } else if (type == 5) {
            long total = 0;
            for (String line : s19) for (char c : line.toCharArray()) total += c;
            if (!flashCleared || total != s19Sum) error = 6;
            else boot = flashCleared = false;
        }
        byte[] r = {(byte) 0xA5, (byte) 0xFF, (byte) type, 0x08, (byte) (error == 0 ? 1 : 0), (byte) error, 0, 0, 0, 0, 0, 0x5A, 0};
        r[12] = sum(r, 12);
        return r;
    }

    private static byte sum(byte[] d, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += d[i];
        return (byte) s;
    }

    /** S3 count address data checksum: count bytes follow it, and they sum with the count to FF. */
    private static boolean s3LineOk(String line) {
        if (!line.matches("S3([0-9A-Fa-f]{2})+") || line.length() != 4 + 2 * Integer.parseInt(line.substring(2, 4), 16)) return false;
        int s = 0;
        for (int i = 2; i < line.length(); i += 2) s += Integer.parseInt(line.substring(i, i + 2), 16);
        return (s & 0xFF) == 0xFF;
    }

    /** 8110 0Fxx on the data characteristic: 05 state, 01 request (sum, version), 02 packet (offset, 256 bytes, CRC), 03 finish. */
    private byte[] binUpgrade(String id, String data) {
        String result;
        if (id.equals("0F05")) {
            result = binUpgrading ? "5500" : "0000";
        } else if (id.equals("0F01")) {
            binSum = Long.parseLong(data.substring(0, 8), 16);
            binUpgrading = true;
            nextPacket = 0;
            image = new byte[0];
            result = "AA00";
        } else if (id.equals("0F02") && binUpgrading && data.length() == 8 + 512 + 4) {
            int packet = Integer.parseInt(data.substring(0, 8), 16) / 256;
            String bytes = data.substring(8, 520);
            if (packet < nextPacket) return null; // sent again before its answer came: already kept
            if (packet > nextPacket || !BaseVolume.getCRC(bytes).equalsIgnoreCase(data.substring(520))) {
                id = "0F04";
                result = String.format("%04X", nextPacket);
            } else {
                put(packet * 256, BaseVolume.hexStringToBytes(bytes));
                nextPacket++;
                result = "AA00";
            }
        } else if (id.equals("0F03") && binUpgrading) {
            long total = 0;
            for (byte b : image) total += b & 0xFF;
            binUpgrading = (total & 0xFFFFFFFFL) != binSum;
            result = binUpgrading ? "5506" : "AA00";
        } else {
            return null;
        }
        return frame("5110" + id + String.format("%04X", result.length() / 4) + result);
    }

    /** The BLE module's own upgrade on the OTA characteristic: 0F01 size → start address, 0F02 address+data → next address, 0F03 size → AA. */
    private byte[] module(String hex) {
        String id = hex.substring(4, 8), data = hex.substring(12, hex.length() - 4);
        long value = Long.parseLong(data.substring(0, 8), 16);
        String result;
        if (id.equals("0F01")) {
            image = new byte[0];
            result = "00000000";
        } else if (id.equals("0F02")) {
            byte[] bytes = BaseVolume.hexStringToBytes(data.substring(8));
            put((int) value, bytes);
            result = String.format("%08X", value + bytes.length);
        } else if (id.equals("0F03")) {
            image = Arrays.copyOf(image, (int) Math.min(value, image.length));
            result = "AA00";
        } else {
            return null;
        }
        return frame("5110" + id + String.format("%04X", result.length() / 4) + result);
    }

    private void put(int at, byte[] bytes) {
        if (image.length < at + bytes.length) image = Arrays.copyOf(image, at + bytes.length);
        System.arraycopy(bytes, 0, image, at, bytes.length);
    }

    private static byte[] frame(String hexNoCrc) {
        return BaseVolume.hexStringToBytes(hexNoCrc + BaseVolume.getCRC(hexNoCrc));
    }
}
