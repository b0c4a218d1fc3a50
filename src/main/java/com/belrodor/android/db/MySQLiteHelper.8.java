package com.belrodor.android.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * save all the locations for a trip
     */
    public void addLocations(ArrayList<Location> locations) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // INSERT without a column list, so the twelve values must follow the table's column order
        // exactly. getLocation reads the same positions back. A row that conflicts on a unique key
        // is replaced, not duplicated.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO locations VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Traversing through all the locations
        for (Location location : locations) {
            // bindString rejects null, so every string field of each location must be non-null.
            statement.bindString(1, location.id);
            statement.bindString(2, location.tripId);
            statement.bindString(3, location.companyId);
            statement.bindString(4, location.latitude);
            statement.bindString(5, location.longitude);
            statement.bindString(6, location.name);
            statement.bindString(7, location.number);
            statement.bindString(8, location.street);
            statement.bindString(9, location.city);
            statement.bindString(10, location.postCode);
            statement.bindString(11, location.region);
            statement.bindString(12, location.country);
            // Writing location to database
            statement.execute();
            statement.clearBindings();
        }
        // The writes are committed only if setTransactionSuccessful runs before endTransaction.
        // Without it, endTransaction rolls back every row in the batch.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get location
     */
    public Location getLocation(String id) {
        ArrayList<Location> locations = new ArrayList<Location>();
        // Select All Query
        String selectQuery = "SELECT * FROM locations WHERE id = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Location location = new Location();
                location.id = cursor.getString(0);
                location.tripId = cursor.getString(1);
                location.companyId = cursor.getString(2);
                location.latitude = cursor.getString(3);
                location.longitude = cursor.getString(4);
                location.name = cursor.getString(5);
                location.number = cursor.getString(6);
                location.street = cursor.getString(7);
                location.city = cursor.getString(8);
                location.postCode = cursor.getString(9);
                location.region = cursor.getString(10);
                location.country = cursor.getString(11);
                // Adding location to list
                locations.add(location);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return list
        if (locations.isEmpty()) {
            // Returns null when no row has this id. If several rows match, only the first is
            // returned.
            return null;
        } else {
            return locations.get(0);
        }
    }

    /**
     * Delete location
     */
    public void deleteLocation(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM locations WHERE id = ?", new Object[]{String.valueOf(id)});
    }

    /**
     * save a route for a trip
     */
    public void addRoute(String tripId, String route) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO routes VALUES (?, ?)");
        statement.bindString(1, route);
        statement.bindString(2, tripId);
        // Writing route to cache
        statement.execute();
        statement.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get route
     */
    public String getRoute(String tripId) {
        ArrayList<String> route = new ArrayList<String>();
        // Select All Query
        String selectQuery = "SELECT * FROM routes WHERE tripid = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tripId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Adding route to list
                route.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return list
        if (route.isEmpty()) return "";
        else return route.get(0);
    }

    /**
     * Delete route
     */
    public void deleteRoute(String tripId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM routes WHERE tripid = ?", new Object[]{String.valueOf(tripId)});
    }

    /**
     * save transports/cars
     */
    public void addTransports(ArrayList<Transport> transports) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Thirteen positional values in table column order. getTransports and getTransport read
        // them back by the same indices.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO transports VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Traversing through all transports
        for (Transport t : transports) {
            statement.bindString(1, t.id);
            statement.bindString(2, t.companyId);
            statement.bindString(3, t.userId);
            statement.bindString(4, t.category);
            statement.bindString(5, t.plateNumber);
            statement.bindString(6, t.brand);
            statement.bindString(7, t.model);
            statement.bindString(8, t.type);
            statement.bindDouble(9, t.odometer);
            // A missing date is stored as 0, and the readers turn 0 back into null. A real date at
            // epoch 0 therefore comes back as null.
            if (t.usedFrom != null) {
                statement.bindLong(10, t.usedFrom.getTime());
            } else {
                statement.bindLong(10, 0);
            }
            if (t.usedTo != null) {
                statement.bindLong(11, t.usedTo.getTime());
            } else {
                statement.bindLong(11, 0);
            }
            statement.bindString(12, t.iconCode);
            // Booleans are stored as 1 or 0. On reading, only 1 counts as true.
            statement.bindLong(13, t.isArchived == true ? 1 : 0);
            // Writing transport to database
            statement.execute();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get transports
     */
    public ArrayList<Transport> getTransports(String companyId, boolean onlyCars) {
        ArrayList<Transport> cars = new ArrayList<Transport>();
        // Select All Query
        String selectQuery = "SELECT * FROM transports WHERE (companyid = ? OR companyid = '') AND isarchived = 0 ORDER BY id ASC";
        if (onlyCars) {
            selectQuery = "SELECT * FROM transports WHERE (companyid = ? OR companyid = '') AND category = 'car' AND isarchived = 0 ORDER BY id ASC";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null id into the text "null", so a null argument matches only
        // rows whose key is literally "null" instead of failing.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(companyId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Transport car = new Transport();
                car.id = cursor.getString(0);
                car.companyId = cursor.getString(1);
                car.userId = cursor.getString(2);
                car.category = cursor.getString(3);
                car.plateNumber = cursor.getString(4);
                car.brand = cursor.getString(5);
                car.model = cursor.getString(6);
                car.type = cursor.getString(7);
                car.odometer = cursor.getDouble(8);
                if (cursor.getLong(9) != 0) {
                    car.usedFrom = new Date(cursor.getLong(9));
                }
                if (cursor.getLong(10) != 0) {
                    car.usedTo = new Date(cursor.getLong(10));
                }
                car.iconCode = cursor.getString(11);
                car.isArchived = cursor.getLong(12) == 1 ? true : false;
                // Adding car to list
                cars.add(car);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return cars;
    }

    /**
     * Get single transport
     */
    public Transport getTransport(String id) {
        ArrayList<Transport> transports = new ArrayList<Transport>();
        // Select All Query
        String selectQuery = "SELECT * FROM transports WHERE id = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Transport transport = new Transport();
                transport.id = cursor.getString(0);
                transport.companyId = cursor.getString(1);
                transport.userId = cursor.getString(2);
                transport.category = cursor.getString(3);
                transport.plateNumber = cursor.getString(4);
                transport.brand = cursor.getString(5);
                transport.model = cursor.getString(6);
                transport.type = cursor.getString(7);
                transport.odometer = cursor.getDouble(8);
                if (cursor.getLong(9) != 0) {
                    transport.usedFrom = new Date(cursor.getLong(9));
                }
                if (cursor.getLong(10) != 0) {
                    transport.usedTo = new Date(cursor.getLong(10));
                }
                transport.iconCode = cursor.getString(11);
                transport.isArchived = cursor.getLong(12) == 1 ? true : false;
                // Adding transport to list
                transports.add(transport);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Returns null when no row has this id. Only the first matching row is used.
        if (transports.isEmpty())
            return null;
        else
            return transports.get(0);
    }

    /**
     * Delete car transports
     */
    public void deleteTransports() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the car category is cleared. Transports of other categories stay.
        db.execSQL("DELETE FROM transports WHERE category = 'car'");

    }

    /**
     * save trips descriptions in a separate table
     */
    public void saveTripsDescriptions(ArrayList<Trip> list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Two positional values, description then companyid. getTripsDescriptions reads index 0 as
        // the description.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO trips_descriptions VALUES (?, ?)");
        for (int i = 0; i < list.size(); i++) {
            statement.bindString(1, list.get(i).description);
            statement.bindString(2, list.get(i).companyId);
            statement.execute();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get the latest 100 trips descriptions of a company from table
     */
    public ArrayList<String> getTripsDescriptions(String companyId) {
        ArrayList<String> tripsDescriptions = new ArrayList<String>();
        // Select All Query
        String selectQuery = "SELECT * FROM trips_descriptions WHERE companyid = ? ORDER BY rowid DESC LIMIT 100";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(companyId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Adding to list
                tripsDescriptions.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tripsDescriptions;
    }

    /**
     * save invoices and replace their lines
     */
    public void addInvoices(ArrayList<Invoice> invoices) {
        ArrayList<InvoiceLine> lines = new ArrayList<InvoiceLine>();

        // One timestamp is shared by every invoice in this batch. It is stored in the twelfth
        // column and later drives the 30-minute pending-sync expiry.
        Date nowDate = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Thirty-two positional values in table column order. The readers use the same indices
        // minus one.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO invoices" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Traversing through all invoices
        for (Invoice invoice : invoices) {
            statement.bindString(1, invoice.id);
            statement.bindString(2, invoice.companyId);
            statement.bindString(3, invoice.projectId);
            statement.bindString(4, invoice.customerId);
            statement.bindString(5, invoice.invoiceNumber);
            // date and dueDate must be non-null, or getTime throws.
            statement.bindLong(6, invoice.date.getTime());
            statement.bindDouble(7, invoice.totalAmount);
            statement.bindLong(8, invoice.status);
            statement.bindLong(9, invoice.localStatus);
            statement.bindLong(10, invoice.paymentTerm);
            statement.bindLong(11, nowDate.getTime());
            statement.bindLong(12, invoice.lineIsGross ? 1 : 0);
            statement.bindString(13, invoice.filePDF);
            statement.bindLong(14, invoice.dueDate.getTime());
            statement.bindString(15, invoice.currency);
            statement.bindString(16, invoice.projectReference);
            statement.bindString(17, invoice.message);
            statement.bindLong(18, invoice.paidUpFront ? 1 : 0);
            statement.bindLong(19, invoice.vatReversedCharge ? 1 : 0);
            statement.bindLong(20, invoice.uploaded ? 1 : 0);
            statement.bindString(21, invoice.credited_invoice);
            statement.bindString(22, invoice.correction);
            statement.bindString(23, invoice.detailed_status);
            statement.bindLong(24, invoice.error ? 1 : 0);
            statement.bindDouble(25, invoice.currencyTotalAmount);
            statement.bindDouble(26, invoice.subtotalAmount);
            statement.bindDouble(27, invoice.totalTax);
            statement.bindDouble(28, invoice.amountToBePaid);
            statement.bindDouble(29, invoice.retentionTaxPercentage);
            statement.bindDouble(30, invoice.retentionTaxAmount);
            statement.bindString(31, invoice.userId);
            statement.bindLong(32, invoice.hasBankTransaction ? 1 : 0);
            // Writing invoice to database
            statement.execute();
            statement.clearBindings();
            // invoiceLines must not be null, or addAll throws. The lines are only collected here,
            // so that all invoices are written before any of their lines.
            lines.addAll(invoice.invoiceLines);
        }
        db.setTransactionSuccessful();
        // The lines are written only after the invoice transaction has committed, and outside it.
        // Old lines are deleted before the new ones are inserted, so lines dropped from an invoice
        // do not remain. Reversing the two steps would delete the lines just added.
        db.endTransaction();
        // remove all the invoice lines from the db for these invoices
        for (Invoice i : invoices) {
            deleteInvoiceLinesForInvoice(i.id);
        }
        addInvoiceLines(lines);
    }

    /**
     * Get invoices without filters
     */
    public ArrayList<Invoice> getInvoicesForCompany(String companyId, Date dateFrom, Date dateTo) {
        return getInvoicesForCompany(companyId, dateFrom, dateTo, null);
    }

    /**
     * Get invoices
     */
    public ArrayList<Invoice> getInvoicesForCompany(String companyId, Date dateFrom, Date dateTo, AppFilters appFilters) {
        ArrayList<Invoice> invoices = new ArrayList<Invoice>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // Select All Query
        String selectQuery = "SELECT * FROM invoices WHERE companyid = ?";
        selectionArgs.add(String.valueOf(companyId));
        if (dateFrom != null && dateTo != null) {
            // The range is written into the SQL as epoch milliseconds, and BETWEEN includes both
            // ends. If either date is null, no date filter is applied at all.
            selectQuery = selectQuery.concat(" AND date BETWEEN " + dateFrom.getTime() + " AND " + dateTo.getTime());
        }
        if (appFilters != null) {
            // userId and status must be non-null. An empty string means no filter on that field.
            if (!appFilters.invoicesFilters.userId.isEmpty()) {
                selectQuery = selectQuery.concat(" AND userid = ?");
                selectionArgs.add(appFilters.invoicesFilters.userId);
            }
            if (!appFilters.invoicesFilters.status.isEmpty()) {
                // Only these three keys add a condition: draft is 0, sent is 1, paid is 2. Any
                // other non-empty value adds no status filter. The keys are distinct, so at most
                // one branch matches.
                if (appFilters.invoicesFilters.status.equalsIgnoreCase("fl_invoices_draft")) {
                    // draft
                    selectQuery = selectQuery.concat(" AND status = 0");
                }
                if (appFilters.invoicesFilters.status.equalsIgnoreCase("fl_invoices_sent")) {
                    // sent
                    selectQuery = selectQuery.concat(" AND status = 1");
                }
                if (appFilters.invoicesFilters.status.equalsIgnoreCase("fl_invoices_paid")) {
                    // paid
                    selectQuery = selectQuery.concat(" AND status = 2");
                }
            }
            // This filter is added independently of the status filter. Combined with the draft
            // status it gives status = 0 AND status != 0, which matches no rows.
            if (appFilters.banksFilters.hiddeDraftInvoices) {
                selectQuery = selectQuery.concat(" AND status != 0");
            }
        }
        // Sorted by date first, then by invoice number within the same date.
        selectQuery = selectQuery.concat(" ORDER BY date DESC, invoiceNumber DESC ");

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Invoice invoice = new Invoice();
                invoice.id = cursor.getString(0);
                invoice.companyId = cursor.getString(1);
                invoice.projectId = cursor.getString(2);
                invoice.customerId = cursor.getString(3);
                invoice.invoiceNumber = cursor.getString(4);
                invoice.date = new Date(cursor.getLong(5));
                invoice.totalAmount = cursor.getDouble(6);
                // Index 10 is skipped here because it holds the save time, not an Invoice field.
                invoice.status = (int) cursor.getLong(7);
                invoice.localStatus = (int) cursor.getLong(8);
                invoice.paymentTerm = (int) cursor.getLong(9);
                invoice.lineIsGross = cursor.getLong(11) == 1 ? true : false;
                invoice.filePDF = cursor.getString(12);
                invoice.dueDate = new Date(cursor.getLong(13));
                invoice.currency = cursor.getString(14);
                invoice.projectReference = cursor.getString(15);
                invoice.message = cursor.getString(16);
                invoice.paidUpFront = cursor.getLong(17) == 1 ? true : false;
                invoice.vatReversedCharge = cursor.getLong(18) == 1 ? true : false;
                invoice.uploaded = cursor.getLong(19) == 1 ? true : false;
                invoice.credited_invoice = cursor.getString(20);
                invoice.correction = cursor.getString(21);
                invoice.detailed_status = cursor.getString(22);
                invoice.error = cursor.getLong(23) == 1 ? true : false;
                invoice.currencyTotalAmount = cursor.getDouble(24);
                invoice.subtotalAmount = cursor.getDouble(25);
                invoice.totalTax = cursor.getDouble(26);
                invoice.amountToBePaid = cursor.getDouble(27);
                invoice.retentionTaxPercentage = cursor.getDouble(28);
                invoice.retentionTaxAmount = cursor.getDouble(29);
                invoice.userId = cursor.getString(30);
                invoice.hasBankTransaction = cursor.getLong(31) == 1 ? true : false;
                if (invoice.localStatus == 1) {
                    // an invoice can stay at localStatus == 1 'Pending Sync' only for 30 mins
                    // if it stays like this after that we turn it into localStatus 2
                    Date nowDate = new Date(); // Creates a new Date object with the current Date
                    // Column index 10 holds the time the row was last written by addInvoices, not
                    // the invoice date. It is read only here and is never copied onto the Invoice.
                    long diff = nowDate.getTime() - cursor.getLong(10); // Calculate the time difference between now and the saved Date
                    // The limit is 1 * 60 * 1000 * 30 = 1,800,000 ms, which is 30 minutes. A row
                    // saved 1,800,001 ms ago becomes 2, and one saved exactly 1,800,000 ms ago
                    // stays 1. Only the returned object changes; the stored row keeps localStatus
                    // 1.
                    if (diff > (1 * 60 * 1000 * 30)) {
                        invoice.localStatus = 2;
                    }
                }
                // Adding invoice to list
                invoices.add(invoice);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Lines are loaded after the cursor is closed, with one query per invoice.
        for (Invoice invoice : invoices) {
            // populate the lines array
            invoice.invoiceLines = getInvoiceLinesForInvoice(invoice.id);
        }

        return invoices;
    }

    /**
     * Get invoice
     */
    public Invoice getInvoice(String id) {
        // localStatus is returned exactly as stored. The 30-minute pending-sync expiry is applied
        // only in getInvoicesForCompany.
        ArrayList<Invoice> invoices = new ArrayList<Invoice>();
        // Select All Query
        String selectQuery = "SELECT * FROM invoices WHERE id = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Invoice invoice = new Invoice();
                invoice.id = cursor.getString(0);
                invoice.companyId = cursor.getString(1);
                invoice.projectId = cursor.getString(2);
                invoice.customerId = cursor.getString(3);
                invoice.invoiceNumber = cursor.getString(4);
                invoice.date = new Date(cursor.getLong(5));
                invoice.totalAmount = cursor.getDouble(6);
                invoice.status = (int) cursor.getLong(7);
                invoice.localStatus = (int) cursor.getLong(8);
                invoice.paymentTerm = (int) cursor.getLong(9);
                invoice.lineIsGross = cursor.getLong(11) == 1 ? true : false;
                invoice.filePDF = cursor.getString(12);
                invoice.dueDate = new Date(cursor.getLong(13));
                invoice.currency = cursor.getString(14);
                invoice.projectReference = cursor.getString(15);
                invoice.message = cursor.getString(16);
                invoice.paidUpFront = cursor.getLong(17) == 1 ? true : false;
                invoice.vatReversedCharge = cursor.getLong(18) == 1 ? true : false;
                invoice.uploaded = cursor.getLong(19) == 1 ? true : false;
                invoice.credited_invoice = cursor.getString(20);
                invoice.correction = cursor.getString(21);
                invoice.detailed_status = cursor.getString(22);
                invoice.error = cursor.getLong(23) == 1 ? true : false;
                invoice.currencyTotalAmount = cursor.getDouble(24);
                invoice.subtotalAmount = cursor.getDouble(25);
                invoice.totalTax = cursor.getDouble(26);
                invoice.amountToBePaid = cursor.getDouble(27);
                invoice.retentionTaxPercentage = cursor.getDouble(28);
                invoice.retentionTaxAmount = cursor.getDouble(29);
                invoice.userId = cursor.getString(30);
                invoice.hasBankTransaction = cursor.getLong(31) == 1 ? true : false;
                // Adding invoice to list
                invoices.add(invoice);
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (Invoice invoice : invoices) {
            // populate the lines array
            invoice.invoiceLines = getInvoiceLinesForInvoice(invoice.id);
        }

        if (invoices.isEmpty())
            return null;
        else
            return invoices.get(0);
    }

    /**
     * Delete the invoices of a company in a date range whose local status is 0
     */
    public void deleteInvoicesForCompany(String companyId, Date dateFrom, Date dateTo) {
        SQLiteDatabase db = this.getWritableDatabase();
        // dateFrom and dateTo must both be non-null, or getTime throws. Only rows with localstatus
        // 0 are removed, and the range includes both ends. Rows in any other local status survive.
        db.execSQL("DELETE FROM invoices WHERE companyid = ? AND localstatus = 0 AND date BETWEEN " + dateFrom.getTime() + " AND " + dateTo.getTime(), new Object[]{companyId});
    }

    /**
     * delete invoice
     */
    public void deleteInvoice(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM invoices WHERE id = ?", new Object[]{String.valueOf(id)});
    }

    /**
     * Save invoice lines
     */
    public void addInvoiceLines(ArrayList<InvoiceLine> lines) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO invoice_lines VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (InvoiceLine line : lines) {
            statement.bindString(1, line.id);
            statement.bindString(2, line.invoiceId);
            statement.bindDouble(3, line.amount);
            statement.bindDouble(4, line.taxRate);
            statement.bindDouble(5, line.multiplier);
            statement.bindString(6, line.description);
            statement.bindLong(7, line.vatExempt ? 1 : 0);
            // A missing product is stored as SQL NULL and read back with isNull, so null is kept
            // distinct from 0.
            if (line.product == null) statement.bindNull(8);
            else statement.bindLong(8, line.product);
            if (line.aggregatedHours == null) {
                statement.bindNull(9);
            } else {
                // store the hours as a comma separated list
                StringBuilder sb = new StringBuilder();
                // Joins the hours with commas and no trailing comma, e.g. [8, 9, 10] gives
                // "8,9,10". An empty list is stored as "", not NULL. A null list is stored as
                // NULL, so the two stay distinguishable.
                int elementNbr = 0;
                Iterator<Integer> hoursIterator = line.aggregatedHours.iterator();
                while (hoursIterator.hasNext()) {
                    Integer item = (Integer) hoursIterator.next();
                    elementNbr = elementNbr + 1;
                    if (!(elementNbr == line.aggregatedHours.size())) {
                        sb.append(item);
                        sb.append(",");
                    } else {
                        sb.append(item);
                    }
                }
                statement.bindString(9, sb.toString());
            }
            statement.execute();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * get invoice lines for invoiceId
     */
    public ArrayList<InvoiceLine> getInvoiceLinesForInvoice(String invoiceId) {
        ArrayList<InvoiceLine> lines = new ArrayList<InvoiceLine>();
        // Select All Query
        String selectQuery = "SELECT * FROM invoice_lines WHERE invoiceid = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(invoiceId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                InvoiceLine line = new InvoiceLine();
                line.id = cursor.getString(0);
                line.invoiceId = cursor.getString(1);
                line.amount = cursor.getDouble(2);
                line.taxRate = cursor.getDouble(3);
                line.multiplier = cursor.getDouble(4);
                line.description = cursor.getString(5);
                line.vatExempt = cursor.getLong(6) == 1 ? true : false;
                // NULL is checked first because getInt would return 0 for NULL.
                line.product = cursor.isNull(7) ? null : cursor.getInt(7);
                if (cursor.isNull(8)) {
                    line.aggregatedHours = null;
                } else {
                    String asd = cursor.getString(8);
                    List<String> elephantList = new ArrayList<String>(
                            Arrays.asList(asd.split(",")));
                    // create a new list where they will be converted to integers
                    ArrayList<Integer> hours = new ArrayList<Integer>();
                    Iterator<String> elephantIter = elephantList.iterator();
                    while (elephantIter.hasNext()) {
                        String hour = elephantIter.next();
                        // Empty pieces are skipped, so a stored "" splits to [""] and comes back
                        // as an empty list instead of throwing NumberFormatException. Any other
                        // non-numeric piece still makes parseInt throw.
                        if (!hour.isEmpty()) {
                            hours.add(Integer.parseInt(hour));
                        }
                    }
                    line.aggregatedHours = hours;
                }
                // Adding line to list
                lines.add(line);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return lines;
    }

}
