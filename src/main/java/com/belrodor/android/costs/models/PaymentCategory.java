/*
 * A payment category with display fields, a position and a hidden flag, all given non-null
 * defaults.
 */
package com.belrodor.android.costs.models;

public class PaymentCategory {

    public String id;

    public String companyId;

    public String iconCode;

    public String displayName;

    public int position;

    public Boolean hidden;

    public PaymentCategory() {
        id = "";
        companyId = "";
        iconCode = "";
        displayName = "";
        position = -1;
        hidden = false;
    }

    /**
     * iconCode must hold a hex code point, because Integer.parseInt throws on the default empty
     * code.
     */
    public String getIconText() {
        return new String(Character.toChars(Integer.parseInt(iconCode, 16)));
    }
}
