package com.cytatec.mypa.content.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

import java.util.UUID;

/**
 * The app's user as the server knows it: this installation's device id, which also authenticates
 * every request, and the email account the server reads.
 */
public class User {

    @Expose
    private String deviceId;

    @Expose
    private String email;

    /**
     * The current user, from the stored device id and the configured email account.
     */
    public User(Context context) {
        deviceId = getDeviceId(context);
        email = PreferenceManager.getDefaultSharedPreferences(context).getString("EmailAccountAddress", null);
    }

    /**
     * A random id made on first use and kept in the preference "DeviceId", so it stays the same
     * for the life of the installation.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString("DeviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("DeviceId", deviceId).commit();
        }
        return deviceId;
    }
}
