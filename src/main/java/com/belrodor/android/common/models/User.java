/*
 * Holds a user's account fields under snake_case names with no SerializedName. toString returns
 * display_name.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;

public class User implements Serializable {

    public String id;
    public String email;
    public String date_joined;
    public String display_name;
    public String initials;
    public Boolean is_premium;
    public Boolean is_accountant;
    public String default_company;

    public User() {

        this.id = "";
        this.email = "";
        this.date_joined = "";
        this.display_name = "";
        this.initials = "";
        this.is_premium = false;
        this.is_accountant = false;
        this.default_company = "";

    }

    /**
     * Returns display_name as is, so a null name makes toString return null.
     */
    @Override
    public String toString() {
        return this.display_name;
    }

}
