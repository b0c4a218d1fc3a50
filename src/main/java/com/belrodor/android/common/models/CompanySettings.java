/*
 * Holds per-company invoice and email options that Gson maps through the SerializedName keys;
 * Company nests this object under companysettings. The constructor sets every Boolean to false and
 * every string to empty, so a Company built without JSON reports all these options off.
 */
package com.belrodor.android.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CompanySettings implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("include_sender_in_cc")
    public Boolean includeSenderInCC;
    @SerializedName("include_sender_in_cc_quotation")
    public Boolean includeSenderInCCQuotation;
    @SerializedName("swift_number")
    public String swiftNumber;
    @SerializedName("show_swift_on_invoice")
    public Boolean showSwiftOnInvoice;
    @SerializedName("default_invoice_email_message")
    public String defaultInvoiceEmailMessage;
    @SerializedName("attach_ubl_to_invoice")
    public Boolean attachUblToInvoice;
    /**
     * This is a plain string, not a Company object, so it cannot lead back to the owning Company.
     */
    @SerializedName("company")
    public String company;
    @SerializedName("default_invoice_inc_vat")
    public Boolean defaultInvoiceIncVat;
    @SerializedName("attach_mollie_payment")
    public Boolean attachMolliePayment;

    public CompanySettings() {
        this.id = "";
        this.includeSenderInCC = false;
        this.includeSenderInCCQuotation = false;
        this.swiftNumber = "";
        this.showSwiftOnInvoice = false;
        this.defaultInvoiceEmailMessage = "";
        this.attachUblToInvoice = false;
        this.company = "";
        this.defaultInvoiceIncVat = false;
        this.attachMolliePayment = false;
    }
}
