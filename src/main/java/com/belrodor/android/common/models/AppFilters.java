/*
 * Groups one filter object per app area with a shared GenericFilters object. All of them are
 * created together in the constructor, so no field starts null. The two bulk methods pass the call
 * on to the per-area objects. Neither touches genericFilters, and contactsFilters is left out of
 * the persistent pass.
 */
package com.belrodor.android.common.models;

import com.belrodor.android.banks.models.BanksFilters;
import com.belrodor.android.costs.models.CostsFilters;
import com.belrodor.android.hours.models.HoursFilters;
import com.belrodor.android.invoices.models.InvoicesFilters;
import com.belrodor.android.trips.models.TripsFilters;

public class AppFilters {

    public BanksFilters banksFilters;
    public CostsFilters costsFilters;
    public HoursFilters hoursFilters;
    public InvoicesFilters invoicesFilters;
    public TripsFilters tripsFilters;
    public ContactsFilters contactsFilters;
    public GenericFilters genericFilters;

    public AppFilters() {
        banksFilters        = new BanksFilters();
        costsFilters        = new CostsFilters();
        hoursFilters        = new HoursFilters();
        invoicesFilters     = new InvoicesFilters();
        tripsFilters        = new TripsFilters();
        contactsFilters     = new ContactsFilters();

        // This one is built apart from the others because resetFilters and setPersistentFilters
        // never reach it, so its flags survive both calls.
        genericFilters      = new GenericFilters();
    }

    public void resetFilters() {
        banksFilters.resetFilters();
        costsFilters.resetFilters();
        hoursFilters.resetFilters();
        invoicesFilters.resetFilters();
        tripsFilters.resetFilters();
        contactsFilters.resetFilters();
    }

    /**
     * Covers five areas only; contactsFilters gets no such call here.
     */
    public void setPersistentFilters() {
        banksFilters.setPersistentFilters();
        costsFilters.setPersistentFilters();
        hoursFilters.setPersistentFilters();
        invoicesFilters.setPersistentFilters();
        tripsFilters.setPersistentFilters();
    }
}
