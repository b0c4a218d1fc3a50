/*
 * Plain contact record with a list of its projects. Unlike most models here, it is not
 * Serializable and has no SerializedName keys.
 */
package com.belrodor.android.common.models;

import java.util.ArrayList;

public class Customer {
    public String id;
    public String companyId;
    public String name;
    public String contactName;
    public String email;
    public String postalCode;
    public String address;
    public String city;
    public String country;
    public String countryName;
    public String description;
    public String radarCompany;
    public String btw;
    public String phoneNumber;
    public String kvk;
    /**
     * These two are boxed and start null, unlike the other fields, so readers must check for null
     * before unboxing.
     */
    public Double defaultKmRate;
    public Integer defaultPaymentTerm;
    /**
     * Starts at -562345, the same constant Project uses for its hourlyRate; keep both in step.
     */
    public double hourlyRate;
    public boolean isArchived;
    public boolean isCustomer;
    public boolean isSupplier;
    public ArrayList<Project> projects;

    public Customer() {
        this.id = "";
        this.companyId = "";
        this.name = "";
        this.contactName = "";
        this.email = "";
        this.postalCode = "";
        this.address = "";
        this.city = "";
        this.country = "NL";
        this.countryName = "";
        this.description = "";
        this.radarCompany = "";
        this.btw = "";
        this.phoneNumber = "";
        this.kvk = "";
        this.defaultKmRate = null;
        this.defaultPaymentTerm = null;
        this.hourlyRate = -562345;
        this.isArchived = false;
        // A new contact counts as a customer and not as a supplier.
        this.isCustomer = true;
        this.isSupplier = false;
        this.projects = new ArrayList<Project>();
    }

}
