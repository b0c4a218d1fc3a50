/*
 * A payment against an invoice; the SerializedName annotations map JSON keys that differ from
 * field names.
 */
package com.belrodor.android.invoices.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class InvoicePayment implements Serializable {
	public String id = UUID.randomUUID().toString();

	/**
	 * Stays null until an amount is set.
	 */
	public Double amount = null;

	@SerializedName("invoice")
	public String invoiceId = "";

	@SerializedName("payment_date")
	public Date paymentDate = new Date();

	@SerializedName("payment_type")
	public String paymentType = "";

	@SerializedName("get_payment_type_display")
	public String getPaymentTypeDisplay = "";

	/**
	 * Null unless a transaction id is supplied.
	 */
	@SerializedName("transaction")
	public String transactionId = null;

	public String description = "";
}
