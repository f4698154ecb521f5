package bluetooth.data;

/**
 * Firmware-upgrade properties of a cloud device, as pushed ({"iotId":...,"items":{...}}) or read
 * (the items alone, as an ItemsBean): Dev_Mcu_Ota_Report holds an OTAReportInfo as JSON text,
 * Dev_Mcu_Ota_State the upgrade state and when it was set.
 */
public class DevModelInfo extends AliResultData {
}
