/*
 * Gives a device id that is never empty, because DeviceInfo.getImei's "" becomes "0".
 */
package com.selnofen;

import android.content.Context;
import android.text.TextUtils;

public class Constants {

    /** The telephony device id, or "0" when the device has none or refuses it. */
    public static String getDeviceIdOrZero(Context context) {
        String id = DeviceInfo.getImei(context);
        return TextUtils.isEmpty(id) ? "0" : id;
    }
}
