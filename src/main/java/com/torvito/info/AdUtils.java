/*
 * Keeps one DeviceInfo in a static field shared by every instance. request() replaces it, then
 * calls onload(), so getDeviceInfo() holds the new value from onload onward. isDeviceInfoReady()
 * stays false until the first request.
 */
package com.torvito.info;

import android.content.Context;

/*
 * Collects the device info once and hands it to every ad request.
 */

public abstract class AdUtils {
    private static DeviceInfo mDeviceInfo = null;

    /*
     * called once the device info has been collected
     */
    public abstract void onload();

    public void request(Context context) {
        mDeviceInfo = new DeviceInfo(context);
        onload();
    }

    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public static boolean isDeviceInfoReady() {
        return mDeviceInfo != null;
    }
}
