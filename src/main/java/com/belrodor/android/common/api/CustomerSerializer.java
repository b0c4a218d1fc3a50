/*
 * Converts between Customer and the API's snake_case JSON, for use as a Gson type adapter.
 * Deserialization requires every listed key. The three numeric fields are set only when their
 * value is not JSON null, so otherwise they keep their defaults. Serialization writes the same
 * fields except id and always includes the three numeric keys, as explicit nulls when unset.
 */
package com.belrodor.android.common.api;

import com.belrodor.android.common.models.Customer;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CustomerSerializer implements JsonDeserializer<Customer>, JsonSerializer<Customer> {
	
	public CustomerSerializer() {
	}

	@Override
	public Customer deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		JsonObject jo = je.getAsJsonObject();
		Customer customer = new Customer();
		// A missing key makes jo.get return null and this throws NullPointerException; a JSON null
		// in any string or boolean field also throws, because JsonNull cannot be read as a string
		// or boolean.
		customer.companyId = jo.get("owner_company").getAsString();
		customer.id = jo.get("id").getAsString();
		customer.name = jo.get("name").getAsString();
		customer.contactName = jo.get("contact_name").getAsString();
		customer.email = jo.get("email").getAsString();
		customer.postalCode = jo.get("postal_code").getAsString();
		customer.address = jo.get("address").getAsString();
		customer.city = jo.get("city").getAsString();
		customer.country = jo.get("country").getAsString();
		customer.countryName = jo.get("country_name").getAsString();
		customer.description = jo.get("description").getAsString();
		customer.radarCompany = jo.get("radar_company").getAsString();
		customer.btw = jo.get("btw").getAsString();
		customer.phoneNumber = jo.get("phone_number").getAsString();
		customer.kvk = jo.get("kvk").getAsString();
		// With "default_km_rate": null the field is left as it was, while 0.19 sets it to 0.19;
		// the same rule holds for the payment term and the hourly rate.
		if (!jo.get("default_km_rate").isJsonNull())
			customer.defaultKmRate = jo.get("default_km_rate").getAsDouble();
		if (!jo.get("default_payment_term").isJsonNull())
			customer.defaultPaymentTerm = jo.get("default_payment_term").getAsInt();
		if (!jo.get("hourly_rate").isJsonNull())
			customer.hourlyRate = jo.get("hourly_rate").getAsDouble();

		customer.isArchived = jo.get("is_archived").getAsBoolean();
		customer.isSupplier = jo.get("is_supplier").getAsBoolean();
		customer.isCustomer = jo.get("is_customer").getAsBoolean();
		return customer;
	}

	/**
	 * No id is written; editCustomer passes the id separately as the first argument of the API
	 * call.
	 */
	@Override
	public JsonElement serialize(Customer customer, Type type, JsonSerializationContext jsc) {
		JsonObject jo = new JsonObject();
		jo.addProperty("owner_company", customer.companyId);
		jo.addProperty("name", customer.name);
		jo.addProperty("contact_name", customer.contactName);
		jo.addProperty("email", customer.email);
		jo.addProperty("postal_code", customer.postalCode);
		jo.addProperty("address", customer.address);
		jo.addProperty("city", customer.city);
		jo.addProperty("country", customer.country);
		jo.addProperty("country_name", customer.countryName);
		jo.addProperty("description", customer.description);
		jo.addProperty("radar_company", customer.radarCompany);
		jo.addProperty("btw", customer.btw);
		jo.addProperty("phone_number", customer.phoneNumber);
		jo.addProperty("kvk", customer.kvk);
		jo.addProperty("is_archived", customer.isArchived);
		jo.addProperty("is_supplier", customer.isSupplier);
		jo.addProperty("is_customer", customer.isCustomer);
		// The km rate and payment term are boxed, so null means unset and is sent as an explicit
		// JSON null, keeping the key present.
		if (customer.defaultKmRate != null)
			jo.addProperty("default_km_rate", customer.defaultKmRate);
		else
			jo.add("default_km_rate", JsonNull.INSTANCE);
		if (customer.defaultPaymentTerm != null)
			jo.addProperty("default_payment_term", customer.defaultPaymentTerm);
		else
			jo.add("default_payment_term", JsonNull.INSTANCE);
		// -562345.0 marks an unset hourly rate, sent as null
		if (customer.hourlyRate != -562345.0)
			jo.addProperty("hourly_rate", customer.hourlyRate);
		else
			jo.add("hourly_rate", JsonNull.INSTANCE);
		// The result always has 20 keys: 17 written on every call plus the three numeric keys,
		// which are either a value or null.
		return jo;
	}
}
