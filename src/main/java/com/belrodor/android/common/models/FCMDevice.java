/*
 * Builds a device registration record for cloud messaging from Android system settings when it is
 * constructed, with Gson keys for each field. It uses the application context from
 * GekkoApplication, which must be available before this constructor runs.
 */
package com.belrodor.android.common.models;

import android.provider.Settings;

import com.belrodor.android.common.application.GekkoApplication;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FCMDevice implements Serializable {

    @SerializedName("name")
    public String name;
    @SerializedName("registration_id")
    public String registrationId;
    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("active")
    public Boolean isActive;
    @SerializedName("cloud_message_type")
    public String type;
    @SerializedName("application_id")
    public String applicationId;

    public FCMDevice() {
        // Settings.Global.getString returns null when the device name is not set, and that null is
        // stored as is.
        this.name = Settings.Global.getString(GekkoApplication.getAppContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        this.registrationId = "";
        // ANDROID_ID is read once for the check and again for the value. A null result becomes an
        // empty string, so deviceId is never null.
        if(android.provider.Settings.Secure.getString(GekkoApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null)
        {
            deviceId = "";
        }
        else
        {
            deviceId = android.provider.Settings.Secure.getString(GekkoApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        this.isActive = true;
        this.type = "FCM";
        this.applicationId = getApplicationId();
    }

    /**
     *
     * @return Application ID
     */
    public String getApplicationId() {
        return "gekko_hours_android";
    }
}
