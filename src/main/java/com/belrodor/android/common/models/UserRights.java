/*
 * Lists one Boolean permission per app area, plus admin and company-wide flags, all false in a new
 * instance. CompanyOwners creates one of these for every owner record.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;

public class UserRights implements Serializable {

    public String id;
    public Boolean admin;
    public Boolean hours;
    public Boolean costs;
    public Boolean invoices;
    public Boolean trips;
    public Boolean banks;
    public Boolean edit_company_profile;
    public Boolean change_customers;
    public Boolean financial_details;
    public Boolean access_company_wide_resources;

    /**
     * These are boxed Booleans, so any of them can later be set to null, and reading one into a
     * boolean then needs a null check.
     */
    public UserRights() {

        this.id = "";
        this.admin = false;
        this.hours = false;
        this.costs = false;
        this.invoices = false;
        this.trips = false;
        this.banks = false;
        this.edit_company_profile = false;
        this.change_customers = false;
        this.financial_details = false;
        this.access_company_wide_resources = false;

    }

}
