/*
 * Filter flags for the bank transaction list: which amount signs to show, whether to show only
 * unassigned ones, and whether to hide draft invoices.
 */
package com.belrodor.android.banks.models;

public class BanksFilters {
    public boolean showPositive, showNegative;
    public boolean onlyUnassigned;
    public boolean hiddeDraftInvoices;

    public BanksFilters(){
        showPositive = true;
        showNegative = true;
        onlyUnassigned = false;
        hiddeDraftInvoices = false;
    }

    public void setPersistentFilters(){

    }

    /**
     * hiddeDraftInvoices is not checked here, and resetFilters leaves it unchanged.
     */
    public boolean areSet(){
        return !showPositive || !showNegative || onlyUnassigned;
    }

    public void resetFilters(){
        showPositive = true;
        showNegative = true;
        onlyUnassigned = false;
    }
}
