/*
 * One invoice line; invoiceId ties it to its Invoice, and copyInvoice rewrites both ids.
 */
package com.belrodor.android.invoices.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class InvoiceLine implements Serializable {
	public String id = UUID.randomUUID().toString();

	public String invoiceId = "";

	public double amount = 0.0;

	/**
	 * Defaults for a new line: tax rate 21.0 and multiplier 1.0.
	 */
	public double taxRate = 21.0;
	public double multiplier = 1.0;

	public String description = "";

	public boolean vatExempt = false;
	public boolean isEditing = false;
	public boolean newLine = false;

	public boolean valid = false;

	public Integer product = null;

	public ArrayList<Integer> aggregatedHours = null;
}
