/*
 * Holds a project tied to a customer by customerId, with rate, archive, favourite and recent-use
 * state. toString returns the name, so list views show it.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;
import java.util.Date;

public class Project implements Serializable {

    public String customerId;
    public String name;
    public String id;
    public String contactName;
    public String reference;
    public String description;
    public String radarProject;
    /**
     * Shares the -562345 default with Customer.hourlyRate.
     */
    public double hourlyRate;
    public boolean isArchived;
    public boolean isFavourite;
    public boolean supplierArchived;
    public boolean hasUnassignedHours;
    public Date lastUsed;
    public boolean recentlyUsed;

    public Project() {
        this.customerId  = "";
        this.name = "";
        this.id = "";
        this.contactName = "";
        this.reference = "";
        this.description = "";
        this.radarProject = "";
        this.hourlyRate = -562345;
        this.isArchived = false;
        this.isFavourite = false;
        this.supplierArchived = false;
        this.hasUnassignedHours = false;
        // Defaults to the construction time, so a new project counts as used just now until a real
        // value is set.
        this.lastUsed = new Date();
        this.recentlyUsed = false;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
