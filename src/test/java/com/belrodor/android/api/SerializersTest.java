/*
 * Checks that the Gson from CustomRestAdapter.createGson turns server JSON into the Invoice,
 * BankTransaction, Cost, Hour and HoursDayTotal models and back again. Each test parses a literal
 * JSON string and asserts the fields the readers derive: ids become strings, some nulls become
 * empty strings or defaults, and hours become seconds. Most tests then serialize the model again
 * and read the output through JsonParser to check the names and formats that are written. The Hour
 * test also switches the default locale and restores it in a finally block, so later tests run
 * under the original default.
 */
package com.belrodor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.invoices.models.Invoice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/** The serializers' round trips between the server's JSON and the models. */
@RunWith(RobolectricTestRunner.class)
public class SerializersTest {

    /**
     * Every test reuses one instance from the app's own factory, so the custom readers and writers
     * registered there are what runs, not plain Gson behaviour.
     */
    private final Gson gson = CustomRestAdapter.createGson();

    @Test
    public void invoiceRoundTrip() {
        String json = "{\"id\":7,\"sender_company\":3,\"project\":null,\"recipient_customer\":{\"id\":12},"
                + "\"total_amount\":121.0,\"payment_term\":null,\"number\":\"2026-001\",\"line_amount_is_gross\":false,"
                + "\"pdf_file\":null,\"status\":\"s\",\"invoice_date\":\"2026-03-02\",\"due_date\":\"2026-04-01\","
                + "\"currency\":\"EUR\",\"project_reference\":\"\",\"message\":\"Thanks\",\"paid_up_front\":false,"
                + "\"vat_reversed_charge\":false,\"uploaded\":true,\"credited_invoice\":null,"
                + "\"display_status\":{\"detailed_status\":\"sent\",\"error\":false},\"currency_total_amount\":121.0,"
                + "\"subtotal_amount\":100.0,\"retention_tax_amount\":null,\"retention_tax_percentage\":null,"
                + "\"total_tax\":21.0,\"amount_to_be_paid\":121.0,\"correction\":null,\"created_by\":{\"id\":5},"
                + "\"has_banking_transaction\":false,\"invoice_lines\":[{\"id\":1,\"amount\":50.0,\"multiplier\":2,"
                + "\"tax_rate\":21.0,\"description\":\"Work\",\"vat_exempt\":false,\"product\":null}]}";
        // Nested objects collapse to their id as a string: recipient_customer {"id":12} gives
        // customerId "12" and created_by gives userId "5". A null project becomes "" and a null
        // payment_term becomes 30. Status "s" reads as 1, and each line gets the parent's id "7"
        // as invoiceId.
        Invoice invoice = gson.fromJson(json, Invoice.class);
        assertEquals("12", invoice.customerId);
        assertEquals("", invoice.projectId);
        assertEquals(30, invoice.paymentTerm);
        assertEquals(1, invoice.status);
        assertEquals("5", invoice.userId);
        assertEquals("7", invoice.invoiceLines.get(0).invoiceId);

        // On the way out, status is written as the letter "s" again and the customer as the bare
        // id string. A line's null product is left out rather than written as null, and the
        // invoice id is not written at all.
        JsonObject out = JsonParser.parseString(gson.toJson(invoice, Invoice.class)).getAsJsonObject();
        assertEquals("s", out.get("status").getAsString());
        assertEquals("2026-03-02", out.get("invoice_date").getAsString());
        assertEquals("12", out.get("recipient_customer").getAsString());
        JsonObject line = out.getAsJsonArray("invoice_lines").get(0).getAsJsonObject();
        assertEquals(2.0, line.get("multiplier").getAsDouble(), 0);
        assertFalse(line.has("product"));
        assertFalse(out.has("id"));
    }

    @Test
    public void bankTransactionKeepsReferenceAndLinks() {
        String json = "{\"id\":40,\"date\":\"2026-02-10\",\"name\":\"Shop\",\"description\":null,\"description_extra\":null,"
                + "\"institution_reference\":null,\"target_account\":null,\"amount\":-12.5,\"account\":2,"
                + "\"status\":\"matched_with_cost\",\"type\":\"out\",\"mutation_type\":null,\"mutation_code\":null,"
                + "\"reference\":\"REF-1\",\"cost_set\":[8,9],\"invoicepayment_set\":[]}";
        // The cost_set numbers 8 and 9 become the strings "8" and "9", an empty invoicepayment_set
        // stays an empty list, and a null description reads as "".
        BankTransaction tx = gson.fromJson(json, BankTransaction.class);
        assertEquals("REF-1", tx.reference);
        assertEquals(Arrays.asList("8", "9"), tx.cost_set);
        assertTrue(tx.invoicepayment_set.isEmpty());
        assertEquals("", tx.description);

        // This is the same payload with reference and cost_set set to null, which must read as ""
        // and an empty list rather than null.
        String nulls = json.replace("\"REF-1\"", "null").replace("[8,9]", "null");
        BankTransaction bare = gson.fromJson(nulls, BankTransaction.class);
        assertEquals("", bare.reference);
        assertTrue(bare.cost_set.isEmpty());
    }

