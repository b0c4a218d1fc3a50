/*
 * Gson deserializer that turns one bank account JSON object into a BankAccount. A non-null
 * tink_credential object supplies the name, credential id, icon URL and expiry date; without it,
 * the name comes from the top-level name field and the other three become null or empty. Nullable
 * top-level strings default to empty, while balance and total_matched_transactions default to 0.
 */
package com.belrodor.android.banks.api;

import com.belrodor.android.banks.models.BankAccount;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BankAccountSerializer implements JsonDeserializer<BankAccount> {
	@Override
	public BankAccount deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		throws JsonParseException {
		
		JsonObject jsonObject = json.getAsJsonObject();
		JsonObject jsonTinkObject = new JsonObject();

		// Every key read in this method must be present, even if its value is null, because get on
		// a missing key returns Java null and the isJsonNull or getAsString call that follows then
		// fails.
		if (jsonObject.has("tink_credential") && !jsonObject.get("tink_credential").isJsonNull()) {
			jsonTinkObject = jsonObject.get("tink_credential").getAsJsonObject();
		}
		else {
			jsonTinkObject = null;
		}
		
		// Dates are expected as yyyy-MM-dd; creating a new formatter per call means no parsing
		// state is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		BankAccount ba = new BankAccount();
		ba.id = jsonObject.get("id").getAsString();
		
		ba.company_profile = jsonObject.get("company_profile").isJsonNull() ? "" : jsonObject.get("company_profile").getAsString();
		
		if (jsonTinkObject != null) {
			// bank_name, id and icon_url inside the credential are read without null checks, so
			// they must hold values.
			ba.name = jsonTinkObject.get("bank_name").getAsString();
		}
		else {
			ba.name = jsonObject.get("name").isJsonNull() ? "" : jsonObject.get("name").getAsString();
		}
		
		ba.bank_code = jsonObject.get("bank_code").isJsonNull() ? "" : jsonObject.get("bank_code").getAsString();
		ba.iban = jsonObject.get("iban").isJsonNull() ? "" : jsonObject.get("iban").getAsString();
		ba.currency = jsonObject.get("currency").isJsonNull() ? "" : jsonObject.get("currency").getAsString();
		ba.alias = jsonObject.get("alias").isJsonNull() ? "" : jsonObject.get("alias").getAsString();
		
		ba.bic = jsonObject.get("bic").isJsonNull() ? "" : jsonObject.get("bic").getAsString();
		ba.iban = jsonObject.get("iban").isJsonNull() ? "" : jsonObject.get("iban").getAsString();
		
		ba.balance = jsonObject.get("balance").isJsonNull() ? 0 : jsonObject.get("balance").getAsDouble();
		
		// A null balance_date, or an unparseable one (logged), is left unset, and the account is still
		// returned.
		try {
			if (!jsonObject.get("balance_date").isJsonNull()) {
				ba.balance_date = sdf.parse(jsonObject.get("balance_date").getAsString());
			}
		}
		catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		if (jsonTinkObject != null) {
			ba.tink_credential = jsonTinkObject.get("id").getAsInt();
		}
		else {
			ba.tink_credential = null;
		}
		
		if (jsonTinkObject != null) {
			ba.icon_url = jsonTinkObject.get("icon_url").getAsString();
		}
		else {
			ba.icon_url = "";
		}
		
		if (jsonTinkObject != null) {
			try {
				// A parse failure is logged and leaves expiry_date unset, while a JSON null expiry
				// becomes null.
				ba.expiry_date = jsonTinkObject.get("expiry_date").isJsonNull() ? null : sdf.parse(jsonTinkObject.get("expiry_date").getAsString());
			}
			catch (ParseException pe) {
				pe.printStackTrace();
			}
		}
		else {
			ba.expiry_date = null;
		}
			
		// The count is read as an int, and null becomes 0.
		ba.total_matched_transactions = jsonObject.get("total_matched_transactions").isJsonNull() ? 0 : jsonObject.get("total_matched_transactions").getAsInt();		
		
		return ba;
	}
}
