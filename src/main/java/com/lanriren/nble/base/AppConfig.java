package com.lanriren.nble.base;

/**
 * The saved device that BleConnectService reconnects to. Nothing hands it a Context, so it is
 * kept in static fields.
 */
public class AppConfig {

    private static String deviceName;

    private static String deviceMacAddress;

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String name) {
        deviceName = name;
    }

    public static String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public static void setDeviceMacAddress(String macAddress) {
        deviceMacAddress = macAddress;
    }
}
