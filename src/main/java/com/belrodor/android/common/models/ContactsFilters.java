/*
 * Keeps the two contact-list filter keys and reports whether either one differs from its default.
 */
package com.belrodor.android.common.models;

public class ContactsFilters {
    public String archivedStatus;
    public String supplierStatus;

    public ContactsFilters() {
        archivedStatus  = "fl_customers_archived_disabled";
        supplierStatus  = "fl_customers_customers_all";
    }

    /**
     * True only when a key is non-empty and not its default, so an empty string counts as unset. A
     * null key throws a NullPointerException from isEmpty.
     */
    public boolean areSet(){
        return (!supplierStatus.isEmpty() && !supplierStatus.equals("fl_customers_customers_all"))
                || (!archivedStatus.isEmpty() && !archivedStatus.equals("fl_customers_archived_disabled"));
    }

    public void resetFilters() {
        archivedStatus  = "fl_customers_archived_disabled";
        supplierStatus  = "fl_customers_customers_all";
    }
}
