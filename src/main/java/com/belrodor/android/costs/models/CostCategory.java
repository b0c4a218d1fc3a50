/*
 * A cost category whose annotated fields map to JSON keys through Gson. The no-arg constructor
 * sets defaults for any key a payload leaves out.
 */
package com.belrodor.android.costs.models;

import com.google.gson.annotations.SerializedName;

public class CostCategory {

    @SerializedName("id")
    public String id = "";

    @SerializedName("company")
    public String companyId = "";

    @SerializedName("icon")
    public String iconCode = "";

    @SerializedName("name")
    public String displayName = "";

    @SerializedName("vat_deductible")
    public Boolean deductible = true;

    @SerializedName("is_default")
    public Boolean isDefault;

    @SerializedName("archived")
    public Boolean archived;

    /**
     * These two fields have no SerializedName, so Gson matches them by field name.
     */
    public int position = -1;
    public Boolean hidden;

    @SerializedName("ledger_category")
    public String ledgerCategory;

    @SerializedName("is_balance_sheet")
    public Boolean balanceSheet;

    public CostCategory() {
        hidden = false;
        isDefault = false;
        archived = false;
        ledgerCategory = null;
        balanceSheet = false;
    }

    /**
     * Reads iconCode as a hexadecimal Unicode code point and returns its character, so "41" gives
     * "A". An empty code returns empty, and a non-empty code must be valid hex because parseInt
     * throws otherwise.
     */
    public String getIconText() {
        if (!iconCode.isEmpty()) {
            return new String(Character.toChars(Integer.parseInt(iconCode, 16)));
        } else {
            return iconCode;
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}
