/*
 * Holds an invoice with its lines, totals and upload state. It gives two ways to derive another
 * invoice: clone builds a copy that keeps the id, while copyInvoice turns this object itself into
 * a fresh draft. getFilename builds a local name for the invoice's PDF from its id and the last
 * path part of filePDF.
 */
package com.belrodor.android.invoices.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Invoice implements Cloneable, Serializable {

	public Date date = new Date();

	public String id = UUID.randomUUID().toString();

	public int status = 0;
	public int localStatus = 2;

	public String companyId = "";
	public String customerId = "";

	public int paymentTerm;

	public String projectId = "";
	public String invoiceNumber = "";
	public ArrayList<InvoiceLine> invoiceLines = new ArrayList<>();
	public Boolean lineIsGross = true;
	public String filePDF = "";
	public Date dueDate = new Date();
	public String currency = "";
	public String projectReference = "";
	public String message = "";
	public Boolean paidUpFront = false;
	public Boolean vatReversedCharge = false;

	public Boolean uploaded = false;
	public String credited_invoice = "";
	public String correction = "";
	public String detailed_status = "";

	public Boolean error = false;

	public double amountToBePaid;
	public double currencyTotalAmount;
	public double totalAmount = 0.0;
	public double subtotalAmount;
	public double totalTax;
	public double retentionTaxPercentage;
	public double retentionTaxAmount;

	public String userId = "";

	public Boolean hasBankTransaction = false;

	/**
	 * paymentTerm defaults to 30, and every other field takes its initializer.
	 */
	public Invoice() {
		this.paymentTerm = 30;
	}

	/**
	 * Resets this object in place and returns it, so the caller's reference becomes the new draft;
	 * clone first to keep the original. Status values return to 0 and 2, and amounts, customer,
	 * currency and message are kept.
	 */
	public Invoice copyInvoice() {
		this.status = 0;
		this.localStatus = 2;

		// New ID
		this.id = UUID.randomUUID().toString();

		// New line IDs, attached to the new invoice
		for (InvoiceLine invoiceLine : this.invoiceLines) {
			// Each line gets a new id and is pointed at the invoice's new id, so the lines still
			// belong to this invoice after the reset.
			invoiceLine.id = UUID.randomUUID().toString();
			invoiceLine.invoiceId = this.id;
		}

		// Create new date
		this.date = new Date();

		this.invoiceNumber = "";

		this.filePDF = "";

		this.dueDate = new Date();

		this.uploaded = false;
		this.hasBankTransaction = false;

		return this;
	}

	/**
	 * Copies every Invoice field into a new object, but date and dueDate are shared Date
	 * references, so mutating one invoice's Date changes the other's. A new Invoice field must be
	 * added here to survive cloning.
	 */
	@Override
	public Invoice clone() {
		Invoice newInvoice = new Invoice();

		newInvoice.id = this.id;
		newInvoice.date = this.date;
		newInvoice.companyId = this.companyId;
		newInvoice.customerId = this.customerId;
		newInvoice.projectId = this.projectId;
		newInvoice.invoiceNumber = this.invoiceNumber;
		newInvoice.totalAmount = this.totalAmount;
		newInvoice.status = this.status;
		newInvoice.localStatus = this.localStatus;
		newInvoice.paymentTerm = this.paymentTerm;

		// Lines are new objects copied field by field. Only id, invoiceId, amount, taxRate,
		// multiplier, description, product and vatExempt carry over; the rest keep InvoiceLine
		// defaults.
		newInvoice.invoiceLines = new ArrayList<>();
		for (InvoiceLine invoiceLine : this.invoiceLines) {
			InvoiceLine newInvoiceLine = new InvoiceLine();

			newInvoiceLine.id = invoiceLine.id;
			newInvoiceLine.invoiceId = invoiceLine.invoiceId;
			newInvoiceLine.amount = invoiceLine.amount;
			newInvoiceLine.taxRate = invoiceLine.taxRate;
			newInvoiceLine.multiplier = invoiceLine.multiplier;
			newInvoiceLine.description = invoiceLine.description;
			newInvoiceLine.product = invoiceLine.product;
			newInvoiceLine.vatExempt = invoiceLine.vatExempt;

			newInvoice.invoiceLines.add(newInvoiceLine);
		}

		newInvoice.lineIsGross = this.lineIsGross;
		newInvoice.filePDF = this.filePDF;
		newInvoice.dueDate = this.dueDate;
		newInvoice.currency = this.currency;
		newInvoice.projectReference = this.projectReference;
		newInvoice.message = this.message;
		newInvoice.paidUpFront = this.paidUpFront;
		newInvoice.vatReversedCharge = this.vatReversedCharge;

		newInvoice.uploaded = this.uploaded;
		newInvoice.credited_invoice = this.credited_invoice;
		newInvoice.correction = this.correction;
		newInvoice.detailed_status = this.detailed_status;

		newInvoice.error = this.error;

		newInvoice.currencyTotalAmount = this.currencyTotalAmount;
		newInvoice.subtotalAmount = this.subtotalAmount;
		newInvoice.totalTax = this.totalTax;
		newInvoice.retentionTaxPercentage = this.retentionTaxPercentage;
		newInvoice.retentionTaxAmount = this.retentionTaxAmount;
		newInvoice.amountToBePaid = this.amountToBePaid;

		newInvoice.userId = this.userId;
		newInvoice.hasBankTransaction = this.hasBankTransaction;

		return newInvoice;
	}

	/**
	 * Example: filePDF "files/inv.pdf?v=2" gives id+"+inv.pdf" with the extension and id+"+inv"
	 * without it.
	 */
	public String getFilename(Boolean includeExtension) {
		// The query string is cut first, so a '/' or '.' inside it cannot leak into the name.
		String[] tokens = this.filePDF.split("\\?")[0].split("/"); // Remove url GET params
		String fileName = tokens[tokens.length - 1];
		// Everything from the first dot on is dropped, so "a.b.pdf" gives "a".
		String filenameWithoutExtension = fileName.split("\\.")[0];

		if (!includeExtension) {
			// An empty filePDF leaves a single empty token, so only the id is returned.
			if (filenameWithoutExtension.isEmpty()) {
				return this.id;
			} else {
				return this.id + "+" + filenameWithoutExtension;
			}
		}

		if (fileName.isEmpty()) {
			return this.id;
		} else {
			return this.id + "+" + fileName;
		}
	}

	/**
	 * Shape of a list response: a count, next and previous values, and the invoices in results.
	 */
	public class InvoiceAPI {
		public int count;
		public String next;
		public String previous;
		public ArrayList<Invoice> results;
	}
}
