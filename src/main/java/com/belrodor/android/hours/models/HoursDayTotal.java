/*
 * Holds one day's total, invoiced and unassigned time, with its date.
 */
package com.belrodor.android.hours.models;

import java.util.Date;

public class HoursDayTotal {
    public long totalTime;
    public Date date;
    public long invoicedTime;
    public long unassignedTime;
}
