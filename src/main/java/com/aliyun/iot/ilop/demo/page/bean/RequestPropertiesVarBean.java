package com.aliyun.iot.ilop.demo.page.bean;

/**
 * Property set request telling a device the app's version:
 * {"iotId":...,"items":{"Version_App_To_WiFi":"..."}}.
 */
public class RequestPropertiesVarBean extends RequestPropertiesBean {
}
