/*
 * A cost record, kept as a Serializable value, that holds up to three tax slots, payment data and
 * links to a company, a supplier and transactions. isComplete and setTaxRates both look up the
 * owning company through MySQLiteHelper by companyId, so that id must resolve to a stored company
 * before either one is called. getCostLinesAsString turns the tax slots into a JSON array.
 * getFilename builds a storage name from id and fileURL, and copyCost prepares the instance to be
 * saved as a new cost.
 */
package com.belrodor.android.costs.models;

import android.content.Context;

import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Cost implements Serializable{

    /**
     * Each new instance gets a fresh random UUID, and copyCost replaces it again.
     */
    public String id = UUID.randomUUID().toString();
    public Date date;
    public String companyId = "";
    public String customerId = "";
    public String projectId = "";
    public String costNumber = "";
    public double totalAmount = 0;
    public double taxAmount1 = 0;
    /**
     * These are the defaults for the three tax slots until setTaxRates overwrites them from stored
     * rates.
     */
    public double taxRate1 = 21;
    public double taxAmount2 = 0;
    public double taxRate2 = 9;
    public double taxAmount3 = 0;
    public double taxRate3 = 0;
    public String costType = "";
    public String description = "";
    public int status = 0;
    public boolean exempt = false;
    public boolean vatByBuyer = false;
    public boolean hasImage = true;
    public String paymentType = "bank";
    public String fileURL = "";
    public String supplierId = null;
    public Double retentionTaxAmount = 0.0;
    public Double retentionTaxPercentage = null;
    public String documentNumber = "";
    public String createdBy = "";
    public ArrayList<String> transactions = new ArrayList<String>();

    public Cost() {
        date = new Date();
    }

    /**
     * Changes and returns this same instance rather than building a new one. It gets a new id and
     * date, and its number, file, image flag, status and transaction links are cleared. Amounts,
     * rates, category, supplier and the other fields are kept, so a caller holding the old
     * reference sees the changes.
     */
    public Cost copyCost() {
        status = 0;
        id = UUID.randomUUID().toString();
        costNumber = "";
        date = new Date();
        hasImage = false;
        fileURL = "";
        transactions = new ArrayList<String>();
        return this;
    }

    public boolean isComplete(Context context) {

        Company company = MySQLiteHelper.getInstance(context).getCompanyforId(companyId);

        // For a company whose country is ES, a complete cost also needs a supplier and a document
        // number, and other countries skip those two checks. Both branches require a non-zero
        // total, a cost type, a payment type and an image. Unless the cost is exempt or VAT is
        // paid by the buyer, taxAmount1 or taxAmount2 must also be non-zero, and taxAmount3 is not
        // checked.
        if (company.country.equalsIgnoreCase("ES")) {
            if (totalAmount == 0 || costType.equalsIgnoreCase("") || paymentType.equalsIgnoreCase("") || (!vatByBuyer && !exempt && (taxAmount1 == 0 && taxAmount2 == 0)) || !hasImage || supplierId == null || documentNumber.equalsIgnoreCase("")) {
                return false;
            } else {
                return true;
            }
        } else {
            if (totalAmount == 0 || costType.equalsIgnoreCase("") || paymentType.equalsIgnoreCase("") || (!vatByBuyer && !exempt && (taxAmount1 == 0 && taxAmount2 == 0)) || !hasImage) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Only slots with a non-zero amount become lines, in slot order. For example, taxAmount1 of 10
     * at rate 21 with the other amounts 0 gives a one-element array with amount 10 and tax_rate
     * 21, and all zero amounts give an empty array.
     */
    public String getCostLinesAsString() {
        JsonArray lines = new JsonArray();
        if (taxAmount1 != 0) {
            JsonObject line = new JsonObject();
            line.addProperty("amount", taxAmount1);
            line.addProperty("tax_rate", taxRate1);
            lines.add(line);
        }
        if (taxAmount2 != 0) {
            JsonObject line = new JsonObject();
            line.addProperty("amount", taxAmount2);
            line.addProperty("tax_rate", taxRate2);
            lines.add(line);
        }
        if (taxAmount3 != 0) {
            JsonObject line = new JsonObject();
            line.addProperty("amount", taxAmount3);
            line.addProperty("tax_rate", taxRate3);
            lines.add(line);
        }
        return lines.toString();
    }

    public String getFilename(Boolean prettyName) {
        // The query string is dropped first and then the last path segment is taken. For example,
        // fileURL a/b/receipt.pdf?x=1 gives prettyFilename receipt.pdf and regularFilename
        // receipt, while an empty fileURL gives an empty segment.
        String[] urlParts = fileURL.split("\\?")[0].split("/");
        String prettyFilename = urlParts[urlParts.length - 1];
        String regularFilename = prettyFilename.split("\\.")[0];

        // The result is the id alone when the chosen name is empty, otherwise id + "+" + name.
        // With id abc, the example above gives abc+receipt.pdf when pretty and abc+receipt when
        // not.
        if(prettyName){
            if (prettyFilename.isEmpty()) {
                return id;
            }
            else{
                return id + "+" + prettyFilename;
            }
        }
        else {
            if (regularFilename.isEmpty()) {
                return id;
            } else {
                return id + "+" + regularFilename;
            }
        }
    }

    public void setTaxRates(Context context) {
        Company selectedCompany = MySQLiteHelper.getInstance(context).getCompanyforId(companyId);
        // A company with no country is treated as NL. If no rates are stored for the country on
        // this cost's date, the NL rates for that date are used instead.
        if (selectedCompany.country.isEmpty()) {
            selectedCompany.country = "NL";
        }
        ArrayList<TaxRate> rates = MySQLiteHelper.getInstance(context).getTaxRates(selectedCompany.country, date);
        if (rates.size() == 0) {
            rates = MySQLiteHelper.getInstance(context).getTaxRates("NL", date);
        }
        // Rates fill the slots in list order, and with fewer than three rates the remaining slots
        // keep their current values. For example, two rates leave taxRate3 unchanged, which is 0
        // by default.
        if (rates.size() > 2) {
            taxRate1 = rates.get(0).taxRate;
            taxRate2 = rates.get(1).taxRate;
            taxRate3 = rates.get(2).taxRate;
        } else if (rates.size() == 2) {
            taxRate1 = rates.get(0).taxRate;
            taxRate2 = rates.get(1).taxRate;
        } else if (rates.size() == 1) {
            taxRate1 = rates.get(0).taxRate;
        }
    }

    /**
     * This is a non-static inner class, so constructing it directly requires an enclosing Cost
     * instance. It only groups a count, next and previous strings and a list of costs.
     */
    public class CostsAPI {
        public int count;
        public String next;
        public String previous;
        public ArrayList<Cost> results;
    }

}
