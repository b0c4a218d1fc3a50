package com.belrodor.android.hours.models;

import android.content.Context;

import com.belrodor.android.common.application.GekkoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * One logged time entry, from the server (status 1) or made on the device and still pending. A
 * new hour gets a random, non-numeric id, so a local hour is told from a server one by its id. A
 * null projectId means the hour is unassigned.
 */
public class Hour implements Serializable {
    public String idi;
    public String projectId;
    public String customerId;
    public String companyId;
    public String description;
    public Date date;
    public long timeElapsed;
    public int status;
    public String createdBy;
    public boolean isInvoiced;
    public String calendarId;
    public String externalId;
    public boolean toBeImported;

    public Hour() {
        this.idi = UUID.randomUUID().toString();
        this.companyId = GekkoApplication.getAppContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        this.description = "";
        this.createdBy = "";
        this.date = Calendar.getInstance().getTime();
    }

    /**
     * The hour a timer has recorded so far. The timer's empty project and customer ids become
     * null, the unassigned hour.
     */
    public Hour(Timer timer) {
        this.idi = timer.idi;
        this.companyId = timer.companyId;
        this.customerId = timer.customerId == null || timer.customerId.isEmpty() ? null : timer.customerId;
        this.projectId = timer.projectId == null || timer.projectId.isEmpty() ? null : timer.projectId;
        this.description = timer.description == null ? "" : timer.description;
        this.createdBy = timer.createdBy;
        this.date = timer.startTime;
        this.timeElapsed = timer.timeElapsed;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * One page of the hours list: total count plus next and previous page links.
     */
    public class HourAPI {
        public int count;
        public String next;
        public String previous;
        public ArrayList<Hour> results;
    }
}
