/*
 * Reads one day's hour totals from the server's JSON for Gson. It converts each decimal hour total
 * to whole seconds and parses the day string to a Date at UTC midnight. Only deserialization is
 * provided.
 */
package com.belrodor.android.hours.api;

import com.belrodor.android.hours.models.HoursDayTotal;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// Deserializes the HoursDayTotal model
public class HoursDayTotalSerializer implements JsonDeserializer<HoursDayTotal>
{
	// Converts JSON into a Hours Day Total Model
	public HoursDayTotal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jsonObject = json.getAsJsonObject();
		
		// With a date-only pattern and UTC, each "yyyy-MM-dd" string parses to midnight UTC of
		// that day.
		SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		HoursDayTotal hoursDayTotal = new HoursDayTotal();
		// All three amounts are hours and become seconds: 2.25 gives 8100, and any fractional
		// second is truncated by longValue.
		hoursDayTotal.totalTime = jsonObject.get("amount").getAsBigDecimal().multiply(BigDecimal.valueOf(3600)).longValue();
		hoursDayTotal.invoicedTime = jsonObject.get("invoiced_total").getAsBigDecimal().multiply(BigDecimal.valueOf(3600)).longValue();
		hoursDayTotal.unassignedTime = jsonObject.get("unassigned_total").getAsBigDecimal().multiply(BigDecimal.valueOf(3600)).longValue();
		
		// A malformed date is printed and ignored, so the total is still returned.
		try {
			hoursDayTotal.date = gmtFormat.parse(jsonObject.get("date").getAsString());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return hoursDayTotal;
	}
}
