/*
 * Returns Build.MODEL directly each time it is called.
 */
package com.cynovio.android.device;

import android.os.Build;

/**
 * Facts about the device.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
