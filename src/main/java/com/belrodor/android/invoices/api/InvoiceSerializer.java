/*
 * Converts between the server's invoice JSON and the Invoice model in both directions. deserialize
 * reads a full server object, mapping JSON nulls to "", 0 or 30, the single-letter status codes to
 * 0/1/2, and nested objects to their ids, and it builds an InvoiceLine for each entry in
 * invoice_lines. serialize writes back a smaller set of fields plus the lines, reversing the
 * status mapping. The two methods share no state, and each creates its own date formatter.
 */
package com.belrodor.android.invoices.api;

import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One instance does both directions for Invoice, so Gson can use it as a single adapter.
 */
public class InvoiceSerializer implements JsonDeserializer<Invoice>, JsonSerializer<Invoice>{

    @Override
    public Invoice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Uses the default locale, unlike serialize, which fixes Locale.US.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        Invoice inv = new Invoice();

        inv.id = jsonObject.get("id").getAsString();
        // Nullable references become "" rather than null, so later code sees an empty string for a
        // missing company or project.
        if(!jsonObject.get("sender_company").isJsonNull()){
            inv.companyId = jsonObject.get("sender_company").getAsString();
        }
        else{
            inv.companyId = "";
        }
        if(!jsonObject.get("project").isJsonNull()){
            inv.projectId = jsonObject.get("project").getAsString();
        }
        else{
            inv.projectId = "";
        }
        // recipient_customer arrives either as an embedded customer object, in which case its id
        // is taken, or as a bare id value.
        if(jsonObject.get("recipient_customer").isJsonObject()){
            JsonObject customer = jsonObject.getAsJsonObject("recipient_customer");
            if (!customer.get("id").isJsonNull()) {
                inv.customerId = customer.get("id").getAsString();
            } else {
                inv.customerId = "";
            }
        }
        else{
            if(!jsonObject.get("recipient_customer").isJsonNull()){
                inv.customerId = jsonObject.get("recipient_customer").getAsString();
            }else{
                inv.customerId = "";
            }
        }
        if(!jsonObject.get("total_amount").isJsonNull()){
            inv.totalAmount = jsonObject.get("total_amount").getAsDouble();
        }else{
            inv.totalAmount = 0;
        }
        // A null payment_term falls back to 30, while the amount fields above and below fall back
        // to 0.
        if(!jsonObject.get("payment_term").isJsonNull()) {
            inv.paymentTerm = jsonObject.get("payment_term").getAsInt();
        }
        else{
            inv.paymentTerm = 30;
        }
        inv.invoiceNumber = jsonObject.get("number").getAsString();
        inv.lineIsGross = jsonObject.get("line_amount_is_gross").getAsBoolean();
        if (!jsonObject.get("pdf_file").isJsonNull()){
            inv.filePDF = jsonObject.get("pdf_file").getAsString();
        }else{
            inv.filePDF = "";
        }
        // "d", "s" and "p", in any case, map to 0, 1 and 2. Any other code leaves status at the
        // value Invoice starts with.
        String status = jsonObject.get("status").getAsString();
        if(status.equalsIgnoreCase("d")){
            inv.status = 0;
        }else if(status.equalsIgnoreCase("s")){
            inv.status = 1;
        }else if(status.equalsIgnoreCase("p")){
            inv.status = 2;
        }
        // Every invoice built from server JSON starts with localStatus 0.
        inv.localStatus = 0;
        // A date that does not match yyyy-MM-dd is printed and skipped, leaving the field unset,
        // and parsing continues with the next key.
        try {
            inv.date = fmt.parse(jsonObject.get("invoice_date").getAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            inv.dueDate = fmt.parse(jsonObject.get("due_date").getAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        inv.currency = jsonObject.get("currency").getAsString();
        inv.projectReference = jsonObject.get("project_reference").getAsString();
        inv.message = jsonObject.get("message").getAsString();
        inv.paidUpFront = jsonObject.get("paid_up_front").getAsBoolean();
        inv.vatReversedCharge = jsonObject.get("vat_reversed_charge").getAsBoolean();
        inv.uploaded = jsonObject.get("uploaded").getAsBoolean();
        inv.credited_invoice = jsonObject.get("credited_invoice").isJsonNull() ? "" : jsonObject.get("credited_invoice").getAsString();
        // display_status must be a nested object that holds both detailed_status and error.
        JsonObject displayStatus = jsonObject.getAsJsonObject("display_status");
        inv.detailed_status = displayStatus.get("detailed_status").getAsString();
        inv.error = displayStatus.get("error").getAsBoolean();

        inv.currencyTotalAmount = jsonObject.get("currency_total_amount").isJsonNull() ? 0 : jsonObject.get("currency_total_amount").getAsDouble();
        inv.subtotalAmount = jsonObject.get("subtotal_amount").isJsonNull() ? 0 : jsonObject.get("subtotal_amount").getAsDouble();
        inv.retentionTaxAmount  = jsonObject.get("retention_tax_amount").isJsonNull() ? 0 : jsonObject.get("retention_tax_amount").getAsDouble();
        inv.retentionTaxPercentage = jsonObject.get("retention_tax_percentage").isJsonNull() ? 0 : jsonObject.get("retention_tax_percentage").getAsDouble();
        inv.totalTax = jsonObject.get("total_tax").isJsonNull() ? 0 : jsonObject.get("total_tax").getAsDouble();
        inv.amountToBePaid = jsonObject.get("amount_to_be_paid").isJsonNull() ? 0 : jsonObject.get("amount_to_be_paid").getAsDouble();
        // correction is either null, giving "", or an object whose id is kept.
        inv.correction = jsonObject.get("correction").isJsonNull() ? "" : jsonObject.get("correction").getAsJsonObject().get("id").getAsString();
        // created_by is handled like recipient_customer, as an embedded object or a bare id, but
        // only the object branch checks for a null id.
        if (jsonObject.get("created_by").isJsonObject()) {
            JsonObject creator = jsonObject.getAsJsonObject("created_by");
            inv.userId = (!creator.get("id").isJsonNull()) ? creator.get("id").getAsString() : "";
        } else {
            inv.userId = jsonObject.get("created_by").getAsString();
        }

        inv.hasBankTransaction = jsonObject.get("has_banking_transaction").getAsBoolean();

        JsonArray linesArr = jsonObject.getAsJsonArray("invoice_lines");
        for(int i = 0; i< linesArr.size(); i++){
            JsonObject object = linesArr.get(i).getAsJsonObject();
            InvoiceLine line = new InvoiceLine();
            line.id = object.get("id").getAsString();
            // Lines take the parent's id, since the line JSON is not read for an invoice
            // reference.
            line.invoiceId = inv.id;
            line.amount = object.get("amount").getAsDouble();
            line.multiplier = object.get("multiplier").getAsDouble();
            line.taxRate = object.get("tax_rate").getAsDouble();
            line.description = object.get("description").getAsString();
            line.vatExempt = object.get("vat_exempt").getAsBoolean();
            // A null product stays null, so serialize will later omit it.
            line.product = object.get("product").isJsonNull() ? null : object.get("product").getAsInt();
            inv.invoiceLines.add(line);

        }

        return inv;
    }

    @Override
    public JsonElement serialize(Invoice src, Type typeOfSrc, JsonSerializationContext context) {
        // Locale.US keeps the date digits ASCII whatever the device locale is.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JsonObject invoiceObject = new JsonObject();

        invoiceObject.addProperty("sender_company", src.companyId);
        invoiceObject.addProperty("recipient_customer", src.customerId);
        invoiceObject.addProperty("project", src.projectId);
        invoiceObject.addProperty("number", src.invoiceNumber);
        invoiceObject.addProperty("invoice_date", fmt.format(src.date));
        invoiceObject.addProperty("total_amount", src.totalAmount);
        invoiceObject.addProperty("payment_term", src.paymentTerm);
        invoiceObject.addProperty("line_amount_is_gross", src.lineIsGross);
        invoiceObject.addProperty("message", src.message);
        invoiceObject.addProperty("currency", src.currency);
        invoiceObject.addProperty("project_reference", src.projectReference);
        invoiceObject.addProperty("paid_up_front", src.paidUpFront);
        invoiceObject.addProperty("vat_reversed_charge", src.vatReversedCharge);
        invoiceObject.addProperty("retention_tax_percentage", src.retentionTaxPercentage);
        invoiceObject.addProperty("retention_tax_amount", src.retentionTaxAmount);

        // Reverses the deserialize mapping. A status other than 0, 1 or 2 omits the key entirely.
        if(src.status == 2) {
            invoiceObject.addProperty("status", "p");
        } else if(src.status == 1) {
            invoiceObject.addProperty("status", "s");
        } else if(src.status == 0) {
            invoiceObject.addProperty("status", "d");
        }

        //Add invoice lines:
        JsonArray arrayOfLines = new JsonArray();
        for(InvoiceLine l : src.invoiceLines){
            JsonObject lineObject = new JsonObject();

            // aggregatedHours is converted to a JSON string with a fresh Gson and parsed back into
            // a tree. It must serialize to a JSON array, or getAsJsonArray throws. Lines without
            // it omit the key.
            if(l.aggregatedHours != null) {
                Gson gson = new Gson();
                String hoursJson = gson.toJson(l.aggregatedHours);
                JsonParser parser = new JsonParser();
                JsonArray hoursArray = parser.parse(hoursJson).getAsJsonArray();

                lineObject.add("aggregated_hours", hoursArray);
            }

            lineObject.addProperty("amount", l.amount);
            lineObject.addProperty("tax_rate", l.taxRate);
            lineObject.addProperty("multiplier", l.multiplier);
            lineObject.addProperty("description", l.description);
            lineObject.addProperty("vat_exempt", l.vatExempt);
            if(l.product !=null ) lineObject.addProperty("product", l.product);

            arrayOfLines.add(lineObject);
        }

        // invoice_lines is always written, as an empty array when the invoice has no lines.
        invoiceObject.add("invoice_lines", arrayOfLines);

        return invoiceObject;
    }
}
