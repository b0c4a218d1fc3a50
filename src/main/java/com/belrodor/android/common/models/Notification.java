/*
 * Models one notification as Gson maps it from JSON, with event text fields, timestamps and one
 * string field per kind of related object. NotificationAPI wraps a page of these with a count,
 * next and previous strings, and the results list.
 */
package com.belrodor.android.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Notification implements Serializable {

    @SerializedName("id")
    public String id;
    @SerializedName("grammar")
    public String grammar;
    @SerializedName("grammar_type")
    public String grammarType;
    /**
     * Both dates default to the moment of construction, so an instance built without JSON shows
     * the current time rather than an empty value.
     */
    @SerializedName("created")
    public Date createdDate;
    @SerializedName("modified")
    public Date modifiedDate;
    @SerializedName("url")
    public String url;
    @SerializedName("event_time")
    public String eventTime;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("object_name")
    public String objectName;
    @SerializedName("status")
    public String status;
    @SerializedName("type")
    public String type;
    @SerializedName("object_type")
    public String objectType;
    @SerializedName("object_type_name")
    public String objectTypeName;
    @SerializedName("created_by")
    public String createdBy;
    @SerializedName("company_profile")
    public String companyProfile;
    /**
     * The related-object fields from here to gekkoNotification start null, while the text fields
     * above start empty. Code that picks the target of a notification should therefore test for
     * null.
     */
    @SerializedName("invoice")
    public String invoice;
    @SerializedName("quotation")
    public String quotation;
    @SerializedName("cost")
    public String cost;
    @SerializedName("trip")
    public String trip;
    @SerializedName("document")
    public String document;
    @SerializedName("contact")
    public String contact;
    @SerializedName("payment")
    public String payment;
    @SerializedName("team_invite")
    public String teamInvite;
    @SerializedName("accountant_invite")
    public String accountantInvite;
    @SerializedName("email_message")
    public String emailMessage;
    @SerializedName("gekko_notification")
    public String gekkoNotification;
    /**
     * oldAction is the one field after the related-object group that starts empty instead of null.
     */
    @SerializedName("old_action")
    public String oldAction;

    public Notification() {
        id                  = "";
        grammar             = "";
        grammarType         = "";
        createdDate         = new Date();
        modifiedDate        = new Date();
        url                 = "";
        eventTime           = "";
        userName            = "";
        objectName          = "";
        status              = "";
        type                = "";
        objectType          = "";
        objectTypeName      = "";
        createdBy           = "";
        companyProfile      = "";
        invoice             = null;
        quotation = null;
        cost = null;
        trip = null;
        document = null;
        contact = null;
        payment = null;
        teamInvite = null;
        accountantInvite = null;
        emailMessage = null;
        gekkoNotification = null;
        oldAction = "";

    }

    /**
     * This is a non-static inner class, so building it directly needs an enclosing Notification
     * instance. None of its fields carry SerializedName, so Gson uses the field names as keys.
     */
    public class NotificationAPI {

        public int count;
        public String next;
        public String previous;
        public ArrayList<Notification> results;

    }
}
