package com.belrodor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.costs.models.PaymentCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Local cache of projects, cost, ledger and payment categories and receipts. Booleans are stored
 * as 0/1 and read back as true only when the value is exactly 1.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Passed to Cost.isComplete when receipts are filtered by completeness.
     */
    private Context context;

    public void deleteProjectsForCompanyId(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Projects are matched to the company through their customer row. Because of the inner
        // join, projects whose customer row is absent are not deleted.
        db.execSQL("DELETE FROM projects WHERE id IN (SELECT projects.id FROM projects INNER JOIN customers ON projects.customerid = customers.id WHERE customers.companyid = ?)",
                new Object[]{companyId});
    }

    public void clearProjects() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes projects of every company, not just one.
        db.execSQL("DELETE FROM projects");
    }


    //CostCategories
    public void addCostCategories(ArrayList<CostCategory> costCategories) {

        //Create timestamp to store with each category.
        Date timestamp = new Date();

        // One shared timestamp is stored on every row of this batch. INSERT OR REPLACE swaps in
        // the whole row, so local values for an existing id are lost.
        SQLiteDatabase db = this.getWritableDatabase();
        // All inserts run in one transaction, so the batch is committed in a single write.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO cost_categories" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (CostCategory cat : costCategories) {
            stmt.bindString(1, cat.id); //id
            stmt.bindString(2, cat.companyId); //companyid
            stmt.bindString(3, cat.displayName); //displayname
            stmt.bindString(4, cat.iconCode); //icon
            stmt.bindLong(5, (cat.deductible ? 1 : 0)); //deductible
            stmt.bindLong(6, (cat.hidden ? 1 : 0)); //hidden
            stmt.bindLong(7, Long.valueOf(cat.position)); //position
            stmt.bindLong(8, timestamp.getTime()); //timestamp
            stmt.bindLong(9, (cat.archived ? 1 : 0)); //archived
            stmt.bindLong(10, (cat.isDefault ? 1 : 0)); //isdefault
            if (cat.ledgerCategory == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, cat.ledgerCategory); //ledger_category
            }
            stmt.bindLong(12, cat.balanceSheet ? 1 : 0); //balance_sheet

            stmt.execute();
            // Clearing the bindings keeps values from one category out of the next one's
            // statement.
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Precondition: the list must not be empty and every item must share one company id. The final
     * cleanup reads that id from the first element only.
     */
    public void addCostCategoriesFromRemote(ArrayList<CostCategory> costCategories) {
        //Create a timestamp to store with each category you add/update.
        //Then we can check the timestamp to check which items have been added/updated
        //during this update procedure.
        Date timestamp = new Date();

        //Insert the category with new id, if it exists this will be ignored,
        //in the next step these will be overwritten.
        SQLiteDatabase db = this.getWritableDatabase();
        // Step one adds only ids that are not stored yet. New rows take hidden and position from
        // the server. Existing rows keep theirs, because step two does not set those two columns.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR IGNORE INTO cost_categories" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (CostCategory cat : costCategories) {
            stmt.bindString(1, cat.id); //id
            stmt.bindString(2, cat.companyId); //companyid
            stmt.bindString(3, cat.displayName); //displayname
            stmt.bindString(4, cat.iconCode); //icon
            stmt.bindLong(5, (cat.deductible ? 1 : 0)); //deductible
            stmt.bindLong(6, (cat.hidden ? 1 : 0)); //hidden
            stmt.bindLong(7, Long.valueOf(cat.position)); //position
            stmt.bindLong(8, timestamp.getTime()); //timestamp
            stmt.bindLong(9, (cat.archived ? 1 : 0)); //archived
            stmt.bindLong(10, (cat.isDefault ? 1 : 0)); //isdefault
            if (cat.ledgerCategory == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, cat.ledgerCategory); //ledger_category
            }
            stmt.bindLong(12, (cat.balanceSheet ? 1 : 0)); //balance_sheet

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        //In this step every category with the same id and company is overwritten.
        db.beginTransaction();
        // Step two overwrites the server-owned columns on every row in the list, including ones
        // that already existed. It also sets the shared timestamp on every row it touches, and the
        // cleanup depends on that.
        stmt = db.compileStatement(
                "UPDATE cost_categories" +
                        " SET " +
                        "displayname" + " = ?, " +
                        "icon" + " = ?, " +
                        "deductible" + " = ?, " +
                        "timestamp" + " = ?, " +
                        "archived" + " = ?, " +
                        "isdefault" + " = ?, " +
                        "ledger_category" + " = ?, " +
                        "balance_sheet" + " = ? " +
                        "WHERE " + "id" + " = ? " +
                        "AND " + "companyid" + " = ?");

        // The UPDATE matches both id and company. A row with this id under another company is left
        // untouched and keeps its old timestamp.
        for (int i = 0; i < costCategories.size(); i++) {
            stmt.bindString(1, costCategories.get(i).displayName); //displayname
            stmt.bindString(2, costCategories.get(i).iconCode); //icon
            stmt.bindLong(3, (costCategories.get(i).deductible ? 1 : 0)); //deductible
            stmt.bindLong(4, timestamp.getTime()); //timestamp
            stmt.bindLong(5, (costCategories.get(i).archived ? 1 : 0)); //archived
            stmt.bindLong(6, (costCategories.get(i).isDefault ? 1 : 0)); //isdefault
            if (costCategories.get(i).ledgerCategory == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindString(7, costCategories.get(i).ledgerCategory); //ledger_category
            }
            stmt.bindLong(8, (costCategories.get(i).balanceSheet ? 1 : 0)); //balance_sheet

            stmt.bindString(9, costCategories.get(i).id); //id
            stmt.bindString(10, costCategories.get(i).companyId); //companyid

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        // The cleanup below must run after both steps. Otherwise rows that were just refreshed
        // would still carry the old timestamp and would be deleted.
        db.endTransaction();

        //Delete all items with the current company that have a timestamp that is older.
        //Items which weren't provided by the server will have the old timestamp.
        //Only items of this company are removed.
        db.execSQL("DELETE FROM cost_categories WHERE timestamp < " + timestamp.getTime()
                + " AND companyid = ?", new Object[]{costCategories.get(0).companyId});

    }


    /**
     * Leaves out archived categories but keeps hidden ones. Results are ordered by position.
     */
    public ArrayList<CostCategory> getCostCategories(String companyId) {
        ArrayList<CostCategory> costCategories = new ArrayList<>();
        String query = "SELECT * FROM cost_categories WHERE companyid = ? AND archived = 0 ORDER BY position ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId});
        if (cursor.moveToFirst()) {
            do {
                CostCategory costCat = new CostCategory();
                costCat.id = cursor.getString(0);
                costCat.companyId = cursor.getString(1);
                costCat.displayName = cursor.getString(2);
                costCat.iconCode = cursor.getString(3);
                costCat.deductible = cursor.getLong(4) == 1;
                costCat.hidden = cursor.getLong(5) == 1;
                costCat.position = cursor.getInt(6);
                costCat.archived = cursor.getLong(7) == 1;
                costCat.isDefault = cursor.getLong(8) == 1;
                costCat.ledgerCategory = cursor.isNull(9) ? null : cursor.getString(9);
                costCat.balanceSheet = cursor.getLong(10) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return costCategories;
    }

    /**
     * Leaves out both hidden and archived categories. This is the set offered for new choices.
     */
    public ArrayList<CostCategory> getActiveCostCategories(String companyId) {
        ArrayList<CostCategory> costCategories = new ArrayList<>();
        String query = "SELECT * FROM cost_categories WHERE companyid = ? AND hidden = 0 AND archived = 0 ORDER BY position ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId});
        if (cursor.moveToFirst()) {
            do {
                CostCategory costCat = new CostCategory();
                costCat.id = cursor.getString(0);
                costCat.companyId = cursor.getString(1);
                costCat.displayName = cursor.getString(2);
                costCat.iconCode = cursor.getString(3);
                costCat.deductible = cursor.getLong(4) == 1;
                costCat.hidden = cursor.getLong(5) == 1;
                costCat.position = cursor.getInt(6);
                costCat.archived = cursor.getLong(7) == 1;
                costCat.isDefault = cursor.getLong(8) == 1;
                costCat.ledgerCategory = cursor.isNull(9) ? null : cursor.getString(9);
                costCat.balanceSheet = cursor.getLong(10) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return costCategories;
    }

    /**
     * Defaults are returned even if they are hidden or archived.
     */
    public ArrayList<CostCategory> getDefaultCostCategories(String companyId) {
        ArrayList<CostCategory> costCategories = new ArrayList<>();
        String query = "SELECT * FROM cost_categories WHERE companyid = ? AND isdefault = 1 ORDER BY position ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId});
        if (cursor.moveToFirst()) {
            do {
                CostCategory costCat = new CostCategory();
                costCat.id = cursor.getString(0);
                costCat.companyId = cursor.getString(1);
                costCat.displayName = cursor.getString(2);
                costCat.iconCode = cursor.getString(3);
                costCat.deductible = cursor.getLong(4) == 1;
                costCat.hidden = cursor.getLong(5) == 1;
                costCat.position = cursor.getInt(6);
                costCat.archived = cursor.getLong(7) == 1;
                costCat.isDefault = cursor.getLong(8) == 1;
                costCat.ledgerCategory = cursor.isNull(9) ? null : cursor.getString(9);
                costCat.balanceSheet = cursor.getLong(10) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return costCategories;
    }

    /**
     * Returns the first match within the company, or null if none exists. Archived and hidden
     * categories are included.
     */
    public CostCategory getCategory(String costCatId, String companyId) {
        ArrayList<CostCategory> costCategories = new ArrayList<>();
        String query = "SELECT * FROM cost_categories WHERE companyid = ? " +
                "AND id = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId, costCatId});
        if (cursor.moveToFirst()) {
            do {
                CostCategory costCat = new CostCategory();
                costCat.id = cursor.getString(0);
                costCat.companyId = cursor.getString(1);
                costCat.displayName = cursor.getString(2);
                costCat.iconCode = cursor.getString(3);
                costCat.deductible = cursor.getLong(4) == 1;
                costCat.hidden = cursor.getLong(5) == 1;
                costCat.position = cursor.getInt(6);
                costCat.archived = cursor.getLong(7) == 1;
                costCat.isDefault = cursor.getLong(8) == 1;
                costCat.ledgerCategory = cursor.isNull(9) ? null : cursor.getString(9);
                costCat.balanceSheet = cursor.getLong(10) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        CostCategory returnCategory = null;
        if (costCategories.size() > 0) {
            returnCategory = costCategories.get(0);
        }
        return returnCategory;
    }

    /**
     * Removes every cost category of the company, archived ones included.
     */
    public void deleteCategories(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM cost_categories WHERE companyid = ?", new Object[]{companyId});
    }


    //LedgerCategories
    public void addLedgerCategories(ArrayList<LedgerCategory> items) {
        //Remove the current ledger categories before storing the new ones.
        deleteLedgerCategories();

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO ledger_categories" +
                        " VALUES (?, ?, ?)");

        for (LedgerCategory cat : items) {
            stmt.bindString(1, cat.id); //id
            stmt.bindString(2, cat.name); //name
            stmt.bindString(3, cat.country); //country

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only the given country is returned, ordered by id.
     */
    public ArrayList<LedgerCategory> getLedgerCategories(String country) {
        ArrayList<LedgerCategory> items = new ArrayList<>();
        String query = "SELECT * FROM ledger_categories WHERE country = ? ORDER BY id ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{country});
        if (cursor.moveToFirst()) {
            do {
                LedgerCategory cat = new LedgerCategory();
                cat.id = cursor.getString(0);
                cat.name = cursor.getString(1);
                cat.country = cursor.getString(2);

                items.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    public void deleteLedgerCategories() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ledger_categories");
    }

    //Receipts
    public void addReceipts(ArrayList<Cost> costs) {

        Date timestamp = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO receipts" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (Cost cost : costs) {
            stmt.bindString(1, cost.id); //id
            stmt.bindString(2, cost.projectId); //projectid
            stmt.bindString(3, cost.customerId); //customerid
            stmt.bindString(4, cost.companyId); //companyid
            stmt.bindDouble(5, cost.totalAmount); //totalamount
            stmt.bindDouble(6, cost.taxAmount1); //taxamount1
            stmt.bindDouble(7, cost.taxRate1); //taxrate1
            stmt.bindDouble(8, cost.taxAmount2); //taxamount2
            stmt.bindDouble(9, cost.taxRate2); //taxrate2
            stmt.bindDouble(10, cost.taxAmount3); //taxamount3
            stmt.bindDouble(11, cost.taxRate3); //taxrate3
            stmt.bindString(12, cost.costType); //costtype
            stmt.bindString(13, cost.paymentType); //paymenttype
            stmt.bindString(14, cost.description); //description
            stmt.bindLong(15, cost.date.getTime()); //date
            stmt.bindLong(16, cost.exempt ? 1 : 0); //exempt
            stmt.bindLong(17, cost.vatByBuyer ? 1 : 0); //vatByBuyer
            stmt.bindLong(18, cost.status); //status
            stmt.bindLong(19, cost.hasImage ? 1 : 0); //hasimage
            stmt.bindString(20, cost.costNumber); //cost number
            stmt.bindLong(21, timestamp.getTime()); //timestamp
            stmt.bindString(22, cost.fileURL); //fileurl
            // Transaction ids are joined with commas and split again on read. An id that contains
            // a comma would come back as two entries. Example: ["a","b"] is stored as "a,b".
            String transactions = "";
            int i = 0;
            for (String s : cost.transactions) {
                i++;
                if (i != cost.transactions.size()) {
                    transactions = transactions + s + ",";
                } else {
                    transactions = transactions + s;
                }
            }
            stmt.bindString(23, transactions); //transactions
            stmt.bindDouble(24, cost.retentionTaxAmount); //retention tax amount
            // A missing retention percentage is stored as SQL NULL rather than 0.
            if (cost.retentionTaxPercentage == null) {
                stmt.bindNull(25); //retention tax percentage
            } else {
                stmt.bindDouble(25, cost.retentionTaxPercentage);
            }
            if (cost.supplierId == null) {
                stmt.bindNull(26); //supplierid
            } else {
                stmt.bindString(26, cost.supplierId);
            }
            stmt.bindString(27, cost.documentNumber); //documentnumber
            stmt.bindString(28, cost.createdBy); //created by
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Same query with no filters, so receipts of every status and category are returned.
     */
    public ArrayList<Cost> getReceiptsForCompany(String companyId, Date fromDate, Date toDate) {
        AppFilters empty = null;
        return getReceiptsForCompany(companyId, fromDate, toDate, empty);
    }

    public ArrayList<Cost> getReceiptsForCompany(String companyId, Date fromDate, Date toDate, AppFilters filters) {
        ArrayList<Cost> items = new ArrayList<>();
        ArrayList<String> queryArgs = new ArrayList<>();
        String query = "SELECT * FROM receipts WHERE companyid = ?";
        queryArgs.add(companyId);

        // The date range is applied only when both ends are given, and BETWEEN includes both ends.
        // The values are millisecond numbers, so they are put straight into the SQL.
        if (fromDate != null && toDate != null) {
            long fromDateLong = fromDate.getTime();
            long toDateLong = toDate.getTime();

            query = query.concat(" AND date BETWEEN " + fromDateLong + " AND " + toDateLong);
        }
        // Each filter is optional, and an empty string means "not filtered". The values are bound
        // as arguments, not concatenated.
        if (filters != null) {
            if (!filters.costsFilters.userId.isEmpty()){
               query = query.concat(" AND userid = ?");
               queryArgs.add(filters.costsFilters.userId);
            }

            if (!filters.costsFilters.categoryId.isEmpty()) {
                query = query.concat(" AND costtype = ?");
                queryArgs.add(filters.costsFilters.categoryId);
            }

            // Status filters other than "not paid" cannot be expressed in SQL. They are applied
            // per row below.
            if (filters.costsFilters.status.equalsIgnoreCase("fl_costs_not_paid")) {
                query = query.concat(" AND paymenttype = 'notpaid'");
            }
        }
        // Id breaks ties between receipts on the same date, which keeps the order stable.
        query = query.concat(" ORDER BY date DESC, id DESC");


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                Cost cost = new Cost();
                cost.id = cursor.getString(0);
                cost.projectId = cursor.getString(1);
                cost.customerId = cursor.getString(2);
                cost.companyId = cursor.getString(3);
                cost.totalAmount = cursor.getDouble(4);
                cost.taxAmount1 = cursor.getDouble(5);
                cost.taxRate1 = cursor.getDouble(6);
                cost.taxAmount2 = cursor.getDouble(7);
                cost.taxRate2 = cursor.getDouble(8);
                cost.taxAmount3 = cursor.getDouble(9);
                cost.taxRate3 = cursor.getDouble(10);
                cost.costType = cursor.getString(11);
                cost.paymentType = cursor.getString(12);
                cost.description = cursor.getString(13);
                cost.date = new Date(cursor.getLong(14));
                cost.exempt = cursor.getLong(15) == 1;
                cost.vatByBuyer = cursor.getLong(16) == 1;
                cost.status = (int) cursor.getLong(17);
                cost.hasImage = cursor.getLong(18) == 1;
                cost.costNumber = cursor.getString(19);

                cost.fileURL = cursor.getString(21);
                // A missing file URL is normalised to "" so callers can test for emptiness.
                if (cost.fileURL == null) {
                    cost.fileURL = "";
                }

                String transactionsString = cursor.getString(22);
                // An empty stored string splits into a list holding one empty string, not an empty
                // list.
                cost.transactions = new ArrayList<String>(Arrays.asList(transactionsString.split(",")));
                cost.retentionTaxAmount = cursor.getDouble(23);
                cost.retentionTaxPercentage = cursor.getDouble(24);
                cost.supplierId = cursor.getString(25);
                cost.documentNumber = cursor.getString(26);
                cost.createdBy = cursor.getString(27);

                //Reset the status of receipts that have been uploading for more than 30 minutes.
                if (cost.status == 2) {
                    // Column 20 is the timestamp written when the receipt was stored.
                    long receiptScrapTime = cursor.getLong(20);
                    Date currentTime = new Date();
                    long difference = currentTime.getTime() - receiptScrapTime;

                    // 1800000 ms = 30 × 60 × 1000, which is 30 minutes. A receipt with status 2
                    // that is older than this is reported as 0 if it has no cost number and as 1
                    // if it has one. This changes only the returned object, not the stored row.
                    if (difference > 1800000L) {
                        if (cost.costNumber.equalsIgnoreCase("")) {
                            cost.status = 0;
                        } else {
                            cost.status = 1;
                        }
                    }
                }
                // Completeness needs the context, so it is filtered in Java after the query. Any
                // other status value keeps every row.
                if (filters != null && filters.costsFilters.status.equalsIgnoreCase("fl_costs_not_complete")) {
                    if (!cost.isComplete(context)) {
                        items.add(cost);
                    }
                } else if (filters != null && filters.costsFilters.status.equalsIgnoreCase("fl_costs_complete")) {
                    if (cost.isComplete(context)) {
                        items.add(cost);
                    }
                } else {
                    items.add(cost);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();


        return items;
    }

    /**
     * Returns null when the id is not stored. Unlike the company query, status 2 is returned as
     * stored.
     */
    public Cost getReceipt(String receiptId) {
        ArrayList<Cost> items = new ArrayList<>();
        String query = "SELECT * FROM receipts WHERE id = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{receiptId});
        if (cursor.moveToFirst()) {
            do {
                Cost cost = new Cost();
                cost.id = cursor.getString(0);
                cost.projectId = cursor.getString(1);
                cost.customerId = cursor.getString(2);
                cost.companyId = cursor.getString(3);
                cost.totalAmount = cursor.getDouble(4);
                cost.taxAmount1 = cursor.getDouble(5);
                cost.taxRate1 = cursor.getDouble(6);
                cost.taxAmount2 = cursor.getDouble(7);
                cost.taxRate2 = cursor.getDouble(8);
                cost.taxAmount3 = cursor.getDouble(9);
                cost.taxRate3 = cursor.getDouble(10);
                cost.costType = cursor.getString(11);
                cost.paymentType = cursor.getString(12);
                cost.description = cursor.getString(13);
                cost.date = new Date(cursor.getLong(14));
                cost.exempt = cursor.getLong(15) == 1;
                cost.vatByBuyer = cursor.getLong(16) == 1;
                cost.status = (int) cursor.getLong(17);
                cost.hasImage = cursor.getLong(18) == 1;
                cost.costNumber = cursor.getString(19);

                cost.fileURL = cursor.getString(21);
                if (cost.fileURL == null) {
                    cost.fileURL = "";
                }

                String transactionsString = cursor.getString(22);
                cost.transactions = new ArrayList<String>(Arrays.asList(transactionsString.split(",")));
                cost.retentionTaxAmount = cursor.getDouble(23);
                cost.retentionTaxPercentage = cursor.getDouble(24);
                cost.supplierId = cursor.getString(25);
                cost.documentNumber = cursor.getString(26);
                cost.createdBy = cursor.getString(27);

                items.add(cost);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Cost returnCost = null;
        if (!items.isEmpty()) {
            returnCost = items.get(0);
        }
        return returnCost;
    }

    public void deleteReceiptsForCompany(String companyId, Date fromDate, Date toDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only receipts with status 1 in the range are removed, so receipts in other statuses
        // remain. Both dates must be given.
        db.execSQL("DELETE FROM receipts WHERE companyid = ?" +
                " AND status = 1 AND date BETWEEN " + fromDate.getTime() + " AND " + toDate.getTime(),
                new Object[]{companyId});
    }

    public void deleteReceipt(String receiptId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM receipts WHERE id = ?", new Object[]{receiptId});
    }


    //PaymentCategories
    public void addPaymentCategories(ArrayList<PaymentCategory> paymentCategories) {
        // Replaces rows with matching keys. Rows not in the list are kept, so
        // deletePaymentCategories clears a company first when needed.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO payment_categories" +
                        " VALUES (?, ?, ?, ?, ?, ?)");

        for (int i = 0; i < paymentCategories.size(); i++) {
            stmt.bindString(1, paymentCategories.get(i).id); //id
            stmt.bindString(2, paymentCategories.get(i).companyId); //companyid
            stmt.bindString(3, paymentCategories.get(i).displayName); //displayname
            stmt.bindString(4, paymentCategories.get(i).iconCode); //icon
            stmt.bindLong(5, (paymentCategories.get(i).hidden ? 1 : 0)); //hidden
            stmt.bindLong(6, Long.valueOf(paymentCategories.get(i).position)); //position

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    public ArrayList<PaymentCategory> getPaymentCategories(String companyId) {
        ArrayList<PaymentCategory> paymentCategories = new ArrayList<PaymentCategory>();
        // Returned in table order, not by position.
        String query = "SELECT * FROM payment_categories WHERE companyid = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId});
        if (cursor.moveToFirst()) {
            do {
                PaymentCategory payCat = new PaymentCategory();
                payCat.id = cursor.getString(0);
                payCat.companyId = cursor.getString(1);
                payCat.displayName = cursor.getString(2);
                payCat.iconCode = cursor.getString(3);
                payCat.hidden = cursor.getLong(4) == 1;
                payCat.position = cursor.getInt(5);

                paymentCategories.add(payCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return paymentCategories;
    }

    public void deletePaymentCategories(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM payment_categories WHERE companyid = ?", new Object[]{companyId});
    }

}
