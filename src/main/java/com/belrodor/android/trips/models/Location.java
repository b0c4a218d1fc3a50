/*
 * Plain serializable address record tied to a trip and a company, with two ways to turn its text
 * fields into a display label. The constructor gives each new instance a random UUID and makes
 * every other field an empty string, so the address methods can call isEmpty() without null
 * checks.
 */
package com.belrodor.android.trips.models;

import java.io.Serializable;
import java.util.UUID;

public class Location implements Serializable {

    public String id;
    public String tripId;
    public String companyId;

    public String latitude;
    public String longitude;

    public String name;
    public String number;
    public String street;
    public String postCode;
    public String region;
    public String country;
    public String city;

    public Location() {
        id = UUID.randomUUID().toString();
        tripId = "";
        companyId = "";

        latitude = "";
        longitude = "";
        name = "";
        number = "";
        street = "";
        postCode = "";
        region = "";
        country = "";
        city = "";
    }

    /**
     * Picks the first non-empty of name, then city, then the coordinates (for example "52.1,
     * 4.3"). It falls back to "-" when all three are empty.
     */
    public String getShortAddress() {
        if(!name.isEmpty())
            return name;
        if(!city.isEmpty())
            return city;
        else
            if(!latitude.isEmpty())
                return latitude + ", " + longitude;
        return "-";
    }

    /**
     * The name wins, with the city appended when present. Otherwise number, street and city are
     * used, for example "12, Main, Oslo". Otherwise the coordinates are used, and an empty string
     * when none is set.
     */
    public String getLongAddress() {
        if(!name.isEmpty())
            return name + (!city.isEmpty() ? ", " + city : "");
        else if(!street.isEmpty())
            return  (number.isEmpty() ? "" : number + ", ") +
                    (street.isEmpty() ? "" : street + ", ") +
                    (!city.isEmpty() ? city : "");
        else if(!latitude.isEmpty())
            return latitude + ", " + longitude;
        else
            return "";
    }
}
