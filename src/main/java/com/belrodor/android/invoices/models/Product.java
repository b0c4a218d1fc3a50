package com.belrodor.android.invoices.models;

import android.content.Context;

import com.belrodor.android.api.SkipSerialization;

import java.io.Serializable;
import java.util.UUID;

public class Product implements Serializable {

    public String id = UUID.randomUUID().toString();

    public String description = "";
    public Double amount = 0.0;
    /**
     * Null means no tax rate is set, unlike amount, which starts at 0.0.
     */
    public Double tax_rate = null;
    public Boolean vat_exempt = false;
    public Integer company_profile = null;
    public Boolean amount_is_gross = false;
    @SkipSerialization
    public Double total_inc_vat = 0.0;
    public Boolean archived = false;
    public Integer group = null;

    @Override
    public String toString() {
        return this.description;
    }

    public void setupProduct(Context context) {
    }
}
