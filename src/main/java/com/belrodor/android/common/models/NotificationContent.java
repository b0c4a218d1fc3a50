package com.belrodor.android.common.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The content of one server notification: its title, its HTML body and the style the body is
 * shown with.
 */
public class NotificationContent {

    public String title;
    public String body;
    @SerializedName("style")
    public JsonObject styleObject;

    public NotificationContent() {
        this.styleObject = new JsonObject();
    }
}
