package com.belrodor.android.common.models;

import java.io.Serializable;

/**
 * A country of the company profile: its display name and ISO code.
 */
public class Country implements Serializable {

    public String name;
    public String code;

    public Country() {
        this.name = "";
        this.code = "";
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
