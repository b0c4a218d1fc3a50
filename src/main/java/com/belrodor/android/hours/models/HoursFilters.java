/*
 * Holds the user id and status filters for hours; an empty string means a filter is off, and
 * setPersistentFilters clears only the status.
 */
package com.belrodor.android.hours.models;

public class HoursFilters {

    public String userId = "";
    public String status = "";

    public HoursFilters() {
    }

    public boolean areSet(){
        return !userId.isEmpty() || !status.isEmpty();
    }

    public void resetFilters(){
        status = "";
        userId = "";
    }

    public void setPersistentFilters(){
        status = "";
    }

}
