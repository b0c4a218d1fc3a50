/*
 * Holds three string filters for the costs list, where an empty string means that field is not
 * filtered.
 */
package com.belrodor.android.costs.models;

public class CostsFilters {

    public String userId = "";
    public String categoryId = "";
    public String status = "";

    public boolean areSet() {
        if (!userId.isEmpty() || !status.isEmpty() || !categoryId.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public void resetFilters() {
        status = "";
        userId = "";
        categoryId = "";
    }

    /**
     * Clears status and category but keeps userId, whereas resetFilters clears all three.
     */
    public void setPersistentFilters() {
        status = "";
        categoryId = "";
    }

}
