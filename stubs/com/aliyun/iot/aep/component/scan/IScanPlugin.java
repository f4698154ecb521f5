// Stand-in for the Aliyun scan component's plugin type (com.aliyun.iot.aep.component.scan): what
// ScanManager registers. Nothing scans here, so it has no members.
package com.aliyun.iot.aep.component.scan;

public interface IScanPlugin {
}
