/*
 * Describes a currency by code, name and symbol.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;

public class Currency implements Serializable {

    public String code;
    public String name;
    public String symbol;

    public Currency() {
        this.code = "";
        this.name = "";
        this.symbol = "";
    }

    /**
     * Joins code and name, e.g. "EUR" and "Euro" give "EUR - Euro". A default instance gives " -
     * ".
     */
    @Override
    public String toString() {
        return (code + " - " + name);
    }
}
