/*
 * Payment type paired with its display label.
 */
package com.belrodor.android.invoices.models;

import java.io.Serializable;

public class InvoicePaymentType implements Serializable {
	public String paymentType = "";

	public String getPaymentTypeDisplay = "";

	/**
	 * Returns the label, so anything rendering via toString shows it.
	 */
	@Override
	public String toString() {
		return this.getPaymentTypeDisplay;
	}
}
