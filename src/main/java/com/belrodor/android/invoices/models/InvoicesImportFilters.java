/*
 * Project, user, grouping and date-range filters for importing into invoices.
 */
package com.belrodor.android.invoices.models;

import java.util.Date;

public class InvoicesImportFilters {

	public String projectId = "";
	public String userId = "";
	public String grouping = "";

	public Date startDate = new Date();
	public Date endDate = new Date();

	/**
	 * The dates never count, because they always hold a value.
	 */
	public boolean areSet() {
		return !this.userId.isEmpty() || !this.grouping.isEmpty() || !this.projectId.isEmpty();
	}

	public void resetFilters() {
		this.projectId = "";
		this.grouping = "";
		this.userId = "";

		// Both dates reset to the current moment, not to null.
		this.startDate = new Date();
		this.endDate = new Date();
	}
}
