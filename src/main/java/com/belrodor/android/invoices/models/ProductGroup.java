/*
 * A named product group whose toString returns the name, for display in lists.
 */
package com.belrodor.android.invoices.models;

import java.io.Serializable;
import java.util.UUID;

public class ProductGroup implements Serializable {

    public String id = UUID.randomUUID().toString();

    public String name = "";
    public Integer company_profile = null;

    @Override
    public String toString() {
        return name;
    }
}
