package com.belrodor.android.costs.models;

import java.io.Serializable;

/**
 * A ledger account a cost category can be booked on, per country. The id is the ledger code that
 * CostCategory.ledgerCategory holds.
 */
public class LedgerCategory implements Serializable {
    public String id;
    public String name;
    public String country;

    public LedgerCategory() {
        this.id = "";
        this.name = "";
        this.country = "";
    }
}
