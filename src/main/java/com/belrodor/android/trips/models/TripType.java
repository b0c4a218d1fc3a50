/*
 * Serializable holder pairing a trip type id with an icon code and a display label, all set once
 * through the constructor.
 */
package com.belrodor.android.trips.models;

import java.io.Serializable;

public class TripType implements Serializable {
    public String id;
    public String iconCode;
    public String displayName;

    public TripType(String id, String iconCode, String displayName) {
        this.id = id;
        this.iconCode = iconCode;
        this.displayName = displayName;
    }
}
