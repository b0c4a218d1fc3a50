/*
 * Holds the trip list filters, where an empty id means that filter is off.
 */
package com.belrodor.android.trips.models;

public class TripsFilters {
    public String userId;
    public String transportId;

    public TripsFilters()
    {
        userId = "";
        transportId = "";
    }

    public boolean areSet()
    {
        return !userId.isEmpty() || !transportId.isEmpty();
    }

    public void resetFilters()
    {
        transportId = "";
        userId = "";
    }

    /**
     * Clears only the transport filter and keeps userId, which outlasts this reset.
     */
    public void setPersistentFilters()
    {
        transportId = "";
    }
}
