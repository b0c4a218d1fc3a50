/*
 * Converts Cost objects to and from the server's JSON for Gson, mapping snake_case keys onto Cost
 * fields. Reading spreads the cost_lines array over three fixed tax slots chosen by rate, and
 * collects linked transaction ids. Writing emits only a subset of fields and turns the non-zero
 * tax slots back into cost_lines. The directions are not symmetric: id, created_by, image and
 * transactions are read but never written back.
 */
package com.belrodor.android.costs.api;

import com.belrodor.android.costs.models.Cost;
import com.google.gson.JsonArray;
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
import java.util.ArrayList;
import java.util.Locale;

public class CostSerializer implements JsonDeserializer<Cost>, JsonSerializer<Cost> {
    @Override
    public Cost deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject mainJson = json.getAsJsonObject();
        // Server dates carry no time part, so the parsed Date falls at midnight in the device's
        // default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Cost cost = new Cost();
        cost.companyId = mainJson.get("owner_company").getAsString();
        cost.id = mainJson.get("id").getAsString();
        // In these lines a JSON null becomes 0 for numbers and "" for strings, so those fields
        // never hold null after reading.
        cost.totalAmount = mainJson.get("amount").isJsonNull() ? 0 : mainJson.get("amount").getAsDouble();
        cost.costNumber = mainJson.get("number").isJsonNull() ? "" : mainJson.get("number").getAsString();
        cost.vatByBuyer = mainJson.get("btw_reversed_charge").getAsBoolean();
        cost.exempt = mainJson.get("tax_exempt").getAsBoolean();
        cost.description = mainJson.get("description").getAsString();
        cost.costType = mainJson.get("cost_type").isJsonNull() ? "" : mainJson.get("cost_type").getAsString();
        cost.paymentType = mainJson.get("payment_type").isJsonNull() ? "" : mainJson.get("payment_type").getAsString();
        cost.projectId = mainJson.get("project").isJsonNull() ? "" : mainJson.get("project").getAsString();
        cost.customerId = mainJson.get("customer").isJsonNull() ? "" : mainJson.get("customer").getAsString();
        cost.retentionTaxAmount = mainJson.get("retention_tax_amount").isJsonNull() ? 0 : mainJson.get("retention_tax_amount").getAsDouble();
        // The supplier is the exception: it stays null rather than "", and serialize writes it
        // back as it is.
        cost.supplierId = mainJson.get("supplier").isJsonNull() ? null : mainJson.get("supplier").getAsString();
        cost.documentNumber = mainJson.get("number_on_document").getAsString();
        cost.createdBy = mainJson.get("created_by").getAsString();

        // Null is kept apart from zero here, unlike retention_tax_amount, which falls back to 0.
        if (mainJson.get("retention_tax_percentage").isJsonNull()) {
            cost.retentionTaxPercentage = null;
        } else {
            cost.retentionTaxPercentage = mainJson.get("retention_tax_percentage").getAsDouble();
        }

        // hasImage follows whether image is null; fileURL is left untouched when there is no
        // image.
        if (mainJson.get("image").isJsonNull()) {
            cost.hasImage = false;
        } else {
            cost.hasImage = true;
            cost.fileURL = mainJson.get("image").getAsString();
        }

        // If the date cannot be parsed, the stack trace is printed and reading carries on without
        // setting cost.date.
        try {
            cost.date = simpleDateFormat.parse(mainJson.get("date").getAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Every deserialized cost gets status 1, whatever the JSON holds.
        cost.status = 1;

        // Each line goes into a slot by rate: rate 16 or more to slot 1, from 5 up to below 16 to
        // slot 2, below 5 to slot 3. For example, rates 21, 9 and 0 fill slots 1, 2 and 3. With
        // rates 21 and 19, both lines land in slot 1 and the later one overwrites the first.
        JsonArray taxes = mainJson.getAsJsonArray("cost_lines");
        for (int i = 0; i < taxes.size(); i++) {
            JsonObject tax = taxes.get(i).getAsJsonObject();

            double amount = tax.get("amount").getAsDouble();
            double taxRate = tax.get("tax_rate").getAsDouble();

            if (taxRate >= 16) {
                cost.taxAmount1 = amount;
                cost.taxRate1 = taxRate;
            } else if (taxRate >= 5) {
                cost.taxAmount2 = amount;
                cost.taxRate2 = taxRate;
            } else {
                cost.taxAmount3 = amount;
                cost.taxRate3 = taxRate;
            }
        }

        // When the key is absent, getAsJsonArray returns null and the list stays empty, so
        // cost.transactions is never null after reading.
        JsonArray transactionIds = mainJson.getAsJsonArray("transactions");
        ArrayList<String> transactions = new ArrayList<>();

        if (transactionIds != null) {
            for (int i = 0; i < transactionIds.size(); i++) {
                transactions.add(transactionIds.get(i).getAsString());
            }
        }

        cost.transactions = transactions;

        return cost;
    }

    @Override
    public JsonElement serialize(Cost cost, Type typeOfSrc, JsonSerializationContext context) {
        // Locale.US keeps the formatted digits ASCII whatever the device locale; cost.date must be
        // non-null, or format throws.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JsonObject costJson = new JsonObject();

        costJson.addProperty("owner_company", cost.companyId);
        costJson.addProperty("amount", cost.totalAmount);
        costJson.addProperty("description", cost.description);
        costJson.addProperty("cost_type", cost.costType);
        costJson.addProperty("date", simpleDateFormat.format(cost.date));
        costJson.addProperty("payment_type", cost.paymentType);
        costJson.addProperty("btw_reversed_charge", cost.vatByBuyer);
        costJson.addProperty("tax_exempt", cost.exempt);
        costJson.addProperty("number", cost.costNumber);
        costJson.addProperty("customer", cost.customerId);
        costJson.addProperty("project", cost.projectId);
        costJson.addProperty("retention_tax_amount", cost.retentionTaxAmount);
        costJson.addProperty("retention_tax_percentage", cost.retentionTaxPercentage);
        costJson.addProperty("supplier", cost.supplierId);
        costJson.addProperty("number_on_document", cost.documentNumber);

        JsonArray costLines = new JsonArray();

        // Only slots with a non-zero amount become cost lines. On re-reading, each line goes to
        // the slot its rate selects, not the slot it came from: taxAmount2 with rate 21 comes back
        // in slot 1.
        if (cost.taxAmount1 != 0) {
            JsonObject taxLine = new JsonObject();
            taxLine.addProperty("amount", cost.taxAmount1);
            taxLine.addProperty("tax_rate", cost.taxRate1);
            costLines.add(taxLine);
        }
        if (cost.taxAmount2 != 0) {
            JsonObject taxLine = new JsonObject();
            taxLine.addProperty("amount", cost.taxAmount2);
            taxLine.addProperty("tax_rate", cost.taxRate2);
            costLines.add(taxLine);
        }
        if (cost.taxAmount3 != 0) {
            JsonObject taxLine = new JsonObject();
            taxLine.addProperty("amount", cost.taxAmount3);
            taxLine.addProperty("tax_rate", cost.taxRate3);
            costLines.add(taxLine);
        }

        // cost_lines is always written; it is an empty array when all three amounts are zero.
        costJson.add("cost_lines", costLines);

        return costJson;
    }
}
