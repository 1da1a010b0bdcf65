package com.selnofen;

/**
 * Device facts the push services collect for HeartbeatReporter.
 */
public class DeviceInfo {
    public String platform;
    public String model;
    public String manufacturer;
    public String osVersion;
    public String resolution;
    public String screenLevel;
    public int screenWidth;
    public int screenHeight;
    public String deviceId;
    public String imei;
    public String userId;
}
