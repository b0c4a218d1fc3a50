/*
 * Converts hour records between the server's JSON and the Hour model for Gson, in both directions.
 * Deserializing reads the server's fields, turns the decimal hour amount into whole seconds and
 * parses the timestamp as UTC. Serializing does the reverse, rounding seconds back to hours with
 * two decimals and writing the date with a UTC offset.
 */
package com.belrodor.android.hours.api;

import com.belrodor.android.hours.models.Hour;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// This class converts the Hour model to and from JSON data

public class HourSerializer implements JsonDeserializer<Hour>, JsonSerializer<Hour>
{
	// Converts JSON into an Hour model
	public Hour deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jsonObject = json.getAsJsonObject();
		
		// The timestamp pattern has no offset, so the UTC zone set here decides which instant the
		// server's string means.
		SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Hour hour = new Hour();
		hour.idi = jsonObject.get("id").getAsString();
		
		// "project", "calendar_id" and "external_id" may be JSON null, and getAsString on a
		// JsonNull throws, so each is checked first and mapped to a Java null.
		if(jsonObject.get("project").isJsonNull())
			hour.projectId = null;
		else
			hour.projectId = jsonObject.get("project").getAsString();
		
		hour.description = jsonObject.get("description").getAsString();
		// The amount is in hours and is stored as seconds: 1.5 becomes 5400. longValue drops any
		// fraction, so 0.3333 gives 1199.88 and then 1199.
		hour.timeElapsed = jsonObject.get("amount").getAsBigDecimal().multiply(BigDecimal.valueOf(3600)).longValue();
		hour.createdBy = jsonObject.get("created_by").getAsString();
		hour.companyId = jsonObject.get("company_profile").getAsString();
		
		if(jsonObject.get("calendar_id").isJsonNull())
			hour.calendarId = null;
		else
			hour.calendarId = jsonObject.get("calendar_id").getAsString();
		
		if(jsonObject.get("external_id").isJsonNull())
			hour.externalId = null;
		else
			hour.externalId = jsonObject.get("external_id").getAsString();
		
		// A date that fails to parse is printed and swallowed, so the hour is still returned
		// without a parsed date.
		try {
			hour.date = gmtFormat.parse(jsonObject.get("date").getAsString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Every deserialized hour gets status 1. Hours that failed to upload are given status 4 in
		// HoursController.
		hour.status = 1;


		if(jsonObject.get("is_invoiced").getAsBoolean())
			hour.isInvoiced = true;			
		else
			hour.isInvoiced = false;
		
		return hour;
	}

	// Converts an Hour model into JSON
	public JsonElement serialize(Hour hour, Type typeOfSrc, JsonSerializationContext context)
	{
		// The Z pattern appends the offset, which is always +0000 here because the zone is UTC.
		SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		JsonObject jsonObject = new JsonObject();
		// No "id" is written into the body; editHour and deleteHour pass the hour's idi as a
		// separate argument.
		jsonObject.addProperty("project", hour.projectId);
		// Seconds go back to hours rounded to two decimals: 1000 seconds is 0.2777…, which times
		// 100 rounds to 28, giving 0.28.
		jsonObject.addProperty("amount", Math.round(hour.timeElapsed / 3600.0 * 100) / 100.0);
		jsonObject.addProperty("description", hour.description);
		jsonObject.addProperty("created_by", hour.createdBy);
		jsonObject.addProperty("date", gmtFormat.format(hour.date));
		jsonObject.addProperty("is_invoiced", hour.isInvoiced);
		jsonObject.addProperty("company_profile", hour.companyId);
		jsonObject.addProperty("calendar_id", hour.calendarId);
		jsonObject.addProperty("external_id", hour.externalId);

		return jsonObject;
	}
}
