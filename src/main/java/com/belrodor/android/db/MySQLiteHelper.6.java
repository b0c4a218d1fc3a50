package com.belrodor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;

import java.util.ArrayList;
import java.util.Date;

/**
 * Class handling SQLiteOpenHelper.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Used only to read the selected company from the "gekko" shared preferences.
     */
    private Context context;

    /**
     * Costs Descriptions
     */

    public void saveCostsDescriptions(ArrayList<Cost> costs_) {

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // VALUES has no column list, so bind positions must follow the table's column order. A row
        // that conflicts on a unique key replaces the existing row instead of failing.
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO costs_descriptions VALUES (?, ?)");

        // One compiled statement is reused for every row. Bindings are cleared after each execute
        // so no value carries into the next row.
        for (int i = 0; i < costs_.size(); i++) {
            // Build statement
            stmt.bindString(1, costs_.get(i).description);
            // bindString throws on null, so description and companyId must both be set.
            stmt.bindString(2, costs_.get(i).companyId);

            // Execute statement
            stmt.execute();

            // Clear old binds
            stmt.clearBindings();
        }

        // Mark the transaction as completed
        db.setTransactionSuccessful();

        // End the transaction.
        db.endTransaction();

    }

    /**
     * Returns an empty list when the company has no saved descriptions.
     */
    public ArrayList<String> getCostsDescriptions(String companyId) {

        ArrayList<String> descriptions = new ArrayList<>();

        // Newest 100 for the company, ordered by rowid descending. Column 0 is the description, as
        // bound first in saveCostsDescriptions.
        String query = "SELECT * FROM costs_descriptions WHERE companyid = ? ORDER BY rowid DESC LIMIT 100";

        // The writable handle is used for reads as well.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{companyId});

        if (cursor.moveToFirst()) {

            do {

                // Description
                String description = cursor.getString(0);

                descriptions.add(description);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return descriptions
        return descriptions;

    }

    /**
     * Timers
     */

    public void addTimers(ArrayList<Timer> timers_) {

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // Positional VALUES again: the 14 binds below must match the table's column order, and
        // getAllTimers reads them back by the same indexes.
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO timers VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (int i = 0; i < timers_.size(); i++) {

            // Build statement
            stmt.bindString(1, timers_.get(i).idi);
            stmt.bindString(2, timers_.get(i).companyId);
            stmt.bindString(3, timers_.get(i).projectId);
            stmt.bindString(4, timers_.get(i).projectName);
            stmt.bindString(5, timers_.get(i).customerId);
            stmt.bindString(6, timers_.get(i).customerName);
            stmt.bindString(7, timers_.get(i).description);
            // Booleans are stored as 1/0 and read back in getAllTimers as nonzero = true.
            stmt.bindLong(8, timers_.get(i).isRunning ? 1 : 0);
            stmt.bindLong(9, timers_.get(i).hasAlarm ? 1 : 0);
            stmt.bindLong(10, timers_.get(i).timeElapsed);
            stmt.bindLong(11, timers_.get(i).alarmDurationInSeconds);
            stmt.bindLong(12, timers_.get(i).alarmTimeElapsed);
            // startTime is stored as epoch milliseconds and must be non-null.
            stmt.bindLong(13, timers_.get(i).startTime.getTime());
            stmt.bindString(14, timers_.get(i).createdBy);

            // Execute statement
            stmt.execute();

            // Clear old bind
            stmt.clearBindings();

        }

        // Mark the transaction as completed
        db.setTransactionSuccessful();

        // End the transaction.
        db.endTransaction();

    }

    /**
     * Returns every stored timer with no company filter. The list is empty when the table is
     * empty.
     */
    public ArrayList<Timer> getAllTimers() {

        ArrayList<Timer> timers = new ArrayList<>();

        String query = "SELECT * FROM timers";

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                // Timer
                Timer timer = new Timer();

                timer.setIdi(cursor.getString(0));
                timer.setCompanyId(cursor.getString(1));
                timer.setProjectId(cursor.getString(2));
                timer.setProjectName(cursor.getString(3));
                timer.setCustomerId(cursor.getString(4));
                timer.setCustomerName(cursor.getString(5));
                timer.setDescription(cursor.getString(6));
                timer.setRunning(cursor.getLong(7) != 0);
                timer.setHasAlarm(cursor.getLong(8) != 0);
                timer.setTimeElapsed(cursor.getLong(9));
                timer.setAlarmDurationInSeconds(cursor.getLong(10));
                timer.setAlarmTimeElapsed(cursor.getLong(11));
                timer.setStartTime(new Date(cursor.getLong(12)));
                timer.setCreatedBy(cursor.getString(13));

                timers.add(timer);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return timers
        return timers;

    }

    /**
     * Removes the timers of every company.
     */
    public void clearTimers() {

        String query = "DELETE FROM timers";

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Hours
     */

    public void addHours(ArrayList<Hour> hours_) {

        // One timestamp for the whole batch, stored in column 9 of every row.
        Date currentDate = new Date();

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // Insert each hour in the hours table
        SQLiteStatement stmtHour = db.compileStatement("INSERT OR REPLACE INTO hours VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Thirteen positional values. The readers use the same order, with index 8 holding the
        // write time.
        for (int i = 0; i < hours_.size(); i++) {

            // Build statement
            stmtHour.bindString(1, hours_.get(i).idi);

            // bindString throws on null, so nullable ids bind SQL NULL explicitly and read back as
            // null.
            if (hours_.get(i).projectId == null) {
                stmtHour.bindNull(2);
            }
            else {
                stmtHour.bindString(2, hours_.get(i).projectId);
            }

            if (hours_.get(i).customerId == null) {
                stmtHour.bindNull(3);
            }
            else {
                stmtHour.bindString(3, hours_.get(i).customerId);
            }

            stmtHour.bindString(4, hours_.get(i).companyId);
            stmtHour.bindString(5, hours_.get(i).description);
            // The date is stored as epoch milliseconds; the day-window and range queries compare
            // against this value.
            stmtHour.bindLong(6, hours_.get(i).date.getTime());
            stmtHour.bindLong(7, hours_.get(i).getTimeElapsed());
            stmtHour.bindLong(8, hours_.get(i).getStatus());
            stmtHour.bindLong(9, currentDate.getTime());
            stmtHour.bindString(10, hours_.get(i).createdBy);
            stmtHour.bindLong(11, hours_.get(i).isInvoiced ? 1 : 0);

            if (hours_.get(i).calendarId == null) {
                stmtHour.bindNull(12);
            }
            else {
                stmtHour.bindString(12, hours_.get(i).calendarId);
            }

            if (hours_.get(i).externalId == null) {
                stmtHour.bindNull(13);
            }
            else {
                stmtHour.bindString(13, hours_.get(i).externalId);
            }

            // Execute statement
            stmtHour.execute();

            // Clear old bind
            stmtHour.clearBindings();

        }

        // Mark the transaction as completed
        db.setTransactionSuccessful();

        // End the transaction.
        db.endTransaction();

    }

    /**
     * No project and no filters: the selected company's active hours plus unassigned hours for
     * that day.
     */
    public ArrayList<Hour> getHours(Date date) {
        return getHours(date, null);
    }

    public ArrayList<Hour> getHours(Date date, String projectId) {
        return getHours(date, projectId, null);
    }

    /**
     * date is expected to be the start of the day to show. A null projectId queries across the
     * selected company. Null filters means no status or user condition.
     */
    public ArrayList<Hour> getHours(Date date, String projectId, AppFilters filters) {

        // Hours
        ArrayList<Hour> hours = new ArrayList<>();

        // Query arguments
        ArrayList<String> queryArgs = new ArrayList<>();

        // Query
        String query;

        if (projectId == null) {
            // Falls back to an empty string when no company has been selected.
            String companyId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");

            // Build the query
            query = "SELECT * FROM hours";
            // LEFT JOIN keeps hours that have no project. For those rows the project and customer
            // columns are NULL, so the company and archive tests fail and only "projectid is NULL"
            // can match them.
            query = query.concat(" LEFT JOIN projects ON hours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");

            if (filters != null) { // Include filters

                if (!filters.hoursFilters.status.isEmpty()) { // Should include a filter on status

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 1))");
                        queryArgs.add(companyId);
                    }

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 0))");
                        queryArgs.add(companyId);
                    }

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
                        // The unassigned filter checks neither company nor archive state and binds
                        // no argument.
                        query = query.concat(" WHERE hours.projectid is NULL");
                    }

                }
                else {
                    // With no status filter, this matches hours of the selected company on
                    // non-archived projects and customers, plus every unassigned hour.
                    query = query.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
                    queryArgs.add(companyId);
                }

            }
            else { // Display all hours for all projects
                query = query.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
                queryArgs.add(companyId);
            }

        }
        else { // Display all hours for a specific project

            // Build the query
            query = "SELECT * FROM hours";
            // This branch checks no company or archive state. "fl_hours_unassigned" adds nothing
            // here.
            query = query.concat(" WHERE hours.projectid = ?");
            queryArgs.add(projectId);


            if (filters != null && !filters.hoursFilters.status.isEmpty()) { // Should include a filter on status

                if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
                    query = query.concat(" AND hours.isinvoiced = 1");
                }

                if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
                    query = query.concat(" AND hours.isinvoiced = 0");
                }

            }

        }

        // Binding is positional, so each appended ? must be added to queryArgs in the same order
        // as it appears in the query.
        if (filters != null && !filters.hoursFilters.userId.isEmpty()) { // Include user id filter
            query = query.concat(" AND hours.createdby = ?");
            queryArgs.add(filters.hoursFilters.userId);
        }

        // Add filter on date
        query = query.concat(" AND hours.date >= " + date.getTime() + " AND hours.date < " + (date.getTime() + 86400000L));

        // Sort hours
        query = query.concat(" ORDER BY hours.date ASC");

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute query
        Cursor cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));

        if (cursor.moveToFirst()) {

            do {

                // Hour
                Hour hour = new Hour();

                // Indexes 0 to 12 are the hours columns because hours comes first in SELECT *.
                // Joined project and customer columns follow and are not read. Index 8, the write
                // timestamp, is skipped.
                hour.idi = cursor.getString(0);
                hour.projectId = cursor.getString(1) == null ? null : cursor.getString(1);
                hour.customerId = cursor.getString(2) == null ? null : cursor.getString(2);
                hour.companyId = cursor.getString(3);
                hour.description = cursor.getString(4);
                hour.date = new Date(cursor.getLong(5));
                hour.timeElapsed = cursor.getLong(6);
                hour.status = (int) cursor.getLong(7);
                hour.createdBy = cursor.getString(9);
                // Only exactly 1 reads as invoiced, which matches the 1/0 that addHours writes.
                hour.isInvoiced = cursor.getLong(10) == 1;
                hour.calendarId = cursor.getString(11) == null ? null : cursor.getString(11);
                hour.externalId = cursor.getString(12) == null ? null : cursor.getString(12);

                hours.add(hour);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return hours
        return hours;

    }

    /**
     * filters must be non-null because it is dereferenced directly. With no project filter, the
     * INNER JOINs drop unassigned hours and hours on archived projects or customers, and the query
     * keeps only the given customer's hours.
     */
    public ArrayList<Hour> getImportHours(String customerId, AppFilters filters) {

        // Filtered hours
        ArrayList<Hour> filtered_hours = new ArrayList<>();

        // Query
        String query = "SELECT * FROM hours";

        // Query arguments
        ArrayList<String> queryArgs = new ArrayList<>();

        // Include filters
        if (filters.invoicesFilters.importFilters.projectId.isEmpty()) {
            query = query.concat(" INNER JOIN projects ON hours.projectid = projects.id" +
                    " INNER JOIN customers ON projects.customerid = customers.id" +
                    " WHERE customers.id = ?" +
                    " AND projects.isarchived = 0" +
                    " AND customers.isarchived = 0");
            queryArgs.add(customerId);
        }
        else {
            query = query.concat(" WHERE hours.projectid = ?");
            queryArgs.add(filters.invoicesFilters.importFilters.projectId);
        }

        // The date range appended after this is [startDate, endDate): endDate itself is excluded.
        if (!filters.invoicesFilters.importFilters.userId.isEmpty()) {
            query = query.concat(" AND hours.createdby = ?");
            queryArgs.add(filters.invoicesFilters.importFilters.userId);
        }

        // Filter on date
        query = query.concat(" AND hours.date >= " + filters.invoicesFilters.importFilters.startDate.getTime() + " AND hours.date < " + filters.invoicesFilters.importFilters.endDate.getTime());

        // Sort hours
        query = query.concat(" ORDER BY hours.date ASC");

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute query
        Cursor cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));

        if (cursor.moveToFirst()) {

            do {

                // Hour
                Hour hour = new Hour();

                hour.idi = cursor.getString(0);
                hour.projectId = cursor.getString(1) == null ? null : cursor.getString(1);
                hour.customerId = cursor.getString(2) == null ? null : cursor.getString(2);
                hour.companyId = cursor.getString(3);
                hour.description = cursor.getString(4);
                hour.date = new Date(cursor.getLong(5));
                hour.timeElapsed = cursor.getLong(6);
                hour.status = (int) cursor.getLong(7);
                hour.createdBy = cursor.getString(9);
                hour.isInvoiced = cursor.getLong(10) == 1;
                // Pre-selects for import only the hours not yet invoiced.
                hour.toBeImported = !hour.isInvoiced;
                hour.calendarId = cursor.getString(11) == null ? null : cursor.getString(11);
                hour.externalId = cursor.getString(12) == null ? null : cursor.getString(12);

                filtered_hours.add(hour);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return filtered hours
        return filtered_hours;
    }

    public void deleteHours(Date startDate, Date endDate, String projectId) {

        String query;
        // Stays empty when the query has no placeholder. The number of args must match the number
        // of ? in the query.
        Object[] args = new Object[0];

        if (projectId != null) { // Delete hours for a specific project

            // A ranged delete needs both dates. If either is null, all hours of the project are
            // deleted, or, in the branch below, the whole table.
            if (startDate != null && endDate != null) { // Delete hours between dates
                query = "DELETE FROM hours WHERE projectid = ? AND date >= " + startDate.getTime() + " AND date < " + endDate.getTime();
            }
            else { // Delete all hours of the project
                query = "DELETE FROM hours WHERE projectid = ?";
            }

            args = new Object[]{projectId};

        }
        else { // Delete hours of all projects

            if (startDate != null && endDate != null) {
                query = "DELETE FROM hours WHERE date >= " + startDate.getTime() + " AND date < " + endDate.getTime();
            }
            else {
                query = "DELETE FROM hours";
            }

        }

        // Get a writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute the query
        db.execSQL(query, args);

    }

    public void deleteHour(Hour hour) {

        // Matches on id only; no other field of hour is used.
        String query = "DELETE FROM hours WHERE id = ?";

        // Get a writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute the query
        db.execSQL(query, new Object[]{hour.idi});

    }

    /**
     * Pending hours
     */

    public void addPendingHours(ArrayList<Hour> hours_) {

        // This write time is what the stuck check in getPendingHours and getAllPendingHours
        // measures from.
        Date currentDate = new Date();

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // Insert each hour in the pending hours table
        SQLiteStatement stmtHour = db.compileStatement("INSERT OR REPLACE INTO pendinghours VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (int i = 0; i < hours_.size(); i++) {

            // Build statement
            stmtHour.bindString(1, hours_.get(i).idi);

            if (hours_.get(i).projectId == null) {
                stmtHour.bindNull(2);
            }
            else {
                stmtHour.bindString(2, hours_.get(i).projectId);
            }

            if (hours_.get(i).customerId == null) {
                stmtHour.bindNull(3);
            }
            else {
                stmtHour.bindString(3, hours_.get(i).customerId);
            }

            stmtHour.bindString(4, hours_.get(i).companyId);
            stmtHour.bindString(5, hours_.get(i).description);
            stmtHour.bindLong(6, hours_.get(i).date.getTime());
            stmtHour.bindLong(7, hours_.get(i).getTimeElapsed());
            stmtHour.bindLong(8, hours_.get(i).getStatus());
            stmtHour.bindLong(9, currentDate.getTime());
            stmtHour.bindString(10, hours_.get(i).createdBy);
            stmtHour.bindLong(11, hours_.get(i).isInvoiced ? 1 : 0);

            if (hours_.get(i).calendarId == null) {
                stmtHour.bindNull(12);
            }
            else {
                stmtHour.bindString(12, hours_.get(i).calendarId);
            }

            if (hours_.get(i).externalId == null) {
                stmtHour.bindNull(13);
            }
            else {
                stmtHour.bindString(13, hours_.get(i).externalId);
            }

            // Execute statement
            stmtHour.execute();

            // Clear old bind
            stmtHour.clearBindings();

        }

        // Mark the transaction as completed
        db.setTransactionSuccessful();

        // End the transaction.
        db.endTransaction();

    }

    /**
     * No project and no filters: the selected company's pending hours plus unassigned ones for
     * that day.
     */
    public ArrayList<Hour> getPendingHours(Date date) {
        return getPendingHours(date, null, null);
    }

    public ArrayList<Hour> getPendingHours(Date date, String projectId) {
        return getPendingHours(date, projectId, null);
    }

    /**
     * Same query shape as getHours on pendinghours, with a status 3 to 4 adjustment for rows older
     * than thirty minutes.
     */
    public ArrayList<Hour> getPendingHours(Date date, String projectId, AppFilters filters) {

        // Hours
        ArrayList<Hour> hours = new ArrayList<>();

        // Query arguments
        ArrayList<String> queryArgs = new ArrayList<>();

        // Query
        String query;

        if (projectId == null) {
            String companyId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");

            // Build the query
            query = "SELECT * FROM pendinghours";
            query = query.concat(" LEFT JOIN projects ON pendinghours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");

            if (filters != null) { // Include filters

                if (!filters.hoursFilters.status.isEmpty()) { // Should include a filter on status

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 1))");
                        queryArgs.add(companyId);
                    }

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 0))");
                        queryArgs.add(companyId);
                    }

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
                        query = query.concat(" WHERE pendinghours.projectid is NULL");
                    }

                }
                else {
                    query = query.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
                    queryArgs.add(companyId);
                }

            }
            else { // Display all hours
                query = query.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
                queryArgs.add(companyId);
            }

        }
        else { // Display all hours for a specific project

            // Build the query
            query = "SELECT * FROM pendinghours";
            query = query.concat(" WHERE pendinghours.projectid = ?");
            queryArgs.add(projectId);

            if (filters != null && !filters.hoursFilters.status.isEmpty()) { // Should include a filter on status
                if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
                    query = query.concat(" AND pendinghours.isinvoiced = 1");
                }

                if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
                    query = query.concat(" AND pendinghours.isinvoiced = 0");
                }
            }

        }

        if (filters != null && !filters.hoursFilters.userId.isEmpty()) { // Include user id filter
            query = query.concat(" AND pendinghours.createdby = ?");
            queryArgs.add(filters.hoursFilters.userId);
        }

        // Filter on dates
        query = query.concat(" AND pendinghours.date >= " + date.getTime() + " AND pendinghours.date < " + (date.getTime() + 86400000L));

        // Sort hours
        query = query.concat(" ORDER BY pendinghours.date ASC");

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute query
        Cursor cursor = db.rawQuery(query, queryArgs.toArray(new String[0]));

        if (cursor.moveToFirst()) {

            do {

                // Hour
                Hour hour = new Hour();

                hour.idi = cursor.getString(0);
                hour.projectId = cursor.getString(1) == null ? null : cursor.getString(1);
                hour.customerId = cursor.getString(2) == null ? null : cursor.getString(2);
                hour.companyId = cursor.getString(3);
                hour.description = cursor.getString(4);
                hour.date = new Date(cursor.getLong(5));
                hour.timeElapsed = cursor.getLong(6);
                hour.status = (int) cursor.getLong(7);
                hour.createdBy = cursor.getString(9);
                hour.isInvoiced = cursor.getLong(10) == 1;
                hour.calendarId = cursor.getString(11) == null ? null : cursor.getString(11);
                hour.externalId = cursor.getString(12) == null ? null : cursor.getString(12);

                // Check if hour is stuck
                if (hour.status == 3) {
                    // Column 8 is the time addPendingHours last wrote this row, not the hour's own
                    // date. Every INSERT OR REPLACE resets it, so re-saving a row restarts the
                    // thirty minute wait.
                    long createdTime = cursor.getLong(8);

                    // 30 * 60 * 1000 = 1,800,000 ms. A row still at status 3 whose column 8
                    // timestamp is older than that is returned with status 4. Only the returned
                    // object changes; the stored row keeps status 3.
                    long THIRTY_MINUTES = 30 * 60 * 1000L;

                    Date date_ = new Date();
                    if (date_.getTime() - createdTime > THIRTY_MINUTES) {
                        hour.status = 4;
                    }
                }

                hours.add(hour);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return hours
        return hours;

    }

    /**
     * Every pending row, with no company or date condition, and the same stuck check as
     * getPendingHours.
     */
    public ArrayList<Hour> getAllPendingHours() {

        // Hours
        ArrayList<Hour> hours = new ArrayList<>();

        String query = "SELECT * FROM pendinghours";

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute query
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                // Hour
                Hour hour = new Hour();

                hour.idi = cursor.getString(0);
                hour.projectId = cursor.getString(1) == null ? null : cursor.getString(1);
                hour.customerId = cursor.getString(2) == null ? null : cursor.getString(2);
                hour.companyId = cursor.getString(3);
                hour.description = cursor.getString(4);
                hour.date = new Date(cursor.getLong(5));
                hour.timeElapsed = cursor.getLong(6);
                hour.status = (int) cursor.getLong(7);
                hour.createdBy = cursor.getString(9);
                hour.isInvoiced = cursor.getLong(10) == 1;
                hour.calendarId = cursor.getString(11) == null ? null : cursor.getString(11);
                hour.externalId = cursor.getString(12) == null ? null : cursor.getString(12);

                // Check if hour is stuck
                if (hour.status == 3) {
                    long createdTime = cursor.getLong(8);

                    long THIRTY_MINUTES = 30 * 60 * 1000L;

                    Date date = new Date();
                    if (date.getTime() - createdTime > THIRTY_MINUTES) {
                        hour.status = 4;
                    }
                }

                hours.add(hour);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return hours
        return hours;

    }

    public int getNumberPendingHours() {

        int numberHours = 0;

        String query = "SELECT COUNT(*) FROM pendinghours";

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                // COUNT(*) always yields exactly one row, so the loop runs once and returns 0 for
                // an empty table.
                numberHours = Integer.parseInt(cursor.getString(0));

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return number of pending hours
        return numberHours;

    }

    public int getNumberPendingHours(Project project) {

        int numberHours = 0;

        String query = "SELECT COUNT(*) FROM pendinghours WHERE projectid = ?";

        SQLiteDatabase db = getWritableDatabase();
        // project.id is passed in string form to compare against projectid.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(project.id)});

        if (cursor.moveToFirst()) {

            do {

                numberHours = Integer.parseInt(cursor.getString(0));

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return number of pending hours
        return numberHours;

    }

    public void deletePendingHour(Hour hour) {

        String query = "DELETE FROM pendinghours WHERE id = ?";

        // Get a writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute the query
        db.execSQL(query, new Object[]{hour.idi});

    }

}
