// Stands in for a battery pack (BMS) with its BLE module: no radio exists here, so a run or test
// creates one with a name, an address and register values, and BluetoothClient links to it by
// address. It answers the frames it is sent from its table of 16-bit registers and logs them.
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
        if (hex.length() < 12 || !BaseVolume.getCRC(hex.substring(0, hex.length() - 4)).equalsIgnoreCase(hex.substring(hex.length() - 4)))
            return null;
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
        return null;
    }

    private static byte[] frame(String hexNoCrc) {
        return BaseVolume.hexStringToBytes(hexNoCrc + BaseVolume.getCRC(hexNoCrc));
    }
}
