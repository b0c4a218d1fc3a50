/*
 * Holds a company profile as Gson maps it to and from JSON, with each field tied to a snake_case
 * key by SerializedName and a nested CompanySettings object. Gson builds objects through the
 * no-argument constructor when one exists, so that constructor's defaults remain for any key
 * missing from the JSON. The full constructor copies every value as given, and getCompanyLogo
 * derives a name from the id.
 */
package com.belrodor.android.common.models;

import com.belrodor.android.api.SkipSerialization;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Company implements Serializable{
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public String id;
    @SerializedName("email")
    public String email;
    @SerializedName("legal_form")
    public String legalForm;
    @SerializedName("sector")
    public String sector;
    @SerializedName("description")
    public String description;
    @SerializedName("address")
    public String address;
    @SerializedName("postal_code")
    public String postalCode;
    @SerializedName("city")
    public String city;
    @SerializedName("kvk")
    public String kvk;
    @SerializedName("btw")
    public String btw;
    @SerializedName("btw_show_on_invoice")
    public Boolean btwShowOnInvoice;
    @SerializedName("phone_number")
    public String phone;
    @SerializedName("default_payment_term")
    public Integer defaultPaymentTerm;
    @SerializedName("hours_rounding_precision")
    public String hoursRoundingPrecision;
    @SerializedName("default_tax_rate")
    public Double defaultTaxRate;
    @SerializedName("default_tax_rate_exempt")
    public Boolean defaultTaxRateExempt;
    @SerializedName("default_tax_rate_reversed")
    public Boolean defaultTaxRateReversed;
    @SerializedName("default_invoice_message")
    public String defaultInvoiceMessage;
    @SerializedName("phone_number_show_on_invoice")
    public Boolean phoneNumberShowOnInvoice;
    @SerializedName("bank_name")
    public String bankName;
    @SerializedName("bank_account_number")
    public String bankAccountNumber;
    @SerializedName("default_km_rate")
    public Double defaultKmRate;
    /**
     * This key has no underscore, unlike the other multiword keys. It must match the JSON key
     * exactly, or Gson leaves the default settings object in place.
     */
    @SerializedName("companysettings")
    public CompanySettings companySettings;
    @SerializedName("website")
    public String website;
    @SerializedName("website_show_on_invoice")
    public Boolean websiteShowOnInvoice;
    @SerializedName("has_accountant")
    public Boolean hasAccountant;
    @SerializedName("is_owner")
    public Boolean isOwner;
    @SerializedName("is_premium")
    public Boolean isPremium;
    @SerializedName("hourly_rate")
    public Double hourlyRate;
    /**
     * This is the only field here that also carries SkipSerialization.
     */
    @SkipSerialization
    @SerializedName("logo")
    public String logoURL;
    @SerializedName("country")
    public String country;

    /**
     * Strings start empty rather than null, so string methods can be called on them at once, and
     * each Boolean gets an explicit value. defaultKmRate and hourlyRate are the only fields left
     * null. A fresh CompanySettings is attached so that nested reads work before any JSON arrives.
     */
    public Company()
    {
        this.name = "";
        this.id = "";
        this.email = "";
        this.legalForm = "";
        this.sector = "";
        this.description = "";
        this.address = "";
        this.postalCode = "";
        this.city = "";
        this.kvk = "";
        this.btw = "";
        this.btwShowOnInvoice = true;
        this.phone = "";
        // hoursRoundingPrecision on the next line is a String, so its default "1" must stay quoted
        // and any reader has to parse it.
        this.defaultPaymentTerm = 30;
        this.hoursRoundingPrecision = "1";
        this.defaultTaxRate = 21.0;
        this.defaultTaxRateExempt = false;
        this.defaultTaxRateReversed = false;
        this.defaultInvoiceMessage = "";
        this.phoneNumberShowOnInvoice = false;
        this.bankName = "";
        this.bankAccountNumber = "";
        this.defaultKmRate = null;
        this.companySettings = new CompanySettings();
        this.website = "";
        this.websiteShowOnInvoice = false;
        this.hasAccountant = false;
        this.isOwner = false;
        this.isPremium = false;
        this.hourlyRate = null;
        this.logoURL = "";
        // Country defaults to the code NL, the same default Customer uses.
        this.country = "NL";
    }

    /**
     * Takes all 32 values in field order and assigns them unchecked, so null arguments stay null.
     * Many neighbouring parameters share the type String or Boolean, so swapping two of them still
     * compiles; keep call sites in this exact order.
     */
    public Company(String name, String id, String email, String legalForm, String sector, String description, String address, String postalCode, String city, String kvk, String btw, Boolean btwShowOnInvoice, String phone, Integer defaultPaymentTerm, String hoursRoundingPrecision, Double defaultTaxRate, Boolean defaultTaxRateExempt, Boolean defaultTaxRateReversed, String defaultInvoiceMessage, Boolean phoneNumberShowOnInvoice, String bankName, String bankAccountNumber, Double defaultKmRate, CompanySettings companySettings, String website, Boolean websiteShowOnInvoice, Boolean hasAccountant, Boolean isOwner, Boolean isPremium, Double hourlyRate, String logoURL, String country) {
        this.name = name;
        this.id = id;
        this.email = email;
        this.legalForm = legalForm;
        this.sector = sector;
        this.description = description;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.kvk = kvk;
        this.btw = btw;
        this.btwShowOnInvoice = btwShowOnInvoice;
        this.phone = phone;
        this.defaultPaymentTerm = defaultPaymentTerm;
        this.hoursRoundingPrecision = hoursRoundingPrecision;
        this.defaultTaxRate = defaultTaxRate;
        this.defaultTaxRateExempt = defaultTaxRateExempt;
        this.defaultTaxRateReversed = defaultTaxRateReversed;
        this.defaultInvoiceMessage = defaultInvoiceMessage;
        this.phoneNumberShowOnInvoice = phoneNumberShowOnInvoice;
        this.bankName = bankName;
        this.bankAccountNumber = bankAccountNumber;
        this.defaultKmRate = defaultKmRate;
        this.companySettings = companySettings;
        this.website = website;
        this.websiteShowOnInvoice = websiteShowOnInvoice;
        this.hasAccountant = hasAccountant;
        this.isOwner = isOwner;
        this.isPremium = isPremium;
        this.hourlyRate = hourlyRate;
        this.logoURL = logoURL;
        this.country = country;
    }

    /**
     * Appends the id to a fixed prefix, e.g. id "42" gives "companylogo42". With the default empty
     * id the result is just "companylogo", so the name is only distinct once id is set.
     */
    public String getCompanyLogo() {
        return "companylogo" + this.id;
    }
}
