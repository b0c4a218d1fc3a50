/*
 * Pairs a status id with a display name. toString returns the name, so list views show it.
 */
package com.belrodor.android.common.models;

public class GenericSpinnerStatus {

    public String statusId;
    public String statusName;

    public GenericSpinnerStatus() {

        statusId = "";
        statusName = "";

   }

    @Override
    public String toString() {
        return this.statusName;
    }

}
