/*
 * Gson deserializer that turns one bank transaction JSON object into a BankTransaction. Text
 * fields that are JSON null become empty strings and amount becomes 0, while status defaults to
 * unassigned and type to out. The cost and invoice payment id arrays are appended to the
 * transaction's lists.
 */
package com.belrodor.android.banks.api;

import com.belrodor.android.banks.models.BankTransaction;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BankTransactionSerializer implements JsonDeserializer<BankTransaction> {
	@Override
	public BankTransaction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		throws JsonParseException {
		
		JsonObject jsonObject = json.getAsJsonObject();
		// Same yyyy-MM-dd pattern as the account deserializer, with a fresh formatter per call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		BankTransaction bt = new BankTransaction();
		// id must be present and non-null, since it is read without a check.
		bt.id = jsonObject.get("id").getAsString();
		
		try {
			// date has no null check, so it must be a string; an unparseable value is logged and
			// leaves date unset, and the transaction is still returned.
			bt.date = sdf.parse(jsonObject.get("date").getAsString());
		}
		catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		bt.name = jsonObject.get("name").isJsonNull() ? "" : jsonObject.get("name").getAsString();
		bt.description = jsonObject.get("description").isJsonNull() ? "" : jsonObject.get("description").getAsString();
		bt.description_extra = jsonObject.get("description_extra").isJsonNull() ? "" : jsonObject.get("description_extra").getAsString();
		bt.institution_reference = jsonObject.get("institution_reference").isJsonNull() ? "" : jsonObject.get("institution_reference").getAsString();
		bt.target_account = jsonObject.get("target_account").isJsonNull() ? "" : jsonObject.get("target_account").getAsString();
		bt.amount = jsonObject.get("amount").isJsonNull() ? 0 : jsonObject.get("amount").getAsDouble();
		bt.account = jsonObject.get("account").isJsonNull() ? "" : jsonObject.get("account").getAsString();
		// These defaults apply only when status or type is JSON null; a missing key fails instead.
		bt.status = jsonObject.get("status").isJsonNull() ? "unassigned" : jsonObject.get("status").getAsString();
		bt.type = jsonObject.get("type").isJsonNull() ? "out" : jsonObject.get("type").getAsString();
		bt.mutation_type = jsonObject.get("mutation_type").isJsonNull() ? "" : jsonObject.get("mutation_type").getAsString();
		bt.mutation_code = jsonObject.get("mutation_code").isJsonNull() ? "" : jsonObject.get("mutation_code").getAsString();
		bt.reference = jsonObject.get("reference").isJsonNull() ? "" : jsonObject.get("reference").getAsString();
		// The ids of the costs and invoice payments the transaction is matched with.
		if(!jsonObject.get("cost_set").isJsonNull())
			for(JsonElement id : jsonObject.getAsJsonArray("cost_set")) bt.cost_set.add(id.getAsString());
		// Each id is added as a string; a key that is present but not an array makes
		// getAsJsonArray fail.
		if(!jsonObject.get("invoicepayment_set").isJsonNull())
			for(JsonElement id : jsonObject.getAsJsonArray("invoicepayment_set")) bt.invoicepayment_set.add(id.getAsString());
		
		return bt;
	}
}
