package com.aliyun.iot.ilop.demo.page.bean;

/**
 * One device of /uc/listBindingByAccount as read by MainActivity, which only checks that the list
 * parses; no field is read.
 */
public class DeviceInfoBean {
}
