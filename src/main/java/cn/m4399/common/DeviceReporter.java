package cn.m4399.common;

/**
 * 设备信息上报的承载者，由 SdkContext 创建并持有。
 */
public class DeviceReporter {
}
