/*
 * Holds one calendar's import record: identifiers, owner and account labels, last sync date, entry
 * count, total time, two Boolean flags and its list of Hour entries. The constructor reads the
 * selected company from the "gekko" preferences, defaulting to null. It leaves remoteCalendarId,
 * lastSync and entries null and starts with an empty hours list.
 */
package com.belrodor.android.hours.models;

import android.content.Context;

import com.belrodor.android.common.application.GekkoApplication;

import java.util.ArrayList;
import java.util.Date;

public class importCalendar {

    public String id = "";
    public String companyId;
    public String remoteCalendarId;
    public String description;
    public String owner;
    public String account;
    public Date lastSync;
    public Integer entries;
    public long totalTime;

    public Boolean toBeConnected;
    public Boolean hasBeenImported;

    public ArrayList<Hour> hours;

    public importCalendar() {
        this.companyId = GekkoApplication.getAppContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null);
        this.remoteCalendarId = null;
        this.description = "";
        this.owner = "";
        this.account = "";
        this.lastSync = null;
        this.entries = null;
        this.totalTime = 0;

        this.toBeConnected = false;
        this.hasBeenImported = false;

        hours = new ArrayList<>();
    }

}
