package com.belrodor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanySettings;

import java.util.ArrayList;

/**
 * Opens the app's SQLite database, migrates older schema versions step by step and reads and
 * writes the company rows together with their settings.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Used during upgrades to read the "gekko" shared preferences, which supply the creator id and
	 * the selected company for existing rows.
	 */
	private Context context;


	/**
	 * Schemas for the version 5 migration step. IF NOT EXISTS makes each create a no-op when the
	 * table is already present.
	 */
	private static String LEGACY_CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
	private static String LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	private static String LEGACY_CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
	private static String LEGACY_CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
	private static String LEGACY_CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
	private static String LEGACY_CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";
    /**
     * DBnn constants are created in the upgrade step for version nn. Changing one would change the
     * schema only for devices that pass through that step.
     */
    private static String DB11_CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, createdby TEXT)";
    private static String DB15_CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";
    private static String DB16_CREATE_BANKS_TABLE = "CREATE TABLE IF NOT EXISTS banks (id TEXT PRIMARY KEY, name TEXT, connection_url TEXT, logo_path TEXT, instructions TEXT, has_api BOOLEAN, country TEXT)";
    private static String DB17_CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT, date_joined TEXT, display_name TEXT, initials TEXT, is_premium BOOLEAN, default_company TEXT, is_accountant BOOLEAN)";
    private static String DB17_CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
    private static String DB17_CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
    private static String DB17_CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN)";
    private static String DB17_CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";
    private static String DB19_CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
    private static String DB22_CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
    private static String DB23_CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
    private static String DB29_CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d("DATABASE", "onUpgrade ! with version old " + oldVersion + " and new " + newVersion);
		// Each case deliberately falls through to the next, so a device on version N runs every
		// later step in order. Example: oldVersion 3 runs the steps for 3, 4 and 5. There is no
		// case 0 here, so version 0 skips this block entirely.
		switch( oldVersion ) {
			case 1:
				database.execSQL("CREATE TABLE IF NOT EXISTS descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))");
				database.execSQL("ALTER TABLE customers ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE companies ADD COLUMN isowner BOOLEAN");
				database.execSQL("ALTER TABLE companies ADD COLUMN ispremium BOOLEAN");
				database.execSQL("DELETE FROM timers");
			case 2:
				database.execSQL("ALTER TABLE projects ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE companies ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE projects ADD COLUMN isarchived BOOLEAN");
				database.execSQL("ALTER TABLE customers ADD COLUMN isarchived BOOLEAN");
			case 3:
				database.execSQL("ALTER TABLE hours ADD COLUMN timestamp DATETIME");
				database.execSQL("ALTER TABLE pendinghours ADD COLUMN timestamp DATETIME");
			case 4:
				// A DEFAULT clause must be a literal because DDL takes no bound parameters, so the
				// id is escaped into the SQL text. Existing rows receive this value as their
				// createdby.
				database.execSQL("ALTER TABLE timers ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", 0).getString("user_web_id", "")));
				database.execSQL("ALTER TABLE hours ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", 0).getString("user_web_id", "")));
				database.execSQL("ALTER TABLE pendinghours ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", 0).getString("user_web_id", "")));
			case 5:
				// The descriptions table was created in the version 1 step above. It must be
				// renamed before any later step refers to it as hours_descriptions.
				database.execSQL("ALTER TABLE descriptions RENAME TO hours_descriptions");

				//In order to be able to drop a column, it needs to be renamed, then created again, then the records need to be inserted back in.
				database.execSQL("ALTER TABLE customers RENAME TO customers_orig");
				database.execSQL(LEGACY_CREATE_CUSTOMERS_TABLE);
				// The copy maps the old customerid column onto the new id key. Columns left out of
				// the new schema are lost when customers_orig is dropped.
				database.execSQL("INSERT INTO customers(id, customername, companyid, hourlyrate, isarchived) SELECT customerid, customername, companyid, hourlyrate, isarchived FROM customers_orig");
				database.execSQL("DROP TABLE IF EXISTS customers_orig");

				//Same for projects table
				database.execSQL("ALTER TABLE projects RENAME TO projects_orig");
				database.execSQL(LEGACY_CREATE_PROJECTS_TABLE);
				// Same mapping for projects: projectid becomes id.
				database.execSQL("INSERT INTO projects(id, projectname, customerid, customername, companyid, hourlyrate, isarchived) SELECT projectid, projectname, customerid, customername, companyid, hourlyrate, isarchived FROM projects_orig");
				database.execSQL("DROP TABLE IF EXISTS projects_orig");

				//Add several tables to the db
				database.execSQL(LEGACY_CREATE_RECEIPT_TABLE);
				database.execSQL(LEGACY_CREATE_COST_CATEGORY_TABLE);
				database.execSQL(LEGACY_CREATE_PAYMENT_CATEGORY_TABLE);
				database.execSQL(LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE);
				database.execSQL(LEGACY_CREATE_TRANSPORT_CATEGORY_TABLE);
				database.execSQL(LEGACY_CREATE_TRIPS_TABLE);
				database.execSQL(LEGACY_CREATE_LOCATIONS_TABLE);
				database.execSQL(LEGACY_CREATE_ROUTES_TABLE);
				database.execSQL(LEGACY_CREATE_TRIPS_DESCRIPTIONS_TABLE);
		}
        // Second fall-through chain, also entered from 0. Versions 0 through 11 all begin by
        // creating hours_day_totals, then continue to the last step. Steps must be appended in
        // version order, never inserted.
        switch( oldVersion ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // This table has no primary key, so nothing stops duplicate rows here.
                database.execSQL(DB11_CREATE_HOURS_DAY_TOTALS_TABLE);
            case 12:
                database.execSQL("ALTER TABLE hours ADD COLUMN isinvoiced BOOLEAN");
                database.execSQL("ALTER TABLE pendinghours ADD COLUMN isinvoiced BOOLEAN");
            /**
             * Version 13
             */
            case 13:
                database.execSQL("ALTER TABLE receipts ADD COLUMN fileURL TEXT");
            /**
             * Version 14
             */
            case 14:
                database.execSQL("ALTER TABLE projects ADD COLUMN isfavourite BOOLEAN");
            /**
             * Version 15
             */
            case 15:
                database.execSQL("ALTER TABLE companies ADD COLUMN country TEXT");
                database.execSQL(DB15_CREATE_TAX_RATE_TABLE);
            /**
             * Version 16
             */
            case 16:
                database.execSQL(DB16_CREATE_BANKS_TABLE);
                database.execSQL(DB16_CREATE_BANKACCOUNTS_TABLE);
                database.execSQL(DB16_CREATE_BANKTRANSACTIONS_TABLE);
                // The empty default gives existing receipts a non-null transactionid.
                database.execSQL("ALTER TABLE receipts ADD COLUMN transactionid TEXT DEFAULT ''");
            /**
             * Version 17
             */
            case 17:
                database.execSQL(DB17_CREATE_USERS_TABLE);
                database.execSQL(DB17_CREATE_COMPANY_OWNERS_TABLE);
                database.execSQL(DB17_CREATE_USER_RIGHTS_TABLE);
                // Existing company rows are discarded here; the table is rebuilt from the version
                // 17 schema.
                database.execSQL("DROP TABLE IF EXISTS companies");
                database.execSQL(DB17_CREATE_COMPANY_SETTINGS_TABLE);
                database.execSQL(DB17_CREATE_COMPANIES_TABLE);
                database.execSQL(DB17_CREATE_CURRENCIES_TABLE);
                database.execSQL(DB17_CREATE_INVOICES_TABLE);
                database.execSQL(DB17_CREATE_INVOICE_LINES_TABLE);
                database.execSQL(DB17_CREATE_INVOICE_PAYMENTS_TABLE);

                // Customers and projects are dropped and recreated too, so their rows, including
                // those copied in the version 5 step, do not survive this step.
                database.execSQL("DROP TABLE IF EXISTS customers");
                database.execSQL(DB17_CREATE_CUSTOMERS_TABLE);
                database.execSQL("DROP TABLE IF EXISTS projects");
                database.execSQL(DB17_CREATE_PROJECTS_TABLE);
            /**
             * Version 18
             */
            case 18:
                // For devices starting at 17 or lower, company_settings was just created above and
                // is replaced here by the version 18 schema.
                database.execSQL("DROP TABLE IF EXISTS company_settings");
                database.execSQL(DB18_CREATE_COMPANY_SETTINGS_TABLE);
            /**
             * Version 19
             */
            case 19:
                database.execSQL(DB19_CREATE_PRODUCTS_TABLE);
                database.execSQL(DB19_CREATE_PRODUCTS_GROUPS_TABLE);
                database.execSQL("ALTER TABLE invoice_lines ADD COLUMN product INTEGER DEFAULT null");
            /**
             * Version 20
             */
            case 20:
                database.execSQL("ALTER TABLE invoices ADD COLUMN retention_tax_percentage REAL DEFAULT 0");
                database.execSQL("ALTER TABLE invoices ADD COLUMN retention_tax_amount REAL DEFAULT 0");
            /**
             * Version 21
             */
            case 21:
                // Existing customers become customers (1) and not suppliers (0).
                database.execSQL("ALTER TABLE customers ADD COLUMN isCustomer BOOLEAN DEFAULT 1");
                database.execSQL("ALTER TABLE customers ADD COLUMN isSupplier BOOLEAN DEFAULT 0");
                database.execSQL("ALTER TABLE receipts ADD COLUMN retention_tax_amount TEXT DEFAULT 0.00");
                database.execSQL("ALTER TABLE receipts ADD COLUMN retention_tax_percentage TEXT DEFAULT null");
                database.execSQL("ALTER TABLE receipts ADD COLUMN supplier TEXT DEFAULT null");
                database.execSQL("ALTER TABLE receipts ADD COLUMN number_on_document TEXT DEFAULT ''");
            /**
             * Version 22
             */
            case 22:
                //Support for ledger categories relating to country and cost categories for a company
                database.execSQL("ALTER TABLE cost_categories ADD COLUMN ledger_category TEXT DEFAULT ''");
                database.execSQL(DB22_CREATE_LEDGER_CATEGORIES_TABLE);
            /**
             * Version 23
             */
            case 23:
                database.execSQL(DB23_CREATE_PREMIUM_DIALOGS_TABLE);
            /**
             * Version 24
             */
            case 24:
                database.execSQL("ALTER TABLE receipts ADD COLUMN userid TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE invoices ADD COLUMN userid TEXT DEFAULT ''");
            /**
             * Version 25
             */
            case 25:
                database.execSQL("ALTER TABLE invoice_lines ADD COLUMN aggregated_hours TEXT DEFAULT null");
            /**
             * Version 26
             */
            case 26:
                database.execSQL("ALTER TABLE bankaccounts ADD COLUMN icon_url TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE bankaccounts ADD COLUMN expiry_date DATETIME DEFAULT null");
                // On devices starting at version 25 or lower, the banks table created in the
                // version 16 step is removed here.
                database.execSQL("DROP TABLE IF EXISTS banks");
            /**
             * Version 27
             */
            case 27:
                database.execSQL("ALTER TABLE invoices ADD COLUMN has_bank_transaction BOOLEAN DEFAULT 0");
            /**
             * Version 28
             */
            case 28:
                database.execSQL("ALTER TABLE projects ADD COLUMN last_used DATETIME DEFAULT NULL");
            /**
             * Version 29
             */
            case 29:
                database.execSQL("ALTER TABLE hours ADD COLUMN calendar_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE hours ADD COLUMN external_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE pendinghours ADD COLUMN calendar_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE pendinghours ADD COLUMN external_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE hours_day_totals ADD COLUMN unassignedtime INTEGER DEFAULT 0");
                // Rows are only reassigned when a non-empty company is selected; otherwise
                // pendinghours keeps its companyid values. When the update runs, every pending row
                // gets the selected company.
                if (context.getSharedPreferences("gekko", 0).contains("selected_company")
                        && !context.getSharedPreferences("gekko", 0).getString("selected_company", "").isEmpty()) {
                    // Unlike the DEFAULT clauses above, this is a DML statement, so the value can
                    // be a bound parameter.
                    database.execSQL("UPDATE pendinghours SET companyid = ?", new Object[]{context.getSharedPreferences("gekko", 0).getString("selected_company", "")});
                }
                database.execSQL(DB29_CREATE_CALENDARS_TABLE);
            /**
             * Version 30
             */
            case 30:
                database.execSQL("ALTER TABLE cost_categories ADD COLUMN balance_sheet BOOLEAN DEFAULT 0");
            // Versions above 30 fall here and run no steps.
            default: break;
        }
	}

    /**
     * Writes all companies in one transaction, then their settings in a second one. If the
     * settings write fails, the companies stay committed.
     */
    public void addCompanies(ArrayList<Company> companies) {
        ArrayList<CompanySettings> companySettings = new ArrayList<CompanySettings>();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        // No column list is given, so the 32 placeholders bind by position and must follow the
        // companies table's column order. getCompanies reads the same order, 0-based: bind index
        // 24 is cursor column 23.
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO companies VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for( int i = 0; i < companies.size(); i++ ) {
            // bindString rejects null, so every string field bound here must be non-null. Nullable
            // numbers go through bindNull instead.
            statement.bindString(1, companies.get(i).id);
            statement.bindString(2, companies.get(i).name);
            statement.bindString(3, companies.get(i).email);
            statement.bindString(4, companies.get(i).legalForm);
            statement.bindString(5, companies.get(i).sector);
            statement.bindString(6, companies.get(i).description);
            statement.bindString(7, companies.get(i).address);
            statement.bindString(8, companies.get(i).postalCode);
            statement.bindString(9, companies.get(i).city);
            statement.bindString(10, companies.get(i).kvk);
            statement.bindString(11, companies.get(i).btw);
            statement.bindLong(12, companies.get(i).btwShowOnInvoice ? 1 : 0);
            statement.bindString(13, companies.get(i).phone);
            if (companies.get(i).defaultPaymentTerm == null) statement.bindNull(14);
            else statement.bindLong(14, companies.get(i).defaultPaymentTerm);
            statement.bindString(15, companies.get(i).hoursRoundingPrecision);
            if (companies.get(i).defaultTaxRate == null) statement.bindNull(16);
            else statement.bindDouble(16, companies.get(i).defaultTaxRate);
            statement.bindLong(17, companies.get(i).defaultTaxRateExempt ? 1 : 0);
            statement.bindLong(18, companies.get(i).defaultTaxRateReversed ? 1 : 0);
            statement.bindString(19, companies.get(i).defaultInvoiceMessage);
            statement.bindLong(20, companies.get(i).phoneNumberShowOnInvoice ? 1 : 0);
            statement.bindString(21, companies.get(i).bankName);
            statement.bindString(22, companies.get(i).bankAccountNumber);
            if (companies.get(i).defaultKmRate == null) statement.bindNull(23);
            else statement.bindDouble(23, companies.get(i).defaultKmRate);
            // Only the settings id is stored on the company row. companySettings must be non-null
            // here.
            statement.bindString(24, companies.get(i).companySettings.id);
            statement.bindString(25, companies.get(i).website);
            statement.bindLong(26, companies.get(i).websiteShowOnInvoice ? 1 : 0);
            statement.bindLong(27, companies.get(i).hasAccountant ? 1 : 0);
            statement.bindLong(28, companies.get(i).isOwner ? 1 : 0);
            statement.bindLong(29, companies.get(i).isPremium ? 1 : 0);
            if (companies.get(i).hourlyRate == null) statement.bindNull(30);
            else statement.bindDouble(30, companies.get(i).hourlyRate);
            // Normalised to an empty string so the bindString below accepts it. This also changes
            // the caller's object.
            if (companies.get(i).logoURL == null) companies.get(i).logoURL = "";
            statement.bindString(31, companies.get(i).logoURL);
            statement.bindString(32, companies.get(i).country);

            // Collected now and written after the company transaction ends.
            companySettings.add(companies.get(i).companySettings);

            statement.execute();
            // Clears the parameters so no value carries over to the next company.
            statement.clearBindings();
        }
        // Without this mark, endTransaction rolls back every insert. An empty list commits an
        // empty transaction.
        database.setTransactionSuccessful();
        database.endTransaction();

        addCompanySettings(companySettings);
    }

    public void addCompanySettings(ArrayList<CompanySettings> companySettings) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        // Twelve positional parameters. Only 1–8, 11 and 12 are bound, so parameters 9 and 10 are
        // written as NULL for every row.
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO company_settings " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for( CompanySettings company : companySettings ) {
            statement.bindString(1, company.id);
            statement.bindLong(2, company.includeSenderInCC ? 1 : 0);
            statement.bindLong(3, company.includeSenderInCCQuotation ? 1 : 0);
            statement.bindString(4, company.swiftNumber);
            statement.bindLong(5, company.showSwiftOnInvoice ? 1 : 0);
            statement.bindString(6, company.defaultInvoiceEmailMessage);
            statement.bindLong(7, company.attachUblToInvoice ? 1 : 0);
            statement.bindString(8, company.company);
            // Bound at 11 and 12 to match column positions, not the order of the binds above.
            statement.bindLong(11, company.defaultInvoiceIncVat ? 1 : 0);
            statement.bindLong(12, company.attachMolliePayment ? 1 : 0);

            // INSERT OR REPLACE overwrites a row that conflicts on a unique key, so re-sending
            // settings with the same key updates them.
            statement.execute();
            statement.clearBindings();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public ArrayList<Company> getCompanies() {
        ArrayList<Company> company = new ArrayList<Company>();
        SQLiteDatabase database = getWritableDatabase();
        // Owner companies come first (1 sorts before 0 in DESC), then names alphabetically.
        Cursor cursor = database.rawQuery("SELECT * FROM companies ORDER BY isowner DESC, name ASC", null);
        if( cursor.moveToFirst() ) {
            do {
                Company tempCompany = new Company();
                tempCompany.id = cursor.getString(0);
                tempCompany.name = cursor.getString(1);
                tempCompany.email = cursor.getString(2);
                tempCompany.legalForm = cursor.getString(3);
                tempCompany.sector = cursor.getString(4);
                tempCompany.description = cursor.getString(5);
                tempCompany.address = cursor.getString(6);
                tempCompany.postalCode = cursor.getString(7);
                tempCompany.city = cursor.getString(8);
                tempCompany.kvk = cursor.getString(9);
                tempCompany.btw = cursor.getString(10);
                // Booleans are stored as 1/0. Any value other than 1 reads as false.
                tempCompany.btwShowOnInvoice = cursor.getLong(11) == 1;
                tempCompany.phone = cursor.getString(12);
                // NULL is kept as a Java null instead of becoming 0.
                tempCompany.defaultPaymentTerm = cursor.isNull(13) ? null : cursor.getInt(13);
                tempCompany.hoursRoundingPrecision = cursor.getString(14);
                tempCompany.defaultTaxRate = cursor.isNull(15) ? null : cursor.getDouble(15);
                tempCompany.defaultTaxRateExempt = cursor.getLong(16) == 1;
                tempCompany.defaultTaxRateReversed = cursor.getLong(17) == 1;
                tempCompany.defaultInvoiceMessage = cursor.getString(18);
                tempCompany.phoneNumberShowOnInvoice = cursor.getLong(19) == 1;
                tempCompany.bankName = cursor.getString(20);
                tempCompany.bankAccountNumber = cursor.getString(21);
                tempCompany.defaultKmRate = cursor.isNull(22) ? null : cursor.getDouble(22);
                // Settings are looked up one company at a time by the id stored in column 23.
                tempCompany.companySettings = getCompanySettings(cursor.getString(23));
                tempCompany.website = cursor.getString(24);
                tempCompany.websiteShowOnInvoice = cursor.getLong(25) == 1;
                tempCompany.hasAccountant = cursor.getLong(26) == 1;
                tempCompany.isOwner = cursor.getLong(27) == 1;
                tempCompany.isPremium = cursor.getLong(28) == 1;
                tempCompany.hourlyRate = cursor.isNull(29) ? null : cursor.getDouble(29);
                tempCompany.logoURL = cursor.getString(30);
                tempCompany.country = cursor.getString(31);
                company.add(tempCompany);
            } while( cursor.moveToNext() );
        }
        // The cursor is closed before returning, even when no rows matched and the list is empty.
        cursor.close();
        return company;
    }
}
