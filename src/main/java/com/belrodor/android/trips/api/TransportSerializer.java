/*
 * Converts a Transport to and from the API's car JSON. Reading gives every object the same
 * category and icon code, and turns JSON nulls in the optional fields into empty strings or 0. It
 * parses the two usage dates as year-month-day. Writing sends the editable fields, the odometer as
 * a one-decimal string, and each date only when it is set. The id, category, icon code and
 * archived flag are read but never written.
 */
package com.belrodor.android.trips.api;

import com.belrodor.android.trips.models.Transport;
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

public class TransportSerializer implements JsonDeserializer<Transport>, JsonSerializer<Transport> {
    @Override
    public Transport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject content = json.getAsJsonObject();
        Transport transport = new Transport();
        // Category and icon code are not in the JSON; each deserialized transport gets these two
        // fixed values.
        transport.category = "car";
        transport.iconCode = "1F697";
        transport.id = content.get("id").getAsString();
        transport.userId = content.get("user").isJsonNull() ? "" : content.get("user").getAsString();
        transport.companyId = content.get("company_profile").isJsonNull() ? "" : content.get("company_profile").getAsString();
        transport.odometer = content.get("odometer").isJsonNull() ? 0 : content.get("odometer").getAsDouble();
        transport.brand = content.get("brand").isJsonNull() ? "" : content.get("brand").getAsString();
        transport.model = content.get("model").isJsonNull() ? "" : content.get("model").getAsString();
        transport.type = content.get("type").isJsonNull() ? "" : content.get("type").getAsString();
        transport.plateNumber = content.get("plate_number").isJsonNull() ? "" : content.get("plate_number").getAsString();
        // id and archived have no null check: a missing key gives a NullPointerException, and a
        // JSON null makes the getter throw.
        transport.isArchived = content.get("archived").getAsBoolean();

        // Day-only values parse to midnight in the device's default time zone. A value that fails
        // to parse is only logged, and this method then leaves the date field unset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (!content.get("used_from").isJsonNull()) {
            try {
                transport.usedFrom = format.parse(content.get("used_from").getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!content.get("used_until").isJsonNull()) {
            try {
                transport.usedTo = format.parse(content.get("used_until").getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return transport;
    }

    @Override
    public JsonElement serialize(Transport src, Type typeOfSrc, JsonSerializationContext context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JsonObject result = new JsonObject();
        result.addProperty("company_profile", src.companyId);
        result.addProperty("user", src.userId);
        result.addProperty("plate_number", src.plateNumber);
        result.addProperty("brand", src.brand);
        result.addProperty("model", src.model);
        result.addProperty("type", src.type);
        // For example, an odometer of 10250 is sent as the string "10250.0". Locale.US keeps the
        // decimal separator a dot whatever the device language.
        result.addProperty("odometer", String.format(Locale.US, "%.1f", src.odometer));
        // Null dates are left out of the object rather than sent as JSON null.
        if (src.usedFrom != null) {
            result.addProperty("used_from", format.format(src.usedFrom));
        }
        if (src.usedTo != null) {
            result.addProperty("used_until", format.format(src.usedTo));
        }
        return result;
    }
}
