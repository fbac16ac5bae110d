/*
 * Static helpers: Gson serialization for the JSON sent to the game and the server, and a device
 * checksum.
 */
package com.brineria.gameworks_payment_java.utility;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class Utility {

    /**
     * pretty adds Gson's indentation; PaymentNetwork passes false to get a compact body.
     */
    public static String JsonSerialize(Object obj, boolean pretty) {
        GsonBuilder builder = new GsonBuilder();
        if (pretty) {
            builder.setPrettyPrinting();
        }
        return builder.create().toJson(obj);
    }

    /**
     * CRC32 of the device's identifiers: the same string on the same device.
     */
    public static String GetFakeDeviceCRC(Activity activity) {
        String ids = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // getValue() is the unsigned 32-bit CRC held in a long, so the result is a decimal string
        // from 0 to 4294967295; a null ANDROID_ID joins as the text null.
        CRC32 crc = new CRC32();
        crc.update(ids.getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }
}
