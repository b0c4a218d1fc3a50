/*
 * Maps a Location to and from the API's JSON object. TripSerializer registers it with Gson to
 * handle a trip's start and end. Reading turns a JSON null latitude or longitude into an empty
 * string, and writing leaves either key out when it is empty, so a missing coordinate stays
 * missing across a round trip.
 */
package com.belrodor.android.trips.api;

import com.belrodor.android.trips.models.Location;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonDeserializer<Location>, JsonSerializer<Location> {
    @Override
    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject content = json.getAsJsonObject();
        Location location = new Location();
        // Apart from the two coordinates, every key read here must be present and non-null: a
        // missing key makes get return null, so the getter call throws a NullPointerException, and
        // a JSON null makes getAsString throw.
        location.id = content.get("id").getAsString();
        location.latitude = content.get("latitude").isJsonNull() ? "" : content.get("latitude").getAsString();
        location.longitude = content.get("longitude").isJsonNull() ? "" : content.get("longitude").getAsString();
        location.name = content.get("name").getAsString();
        location.number = content.get("number").getAsString();
        location.street = content.get("street").getAsString();
        location.postCode = content.get("postcode").getAsString();
        location.region = content.get("region").getAsString();
        location.country = content.get("country").getAsString();
        location.city = content.get("city").getAsString();
        return location;
    }

    @Override
    public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        // The id is read on the way in but never written here; only the address fields and any
        // non-empty coordinates are sent.
        JsonObject result = new JsonObject();
        if (!src.latitude.isEmpty()) {
            result.addProperty("latitude", src.latitude);
        }
        if (!src.longitude.isEmpty()) {
            result.addProperty("longitude", src.longitude);
        }
        result.addProperty("name", src.name);
        result.addProperty("number", src.number);
        result.addProperty("street", src.street);
        result.addProperty("postcode", src.postCode);
        result.addProperty("region", src.region);
        result.addProperty("city", src.city);
        result.addProperty("country", src.country);
        return result;
    }
}
