/*
 * Links a user to a company profile by id strings, with an active flag and a UserRights object
 * that starts with every right false.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;

public class CompanyOwners implements Serializable {

    public String id;
    public String user;
    public String company_profile;
    public Boolean is_active;
    public UserRights rights;

    public CompanyOwners() {
        this.id = "";
        this.user = "";
        this.company_profile = "";
        this.is_active = false;
        this.rights = new UserRights();
    }
}
