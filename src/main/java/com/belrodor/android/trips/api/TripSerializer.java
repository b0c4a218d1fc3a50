/*
 * Converts a Trip to and from the API's trip JSON. Reading builds the trip from company_profile
 * and created_by, maps nullable text fields to empty strings and nullable numbers to 0, and marks
 * every trip it reads with status 1. It parses date and modified as timestamps after rewriting a
 * trailing Z to +0000, and hands start and end to a Gson instance with LocationSerializer
 * registered. Writing sends the local route as raw_route, numbers as fixed-decimal strings in
 * Locale.US, and start and end through the same LocationSerializer. The id, created_by, status and
 * modified values are not written.
 */
package com.belrodor.android.trips.api;

import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Trip;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripSerializer implements JsonDeserializer<Trip>, JsonSerializer<Trip> {
    @Override
    public Trip deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject content = json.getAsJsonObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // company_profile, created_by, id, description, date, modified, start and end have no null
        // check: a missing key gives a NullPointerException, and a JSON null makes the getter
        // throw.
        Trip trip = new Trip(content.get("company_profile").getAsString(),
                content.get("created_by").getAsString());
        trip.id = content.get("id").getAsString();
        trip.projectId = content.get("project").isJsonNull() ? "" : content.get("project").getAsString();
        trip.customerId = content.get("customer").isJsonNull() ? "" : content.get("customer").getAsString();
        trip.tripNumber = content.get("number").isJsonNull() ? "" : content.get("number").getAsString();
        trip.totalDistance = content.get("total_distance").isJsonNull() ? 0 : content.get("total_distance").getAsDouble();
        trip.privateDistance = content.get("private_distance").isJsonNull() ? 0 : content.get("private_distance").getAsDouble();
        trip.endOdometer = content.get("end_odometer").isJsonNull() ? 0 : content.get("end_odometer").getAsDouble();
        trip.totalTime = content.get("total_hours").isJsonNull() ? 0 : content.get("total_hours").getAsDouble();
        trip.route = content.get("route").isJsonNull() ? "" : content.get("route").getAsString();
        trip.type = content.get("type").isJsonNull() ? "" : content.get("type").getAsString();
        trip.carId = content.get("car").isJsonNull() ? "" : content.get("car").getAsString();
        trip.description = content.get("description").getAsString();
        trip.transportType = content.get("transport_type").isJsonNull() ? "" : content.get("transport_type").getAsString();
        try {
            // The Z pattern letter parses offsets written like +0000, so a trailing UTC Z is
            // rewritten first; for example, "...T10:15:00Z" becomes "...T10:15:00+0000". A value
            // that still fails to parse is only logged, and this method then leaves date unset.
            trip.date = format.parse(content.get("date").getAsString().replaceAll("Z$", "+0000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // modified carries fractional seconds (six digits), so it needs its own pattern; only
            // the first three, the milliseconds, are read. A parse failure is only logged.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // For example, "...T12:30:45.123456Z" becomes "...T12:30:45.123+0000", which parses to
            // 45 seconds and 123 milliseconds.
            trip.modified = f.parse(content.get("modified").getAsString().replaceAll("(\\.\\d{3})\\d*", "$1").replaceAll("Z$", "+0000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        trip.status = 1;
        // A new Gson with LocationSerializer registered is built for each trip read and parses the
        // nested start and end objects.
        Gson gson = new GsonBuilder().registerTypeAdapter(Location.class, new LocationSerializer()).create();
        trip.startLocation = gson.fromJson(content.get("start").getAsJsonObject(), Location.class);
        trip.endLocation = gson.fromJson(content.get("end").getAsJsonObject(), Location.class);

        return trip;
    }

    @Override
    public JsonElement serialize(Trip src, Type typeOfSrc, JsonSerializationContext context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Gson gson = new GsonBuilder().registerTypeAdapter(Location.class, new LocationSerializer()).create();
        JsonObject result = new JsonObject();
        result.addProperty("company_profile", src.companyId);
        // The route is written under raw_route, while reading takes route, which
        // TripController.getTrip downloads as a URL.
        result.addProperty("raw_route", src.route);
        result.addProperty("description", src.description);
        result.addProperty("transport_type", src.transportType);
        result.addProperty("customer", src.customerId);
        result.addProperty("project", src.projectId);
        // Distances and hours use two decimals and the odometer one; for example, 12.3 is sent as
        // "12.30" and 10250 as "10250.0", with a dot whatever the device locale.
        result.addProperty("total_distance", String.format(Locale.US,"%.2f", src.totalDistance));
        result.addProperty("private_distance", String.format(Locale.US,"%.2f",src.privateDistance));
        result.addProperty("end_odometer", String.format(Locale.US,"%.1f",src.endOdometer));
        result.addProperty("total_hours", String.format(Locale.US,"%.2f",src.totalTime));
        result.addProperty("type", src.type);
        result.addProperty("car", src.carId);
        result.addProperty("number", src.tripNumber);
        // date is written with the same pattern the reader uses, with the offset of the device's
        // default time zone; for example, a UTC device gives an ending of +0000.
        result.addProperty("date", format.format(src.date));
        result.add("start", gson.toJsonTree(src.startLocation));
        result.add("end", gson.toJsonTree(src.endLocation));

        return result;
    }
}
