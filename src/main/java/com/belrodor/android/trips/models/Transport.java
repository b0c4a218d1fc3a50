/*
 * Serializable vehicle record with display helpers. Its label depends on category: a car shows its
 * plate number, a train shows a localized word, and any other category shows the bike word.
 * toString() returns that same label through the application context, so list adapters that print
 * objects show it directly.
 */
package com.belrodor.android.trips.models;

import android.content.Context;

import com.belrodor.android.R;
import com.belrodor.android.common.application.GekkoApplication;

import java.io.Serializable;
import java.util.Date;

public class Transport implements Serializable {
    public String id;
    public String companyId;
    public String userId;
    public String category;
    public String plateNumber;
    public String brand;
    public String model;
    public String type;
    public double odometer;
    public String iconCode;

    public Date usedFrom;
    public Date usedTo;
    public boolean isArchived;

    public Transport()
    {
        id = "";
        companyId = "";
        userId = "";
        category = "car";
        plateNumber = "";
        brand = "";
        model = "";
        type = "";
        odometer = 0;
        iconCode = "";

        usedFrom = null;
        usedTo = null;
        isArchived = false;
    }

    /**
     * iconCode holds a hexadecimal Unicode code point that becomes a one-character string, for
     * example "41" gives "A". An empty code is returned unchanged, while text that is not hex
     * makes Integer.parseInt throw.
     */
    public String getIconText() {
        if(iconCode.isEmpty())
            return iconCode;
        else
            return new String(Character.toChars(Integer.parseInt(iconCode, 16)));
    }

    /**
     * The category is compared ignoring case, so "CAR" still returns plateNumber. Any category
     * other than car or train, including an empty one, falls through to the bike label.
     */
    public String displayName(Context context)
    {
        if(category.equalsIgnoreCase("car"))
            return plateNumber;
        else if(category.equalsIgnoreCase("train"))
            return context.getResources().getString(R.string.train);
        else
            return context.getResources().getString(R.string.bike);
    }

    /**
     * A transport with no company id counts as private.
     */
    public boolean isPrivate() {
        return companyId.isEmpty();
    }

    @Override
    public String toString() {
        return displayName(GekkoApplication.getAppContext());
    }
}
