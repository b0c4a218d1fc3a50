/*
 * Holds the user and status filters for the invoice list, plus nested import filters.
 */
package com.belrodor.android.invoices.models;

public class InvoicesFilters {


	public InvoicesImportFilters importFilters = new InvoicesImportFilters();

	public String userId = "";
	public String status = "";

	/**
	 * Ignores importFilters; those have their own areSet.
	 */
	public boolean areSet() {
		return !this.userId.isEmpty() || !this.status.isEmpty();
	}

	public void resetFilters() {
		this.status = "";
		this.userId = "";
		this.importFilters.resetFilters();
	}

	/**
	 * Clears only status; userId and import filters persist.
	 */
	public void setPersistentFilters() {
		this.status = "";
	}
}
