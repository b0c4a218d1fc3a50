package com.belrodor.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrodor.android.R;
import com.belrodor.android.costs.models.PaymentCategory;
import com.belrodor.android.trips.models.Transport;

import java.util.ArrayList;

/**
 * Singleton helper that opens one SQLite file per signed-in user, named after the "userId"
 * preference, and seeds default transport and payment categories each time a new instance is
 * built.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    private final static String TAG = "DBMANAGER";
    private Context context;

    /**
     * Overwritten in getInstance before the private constructor runs, so every opened file is
     * named after a user id rather than this value.
     */
    private static String DATABASE_NAME = "ToBeChangedDependingOnUser";

    /**
     * SQLite has no real BOOLEAN or DATETIME type; such columns get NUMERIC affinity. Here id
     * alone is the key, so the default ids "cash", "bank", "credit" and "notpaid" are shared
     * across all companies.
     */
    private static String CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";
    /**
     * A description is stored once per company; the same text under two companies gives two rows.
     */
    private static String CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
    /**
     * The same ledger id may exist once per country.
     */
    private static String CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
    private static String CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
    private static String CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
    private static String CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
    /**
     * No primary key, so several rows for the same project and date can coexist; readers must
     * expect duplicates.
     */
    private static String CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, unassignedtime INTEGER, createdby TEXT)";
    /**
     * customerid is not part of the key: one description per project, whatever the customer.
     */
    private static String CREATE_HOURS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS hours_descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))";
    private static String CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
    /**
     * At most one route row per trip.
     */
    private static String CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
    /**
     * A calendar id is unique only within a company.
     */
    private static String CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";
    private static String CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN, products INTEGER, aggregated_hours TEXT)";
    private static String CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";
    private static String CREATE_PRODUCTS_TABLE = "CREATE TABLE IF NOT EXISTS products (id TEXT PRIMARY KEY, description TEXT, amount REAL, tax_rate REAL, vat_exempt BOOLEAN, company_profile INTEGER, amount_is_gross BOOLEAN, total_inc_vat REAL, archived BOOLEAN, product_group INTEGER)";
    private static String CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
    private static String CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";

    /**
     * No primary key, so repeated inserts of a company id keep every copy.
     */
    private static String LEGACY_CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL)";
    private static String LEGACY_CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
    private static String LEGACY_CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
    private static String LEGACY_CREATE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS receipts (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, totalamount REAL, taxamount1 REAL, taxrate1 REAL, taxamount2 REAL, taxrate2 REAL, taxamount3 REAL, taxrate3 REAL, costtype TEXT, paymenttype TEXT, description TEXT, date DATETIME, exempt INTEGER, vatbybuyer INTEGER, status INTEGER, hasImage INTEGER, costnumber TEXT, timestamp DATETIME)";
    private static String LEGACY_CREATE_COST_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS cost_categories (id TEXT , companyid TEXT, displayname TEXT, icon TEXT, deductible BOOLEAN, hidden BOOLEAN, position INTEGER , timestamp DATETIME, archived BOOLEAN, isdefault BOOLEAN, PRIMARY KEY (id, companyid))";
    private static String LEGACY_CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";
    private static String LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
    private static String LEGACY_CREATE_TIMER_TABLE = "CREATE TABLE IF NOT EXISTS timers (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, projectname TEXT, customerid TEXT, customername TEXT, description TEXT, isrunning BOOLEAN, hasalarm BOOLEAN, timeelapsed INTEGER, alarmduration INTEGER, alarmtimeelapsed INTEGER, starttime DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_HOURS_TABLE = "CREATE TABLE IF NOT EXISTS hours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_PENDINGHOURS_TABLE = "CREATE TABLE IF NOT EXISTS pendinghours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_HOURS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS hours_descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))";
    private static String LEGACY_CREATE_TRANSPORT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS transports (id TEXT PRIMARY KEY, companyid TEXT, userid TEXT, category TEXT, platenumber TEXT, brand TEXT, model TEXT, type TEXT, odometer REAL, usedfrom DATETIME, useduntil DATETIME, icon TEXT, isarchived BOOLEAN)";
    private static String LEGACY_CREATE_TRIPS_TABLE = "CREATE TABLE IF NOT EXISTS trips (id TEXT PRIMARY KEY, userid TEXT, companyid TEXT, projectid TEXT, customerid TEXT, startlocationid TEXT, endlocationid TEXT, route TEXT, tripnumber TEXT, date DATETIME, description TEXT, status INTEGER, transportcategory TEXT, type TEXT, loghours BOOLEAN, totaldistance REAL, totaltime REAL, lastupdated REAL, modified DATETIME, privatedistance REAL, endodometer REAL, carid TEXT)";
    private static String LEGACY_CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
    private static String LEGACY_CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
    private static String LEGACY_CREATE_TRIPS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS trips_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";

    private static MySQLiteHelper mInstance;
    public static MySQLiteHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            // The id is read only when no instance exists. After a user switch, resetDB must run
            // first, or the previous user's file stays open.
            DATABASE_NAME = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");
            mInstance = new MySQLiteHelper(context.getApplicationContext());
            // These seed calls write through mInstance, not this, so the assignment above must
            // come first.
            mInstance.createTransportCategories();
            // Display names come from string resources, so they are stored in the device language
            // at the moment of seeding.
            mInstance.createDefaultCosts();
        }
        return mInstance;
    }

    private MySQLiteHelper(Context context) {
        // Changing the version number makes SQLiteOpenHelper call onUpgrade or onDowngrade the
        // next time an existing file is opened.
        super(context, DATABASE_NAME, null, 31);
        this.context = context;
    }
    /**
     * Closes the current file and clears the singleton. Anyone still holding the old reference has
     * a closed helper, and the next getInstance reopens and reseeds.
     */
    public static void resetDB(){
        if(mInstance != null)
        {
            mInstance.close();
            mInstance = null;
        }
    }
    /**
     * Default transports "train" and "bike" with an empty company id. Writes through mInstance, so
     * it only works once getInstance has assigned it.
     */
    public void createTransportCategories(){
        ArrayList<Transport> transports = new ArrayList<>();
        Transport tr = new Transport();
        tr.category = "train";
        tr.id = "train";
        tr.companyId = "";
        tr.iconCode = "1F684";
        transports.add(tr);
        tr = new Transport();
        tr.category = "bike";
        tr.id = "bike";
        tr.companyId = "";
        tr.iconCode = "1F6B2";
        transports.add(tr);
        mInstance.addTransports(transports);
    }
    /**
     * Four default payment categories under company "default". position runs 0 to 3 and sets their
     * order: cash, bank, credit, not paid.
     */
    public void createDefaultCosts(){
        ArrayList<PaymentCategory> paymentCategories = new ArrayList<PaymentCategory>();
        PaymentCategory cat = new PaymentCategory();
        cat.displayName = context.getString(R.string.cash);
        cat.id = "cash";
        cat.companyId = "default";
        cat.iconCode = "1F4B0";
        cat.position = 0;
        paymentCategories.add(cat);
        cat = new PaymentCategory();
        cat.displayName =
                context.getString(R.string.bank);
        cat.id = "bank";
        cat.companyId = "default";
        cat.iconCode = "1F3E6";
        cat.position = 1;
        paymentCategories.add(cat);
        cat = new PaymentCategory();
        cat.displayName =
                context.getString(R.string.credit);
        cat.id = "credit";
        cat.companyId = "default";
        cat.iconCode = "1F4B3";
        cat.position = 2;
        paymentCategories.add(cat);
        cat = new PaymentCategory();
        cat.displayName = context.getString(R.string.notpaid);
        cat.id = "notpaid";
        cat.companyId = "default";
        cat.iconCode = "1F40C";
        cat.position = 3;
        paymentCategories.add(cat);
        mInstance.addPaymentCategories(paymentCategories);
    }

    /**
     * Creates the older table set. Every statement uses IF NOT EXISTS, so tables that already
     * exist are left as they are, with their old columns.
     */
    public void onCreateLegacy(SQLiteDatabase database) {
        database.execSQL(LEGACY_CREATE_COMPANIES_TABLE);
        database.execSQL(LEGACY_CREATE_CUSTOMERS_TABLE);
        database.execSQL(LEGACY_CREATE_PROJECTS_TABLE);
        database.execSQL(LEGACY_CREATE_RECEIPT_TABLE);
        database.execSQL(LEGACY_CREATE_COST_CATEGORY_TABLE);
        database.execSQL(LEGACY_CREATE_PAYMENT_CATEGORY_TABLE);
        database.execSQL(LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE);
        database.execSQL(LEGACY_CREATE_TIMER_TABLE);
        database.execSQL(LEGACY_CREATE_HOURS_TABLE);
        database.execSQL(LEGACY_CREATE_PENDINGHOURS_TABLE);
        database.execSQL(LEGACY_CREATE_HOURS_DESCRIPTIONS_TABLE);
        database.execSQL(LEGACY_CREATE_TRANSPORT_CATEGORY_TABLE);
        database.execSQL(LEGACY_CREATE_TRIPS_TABLE);
        database.execSQL(LEGACY_CREATE_LOCATIONS_TABLE);
        database.execSQL(LEGACY_CREATE_ROUTES_TABLE);
        database.execSQL(LEGACY_CREATE_TRIPS_DESCRIPTIONS_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_COMPANIES_TABLE);
        database.execSQL(CREATE_COMPANY_SETTINGS_TABLE);
        database.execSQL(CREATE_CUSTOMERS_TABLE);
        database.execSQL(CREATE_PROJECTS_TABLE);
        database.execSQL(CREATE_TAX_RATE_TABLE);
        database.execSQL(CREATE_USERS_TABLE);
        database.execSQL(CREATE_COMPANY_OWNERS_TABLE);
        database.execSQL(CREATE_USER_RIGHTS_TABLE);
        database.execSQL(CREATE_CURRENCIES_TABLE);
        database.execSQL(CREATE_PREMIUM_DIALOGS_TABLE);
        database.execSQL(CREATE_RECEIPT_TABLE);
        database.execSQL(CREATE_COST_CATEGORY_TABLE);
        database.execSQL(CREATE_LEDGER_CATEGORIES_TABLE);
        database.execSQL(CREATE_PAYMENT_CATEGORY_TABLE);
        database.execSQL(CREATE_COSTS_DESCRIPTIONS_TABLE);
        database.execSQL(CREATE_TIMER_TABLE);
        database.execSQL(CREATE_HOURS_TABLE);
        database.execSQL(CREATE_PENDINGHOURS_TABLE);
        database.execSQL(CREATE_HOURS_DESCRIPTIONS_TABLE);
        database.execSQL(CREATE_HOURS_DAY_TOTALS_TABLE);
        database.execSQL(CREATE_CALENDARS_TABLE);
        database.execSQL(CREATE_TRANSPORT_CATEGORY_TABLE);
        database.execSQL(CREATE_TRIPS_TABLE);
        database.execSQL(CREATE_LOCATIONS_TABLE);
        database.execSQL(CREATE_ROUTES_TABLE);
        database.execSQL(CREATE_TRIPS_DESCRIPTIONS_TABLE);
        database.execSQL(CREATE_INVOICES_TABLE);
        database.execSQL(CREATE_INVOICE_LINES_TABLE);
        database.execSQL(CREATE_INVOICE_PAYMENTS_TABLE);
        database.execSQL(CREATE_PRODUCTS_TABLE);
        database.execSQL(CREATE_PRODUCTS_GROUPS_TABLE);
        database.execSQL(CREATE_BANKTRANSACTIONS_TABLE);
        database.execSQL(CREATE_BANKACCOUNTS_TABLE);
    }

}
