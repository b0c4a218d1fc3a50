/*
 * Holds one tax rate for a country, with a start date, an end date and a type, mapped by Gson
 * keys. It also formats the rate for display.
 */
package com.belrodor.android.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class TaxRate implements Serializable {

	@SerializedName("id")
    public String id;
	@SerializedName("country")
    public String country;
	@SerializedName("taxrate")
    public double taxRate;
	@SerializedName("start_date")
    public Date startDate;
	@SerializedName("end_date")
    public Date endDate;
	@SerializedName("type")
    public String type;

    /**
     * Both dates default to now, and the rate defaults to 0.0.
     */
    public  TaxRate() {

		this.id = "";
		this.country = "";
		this.taxRate = 0.0;
		this.startDate = new Date();
		this.endDate = new Date();
		this.type = "";
		
	}
	
    public TaxRate(String id, String country, double taxRate, Date startDate, Date endDate, String type) {
        
    	this.id = id;
    	this.country = country;
    	this.taxRate = taxRate;
    	this.startDate = startDate;
    	this.endDate = endDate;
    	this.type = type;
    	
    }

    /**
     * Formats in US style with at most two decimals and none forced, e.g. 21.0 gives "21" and
     * 1234.5 gives "1,234.5". The exact value -10.0 gives "-" instead.
     */
    @Override
	public String toString() {
		
		NumberFormat defaultNumberFormat = NumberFormat.getInstance(Locale.US);
		defaultNumberFormat.setMaximumFractionDigits(2);
		defaultNumberFormat.setMinimumFractionDigits(0);
		
		if(this.taxRate == -10.0) {
			return "-";	
		} else {
			return defaultNumberFormat.format(this.taxRate);
		}		

	}

}
