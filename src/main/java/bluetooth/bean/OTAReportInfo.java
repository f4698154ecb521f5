/*
 * A plain mutable bean. Unset fields keep Java defaults: upgrade_state and step are 0, so an empty
 * report reads as preparing at 0 percent, and desc is null.
 */
package bluetooth.bean;

/**
 * Progress report of a device firmware upgrade (the JSON text of property Dev_Mcu_Ota_Report).
 * upgrade_state: 0 preparing, 1 in progress, 2 succeeded, 3 upgrade failed, 4 download failed;
 * step: percent done; desc: the device's message.
 */
public class OTAReportInfo {
    private int upgrade_state;
    private int step;
    private String desc;

    public int getUpgrade_state() {
        return upgrade_state;
    }

    public void setUpgrade_state(int upgrade_state) {
        this.upgrade_state = upgrade_state;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