    @Test
    public void costRoundTrip() {
        String json = "{\"id\":81,\"owner_company\":3,\"amount\":30.0,\"number\":null,\"btw_reversed_charge\":false,"
                + "\"tax_exempt\":false,\"description\":\"Fuel\",\"cost_type\":\"car\",\"payment_type\":\"bank\","
                + "\"project\":null,\"customer\":12,\"retention_tax_amount\":null,\"retention_tax_percentage\":null,"
                + "\"supplier\":null,\"number_on_document\":\"F-9\",\"created_by\":5,\"image\":\"http://x/r.jpg\","
                + "\"date\":\"2026-03-02\",\"cost_lines\":[{\"amount\":4.2,\"tax_rate\":21},{\"amount\":0.5,\"tax_rate\":9}],"
                + "\"transactions\":[40]}";
        // A null number and a null project both read as "". The two cost_lines amounts land in
        // taxAmount1 and taxAmount2 in order (4.2, then 0.5). A null retention percentage stays
        // null, an image URL sets hasImage, and transaction ids become strings.
        Cost cost = gson.fromJson(json, Cost.class);
        assertEquals("", cost.costNumber);
        assertEquals("", cost.projectId);
        assertEquals(4.2, cost.taxAmount1, 0);
        assertEquals(0.5, cost.taxAmount2, 0);
        assertNull(cost.retentionTaxPercentage);
        assertTrue(cost.hasImage);
        assertEquals(Arrays.asList("40"), cost.transactions);

        // On output, owner_company is written as the string "3" and both cost lines come back with
        // their tax_rate (9 for the second). The null retention percentage is omitted and the id
        // is not written.
        JsonObject out = JsonParser.parseString(gson.toJson(cost, Cost.class)).getAsJsonObject();
        assertEquals("2026-03-02", out.get("date").getAsString());
        assertEquals("3", out.get("owner_company").getAsString());
        assertEquals(2, out.getAsJsonArray("cost_lines").size());
        assertEquals(9.0, out.getAsJsonArray("cost_lines").get(1).getAsJsonObject().get("tax_rate").getAsDouble(), 0);
        assertFalse(out.has("retention_tax_percentage"));
        assertFalse(out.has("id"));
    }

    @Test
    public void hourRoundTrip() {
        String json = "{\"id\":55,\"project\":7,\"description\":\"Design\",\"amount\":1.5,\"created_by\":5,"
                + "\"company_profile\":3,\"calendar_id\":null,\"external_id\":\"ev1\",\"date\":\"2026-03-02T09:30:00\","
                + "\"is_invoiced\":true}";
        // Id 55 lands in idi as a string, and amount 1.5 hours becomes timeElapsed 1.5 × 3600 =
        // 5400 seconds. Status comes out as 1, and a null calendar_id stays null.
        Hour hour = gson.fromJson(json, Hour.class);
        assertEquals("55", hour.idi);
        assertEquals(5400, hour.timeElapsed);
        assertEquals(1, hour.status);
        assertNull(hour.calendarId);
        assertTrue(hour.isInvoiced);

        // Writing reverses the conversion: 5400 seconds go out as amount 1.5, and the date gains a
        // "+0000" offset.
        JsonObject out = JsonParser.parseString(gson.toJson(hour, Hour.class)).getAsJsonObject();
        assertEquals(1.5, out.get("amount").getAsDouble(), 0);
        assertEquals("2026-03-02T09:30:00+0000", out.get("date").getAsString());
        assertEquals("7", out.get("project").getAsString());
        assertEquals("ev1", out.get("external_id").getAsString());
        assertFalse(out.has("id"));
        // A device whose locale writes other digits still sends ASCII ones.
        Locale locale = Locale.getDefault();
        // An Arabic default locale can format digits with non-ASCII characters. The finally block
        // puts the saved locale back even when the assertion fails.
        Locale.setDefault(new Locale("ar"));
        try {
            out = JsonParser.parseString(gson.toJson(hour, Hour.class)).getAsJsonObject();
            assertEquals("2026-03-02T09:30:00+0000", out.get("date").getAsString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void hoursDayTotalKeepsWholeSeconds() {
        // 2.01 * 3600 is 7235.999... in floating point.
        HoursDayTotal total = gson.fromJson("{\"date\":\"2026-03-02\",\"amount\":2.01,\"invoiced_total\":0.5,"
                + "\"unassigned_total\":2.01}", HoursDayTotal.class);
        // Seconds are rounded, not truncated. 2.01 hours gives 7236 and not 7235, and 0.5 hours
        // gives 1800.
        assertEquals(7236, total.totalTime);
        assertEquals(1800, total.invoicedTime);
        assertEquals(7236, total.unassignedTime);
    }
}
