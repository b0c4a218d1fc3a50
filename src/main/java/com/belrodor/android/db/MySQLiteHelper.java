/*
 * Keeps the app's local SQLite copy of companies, customers, projects, hours, costs, trips,
 * invoices, products, bank data, users and rights, in one database file per user id, behind a
 * single shared helper. getInstance names the file after the stored userId, builds the helper once
 * and seeds default transports and payment categories; resetDB closes it so the next getInstance
 * can open another user's file. onCreate builds the current schema, and onUpgrade moves older
 * files forward through version steps that fall through into each other. Each addX method writes a
 * list inside a transaction with a compiled statement whose positional bindings must follow the
 * CREATE TABLE column order. Each getX method reads rows back by the same column indexes.
 */
package com.belrodor.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.belrodor.android.R;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanyOwners;
import com.belrodor.android.common.models.CompanySettings;
import com.belrodor.android.common.models.Currency;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.PremiumDialog;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.common.models.User;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.costs.models.PaymentCategory;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.models.importCalendar;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;
import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Schema version 31. The constructor passes the same number to SQLiteOpenHelper, and the last
	 * onUpgrade step takes a version-30 file to this layout, so raising it means adding a matching
	 * case at the end of the second switch in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 31;

	/**
	 * Database file name. getInstance overwrites it with the userId stored in the gekko
	 * preferences before the constructor runs, so each user id gets its own file. Because the
	 * field is static, the name set for one user stays in place until getInstance runs again after
	 * resetDB.
	 */
	private static String DATABASE_NAME = "ToBeChangedDependingOnUser";

	/**
	 * Old companies layout. The LEGACY_ strings here and further down describe the early schema
	 * that onCreateLegacy builds and that the version-5 upgrade step rebuilds customers and
	 * projects into.
	 */
	private static String LEGACY_CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL)";
	private static String LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	
	/**
	 * The CREATE_ strings from here on form the current schema used by onCreate. Every addX
	 * statement binds values by position, so adding or moving a column here also means changing
	 * the matching INSERT, the cursor indexes in the getters and an onUpgrade step.
	 */
	private static String CREATE_HOURS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS hours_descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))";
	private static String CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	private static String CREATE_TRIPS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS trips_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	
	/**
	 * customers has 21 columns, which matches the 21 placeholders in addCustomer and the indexes 0
	 * to 20 that every customer getter reads.
	 */
	private static String CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, contact_name TEXT, email TEXT, postal_code TEXT, address TEXT, city TEXT, country TEXT, country_name TEXT, description TEXT, radar_company TEXT, btw TEXT, phone_number TEXT, kvk TEXT, default_km_rate REAL, default_payment_term REAL, hourlyrate REAL, isarchived BOOLEAN, isCustomer BOOLEAN, isSupplier BOOLEAN)";
	
	/**
	 * last_used holds epoch milliseconds written by addProject, or NULL when the project has no
	 * last-used date.
	 */
	private static String CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, contact_name TEXT, reference TEXT, description TEXT, radar_project TEXT, hourlyrate REAL, isarchived BOOLEAN, isfavourite BOOLEAN, supplier_archived BOOLEAN, has_unassigned_hours BOOLEAN, last_used DATETIME)";
	/**
	 * hours_day_totals declares no primary key or unique constraint, so the REPLACE in
	 * addHoursDayTotal never finds a conflicting row and always appends. Old totals for a period
	 * have to be removed with deleteHoursDayTotal before new ones are written.
	 */
	private static String CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, unassignedtime INTEGER, createdby TEXT)";
	/**
	 * date and timestamp hold epoch milliseconds. addHours sets timestamp to the time of the
	 * write, not to anything taken from the Hour object.
	 */
	private static String CREATE_HOURS_TABLE = "CREATE TABLE IF NOT EXISTS hours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT, isinvoiced BOOLEAN, calendar_id TEXT, external_id TEXT)";
	/**
	 * Same columns as hours. The pending-hour getters compare timestamp with the current time to
	 * detect rows that have stayed in status 3 for too long.
	 */
	private static String CREATE_PENDINGHOURS_TABLE = "CREATE TABLE IF NOT EXISTS pendinghours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT, isinvoiced BOOLEAN, calendar_id TEXT, external_id TEXT)";

	/**
	 * Coordinates and address parts are kept as text. addTrips links each location to its trip
	 * through tripid and companyid.
	 */
	private static String CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
	/**
	 * One stored route per trip, keyed by trip id. getRoute reads column 1 of the row for a trip.
	 */
	private static String CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
	/**
	 * usedfrom and useduntil hold epoch milliseconds, and 0 stands for no date; addTransports
	 * writes 0 and getTransports leaves the Date unset when it reads 0.
	 */
	private static String CREATE_TRANSPORT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS transports (id TEXT PRIMARY KEY, companyid TEXT, userid TEXT, category TEXT, platenumber TEXT, brand TEXT, model TEXT, type TEXT, odometer REAL, usedfrom DATETIME, useduntil DATETIME, icon TEXT, isarchived BOOLEAN)";
	private static String CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";

	/**
	 * invoices has 32 columns. timestamp (index 10) holds the write time set by addInvoices, which
	 * the invoice list reader uses for its 30-minute pending check.
	 */
	private static String CREATE_INVOICES_TABLE = "CREATE TABLE IF NOT EXISTS invoices (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, customerid TEXT, invoiceNumber TEXT, date DATETIME, amount REAL, status INTEGER, localstatus INTEGER, paymentterm INTEGER, timestamp DATETIME, lineisgross BOOLEAN, pdf_file TEXT, due_date DATETIME, currency TEXT, project_reference TEXT, message TEXT, paid_up_front BOOLEAN, vat_reversed_charge BOOLEAN, uploaded BOOLEAN, correction TEXT, credited_invoice TEXT, detailed_status TEXT, error BOOLEAN, currency_total_amount REAL, subtotal_amount REAL, total_tax REAL, amount_to_be_paid REAL, retention_tax_percentage REAL, retention_tax_amount REAL, userid TEXT, has_bank_transaction BOOLEAN)";
	/**
	 * aggregated_hours holds a comma-separated list of integers, or NULL when a line has no list.
	 */
	private static String CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN, products INTEGER, aggregated_hours TEXT)";
	private static String CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";

	/**
	 * companies has 32 columns and declares no key on id, so the INSERT OR REPLACE in addCompanies
	 * appends a new row on every call; clearCompanies has to run before re-saving the same
	 * companies to keep one row per id.
	 */
	private static String CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, email TEXT, legal_form TEXT, sector TEXT, description TEXT, address TEXT, postal_code TEXT, city TEXT, kvk TEXT, btw TEXT, btw_show_on_invoice BOOLEAN, phone TEXT, default_payment_term REAL, hours_rounding_precision TEXT, default_tax_rate REAL, default_tax_rate_exempt BOOLEAN, default_tax_rate_reversed BOOLEAN, default_invoice_message TEXT, phone_number_show_on_invoice BOOLEAN, bank_name TEXT, bank_account_number TEXT, default_km_rate REAL, company_settings TEXT, website TEXT, website_show_on_invoice BOOLEAN, has_accountant BOOLEAN, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL, logo_url TEXT, country TEXT)";
	private static String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT, date_joined TEXT, display_name TEXT, initials TEXT, is_premium BOOLEAN, default_company TEXT, is_accountant BOOLEAN)";
	private static String CREATE_USER_RIGHTS_TABLE = "CREATE TABLE IF NOT EXISTS user_rights (id TEXT PRIMARY KEY, admin BOOLEAN, hours BOOLEAN, costs BOOLEAN, invoices BOOLEAN, trips BOOLEAN, banks BOOLEAN, edit_company_profile BOOLEAN, change_customers BOOLEAN, financial_details BOOLEAN, acces_company_wide_resources BOOLEAN)";
	private static String CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
	private static String CREATE_BANKTRANSACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS banktransactions (id TEXT PRIMARY KEY, date DATETIME, accountid TEXT, name TEXT, description TEXT, description_extra TEXT, reference TEXT, institution_reference TEXT, target_account TEXT, amount REAL, status TEXT, type TEXT, mutation_type TEXT, mutation_code TEXT, cost_set TEXT, invoicepayment_set TEXT, created_date TEXT)";
	private static String CREATE_BANKACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS bankaccounts (id TEXT PRIMARY KEY, companyid TEXT, name TEXT, bankcode TEXT, iban TEXT, currency TEXT, alias TEXT, bic TEXT, balance REAL, balance_date DATETIME, api_token TEXT, total_matched_transactions INTEGER, icon_url TEXT, expiry_date DATETIME)";
	/**
	 * The key is the pair (id, companyid), so one category id can exist once per company.
	 * timestamp marks the sync round that last wrote the row, which addCostCategoriesFromRemote
	 * uses to delete categories the server no longer sends.
	 */
	private static String CREATE_COST_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS cost_categories (id TEXT , companyid TEXT, displayname TEXT, icon TEXT, deductible BOOLEAN, hidden BOOLEAN, position INTEGER , timestamp DATETIME, archived BOOLEAN, isdefault BOOLEAN, ledger_category TEXT, balance_sheet BOOLEAN, PRIMARY KEY (id, companyid))";
	private static String CREATE_TRIPS_TABLE = "CREATE TABLE IF NOT EXISTS trips (id TEXT PRIMARY KEY, userid TEXT, companyid TEXT, projectid TEXT, customerid TEXT, startlocationid TEXT, endlocationid TEXT, route TEXT, tripnumber TEXT, date DATETIME, description TEXT, status INTEGER, transportcategory TEXT, type TEXT, loghours BOOLEAN, totaldistance REAL, totaltime REAL, lastupdated REAL, modified DATETIME, privatedistance REAL, endodometer REAL, carid TEXT)";
	/**
	 * receipts has 28 columns. transactionid holds a comma-joined list of transaction ids, and
	 * timestamp holds the write time used by the receipt list reader for its 30-minute upload
	 * check.
	 */
	private static String CREATE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS receipts (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, totalamount REAL, taxamount1 REAL, taxrate1 REAL, taxamount2 REAL, taxrate2 REAL, taxamount3 REAL, taxrate3 REAL, costtype TEXT, paymenttype TEXT, description TEXT, date DATETIME, exempt INTEGER, vatbybuyer INTEGER, status INTEGER, hasImage INTEGER, costnumber TEXT,timestamp DATETIME, fileURL TEXT, transactionid TEXT DEFAULT '', retention_tax_amount REAL, retention_tax_percentage REAL, supplierid TEXT, number_on_document TEXT, userid TEXT)";
	/**
	 * starttime holds epoch milliseconds. addTimers writes 14 values in this column order.
	 */
	private static String CREATE_TIMER_TABLE = "CREATE TABLE IF NOT EXISTS timers (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, projectname TEXT, customerid TEXT, customername TEXT, description TEXT, isrunning BOOLEAN, hasalarm BOOLEAN, timeelapsed INTEGER, alarmduration INTEGER, alarmtimeelapsed INTEGER, starttime DATETIME, createdby TEXT)";
	/**
	 * startdate and enddate hold epoch milliseconds. getTaxRates selects the rates whose period
	 * contains a given instant.
	 */
	private static String CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";

	private static String CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
	/**
	 * company_settings has 12 columns. addCompanySettings binds positions 1 to 8, 11 and 12.
	 */
	private static String CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN, include_mollie_payment BOOLEAN)";
	/**
	 * company_profile and product_group are INTEGER columns, so the product queries that pass ids
	 * as strings rely on SQLite converting those strings to numbers before comparing.
	 */
	private static String CREATE_PRODUCTS_TABLE = "CREATE TABLE IF NOT EXISTS products (id TEXT PRIMARY KEY, description TEXT, amount REAL, tax_rate REAL, vat_exempt BOOLEAN, company_profile INTEGER, amount_is_gross BOOLEAN, total_inc_vat REAL, archived BOOLEAN, product_group INTEGER)";
	private static String CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
	/**
	 * The key (id, country) lets the same ledger id appear once per country.
	 */
	private static String CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
	private static String CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
	/**
	 * The key (id, company_id) lets one calendar id be stored once per company.
	 */
	private static String CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";

	/* FOR DATABASE VERSION 11 */
	private static String DB11_CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, createdby TEXT)";
	/**
	 * The DBn_ strings below are table layouts as they stood at schema version n. onUpgrade
	 * creates tables from them, not from the current CREATE_ strings, so an upgraded file gets the
	 * columns that later ALTER TABLE steps expect to add.
	 */
	private static String DB15_CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";
	/**
	 * Bank list table that exists only between steps 16 and 26; step 26 drops it again.
	 */
	private static String DB16_CREATE_BANKS_TABLE = "CREATE TABLE IF NOT EXISTS banks (id TEXT PRIMARY KEY, name TEXT, connection_url TEXT, logo_path TEXT, instructions TEXT, has_api BOOLEAN, country TEXT)";
	/**
	 * Bank accounts without icon_url and expiry_date; step 26 adds those two columns.
	 */
	private static String DB16_CREATE_BANKACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS bankaccounts (id TEXT PRIMARY KEY, companyid TEXT, name TEXT, bankcode TEXT, iban TEXT, currency TEXT, alias TEXT, bic TEXT, balance REAL, balance_date DATETIME, api_token TEXT, total_matched_transactions INTEGER)";
	private static String DB16_CREATE_BANKTRANSACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS banktransactions (id TEXT PRIMARY KEY, date DATETIME, accountid TEXT, name TEXT, description TEXT, description_extra TEXT, reference TEXT, institution_reference TEXT, target_account TEXT, amount REAL, status TEXT, type TEXT, mutation_type TEXT, mutation_code TEXT, cost_set TEXT, invoicepayment_set TEXT, created_date TEXT)";

	/**
	 * Step 17 drops companies and recreates it from this string, so locally stored companies are
	 * discarded on that upgrade and come back only when they are saved again.
	 */
	private static String DB17_CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, email TEXT, legal_form TEXT, sector TEXT, description TEXT, address TEXT, postal_code TEXT, city TEXT, kvk TEXT, btw TEXT, btw_show_on_invoice BOOLEAN, phone TEXT, default_payment_term REAL, hours_rounding_precision TEXT, default_tax_rate REAL, default_tax_rate_exempt BOOLEAN, default_tax_rate_reversed BOOLEAN, default_invoice_message TEXT, phone_number_show_on_invoice BOOLEAN, bank_name TEXT, bank_account_number TEXT, default_km_rate REAL, company_settings TEXT, website TEXT, website_show_on_invoice BOOLEAN, has_accountant BOOLEAN, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL, logo_url TEXT, country TEXT)";
	private static String DB17_CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT, date_joined TEXT, display_name TEXT, initials TEXT, is_premium BOOLEAN, default_company TEXT, is_accountant BOOLEAN)";
	private static String DB17_CREATE_USER_RIGHTS_TABLE = "CREATE TABLE IF NOT EXISTS user_rights (id TEXT PRIMARY KEY, admin BOOLEAN, hours BOOLEAN, costs BOOLEAN, invoices BOOLEAN, trips BOOLEAN, banks BOOLEAN, edit_company_profile BOOLEAN, change_customers BOOLEAN, financial_details BOOLEAN, acces_company_wide_resources BOOLEAN)";
	private static String DB17_CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
	private static String DB17_CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, contact_name TEXT, email TEXT, postal_code TEXT, address TEXT, city TEXT, country TEXT, country_name TEXT, description TEXT, radar_company TEXT, btw TEXT, phone_number TEXT, kvk TEXT, default_km_rate REAL, default_payment_term REAL, hourlyrate REAL, isarchived BOOLEAN)";
	/**
	 * Projects without last_used; step 28 adds it.
	 */
	private static String DB17_CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, contact_name TEXT, reference TEXT, description TEXT, radar_project TEXT, hourlyrate REAL, isarchived BOOLEAN, isfavourite BOOLEAN, supplier_archived BOOLEAN, has_unassigned_hours BOOLEAN)";
	/**
	 * Invoices without the retention, userid and has_bank_transaction columns; steps 20, 24 and 27
	 * add them.
	 */
	private static String DB17_CREATE_INVOICES_TABLE = "CREATE TABLE IF NOT EXISTS invoices (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, customerid TEXT, invoiceNumber TEXT, date DATETIME, amount REAL, status INTEGER, localstatus INTEGER, paymentterm INTEGER, timestamp DATETIME, lineisgross BOOLEAN, pdf_file TEXT, due_date DATETIME, currency TEXT, project_reference TEXT, message TEXT, paid_up_front BOOLEAN, vat_reversed_charge BOOLEAN, uploaded BOOLEAN, correction TEXT, credited_invoice TEXT, detailed_status TEXT, error BOOLEAN, currency_total_amount REAL, subtotal_amount REAL, total_tax REAL, amount_to_be_paid REAL)";
	/**
	 * Invoice lines without product and aggregated_hours columns; steps 19 and 25 add them.
	 */
	private static String DB17_CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN)";
	private static String DB17_CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";
	private static String DB17_CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
	private static String DB17_CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN)";

	/**
	 * Step 18 drops company_settings and recreates it from this string, which adds
	 * include_mollie_payment; any settings rows stored before that step are discarded.
	 */
	private static String DB18_CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN, include_mollie_payment BOOLEAN)";
	private static String DB19_CREATE_PRODUCTS_TABLE = "CREATE TABLE IF NOT EXISTS products (id TEXT PRIMARY KEY, description TEXT, amount REAL, tax_rate REAL, vat_exempt BOOLEAN, company_profile INTEGER, amount_is_gross BOOLEAN, total_inc_vat REAL, archived BOOLEAN, product_group INTEGER)";
	private static String DB19_CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
	private static String DB22_CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
	private static String DB23_CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
	private static String DB29_CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";

    /**
     * Log tag kept for database messages.
     */
    private final static String TAG = "DBMANAGER";
    /**
     * Application context given by getInstance. It supplies string resources for the default
     * payment categories and the gekko preferences that hold the user and selected company ids.
     */
    private Context context;



    /**
     * Legacy customers layout with five columns. The version-5 upgrade step rebuilds customers
     * into it, copying the old customerid column into id.
     */
    private static String LEGACY_CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
    /**
     * Legacy projects layout. The version-5 step rebuilds projects into it, copying the old
     * projectid column into id.
     */
    private static String LEGACY_CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, customername TEXT, companyid TEXT, hourlyrate REAL, isarchived BOOLEAN)";
    private static String LEGACY_CREATE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS receipts (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, totalamount REAL, taxamount1 REAL, taxrate1 REAL, taxamount2 REAL, taxrate2 REAL, taxamount3 REAL, taxrate3 REAL, costtype TEXT, paymenttype TEXT, description TEXT, date DATETIME, exempt INTEGER, vatbybuyer INTEGER, status INTEGER, hasImage INTEGER, costnumber TEXT, timestamp DATETIME)";
    private static String LEGACY_CREATE_COST_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS cost_categories (id TEXT , companyid TEXT, displayname TEXT, icon TEXT, deductible BOOLEAN, hidden BOOLEAN, position INTEGER , timestamp DATETIME, archived BOOLEAN, isdefault BOOLEAN, PRIMARY KEY (id, companyid))";
    private static String LEGACY_CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";
    private static String LEGACY_CREATE_TIMER_TABLE = "CREATE TABLE IF NOT EXISTS timers (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, projectname TEXT, customerid TEXT, customername TEXT, description TEXT, isrunning BOOLEAN, hasalarm BOOLEAN, timeelapsed INTEGER, alarmduration INTEGER, alarmtimeelapsed INTEGER, starttime DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_HOURS_TABLE = "CREATE TABLE IF NOT EXISTS hours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_PENDINGHOURS_TABLE = "CREATE TABLE IF NOT EXISTS pendinghours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT)";
    private static String LEGACY_CREATE_HOURS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS hours_descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))";
    private static String LEGACY_CREATE_TRANSPORT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS transports (id TEXT PRIMARY KEY, companyid TEXT, userid TEXT, category TEXT, platenumber TEXT, brand TEXT, model TEXT, type TEXT, odometer REAL, usedfrom DATETIME, useduntil DATETIME, icon TEXT, isarchived BOOLEAN)";
    private static String LEGACY_CREATE_TRIPS_TABLE = "CREATE TABLE IF NOT EXISTS trips (id TEXT PRIMARY KEY, userid TEXT, companyid TEXT, projectid TEXT, customerid TEXT, startlocationid TEXT, endlocationid TEXT, route TEXT, tripnumber TEXT, date DATETIME, description TEXT, status INTEGER, transportcategory TEXT, type TEXT, loghours BOOLEAN, totaldistance REAL, totaltime REAL, lastupdated REAL, modified DATETIME, privatedistance REAL, endodometer REAL, carid TEXT)";
    private static String LEGACY_CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
    private static String LEGACY_CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
    private static String LEGACY_CREATE_TRIPS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS trips_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";

    /**
     * The one shared helper. It is null before the first getInstance call and again after resetDB.
     */
    private static MySQLiteHelper mInstance;
    /**
     * Returns the shared helper and builds it on first use. The file name must be read from the
     * preferences before the constructor runs, because SQLiteOpenHelper takes the name at
     * construction. The two seeding calls follow the assignment to mInstance because they write
     * through mInstance, and their first write opens the file, which is when SQLiteOpenHelper runs
     * onCreate or onUpgrade. Both seeds use INSERT OR REPLACE on keyed tables, so seeding again
     * after resetDB overwrites the same rows.
     */
    public static MySQLiteHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            DATABASE_NAME = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");
            mInstance = new MySQLiteHelper(context.getApplicationContext());
            mInstance.createTransportCategories();
            mInstance.createDefaultCosts();
        }
        return mInstance;
    }

    /**
     * Private so that only getInstance builds helpers. The stored context is the application
     * context that getInstance passes in.
     */
    private MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, 31);
        this.context = context;
    }
    /**
     * Closes the open database and drops the helper. The next getInstance reads userId again, so
     * after a change of user it opens that user's file.
     */
    public static void resetDB(){
        if(mInstance != null)
        {
            mInstance.close();
            mInstance = null;
        }
    }
    /**
     * Seeds the train and bike transports with companyId "". getTransports also matches companyid
     * = '' so both appear for every company, and deleteTransports only removes category 'car' so
     * they survive it. addTransports binds userId, plateNumber, brand, model and type with
     * bindString, which rejects null, so this only works while Transport gives those fields
     * non-null values.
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
        // Writes through mInstance, so this may run only after getInstance has assigned it.
        mInstance.addTransports(transports);
    }
    /**
     * Seeds four payment categories, cash, bank, credit and not paid, under companyId "default"
     * with positions 0 to 3. Their display names come from string resources in the locale active
     * when the helper is built. Because the rows are keyed by id, reseeding replaces them and
     * refreshes those names.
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
        // Writes through mInstance, so, like the transport seed, this may run only after
        // getInstance has assigned it.
        mInstance.addPaymentCategories(paymentCategories);
    }

    /**
     * Builds the old sixteen-table layout from the LEGACY_ strings on the given database.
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

    /**
     * Runs when SQLiteOpenHelper opens a file that has no schema version yet and builds every
     * current table from the CREATE_ strings. A table added here also needs a step in onUpgrade,
     * because existing installs never pass through onCreate again.
     */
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

	/**
	 * Migrates by falling through: each case holds the changes made after that version, and
	 * because no case ends in break, a file at version k runs every later case too. The first
	 * switch carries the steps for versions 1 to 5 and the second the steps from 11 to 30, so a
	 * file at version 6 to 10 changes nothing until case 11. Example: a file at version 27 runs
	 * cases 27, 28, 29 and 30 and stops at default.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d("DATABASE", "onUpgrade ! with version old " + oldVersion + " and new " + newVersion);
		switch( oldVersion ) {
			case 1:
				// This descriptions table is renamed to hours_descriptions by the version-5 step.
				database.execSQL("CREATE TABLE IF NOT EXISTS descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))");
				database.execSQL("ALTER TABLE customers ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE companies ADD COLUMN isowner BOOLEAN");
				database.execSQL("ALTER TABLE companies ADD COLUMN ispremium BOOLEAN");
				// Stored timers are discarded at this step.
				database.execSQL("DELETE FROM timers");
			// Step from version 2: hourly rates and archive flags for projects and customers.
			case 2:
				database.execSQL("ALTER TABLE projects ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE companies ADD COLUMN hourlyrate REAL");
				database.execSQL("ALTER TABLE projects ADD COLUMN isarchived BOOLEAN");
				database.execSQL("ALTER TABLE customers ADD COLUMN isarchived BOOLEAN");
			// Step from version 3: hours and pendinghours gain the write-time column.
			case 3:
				database.execSQL("ALTER TABLE hours ADD COLUMN timestamp DATETIME");
				database.execSQL("ALTER TABLE pendinghours ADD COLUMN timestamp DATETIME");
			case 4:
				// Existing rows get the current user_web_id as their createdby value. The id is
				// put into the SQL as a quoted literal by sqlEscapeString, which doubles any
				// single quotes inside it.
				database.execSQL("ALTER TABLE timers ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "")));
				database.execSQL("ALTER TABLE hours ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "")));
				database.execSQL("ALTER TABLE pendinghours ADD COLUMN createdby TEXT DEFAULT "+DatabaseUtils.sqlEscapeString(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "")));
			case 5:
				// Step from version 5: renames descriptions, rebuilds customers and projects into
				// the legacy layouts and adds the cost and trip tables.
				database.execSQL("ALTER TABLE descriptions RENAME TO hours_descriptions");

				//In order to be able to drop a column, it needs to be renamed, then created again, then the records need to be inserted back in.
				database.execSQL("ALTER TABLE customers RENAME TO customers_orig");
				database.execSQL(LEGACY_CREATE_CUSTOMERS_TABLE);
				// The old table named its key customerid; the copy moves it into the new id column
				// along with the other kept columns.
				database.execSQL("INSERT INTO customers(id, customername, companyid, hourlyrate, isarchived) SELECT customerid, customername, companyid, hourlyrate, isarchived FROM customers_orig");
				database.execSQL("DROP TABLE IF EXISTS customers_orig");

				//Same for projects table
				database.execSQL("ALTER TABLE projects RENAME TO projects_orig");
				database.execSQL(LEGACY_CREATE_PROJECTS_TABLE);
				// The old table named its key projectid; the copy moves it into the new id column.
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
        // Second chain of steps. A file from the first switch continues here at the same case
        // label and falls through to the latest step.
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
                // Creates day totals without unassignedtime; step 29 adds that column.
                database.execSQL(DB11_CREATE_HOURS_DAY_TOTALS_TABLE);
            case 12:
                // Existing hours and pending hours get a NULL isinvoiced, which the == 1 checks in
                // the getters read as not invoiced.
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
                // Tax rate table arrives at version 15, together with the company country it is
                // matched against.
                database.execSQL(DB15_CREATE_TAX_RATE_TABLE);
            /**
             * Version 16
             */
            case 16:
                database.execSQL(DB16_CREATE_BANKS_TABLE);
                database.execSQL(DB16_CREATE_BANKACCOUNTS_TABLE);
                database.execSQL(DB16_CREATE_BANKTRANSACTIONS_TABLE);
                // Existing receipts get '' as their transaction list.
                database.execSQL("ALTER TABLE receipts ADD COLUMN transactionid TEXT DEFAULT ''");
            /**
             * Version 17
             */
            case 17:
                // Step 17 drops companies, customers and projects and recreates them from the DB17
                // layouts, so the rows in those three tables are discarded until they are stored
                // again. The users, owners, rights, currencies and invoice tables are created
                // empty.
                database.execSQL(DB17_CREATE_USERS_TABLE);
                database.execSQL(DB17_CREATE_COMPANY_OWNERS_TABLE);
                database.execSQL(DB17_CREATE_USER_RIGHTS_TABLE);
                database.execSQL("DROP TABLE IF EXISTS companies");
                database.execSQL(DB17_CREATE_COMPANY_SETTINGS_TABLE);
                database.execSQL(DB17_CREATE_COMPANIES_TABLE);
                database.execSQL(DB17_CREATE_CURRENCIES_TABLE);
                database.execSQL(DB17_CREATE_INVOICES_TABLE);
                database.execSQL(DB17_CREATE_INVOICE_LINES_TABLE);
                database.execSQL(DB17_CREATE_INVOICE_PAYMENTS_TABLE);

                database.execSQL("DROP TABLE IF EXISTS customers");
                database.execSQL(DB17_CREATE_CUSTOMERS_TABLE);
                database.execSQL("DROP TABLE IF EXISTS projects");
                database.execSQL(DB17_CREATE_PROJECTS_TABLE);
            /**
             * Version 18
             */
            case 18:
                // Settings rows stored before this step are discarded along with the old table.
                database.execSQL("DROP TABLE IF EXISTS company_settings");
                database.execSQL(DB18_CREATE_COMPANY_SETTINGS_TABLE);
            /**
             * Version 19
             */
            case 19:
                database.execSQL(DB19_CREATE_PRODUCTS_TABLE);
                database.execSQL(DB19_CREATE_PRODUCTS_GROUPS_TABLE);
                // Lines stored before this step get a NULL product, which the line readers map to
                // a null product.
                database.execSQL("ALTER TABLE invoice_lines ADD COLUMN product INTEGER DEFAULT null");
            /**
             * Version 20
             */
            case 20:
                // Existing invoices get 0 for both retention values.
                database.execSQL("ALTER TABLE invoices ADD COLUMN retention_tax_percentage REAL DEFAULT 0");
                database.execSQL("ALTER TABLE invoices ADD COLUMN retention_tax_amount REAL DEFAULT 0");
            /**
             * Version 21
             */
            case 21:
                // Existing contacts become customers and not suppliers.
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
                // Ledger categories are stored per country and are linked to cost categories
                // through the new ledger_category column.
                database.execSQL(DB22_CREATE_LEDGER_CATEGORIES_TABLE);
            /**
             * Version 23
             */
            case 23:
                // Premium dialog texts are keyed by code from this version on.
                database.execSQL(DB23_CREATE_PREMIUM_DIALOGS_TABLE);
            /**
             * Version 24
             */
            case 24:
                // Existing receipts and invoices get '' as their creator.
                database.execSQL("ALTER TABLE receipts ADD COLUMN userid TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE invoices ADD COLUMN userid TEXT DEFAULT ''");
            /**
             * Version 25
             */
            case 25:
                // Existing lines get a NULL hour list, which the line readers return as a null
                // aggregatedHours.
                database.execSQL("ALTER TABLE invoice_lines ADD COLUMN aggregated_hours TEXT DEFAULT null");
            /**
             * Version 26
             */
            case 26:
                database.execSQL("ALTER TABLE bankaccounts ADD COLUMN icon_url TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE bankaccounts ADD COLUMN expiry_date DATETIME DEFAULT null");
                // The banks table from step 16 is removed here.
                database.execSQL("DROP TABLE IF EXISTS banks");
            /**
             * Version 27
             */
            case 27:
                // Existing invoices are marked as having no bank transaction.
                database.execSQL("ALTER TABLE invoices ADD COLUMN has_bank_transaction BOOLEAN DEFAULT 0");
            /**
             * Version 28
             */
            case 28:
                // Existing projects get a NULL last_used.
                database.execSQL("ALTER TABLE projects ADD COLUMN last_used DATETIME DEFAULT NULL");
            /**
             * Version 29
             */
            case 29:
                // Step 29 adds calendar links to hours and pending hours, unassigned time to day
                // totals and the calendars table.
                database.execSQL("ALTER TABLE hours ADD COLUMN calendar_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE hours ADD COLUMN external_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE pendinghours ADD COLUMN calendar_id TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE pendinghours ADD COLUMN external_id TEXT DEFAULT NULL");
                // Existing day totals get 0 unassigned time.
                database.execSQL("ALTER TABLE hours_day_totals ADD COLUMN unassignedtime INTEGER DEFAULT 0");
                // Only when a non-empty selected_company preference exists does this overwrite
                // companyid on every pending hour with that id; otherwise pending hours keep the
                // companyid they had.
                if (context.getSharedPreferences("gekko", Context.MODE_PRIVATE).contains("selected_company")
                        && !context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "").isEmpty()) {
                    database.execSQL("UPDATE pendinghours SET companyid = ?", new Object[]{context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "")});
                }
                database.execSQL(DB29_CREATE_CALENDARS_TABLE);
            /**
             * Version 30
             */
            case 30:
                // Existing cost categories get 0, so they read back with balanceSheet false.
                database.execSQL("ALTER TABLE cost_categories ADD COLUMN balance_sheet BOOLEAN DEFAULT 0");
            // Files already at the latest version, or at versions without a case, change nothing.
            default: break;
        }
	}

    /**
     * Saves companies and then their settings. Each company needs a non-null companySettings,
     * whose id links the companies row to its company_settings row; the settings are gathered
     * during the loop and written after the company transaction has committed.
     */
    public void addCompanies(ArrayList<Company> companies) {
        ArrayList<CompanySettings> companySettings = new ArrayList<CompanySettings>();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        // 32 placeholders, one per column of companies in declared order.
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO companies VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for( int i = 0; i < companies.size(); i++ ) {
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
            // Booleans are stored as 1 or 0, and every getter in this class treats only 1 as true.
            statement.bindLong(12, companies.get(i).btwShowOnInvoice ? 1 : 0);
            statement.bindString(13, companies.get(i).phone);
            // Nullable numbers are written as SQL NULL, and the getters turn NULL back into a null
            // object through isNull.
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
            // Only the settings id is stored in the company row; getCompanies reloads the settings
            // object from it.
            statement.bindString(24, companies.get(i).companySettings.id);
            statement.bindString(25, companies.get(i).website);
            statement.bindLong(26, companies.get(i).websiteShowOnInvoice ? 1 : 0);
            statement.bindLong(27, companies.get(i).hasAccountant ? 1 : 0);
            statement.bindLong(28, companies.get(i).isOwner ? 1 : 0);
            statement.bindLong(29, companies.get(i).isPremium ? 1 : 0);
            if (companies.get(i).hourlyRate == null) statement.bindNull(30);
            else statement.bindDouble(30, companies.get(i).hourlyRate);
            // A null logo URL is replaced by "" on the caller's object as well as in the row,
            // because bindString rejects null.
            if (companies.get(i).logoURL == null) companies.get(i).logoURL = "";
            statement.bindString(31, companies.get(i).logoURL);
            statement.bindString(32, companies.get(i).country);

            companySettings.add(companies.get(i).companySettings);

            // Each row is executed and its bindings cleared before the next, so no value carries
            // over from one company to the next.
            statement.execute();
            statement.clearBindings();
        }
        // The transaction only commits if every statement above ran; an exception before this line
        // leaves setTransactionSuccessful uncalled, and endTransaction then rolls back.
        database.setTransactionSuccessful();
        database.endTransaction();

        // The settings go in through a separate transaction, so the company rows are already
        // committed if this call fails.
        addCompanySettings(companySettings);
    }

    /**
     * Writes company settings rows by id. Positions 9 and 10 (bunq_me_url and include_bung_url)
     * are never bound, and SQLite treats an unbound parameter as NULL, so those two columns are
     * written as NULL.
     */
    public void addCompanySettings(ArrayList<CompanySettings> companySettings) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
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
            // Positions 11 and 12 match the indexes 10 and 11 that getCompanySettings reads back.
            statement.bindLong(11, company.defaultInvoiceIncVat ? 1 : 0);
            statement.bindLong(12, company.attachMolliePayment ? 1 : 0);

            statement.execute();
            statement.clearBindings();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Lists every stored company with owners first, since isowner DESC puts 1 before 0, then by
     * name. getCompanySettings runs a separate query for each row while this cursor is still open.
     */
    public ArrayList<Company> getCompanies() {
        ArrayList<Company> company = new ArrayList<Company>();
        SQLiteDatabase database = getWritableDatabase();
        // SELECT * keeps the declared column order, so indexes 0 to 31 below follow
        // CREATE_COMPANIES_TABLE.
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
                tempCompany.btwShowOnInvoice = cursor.getLong(11) == 1;
                tempCompany.phone = cursor.getString(12);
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
                // Column 23 holds only the settings id; the settings fields come from
                // company_settings.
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
        cursor.close();
        return company;
    }

	/**
	 * Returns one company. When no row matches, it returns a blank Company rather than null, so
	 * callers should test the returned id rather than the reference.
	 */
	public Company getCompanyforId(String id)
	{
		String query;
		String[] args = null;
		// A null id selects every company, with owners first and then by name, and the first is read.
		// A non-null id selects a single row.
		if(id==null)
			query = "SELECT * FROM companies ORDER BY isowner DESC, name ASC";
		else {
			query = "SELECT * FROM companies WHERE id = ?";
			args = new String[]{id};
		}

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, args);

		// This blank object is what callers get when no row matches.
		Company company = new Company();

		if(c.moveToFirst()){
				company = new Company();
				company.id = c.getString(0);
				company.name = c.getString(1);
				company.email = c.getString(2);
				company.legalForm = c.getString(3);
				company.sector = c.getString(4);
				company.description = c.getString(5);
				company.address = c.getString(6);
				company.postalCode = c.getString(7);
				company.city = c.getString(8);
				company.kvk = c.getString(9);
				company.btw = c.getString(10);
				company.btwShowOnInvoice = c.getLong(11) == 1;
				company.phone = c.getString(12);
				company.defaultPaymentTerm = c.isNull(13) ? null : c.getInt(13);
				company.hoursRoundingPrecision = c.getString(14);
				company.defaultTaxRate = c.isNull(15) ? null : c.getDouble(15);
				company.defaultTaxRateExempt = c.getLong(16) == 1;
				company.defaultTaxRateReversed = c.getLong(17) == 1;
				company.defaultInvoiceMessage = c.getString(18);
				company.phoneNumberShowOnInvoice = c.getLong(19) == 1;
				company.bankName = c.getString(20);
				company.bankAccountNumber = c.getString(21);
				company.defaultKmRate = c.isNull(22) ? null : c.getDouble(22);
				company.companySettings = getCompanySettings(c.getString(23));
				company.website = c.getString(24);
				company.websiteShowOnInvoice = c.getLong(25) == 1;
				company.hasAccountant =  c.getLong(26) == 1;
				company.isOwner = c.getLong(27) == 1;
				company.isPremium = c.getLong(28) == 1;
				company.hourlyRate = c.isNull(29) ? null : c.getDouble(29);
				company.logoURL = c.getString(30);
				company.country = c.getString(31);
		}
		c.close();
		return company;
	}

	/**
	 * Finds the company that owns a project by walking project, customer and company. SELECT *
	 * lists companies' columns first, so indexes 0 to 31 are the company's. If several rows match,
	 * the last one read is kept; if none match, a blank Company comes back.
	 */
	public Company getCompanyforProjectId(String projectId)
	{
		String query = "SELECT * FROM companies INNER JOIN customers ON customers.companyid = companies.id INNER JOIN projects ON projects.customerid = customers.id WHERE projects.id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{projectId});

		Company company = new Company();

		if(c.moveToFirst()){
			do{
				company = new Company();
				company.id = c.getString(0);
				company.name = c.getString(1);
				company.email = c.getString(2);
				company.legalForm = c.getString(3);
				company.sector = c.getString(4);
				company.description = c.getString(5);
				company.address = c.getString(6);
				company.postalCode = c.getString(7);
				company.city = c.getString(8);
				company.kvk = c.getString(9);
				company.btw = c.getString(10);
				company.btwShowOnInvoice = c.getLong(11) == 1;
				company.phone = c.getString(12);
				company.defaultPaymentTerm = c.isNull(13) ? null : c.getInt(13);
				company.hoursRoundingPrecision = c.getString(14);
				company.defaultTaxRate = c.isNull(15) ? null : c.getDouble(15);
				company.defaultTaxRateExempt = c.getLong(16) == 1;
				company.defaultTaxRateReversed = c.getLong(17) == 1;
				company.defaultInvoiceMessage = c.getString(18);
				company.phoneNumberShowOnInvoice = c.getLong(19) == 1;
				company.bankName = c.getString(20);
				company.bankAccountNumber = c.getString(21);
				company.defaultKmRate = c.isNull(22) ? null : c.getDouble(22);
				company.companySettings = getCompanySettings(c.getString(23));
				company.website = c.getString(24);
				company.websiteShowOnInvoice = c.getLong(25) == 1;
				company.hasAccountant = c.getLong(26) == 1;
				company.isOwner = c.getLong(27) == 1;
				company.isPremium = c.getLong(28) == 1;
				company.hourlyRate = c.isNull(29) ? null : c.getDouble(29);
				company.logoURL = c.getString(30);
				company.country = c.getString(31);
			}
			while(c.moveToNext());
		}
		c.close();
		return company;
	}

	/**
	 * Removes every companies row with that id. The linked company_settings row is left in place.
	 */
	public void deleteCompany(Company company) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM companies WHERE id = ?";
		db.execSQL(query, new Object[]{company.id});
	}

	/**
	 * A null id returns blank settings without querying. When no row matches the id, the result is
	 * also blank settings, not null.
	 */
	public CompanySettings getCompanySettings(String id)
	{
		if(id==null)
			return new CompanySettings();

		String query = "SELECT * FROM company_settings WHERE id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{id});

		CompanySettings settings = new CompanySettings();

		if(c.moveToFirst()){
			do{
				settings.id = c.getString(0);
				settings.includeSenderInCC = c.getLong(1) == 1;
				settings.includeSenderInCCQuotation = c.getLong(2) == 1;
				settings.swiftNumber = c.getString(3);
				settings.showSwiftOnInvoice = c.getLong(4) == 1;
				settings.defaultInvoiceEmailMessage = c.getString(5);
				settings.attachUblToInvoice = c.getLong(6) == 1;
				settings.company = c.getString(7);
				// Indexes 8 and 9 are skipped; 10 and 11 are the positions addCompanySettings
				// binds last.
				settings.defaultInvoiceIncVat = c.getLong(10) == 1;
				settings.attachMolliePayment = c.getLong(11) == 1;
			}
			while(c.moveToNext());
		}
		c.close();
		return settings;
	}

	/**
	 * Empties companies entirely, which is needed before addCompanies to avoid duplicate rows,
	 * since the table has no key.
	 */
	public void clearCompanies()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM companies";
		db.execSQL(query);
	}

	public void clearCompanySettings()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM company_settings";
		db.execSQL(query);
	}

	/**
	 * Inserts or replaces customers by id. String fields go through bindString and must not be
	 * null; the two nullable numbers become SQL NULL.
	 */
	public void addCustomer(ArrayList<Customer> customersList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO customers VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)");

		for(int i=0; i<customersList.size(); ++i) {

			stmt.bindString(1, customersList.get(i).id);
			stmt.bindString(2, customersList.get(i).name);
			stmt.bindString(3, customersList.get(i).companyId);
			stmt.bindString(4, customersList.get(i).contactName);
			stmt.bindString(5, customersList.get(i).email);
			stmt.bindString(6, customersList.get(i).postalCode);
			stmt.bindString(7, customersList.get(i).address);
			stmt.bindString(8, customersList.get(i).city);
			stmt.bindString(9, customersList.get(i).country);
			stmt.bindString(10, customersList.get(i).countryName);
			stmt.bindString(11, customersList.get(i).description);
			stmt.bindString(12, customersList.get(i).radarCompany);
			stmt.bindString(13, customersList.get(i).btw);
			stmt.bindString(14, customersList.get(i).phoneNumber);
			stmt.bindString(15, customersList.get(i).kvk);
			// A null default km rate is stored as NULL, and the getters read it back as null
			// through isNull.
			if(customersList.get(i).defaultKmRate==null)
			{
				stmt.bindNull(16);
			}
			else {
				stmt.bindDouble(16, customersList.get(i).defaultKmRate);
			}
			if(customersList.get(i).defaultPaymentTerm==null)
			{
				stmt.bindNull(17);
			}
			else {
				stmt.bindLong(17, customersList.get(i).defaultPaymentTerm);
			}
			stmt.bindDouble(18, customersList.get(i).hourlyRate);
			stmt.bindLong(19, customersList.get(i).isArchived ? 1 : 0);
			stmt.bindLong(20, customersList.get(i).isCustomer ? 1 : 0);
			stmt.bindLong(21, customersList.get(i).isSupplier ? 1 : 0);


			// One execute per customer; clearBindings resets every position before the next row.
			stmt.execute();
			stmt.clearBindings();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Default listing: archived is false and the other flags are null, so the query becomes
	 * companyid = ? AND isarchived = 0, ordered by name, which lists every non-archived contact of
	 * the company.
	 */
	public ArrayList<Customer> getCustomersForCompanyId(String id) {
		return getCustomersForCompanyId(id, null, null, false);
	}

	/**
	 * Turns three optional flags into extra WHERE conditions on one company's contacts, sorted by
	 * name. SQLite matches column names without regard to case, so iscustomer and issupplier find
	 * the isCustomer and isSupplier columns. The branches below pick between two ways of building
	 * the conditions.
	 */
	public ArrayList<Customer> getCustomersForCompanyId(String id, Boolean customer, Boolean supplier, Boolean archived) {

		int archivedInt = 0;
		int customerInt = 0;
		int supplierInt = 0;

		ArrayList<Customer> customerList = new ArrayList<>();

		// Each flag becomes 1 when true and 0 when false or null; the Boolean objects themselves
		// are still checked later to tell false from null.
		if(supplier!=null && supplier)
			supplierInt = 1;
		else if(supplier!=null && !supplier) {
			supplierInt = 0;
		}

		if(customer!=null && customer)
			customerInt = 1;
		else if(customer!=null && !customer)
			customerInt = 0;

		if(archived!=null && archived)
			archivedInt = 1;
		else if(archived!=null && !archived)
			archivedInt = 0;

		String query = "SELECT * FROM customers WHERE companyid = ?";

		// This branch runs when archived is false and customer and supplier are each null or
		// false, for example (false, false, false). Only isarchived = 0 is added then, so a false
		// customer or supplier flag adds no condition.
		if(customerInt==0 && supplierInt==0 && archivedInt==0 && archived!=null)
		{
			query = query + " AND isarchived = " + archivedInt;
		}
		else {
			// Otherwise each non-null customer or supplier flag adds its own condition. Example:
			// (true, null, false) gives iscustomer = 1 AND isarchived = 0.
			if(customer!=null)
				query = query + " AND iscustomer = " + customerInt;


			if(supplier!=null)
				query = query + " AND issupplier = " + supplierInt;

			// A null archived flag restricts the list to archived rows, a false one to
			// non-archived rows, and a true one adds no archive condition at all. Example: (null,
			// null, null) gives only isarchived = 1.
			if(archived==null)
				query = query + " AND isarchived = 1";
			else {
				if(!archived)
					query = query + " AND isarchived = " + archivedInt;
			}
		}

		query = query + " ORDER BY customername ASC";

		id.isEmpty();

		SQLiteDatabase db = this.getWritableDatabase();

		// Only the company id is bound; the flag values are written into the SQL text as the
		// digits 0 or 1.
		Cursor c = db.rawQuery(query, new String[]{id});
		if(c.moveToFirst()){
			do{
				Customer customer1 = new Customer();
				customer1.id = c.getString(0);
				customer1.name = c.getString(1);
				customer1.companyId = c.getString(2);
				customer1.contactName = c.getString(3);
				customer1.email = c.getString(4);
				customer1.postalCode = c.getString(5);
				customer1.address = c.getString(6);
				customer1.city = c.getString(7);
				customer1.country = c.getString(8);
				customer1.countryName = c.getString(9);
				customer1.description = c.getString(10);
				customer1.radarCompany = c.getString(11);
				customer1.btw = c.getString(12);
				customer1.phoneNumber = c.getString(13);
				customer1.kvk = c.getString(14);
				customer1.defaultKmRate = c.isNull(15) ? null : c.getDouble(15);
				customer1.defaultPaymentTerm = c.isNull(16) ? null : c.getInt(16);
				customer1.hourlyRate = c.getDouble(17);
				customer1.isArchived = c.getLong(18)==1;
				customer1.isCustomer = c.getLong(19)==1;
				customer1.isSupplier = c.getLong(20)==1;

				customerList.add(customer1);
			}
			while(c.moveToNext());
		}
		c.close();
		return customerList;
	}

	/**
	 * Looks up a customer by id and returns null when none matches. If several rows came back, the
	 * loop would keep the last one.
	 */
	public Customer getCustomerForCustomerId(String id) {
		ArrayList<Customer> customerList = new ArrayList<>();

		String query = "SELECT * FROM customers WHERE id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Customer customer1 = null;

		Cursor c = db.rawQuery(query, new String[]{id});
		if(c.moveToFirst()){
			do{
				customer1 = new Customer();
				customer1.id = c.getString(0);
				customer1.name = c.getString(1);
				customer1.companyId = c.getString(2);
				customer1.contactName = c.getString(3);
				customer1.email = c.getString(4);
				customer1.postalCode = c.getString(5);
				customer1.address = c.getString(6);
				customer1.city = c.getString(7);
				customer1.country = c.getString(8);
				customer1.countryName = c.getString(9);
				customer1.description = c.getString(10);
				customer1.radarCompany = c.getString(11);
				customer1.btw = c.getString(12);
				customer1.phoneNumber = c.getString(13);
				customer1.kvk = c.getString(14);
				customer1.defaultKmRate = c.isNull(15) ? null : c.getDouble(15);
				customer1.defaultPaymentTerm = c.isNull(16) ? null : c.getInt(16);
				customer1.hourlyRate = c.getDouble(17);
				customer1.isArchived = c.getLong(18)==1;
				customer1.isCustomer = c.getLong(19)==1;
				customer1.isSupplier = c.getLong(20)==1;

				customerList.add(customer1);
			}
			while(c.moveToNext());
		}

		c.close();

		// Stays null when the cursor had no rows.
		return customer1;
	}

	/**
	 * Finds a contact whose kvk or btw contains vatId anywhere. Example: vatId "123" becomes the
	 * pattern %123%, which matches a btw of "NL123B01". SQLite's LIKE ignores ASCII case, and any
	 * % or _ inside vatId act as wildcards. The row whose id equals the selected_company
	 * preference is excluded. The last matching row read is returned, or null when none match.
	 */
	public Customer getCustomerForVatId(String vatId) {
		ArrayList<Customer> customerList = new ArrayList<>();

		SharedPreferences sharedPref = context.getSharedPreferences("gekko", Context.MODE_PRIVATE);

		// kvk and vat and not own company
		String query = "SELECT * FROM customers WHERE (kvk LIKE ? OR btw LIKE ?) AND id != ?";
		// The pattern is bound as a parameter, so only LIKE wildcards in vatId affect matching.
		String pattern = "%" + vatId + "%";

		SQLiteDatabase db = this.getWritableDatabase();

		Customer customer1 = null;

		Cursor c = db.rawQuery(query, new String[]{pattern, pattern, sharedPref.getString("selected_company", "")});
		if(c.moveToFirst()){
			do{
				customer1 = new Customer();
				customer1.id = c.getString(0);
				customer1.name = c.getString(1);
				customer1.companyId = c.getString(2);
				customer1.contactName = c.getString(3);
				customer1.email = c.getString(4);
				customer1.postalCode = c.getString(5);
				customer1.address = c.getString(6);
				customer1.city = c.getString(7);
				customer1.country = c.getString(8);
				customer1.countryName = c.getString(9);
				customer1.description = c.getString(10);
				customer1.radarCompany = c.getString(11);
				customer1.btw = c.getString(12);
				customer1.phoneNumber = c.getString(13);
				customer1.kvk = c.getString(14);
				customer1.defaultKmRate = c.isNull(15) ? null : c.getDouble(15);
				customer1.defaultPaymentTerm = c.isNull(16) ? null : c.getInt(16);
				customer1.hourlyRate = c.getDouble(17);
				customer1.isArchived = c.getLong(18)==1;
				customer1.isCustomer = c.getLong(19)==1;
				customer1.isSupplier = c.getLong(20)==1;

				customerList.add(customer1);
			}
			while(c.moveToNext());
		}

		c.close();

		return customer1;
	}

	/**
	 * Returns the customer of a project, or null. The join lists customers' columns first, so
	 * indexes 0 to 20 are the customer's, and the first matching row is returned.
	 */
	public Customer getCustomerForProjectId(String id) {
		ArrayList<Customer> customerList = new ArrayList<>();

		String query = "SELECT * FROM customers INNER JOIN projects ON customers.id = projects.customerid WHERE projects.id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Customer customer1;

		Cursor c = db.rawQuery(query, new String[]{id});
		if(c.moveToFirst()){
			do{
				customer1 = new Customer();
				customer1.id = c.getString(0);
				customer1.name = c.getString(1);
				customer1.companyId = c.getString(2);
				customer1.contactName = c.getString(3);
				customer1.email = c.getString(4);
				customer1.postalCode = c.getString(5);
				customer1.address = c.getString(6);
				customer1.city = c.getString(7);
				customer1.country = c.getString(8);
				customer1.countryName = c.getString(9);
				customer1.description = c.getString(10);
				customer1.radarCompany = c.getString(11);
				customer1.btw = c.getString(12);
				customer1.phoneNumber = c.getString(13);
				customer1.kvk = c.getString(14);
				customer1.defaultKmRate = c.isNull(15) ? null : c.getDouble(15);
				customer1.defaultPaymentTerm = c.isNull(16) ? null : c.getInt(16);
				customer1.hourlyRate = c.getDouble(17);
				customer1.isArchived = c.getLong(18)==1;
				customer1.isCustomer = c.getLong(19)==1;
				customer1.isSupplier = c.getLong(20)==1;

				customerList.add(customer1);
			}
			while(c.moveToNext());
		}
		c.close();
		// The list holds at most one row here, since projects.id is the key and each project has
		// one customerid.
		if(!customerList.isEmpty())
			return customerList.get(0);
		else
			return null;
	}

	/**
	 * Deletes a company's contacts. deleteProjectsForCompanyId finds projects through these
	 * customer rows, so it has to run before this call, or the projects can no longer be reached
	 * by company.
	 */
	public void deleteCustomersForCompanyId(String companyId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM customers WHERE companyid = ?";
		db.execSQL(query, new Object[]{companyId});
	}

	/**
	 * Removes one customer row. Projects that point to it stay in projects.
	 */
	public void deleteCustomer(String customerId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM customers WHERE id = ?";
		db.execSQL(query, new Object[]{customerId});
	}

	public void clearCustomers() {

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM customers";
		db.execSQL(query);

	}

	/**
	 * Inserts or replaces projects by id. The string fields must be non-null for bindString;
	 * lastUsed is stored as epoch milliseconds or NULL.
	 */
	public void addProject(ArrayList<Project> projectsList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO projects VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		for(int i=0; i<projectsList.size(); ++i) {

			stmt.bindString(1, projectsList.get(i).id);
			stmt.bindString(2, projectsList.get(i).name);
			stmt.bindString(3, projectsList.get(i).customerId);
			stmt.bindString(4, projectsList.get(i).contactName);
			stmt.bindString(5, projectsList.get(i).reference);
			stmt.bindString(6, projectsList.get(i).description);
			stmt.bindString(7, projectsList.get(i).radarProject);
			stmt.bindDouble(8, projectsList.get(i).hourlyRate);
			stmt.bindLong(9, projectsList.get(i).isArchived ? 1 : 0);
			stmt.bindLong(10, projectsList.get(i).isFavourite ? 1 : 0);
			stmt.bindLong(11, projectsList.get(i).supplierArchived ? 1 : 0);
			stmt.bindLong(12, projectsList.get(i).hasUnassignedHours ? 1 : 0);
			if(projectsList.get(i).lastUsed==null)
			{
				stmt.bindNull(13);
			}
			else{
				// getTime gives milliseconds since the epoch, the unit every date column in this
				// class uses.
				stmt.bindLong(13, projectsList.get(i).lastUsed.getTime());
			}

			stmt.execute();
			stmt.clearBindings();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Lists a customer's non-archived projects sorted by name. customer must be non-null, because
	 * its id is read before querying.
	 */
	public ArrayList<Project> getProjectsForCustomer(Customer customer) {

		ArrayList<Project> projectsList = new ArrayList<>();

		String query = "SELECT * FROM projects WHERE customerid = ? AND isarchived = 0 ORDER BY projectname ASC";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{customer.id});
		if(c.moveToFirst()){
			do{
				Project project = new Project();
				project.id = c.getString(0);
				project.name = c.getString(1);
				project.customerId = c.getString(2);
				project.contactName = c.getString(3);
				project.reference = c.getString(4);
				project.description = c.getString(5);
				project.radarProject = c.getString(6);
				project.hourlyRate = c.getDouble(7);
				project.isArchived = c.getLong(8)==1;
				project.isFavourite = c.getLong(9)==1;
				project.supplierArchived = c.getLong(10)==1;
				project.hasUnassignedHours = c.getLong(11)==1;
				project.lastUsed = new Date(c.getLong(12));
				projectsList.add(project);
			}
			while(c.moveToNext());
		}
		c.close();

		return projectsList;

	}

	/**
	 * Same as getProjectsForCustomer, restricted further to rows with isFavourite = 1.
	 */
	public ArrayList<Project> getProjectsForCustomerFav(Customer customer) {

		ArrayList<Project> projectsList = new ArrayList<>();

		String query = "SELECT * FROM projects WHERE customerid = ? AND isarchived = 0 AND isFavourite = 1 ORDER BY projectname ASC";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{customer.id});
		if(c.moveToFirst()){
			do{
				Project project = new Project();
				project.id = c.getString(0);
				project.name = c.getString(1);
				project.customerId = c.getString(2);
				project.contactName = c.getString(3);
				project.reference = c.getString(4);
				project.description = c.getString(5);
				project.radarProject = c.getString(6);
				project.hourlyRate = c.getDouble(7);
				project.isArchived = c.getLong(8)==1;
				project.isFavourite = c.getLong(9)==1;
				project.supplierArchived = c.getLong(10)==1;
				project.hasUnassignedHours = c.getLong(11)==1;
				project.lastUsed = new Date(c.getLong(12));
				projectsList.add(project);
			}
			while(c.moveToNext());
		}
		c.close();

		return projectsList;

	}

	/**
	 * Returns the project with this id, or null when none is stored.
	 */
	public Project getProjectForProjectId(String id) {

		ArrayList<Project> projectsList = new ArrayList<>();

		String query = "SELECT * FROM projects WHERE id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{id});
		if(c.moveToFirst()){
			do{
				Project project = new Project();
				project.id = c.getString(0);
				project.name = c.getString(1);
				project.customerId = c.getString(2);
				project.contactName = c.getString(3);
				project.reference = c.getString(4);
				project.description = c.getString(5);
				project.radarProject = c.getString(6);
				project.hourlyRate = c.getDouble(7);
				project.isArchived = c.getLong(8)==1;

				project.isFavourite = c.getLong(9)==1;
				project.supplierArchived = c.getLong(10)==1;
				project.hasUnassignedHours = c.getLong(11)==1;
				project.lastUsed = new Date(c.getLong(12));

				projectsList.add(project);
			}
			while(c.moveToNext());
		}
		c.close();

		if(!projectsList.isEmpty())
			return projectsList.get(0);
		else
			return null;

	}

    /**
     * Deletes projects whose customer belongs to the company. Because the match goes through
     * customers, customer rows must still exist when this runs; projects without a customer row
     * are not matched.
     */
    public void deleteProjectsForCompanyId(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM projects WHERE id IN (SELECT projects.id FROM projects INNER JOIN customers ON projects.customerid = customers.id WHERE customers.companyid = ?)",
                new Object[]{companyId});
    }

    /**
     * Empties projects for every company.
     */
    public void clearProjects() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM projects");
    }


    //CostCategories
    public void addCostCategories(ArrayList<CostCategory> costCategories) {

        //Create timestamp to store with each category.
        Date timestamp = new Date();

        // Inserts new categories and overwrites existing ones by (id, companyid), replacing every
        // column including hidden and position. No other rows are deleted. The whole batch shares
        // one timestamp taken when the method starts.
        SQLiteDatabase db = this.getWritableDatabase();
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
            // A null ledger category is stored as NULL and read back as null by the category
            // getters.
            if (cat.ledgerCategory == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, cat.ledgerCategory); //ledger_category
            }
            stmt.bindLong(12, cat.balanceSheet ? 1 : 0); //balance_sheet

            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Syncs one company's categories with a server list in three phases sharing one timestamp.
     * Example: local A and B for company C hold timestamp 100, and the list [A, D] arrives at 200.
     * INSERT OR IGNORE adds D and skips A; the UPDATE rewrites A and sets its timestamp to 200;
     * the delete removes B, whose 100 is below 200. An empty list throws IndexOutOfBoundsException
     * at get(0) after both empty transactions, and the delete uses the first item's company for
     * the whole list.
     */
    public void addCostCategoriesFromRemote(ArrayList<CostCategory> costCategories) {
        //Create a timestamp to store with each category you add/update.
        //Then we can check the timestamp to check which items have been added/updated
        //during this update procedure.
        Date timestamp = new Date();

        //Insert the category with new id, if it exists this will be ignored,
        //in the next step these will be overwritten.
        SQLiteDatabase db = this.getWritableDatabase();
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
        // The UPDATE leaves hidden and position alone, so existing categories keep their local
        // values while new ones take the list's values from the insert phase.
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

        // Matches on both id and companyid, the same pair that keys the table.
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
        db.endTransaction();

        //Delete all items with the current company that have a timestamp that is older.
        //Items which weren't provided by the server will have the old timestamp.
        //Only items of this company are removed.
        db.execSQL("DELETE FROM cost_categories WHERE timestamp < " + timestamp.getTime()
                + " AND companyid = ?", new Object[]{costCategories.get(0).companyId});

    }


    /**
     * A company's non-archived categories in position order, hidden ones included. Index 7, the
     * sync timestamp, is not read.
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
                costCat.archived = cursor.getLong(8) == 1;
                costCat.isDefault = cursor.getLong(9) == 1;
                costCat.ledgerCategory = cursor.isNull(10) ? null : cursor.getString(10);
                costCat.balanceSheet = cursor.getLong(11) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return costCategories;
    }

    /**
     * Like getCostCategories, but also leaves out hidden categories.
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
                costCat.archived = cursor.getLong(8) == 1;
                costCat.isDefault = cursor.getLong(9) == 1;
                costCat.ledgerCategory = cursor.isNull(10) ? null : cursor.getString(10);
                costCat.balanceSheet = cursor.getLong(11) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return costCategories;
    }

    /**
     * Categories marked default for the company, in position order; archived and hidden rows are
     * kept.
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
                costCat.archived = cursor.getLong(8) == 1;
                costCat.isDefault = cursor.getLong(9) == 1;
                costCat.ledgerCategory = cursor.isNull(10) ? null : cursor.getString(10);
                costCat.balanceSheet = cursor.getLong(11) == 1;

                costCategories.add(costCat);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return costCategories;
    }

    /**
     * Returns the category for the id and company pair, or null. Since the pair is the key, at
     * most one row matches.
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
                costCat.archived = cursor.getLong(8) == 1;
                costCat.isDefault = cursor.getLong(9) == 1;
                costCat.ledgerCategory = cursor.isNull(10) ? null : cursor.getString(10);
                costCat.balanceSheet = cursor.getLong(11) == 1;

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
     * Removes every category of a company, whatever its timestamp.
     */
    public void deleteCategories(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM cost_categories WHERE companyid = ?", new Object[]{companyId});
    }


    //LedgerCategories
    public void addLedgerCategories(ArrayList<LedgerCategory> items) {
        //Remove the current ledger categories before storing the new ones.
        deleteLedgerCategories();

        // deleteLedgerCategories runs before, and outside, this transaction, so every country's
        // rows are gone from that point until this commit, not only the countries in items.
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
     * Ledger categories of one country sorted by id as text, so "10" comes before "9".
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

        // One write time for the whole batch goes into column 21 and is what the 30-minute upload
        // check in getReceiptsForCompany compares against.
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
            // cost.date must be non-null; it is stored as epoch milliseconds.
            stmt.bindLong(15, cost.date.getTime()); //date
            stmt.bindLong(16, cost.exempt ? 1 : 0); //exempt
            stmt.bindLong(17, cost.vatByBuyer ? 1 : 0); //vatByBuyer
            stmt.bindLong(18, cost.status); //status
            stmt.bindLong(19, cost.hasImage ? 1 : 0); //hasimage
            stmt.bindString(20, cost.costNumber); //cost number
            stmt.bindLong(21, timestamp.getTime()); //timestamp
            stmt.bindString(22, cost.fileURL); //fileurl
            // Joins the transaction ids with commas and no trailing comma. Example: ["a", "b",
            // "c"] becomes "a,b,c", and an empty list becomes "".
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
            // A null retention percentage and a null supplier id are stored as NULL; the other
            // strings must be non-null for bindString.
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
     * Convenience form with no filters.
     */
    public ArrayList<Cost> getReceiptsForCompany(String companyId, Date fromDate, Date toDate) {
        AppFilters empty = null;
        return getReceiptsForCompany(companyId, fromDate, toDate, empty);
    }

    /**
     * Lists one company's receipts, newest first. SQL filters cover the date range, creator,
     * category and the not-paid status; the complete and not-complete statuses are decided in Java
     * after each row is read. Receipts stuck in upload status are reset in the returned objects
     * only.
     */
    public ArrayList<Cost> getReceiptsForCompany(String companyId, Date fromDate, Date toDate, AppFilters filters) {
        ArrayList<Cost> items = new ArrayList<>();
        ArrayList<String> queryArgs = new ArrayList<>();
        String query = "SELECT * FROM receipts WHERE companyid = ?";
        queryArgs.add(companyId);

        // BETWEEN includes both ends. Both dates are needed for a range; if either is null, no
        // date condition is added.
        if (fromDate != null && toDate != null) {
            long fromDateLong = fromDate.getTime();
            long toDateLong = toDate.getTime();

            // The millisecond values are written into the SQL text, so only the company id and
            // filter values are bound.
            query = query.concat(" AND date BETWEEN " + fromDateLong + " AND " + toDateLong);
        }
        if (filters != null) {
            // The filter strings are tested with isEmpty, so filters.costsFilters must hold
            // non-null userId, categoryId and status.
            if (!filters.costsFilters.userId.isEmpty()){
               query = query.concat(" AND userid = ?");
               queryArgs.add(filters.costsFilters.userId);
            }

            if (!filters.costsFilters.categoryId.isEmpty()) {
                query = query.concat(" AND costtype = ?");
                queryArgs.add(filters.costsFilters.categoryId);
            }

            // Not paid is matched through the payment category id notpaid, the id
            // createDefaultCosts seeds.
            if (filters.costsFilters.status.equalsIgnoreCase("fl_costs_not_paid")) {
                query = query.concat(" AND paymenttype = 'notpaid'");
            }
        }
        // id DESC breaks ties between receipts with the same date.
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

                // Index 20, the write time, is skipped here and read only by the status check
                // below.
                cost.fileURL = cursor.getString(21);
                if (cost.fileURL == null) {
                    cost.fileURL = "";
                }

                String transactionsString = cursor.getString(22);
                // Splits the stored list back apart. "a,b" gives ["a", "b"], and an empty string
                // gives a one-element list holding "".
                cost.transactions = new ArrayList<String>(Arrays.asList(transactionsString.split(",")));
                cost.retentionTaxAmount = cursor.getDouble(23);
                cost.retentionTaxPercentage = cursor.isNull(24) ? null : cursor.getDouble(24);
                cost.supplierId = cursor.getString(25);
                cost.documentNumber = cursor.getString(26);
                cost.createdBy = cursor.getString(27);

                //Reset the status of receipts that have been uploading for more than 30 minutes.
                if (cost.status == 2) {
                    // Example: a receipt written at 10:00 and read at 10:31 is 31 minutes old,
                    // which is over 1,800,000 ms (30 × 60 × 1000), so its status drops to 0 when
                    // there is no cost number, or to 1 otherwise. The stored row keeps status 2.
                    long receiptScrapTime = cursor.getLong(20);
                    Date currentTime = new Date();
                    long difference = currentTime.getTime() - receiptScrapTime;

                    if (difference > 1800000L) {
                        if (cost.costNumber.equalsIgnoreCase("")) {
                            cost.status = 0;
                        } else {
                            cost.status = 1;
                        }
                    }
                }
                // Receipts that fail the complete or not-complete test are still read and then
                // dropped, so these two filters do not shorten the query.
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
     * Reads one receipt by id, or returns null. Unlike the list reader, it does not reset receipts
     * stuck in status 2.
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
                cost.retentionTaxPercentage = cursor.isNull(24) ? null : cursor.getDouble(24);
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

    /**
     * Deletes only status 1 receipts of the company in the inclusive date range; receipts with any
     * other status are kept. Both dates must be non-null.
     */
    public void deleteReceiptsForCompany(String companyId, Date fromDate, Date toDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM receipts WHERE companyid = ?" +
                " AND status = 1 AND date BETWEEN " + fromDate.getTime() + " AND " + toDate.getTime(),
                new Object[]{companyId});
    }

    /**
     * Removes one receipt by id whatever its status.
     */
    public void deleteReceipt(String receiptId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM receipts WHERE id = ?", new Object[]{receiptId});
    }


    //PaymentCategories
    public void addPaymentCategories(ArrayList<PaymentCategory> paymentCategories) {
        // Inserts or replaces payment categories by id. The id alone is the key, so the same id
        // saved for two companies keeps only the last write.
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

    /**
     * A company's payment categories with no ORDER BY, so the order is whatever SQLite returns;
     * callers that need the position order must sort.
     */
    public ArrayList<PaymentCategory> getPaymentCategories(String companyId) {
        ArrayList<PaymentCategory> paymentCategories = new ArrayList<PaymentCategory>();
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

    /**
     * Removes the payment categories stored under one company id.
     */
    public void deletePaymentCategories(String companyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM payment_categories WHERE companyid = ?", new Object[]{companyId});
    }

	/*
	 * Class handling SQLiteOpenHelper.
	 */
    /**
     * Costs Descriptions
     */

    public void saveCostsDescriptions(ArrayList<Cost> costs_) {

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // The key is (description, companyid). Re-saving a pair replaces the row, which gives it a
        // new, higher rowid, so it moves to the front of getCostsDescriptions.
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO costs_descriptions VALUES (?, ?)");

        for (int i = 0; i < costs_.size(); i++) {
            // Build statement
            stmt.bindString(1, costs_.get(i).description);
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
     * The 100 most recently saved descriptions of a company, newest first by rowid; column 0 is
     * the description.
     */
    public ArrayList<String> getCostsDescriptions(String companyId) {

        ArrayList<String> descriptions = new ArrayList<>();

        String query = "SELECT * FROM costs_descriptions WHERE companyid = ? ORDER BY rowid DESC LIMIT 100";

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

        // Inserts or replaces timers by id. startTime must be non-null, and every string field
        // must be non-null for bindString.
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
            stmt.bindLong(8, timers_.get(i).isRunning ? 1 : 0);
            stmt.bindLong(9, timers_.get(i).hasAlarm ? 1 : 0);
            stmt.bindLong(10, timers_.get(i).timeElapsed);
            stmt.bindLong(11, timers_.get(i).alarmDurationInSeconds);
            stmt.bindLong(12, timers_.get(i).alarmTimeElapsed);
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
     * Every stored timer across companies, in the order SQLite returns them.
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
                // Here any non-zero value counts as true, while most readers in this class require
                // exactly 1.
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
     * Removes every timer for every company.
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

        // One write time for the whole batch, stored in the timestamp column of each hour.
        Date currentDate = new Date();

        // Get the writable database
        SQLiteDatabase db = getWritableDatabase();

        // Start a transaction
        db.beginTransaction();

        // Insert each hour in the hours table
        SQLiteStatement stmtHour = db.compileStatement("INSERT OR REPLACE INTO hours VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (int i = 0; i < hours_.size(); i++) {

            // Build statement
            stmtHour.bindString(1, hours_.get(i).idi);

            // A null project or customer id, as for an unassigned hour, is stored as NULL; the
            // other strings must be non-null.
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
     * Hours of one day for the selected company, without project or filters.
     */
    public ArrayList<Hour> getHours(Date date) {
        return getHours(date, null);
    }

    /**
     * Hours of one day for one project, or for the selected company when projectId is null.
     */
    public ArrayList<Hour> getHours(Date date, String projectId) {
        return getHours(date, projectId, null);
    }

    /**
     * Returns the hours of the 24-hour window starting at date, ordered by time. Example: a date
     * at midnight with time m selects hours.date >= m and < m + 86,400,000, up to the next
     * midnight on a normal day. With no project, the query joins projects and customers to scope
     * rows to the selected company; with a project, it filters on projectid alone.
     */
    public ArrayList<Hour> getHours(Date date, String projectId, AppFilters filters) {

        // Hours
        ArrayList<Hour> hours = new ArrayList<>();

        // Query arguments
        ArrayList<String> queryArgs = new ArrayList<>();

        // Query
        String query;

        // The company comes from the selected_company preference, not from an argument.
        if (projectId == null) {
            String companyId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");

            // Build the query
            query = "SELECT * FROM hours";
            // LEFT JOIN keeps hours that have no project, whose project and customer columns are
            // then NULL, so the OR projectid is NULL conditions below can still select them.
            query = query.concat(" LEFT JOIN projects ON hours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");

            if (filters != null) { // Include filters

                if (!filters.hoursFilters.status.isEmpty()) { // Should include a filter on status

                    // The invoiced and not-invoiced filters keep only hours of non-archived
                    // projects and customers of the company, which leaves out unassigned hours.
                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 1))");
                        queryArgs.add(companyId);
                    }

                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
                        query = query.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 0))");
                        queryArgs.add(companyId);
                    }

                    // The unassigned filter selects every hour without a project, with no company
                    // condition.
                    if (filters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
                        query = query.concat(" WHERE hours.projectid is NULL");
                    }

                }
                else {
                    // Without a status filter, the company's hours on active projects are returned
                    // together with every hour that has no project; the latter match by projectid
                    // alone, not by their companyid.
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
            // For one project, the archive state of the project and customer is not checked.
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

        // The user and date conditions are appended with AND, so they depend on a WHERE clause
        // having been added above.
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

                // SELECT * with joins lists the hours columns first, so indexes 0 to 12 are the
                // hour's; index 8, the write time, is not read.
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

                hours.add(hour);

            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // Return hours
        return hours;

    }

    /**
     * Hours for invoice import, ordered by date. filters must be non-null, with non-null projectId
     * and userId strings and non-null start and end dates. With no project filter, all hours of
     * the customer's non-archived projects match; with one, only that project's hours match,
     * without archive checks. The date range is start inclusive and end exclusive.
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
            // INNER JOIN drops hours without a project, so unassigned hours never appear in an
            // import by customer.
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
                // Hours already invoiced start unselected for import; the rest start selected.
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

    /**
     * Deletes hours for one project or for all projects, either within [startDate, endDate) or
     * without date limit when either date is null. With no project and no dates, every hour in the
     * table is removed.
     */
    public void deleteHours(Date startDate, Date endDate, String projectId) {

        String query;
        Object[] args = new Object[0];

        // args stays empty unless a project id is given, matching the single placeholder in the
        // project queries.
        if (projectId != null) { // Delete hours for a specific project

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

    /**
     * Removes one hour by its idi.
     */
    public void deleteHour(Hour hour) {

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

        // One write time for the batch. The pending-hour getters compare it with the current time
        // to flag hours stuck in status 3.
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

    public ArrayList<Hour> getPendingHours(Date date) {
        return getPendingHours(date, null, null);
    }

    public ArrayList<Hour> getPendingHours(Date date, String projectId) {
        return getPendingHours(date, projectId, null);
    }

    /**
     * Same query building as getHours, run on pendinghours, with one extra step: an hour in status
     * 3 whose write time is more than 30 minutes old is returned with status 4. The stored row
     * keeps status 3.
     */
    public ArrayList<Hour> getPendingHours(Date date, String projectId, AppFilters filters) {

        // Hours
        ArrayList<Hour> hours = new ArrayList<>();

        // Query arguments
        ArrayList<String> queryArgs = new ArrayList<>();

        // Query
        String query;

        // The company comes from the selected_company preference, as in getHours.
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
                    // Example: an hour written at 14:00 and read at 14:40 is 2,400,000 ms old,
                    // more than THIRTY_MINUTES (1,800,000 ms), so it is returned with status 4.
                    long createdTime = cursor.getLong(8);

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
     * Every pending hour in the table, for all companies and dates, with the same 30-minute stuck
     * rule as getPendingHours.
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

    /**
     * Number of pending hours across all companies. COUNT(*) returns a single row, which is read
     * as text and parsed.
     */
    public int getNumberPendingHours() {

        int numberHours = 0;

        String query = "SELECT COUNT(*) FROM pendinghours";

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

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

    /**
     * Number of pending hours for one project; project must be non-null.
     */
    public int getNumberPendingHours(Project project) {

        int numberHours = 0;

        String query = "SELECT COUNT(*) FROM pendinghours WHERE projectid = ?";

        SQLiteDatabase db = getWritableDatabase();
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

    /**
     * Removes one pending hour by its idi.
     */
    public void deletePendingHour(Hour hour) {

        String query = "DELETE FROM pendinghours WHERE id = ?";

        // Get a writable database
        SQLiteDatabase db = getWritableDatabase();

        // Execute the query
        db.execSQL(query, new Object[]{hour.idi});

    }

	/**
	 * Appends one row per day total. customerid is never bound and so is stored as NULL, and a
	 * null project or company id leaves that position unbound, which also stores NULL because
	 * clearBindings resets every position between rows. aUserId must be non-null for bindString.
	 */
	public void addHoursDayTotal(ArrayList<HoursDayTotal> aDayTotals, String aProjectId, String aCompanyId, String aUserId) {
		//Open connection to write data
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		// The table has no key, so REPLACE here always appends; callers clear the period with
		// deleteHoursDayTotal first.
		SQLiteStatement preparedStatement = db.compileStatement("REPLACE INTO hours_day_totals (projectid, customerid, companyid, date, totaltime, invoicedtime, unassignedtime, createdby) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(int i = 0; i < aDayTotals.size(); i++) {						
			if(aProjectId != null) preparedStatement.bindString(1, aProjectId); // ?1 = project id
			if(aCompanyId != null) preparedStatement.bindString(3, aCompanyId); // ?3 = company id
			preparedStatement.bindLong(4, aDayTotals.get(i).date.getTime()); // ?4 = date
			preparedStatement.bindLong(5, aDayTotals.get(i).totalTime); // ?5 = total time
			preparedStatement.bindLong(6, aDayTotals.get(i).invoicedTime); // ?6 = invoiced time
			preparedStatement.bindLong(7, aDayTotals.get(i).unassignedTime); // ?7 = unassigned time
			preparedStatement.bindString(8, aUserId); // ?8 = user id
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	public ArrayList<HoursDayTotal> getMonthDayTotals(Date aStartDate, Date aEndDate, Project aProject) {
		return getMonthDayTotals(aStartDate, aEndDate, aProject, null);
	}
	
	public ArrayList<HoursDayTotal> getMonthDayTotals(Date aStartDate, Date aEndDate, Project aProject, AppFilters aFilters) {
		ArrayList<HoursDayTotal> daysWithHours = new ArrayList<HoursDayTotal>();
		// Fill array to maximum date capacity
		while(daysWithHours.size() < 31) daysWithHours.add(null);
		
		Calendar c = Calendar.getInstance();
		
		// Only columns 3 to 6 are read; the ids in columns 0 to 2 are selected but unused by the
		// loop.
		String selectQuery = "SELECT projectid, customerid, companyid, date, totaltime, invoicedtime, unassignedtime FROM hours_day_totals";
		ArrayList<String> selectArgs = new ArrayList<String>();
		
		if(aProject == null) {
			// Get daytotals for company
			selectQuery = selectQuery.concat(" WHERE companyid = ?");
			selectArgs.add(this.context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
		} else {
			// Get daytotals for specified project
			selectQuery = selectQuery.concat(" WHERE projectid = ?");
			selectArgs.add(String.valueOf(aProject.id));
		}
		
		// If filters are supplied, build query
		if(aFilters != null) {
			// if specific userid is supplied, filter on this id, otherwise get all available daytotals for company
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND createdby = ?");
				selectArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			} else {
				// Without a chosen user, only rows saved under the creator '@ALL@' match.
				selectQuery = selectQuery.concat(" AND createdby = '@ALL@'");
			}
		}
			
		// One day is added to the end, so the end date itself is included. Example: 1 March to 31
		// March selects dates from 1 March up to, but not including, 1 April.
		selectQuery = selectQuery.concat(" AND date >= " + aStartDate.getTime() + " AND date < " + (aEndDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY date ASC");
			
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	    	// Move value in place in the array
	        do {
	        	HoursDayTotal c_daytotal = new HoursDayTotal();
	        	c_daytotal.date = new Date(cursor.getLong(3));
	        	c_daytotal.totalTime = cursor.getLong(4);
	        	c_daytotal.invoicedTime = cursor.getLong(5);
	        	c_daytotal.unassignedTime = cursor.getLong(6);
	
	        	// The slot comes from the day of the month alone. Example: a total dated the 5th
	        	// goes to index 4, so a range spanning two months would put the 5th of both months
	        	// in the same slot, and the later row, by date order, wins.
	        	c.setTime(c_daytotal.date);
	            // Add daytotal at the corresponding position for the date (day), first array item of daysWithHours would hold day 1 of month
	            daysWithHours.set(c.get(Calendar.DATE) - 1, c_daytotal);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return daysWithHours;
	}
	
	/**
	 * Deletes day totals of one creator for a project, or for a company when aProjectId is null,
	 * either within [aStartDate, aEndDate) or without date limit when either date is null. A
	 * project id takes precedence, and aCompanyId is then not used.
	 */
	public void deleteHoursDayTotal(Date aStartDate, Date aEndDate, String aProjectId, String aCompanyId, String aUserId) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String query = "DELETE FROM hours_day_totals";
		String idArg;
		
		if(aProjectId != null) {
			idArg = aProjectId;
			if(aStartDate == null || aEndDate == null) {
				// Delete all daytotals for specific project and user
				query = query.concat(" WHERE projectid = ? AND createdby = ?");
			} else {
				// Delete all daytotals for specific project and user in period
				query = query.concat(" WHERE projectid = ? AND createdby = ? AND date >= " + aStartDate.getTime() + " AND date < " + aEndDate.getTime());
			}
		} else {
			idArg = aCompanyId;
			if(aStartDate == null || aEndDate == null) {
				// Delete all daytotals for specific company and user
				query = query.concat(" WHERE companyid = ? AND createdby = ?");
			} else {
				// Delete all daytotals for specific company and user in period
				query = query.concat(" WHERE companyid = ? AND createdby = ? AND date >= " + aStartDate.getTime() + " AND date < " + aEndDate.getTime());
			}
		}						
		
		// String.valueOf turns a null aUserId into the text "null", which then only matches rows
		// saved with that creator.
		db.execSQL(query, new Object[] { idArg, String.valueOf(aUserId) });
	}
	
	/**
	 * Stores descriptions keyed by (description, projectid). SQLite allows NULL in a key column
	 * that is not an INTEGER PRIMARY KEY and treats each NULL as distinct, so saving the same
	 * unassigned description twice stores two rows.
	 */
	public void saveHoursDescription(ArrayList<Hour> aHours) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO hours_descriptions VALUES (?, ?, ?)");		
		
		for(int i = 0; i < aHours.size(); i++) {								
			// bindString rejects null, so the description must be set. A missing project id (an
			// unassigned hour) or customer id is stored as NULL.
			preparedStatement.bindString(1, aHours.get(i).description); // ?1 = description
			if(aHours.get(i).projectId == null) preparedStatement.bindNull(2); // ?2 = project id
			else preparedStatement.bindString(2, aHours.get(i).projectId);
			if(aHours.get(i).customerId == null) preparedStatement.bindNull(3); // ?3 = customer id
			else preparedStatement.bindString(3, aHours.get(i).customerId);
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	/**
	 * Up to 100 distinct descriptions from the whole hours_descriptions table, taken in descending
	 * rowid order so recently saved ones come first.
	 */
	public ArrayList<String> getHoursDescriptions(String aCompanyId) {
		ArrayList<String> descriptions = new ArrayList<String>();
		
		String selectQuery = "SELECT" + " DISTINCT description FROM hours_descriptions ORDER BY rowid DESC LIMIT 100";
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	descriptions.add(cursor.getString(0));
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return descriptions;
	}
	
	public long getTotalHoursForProject(Date aStartDate, String aProjectId) {
		return getTotalHoursForProject(aStartDate, aProjectId, null);
	}
	
	/**
	 * Total time for one day, [aStartDate, aStartDate + 24 h), summed over hours and pending hours
	 * with the same project, company, status and user conditions as getHours. Example: 3600 in
	 * hours plus 1800 in pending hours gives 5400. TOTAL returns 0.0 rather than NULL when no rows
	 * match, so an empty day yields 0.
	 */
	public long getTotalHoursForProject(Date aStartDate, String aProjectId, AppFilters aFilters) {
		String selectQuery = "SELECT TOTAL(timeelapsed) FROM hours";
		ArrayList<String> selectArgs = new ArrayList<String>();
		long totalTime = 0;
		
		// With no project, the selected company's hours are scoped through the projects and
		// customers joins, as in getHours.
		if(aProjectId == null) {
			String companyid = this.context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
			
			// Get gross hours for company
			selectQuery = selectQuery.concat(" LEFT JOIN projects ON hours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");
			
			if(aFilters == null) {
				selectQuery = selectQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
				selectArgs.add(companyid);
			} else {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectQuery = selectQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 1))");
						selectArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectQuery = selectQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 0))");
						selectArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
						selectQuery = selectQuery.concat(" WHERE hours.projectid is NULL");
					}
				} else {
					selectQuery = selectQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
					selectArgs.add(companyid);
				}
			}
		} else {
			// Get gross hours for specified project
			selectQuery = selectQuery.concat(" WHERE hours.projectid = ?");
			// For a project, its hours are summed without checking archive state.
			selectArgs.add(String.valueOf(aProjectId));
			
			if(aFilters != null) {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectQuery = selectQuery.concat(" AND hours.isinvoiced = 1");
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectQuery = selectQuery.concat(" AND hours.isinvoiced = 0");
					}
				}
			}
		}
		
		if(aFilters != null) {
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND hours.createdby = ?");
				selectArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			}
		}
		
		// The fixed 24-hour window starts at the exact instant given, so it should be the start of
		// the day.
		selectQuery = selectQuery.concat(" AND hours.date >= " + aStartDate.getTime() + " AND hours.date < " + (aStartDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY hours.date ASC");
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	totalTime = cursor.getLong(0);	        	
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // The pending table gets the same conditions, and its total is added to the first.
	    String selectPendingQuery = "SELECT TOTAL(timeelapsed) FROM pendinghours";
	    ArrayList<String> selectPendingArgs = new ArrayList<String>();
		
		if(aProjectId == null) {
			String companyid = this.context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
			
			// Get gross pending hours for company
			selectPendingQuery = selectPendingQuery.concat(" LEFT JOIN projects ON pendinghours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");
			
			if(aFilters == null) {
				selectPendingQuery = selectPendingQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
				selectPendingArgs.add(companyid);
			} else {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 1))");
						selectPendingArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 0))");
						selectPendingArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE pendinghours.projectid is NULL");
					}
				} else {
					selectPendingQuery = selectPendingQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
					selectPendingArgs.add(companyid);
				}
			}
		} else {
			// Get gross pending hours for specified project
			selectPendingQuery = selectPendingQuery.concat(" WHERE pendinghours.projectid = ?");
			selectPendingArgs.add(String.valueOf(aProjectId));
			
			if(aFilters != null) {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.isinvoiced = 1");
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.isinvoiced = 0");
					}
				}
			}
		}
	    
	    if(aFilters != null) {
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.createdby = ?");
				selectPendingArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			}
		}
	    
	    selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.date >= " + aStartDate.getTime() + " AND pendinghours.date < " + (aStartDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY pendinghours.date ASC");
	    
	    cursor = db.rawQuery(selectPendingQuery, selectPendingArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	totalTime += cursor.getLong(0);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // totalTime is the sum of both totals; the units are those of the timeelapsed column.
	    return totalTime;
	}
	
	/**
	 * Inserts or replaces calendars by (id, company_id). remoteCalendarId and lastSync may be null
	 * and are stored as NULL; the other strings must be non-null.
	 */
	public void addCalendars(ArrayList<importCalendar> aCalendars) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO calendars VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		
		for(int i = 0; i < aCalendars.size(); i++) {						
			preparedStatement.bindString(1, aCalendars.get(i).id); //?1 = id
			preparedStatement.bindString(2, aCalendars.get(i).companyId); //?2 = company_id
			if(aCalendars.get(i).remoteCalendarId == null) preparedStatement.bindNull(3); // ?3 = remote calendar id
			else preparedStatement.bindString(3, aCalendars.get(i).remoteCalendarId); // ?3 = remote calendar id
			preparedStatement.bindString(4, aCalendars.get(i).description); //?4 = description
			preparedStatement.bindString(5, aCalendars.get(i).owner); // ?5 = owner
			preparedStatement.bindString(6, aCalendars.get(i).account); // ?6 = account
			// lastSync is stored as epoch milliseconds.
			if(aCalendars.get(i).lastSync == null) preparedStatement.bindNull(7); // ?7 = last sync
			else preparedStatement.bindLong(7, aCalendars.get(i).lastSync.getTime());
			preparedStatement.bindLong(8, aCalendars.get(i).hasBeenImported ? 1 : 0); // ?8 = hasBeenImported
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	/**
	 * Calendars of one company. It returns null, not an empty list, when the company has none, so
	 * callers must check for null.
	 */
	public ArrayList<importCalendar> getCalendars(String aCompanyId) {
		ArrayList<importCalendar> calendars = new ArrayList<importCalendar>();
		
		String selectQuery = "SELECT * FROM calendars where company_id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aCompanyId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	importCalendar c_calendar = new importCalendar();
	        	c_calendar.id = cursor.getString(0);
	        	c_calendar.companyId = cursor.getString(1);
	        	if(cursor.getString(2) == null) c_calendar.remoteCalendarId = null;
	        	else c_calendar.remoteCalendarId = cursor.getString(2);
	        	c_calendar.description = cursor.getString(3);
	        	c_calendar.owner = cursor.getString(4);
	        	c_calendar.account = cursor.getString(5);
	        	// A NULL last sync is detected with getString, which returns null for NULL, and
	        	// leaves lastSync null.
	        	if(cursor.getString(6) == null) c_calendar.lastSync = null;
	        	else c_calendar.lastSync = new Date(cursor.getLong(6));
	        	c_calendar.hasBeenImported = cursor.getLong(7) == 1 ? true : false;
	        	
	        	calendars.add(c_calendar);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    if(calendars.isEmpty()) return null;
	    else return calendars;
	}
	
	/**
	 * One calendar by id and company, or null when none is stored.
	 */
	public importCalendar getCalendar(String aCalendarId, String aCompanyId) {
		ArrayList<importCalendar> calendars = new ArrayList<importCalendar>();
		
		String selectQuery = "SELECT * FROM calendars WHERE id = ? AND company_id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aCalendarId), String.valueOf(aCompanyId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	importCalendar c_calendar = new importCalendar();
	        	c_calendar.id = cursor.getString(0);
	        	c_calendar.companyId = cursor.getString(1);
	        	if(cursor.getString(2) == null) c_calendar.remoteCalendarId = null;
	        	else c_calendar.remoteCalendarId = cursor.getString(2);
	        	c_calendar.description = cursor.getString(3);
	        	c_calendar.owner = cursor.getString(4);
	        	c_calendar.account = cursor.getString(5);
	        	if(cursor.getString(6) == null) c_calendar.lastSync = null;
	        	else c_calendar.lastSync = new Date(cursor.getLong(6));
	        	c_calendar.hasBeenImported = cursor.getLong(7) == 1 ? true : false;
	        	
	        	calendars.add(c_calendar);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
		
		if(calendars.isEmpty()) return null;
		else return calendars.get(0);
	}
	
	/**
	 * Deletes the calendar id for every company, since company_id is not part of the condition.
	 */
	public void deleteCalendar(String aCalendarId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM calendars WHERE id = ?", new Object[] { aCalendarId });
	}
	
	/**
	 * Saves trips, then their start and end locations, then their routes, each after the previous
	 * step's transaction has committed. startLocation and endLocation must be non-null; the
	 * caller's Location objects get the trip's id and company id set here. A route is copied into
	 * the routes table only when it is non-empty and contains no "http".
	 */
	public void addTrips(ArrayList<Trip> aTrips) {
		ArrayList<Location> locations = new ArrayList<Location>();
		Date now = new Date();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		// 22 placeholders, one per trips column in declared order.
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO trips VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(Trip t: aTrips) {
			preparedStatement.bindString(1, t.id);
			preparedStatement.bindString(2, t.userId);
			preparedStatement.bindString(3, t.companyId);
			preparedStatement.bindString(4, t.projectId);
			preparedStatement.bindString(5, t.customerId);									
			preparedStatement.bindString(6, t.startLocation.id);
			preparedStatement.bindString(7, t.endLocation.id);
			preparedStatement.bindString(8, t.route);
			preparedStatement.bindString(9, t.tripNumber);
			preparedStatement.bindLong(10, t.date.getTime());
			preparedStatement.bindString(11, t.description);
			preparedStatement.bindLong(12, t.status);
			preparedStatement.bindString(13, t.transportType);
			preparedStatement.bindString(14, t.type);
			preparedStatement.bindLong(15, t.logHours ? 1 : 0);
			preparedStatement.bindDouble(16, t.totalDistance);
			preparedStatement.bindDouble(17, t.totalTime);
			// lastupdated gets the write time; the trip readers use it for their 30-minute status
			// check.
			preparedStatement.bindLong(18, now.getTime());
			preparedStatement.bindLong(19, t.modified.getTime());
			preparedStatement.bindDouble(20, t.privateDistance);
			preparedStatement.bindDouble(21, t.endOdometer);
			preparedStatement.bindString(22, t.carId);
			
			// Assign the trip id and company id to the start and end locations
			t.startLocation.tripId = t.id;
			// The location rows carry the trip and company ids, so both locations must be distinct
			// objects per trip.
			t.startLocation.companyId = t.companyId;
			t.endLocation.tripId = t.id;
			t.endLocation.companyId = t.companyId;
			
			// add items to list of locations to insert later
			locations.add(t.startLocation);
			locations.add(t.endLocation);
			
			preparedStatement.execute();
			preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
        
        // Locations are inserted in their own transaction after the trips commit.
        addLocations(locations);
        
        for(Trip t: aTrips) {        	
        	// addRoute is given the route first and the trip id second; addRoute binds its second
        	// argument into tripid, so the trip id becomes the key.
        	if(!t.route.contains("http") && !t.route.equalsIgnoreCase("")) addRoute(t.route, t.id);
		}
	}
	
	public ArrayList<Trip> getTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate) {
		return getTripsForCompany(aCompanyId, aStartDate, aEndDate, null);
	}
	
	/**
	 * Trips of one company, newest first, and for equal dates the higher end odometer first. Dates
	 * are inclusive at both ends and apply only when both are given. Start and end locations and
	 * the route are loaded after the cursor closes, one query each per trip.
	 */
	public ArrayList<Trip> getTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate, AppFilters aFilters) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		
		String selectQuery = "SELECT * FROM trips WHERE companyid = ?";
		ArrayList<String> selectArgs = new ArrayList<String>();
		selectArgs.add(String.valueOf(aCompanyId));
		
		if(aStartDate != null && aEndDate != null) selectQuery = selectQuery.concat(" AND date BETWEEN " + aStartDate.getTime() + " AND " + aEndDate.getTime());
		
		if(aFilters != null) {
			if(!aFilters.tripsFilters.transportId.isEmpty()) {
				// bike and train are the ids of the seeded shared transports and are matched on
				// transportcategory; any other transport id is treated as a car and matched on
				// carid.
				if(aFilters.tripsFilters.transportId.equalsIgnoreCase("bike") || aFilters.tripsFilters.transportId.equalsIgnoreCase("train")) {
					selectQuery = selectQuery.concat(" AND transportcategory = ?");
				} else {
					selectQuery = selectQuery.concat(" AND carid = ?");
				}
				selectArgs.add(String.valueOf(aFilters.tripsFilters.transportId));
			}
			
			if(!aFilters.tripsFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND userid = ?");
				selectArgs.add(String.valueOf(aFilters.tripsFilters.userId));
			}
		}
		
		selectQuery = selectQuery.concat(" ORDER BY date DESC, endodometer DESC");
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	// The Trip is built from the companyid and userid columns before the other fields
	        	// are filled in.
	        	Trip c_trip = new Trip(cursor.getString(2), cursor.getString(1));
	        	c_trip.id = cursor.getString(0);
	        	c_trip.projectId = cursor.getString(3);
	        	c_trip.customerId = cursor.getString(4);
	        	c_trip.startLocation.id = cursor.getString(5);
	        	c_trip.endLocation.id = cursor.getString(6);
	        	c_trip.route = cursor.getString(7);
	        	c_trip.tripNumber = cursor.getString(8);
	        	c_trip.date = new Date(cursor.getLong(9));
	        	c_trip.description = cursor.getString(10);
	        	c_trip.status = (int) cursor.getLong(11);
	        	c_trip.transportType = cursor.getString(12);
	        	c_trip.type = cursor.getString(13);
	        	c_trip.logHours = cursor.getLong(14) == 1 ? true : false;
	        	c_trip.totalDistance = cursor.getDouble(15);
	        	c_trip.totalTime = cursor.getDouble(16);
	        	c_trip.modified = new Date(cursor.getLong(18));
	        	c_trip.privateDistance = cursor.getDouble(19);
	        	c_trip.endOdometer = cursor.getDouble(20);
	        	c_trip.carId = cursor.getString(21);
	        	
	        	// If trip status is 2 but it was stored more than 30 minutes ago, reset the status
	        	if(c_trip.status == 2) {
	        		// Example: a trip written at 9:00 and read at 9:45 is 2,700,000 ms old, over
	        		// 1,800,000 ms, so its status becomes 0 without a trip number, or 1 with one.
	        		// The stored row keeps status 2.
	        		long bookedOn = cursor.getLong(17);
	        		if(((new Date()).getTime() - bookedOn) > (1000 * 60 * 30)) {
	        			if(c_trip.tripNumber.equalsIgnoreCase("")) c_trip.status = 0;
	        			else c_trip.status = 1;
	        		}
	        	}
	        	
	        	trips.add(c_trip);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // getLocation returns null when no row has the id, so a trip can come back with a null
	    // start or end location.
	    for(Trip t: trips) {
	    	t.startLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.startLocation.id);
	    	t.endLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.endLocation.id);
	    	// The route from the trips row is replaced by getRoute's value, which is "" when the
	    	// routes table has no row for the trip.
	    	t.route = getRoute(t.id);
	    }
	    
	    return trips;
	}
	
	/**
	 * One trip by id, with locations and route loaded, or null when none is stored. It applies the
	 * same 30-minute status reset as the list reader.
	 */
	public Trip getTrip(String aTripId) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		
		String selectQuery = "SELECT * FROM trips WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aTripId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	Trip c_trip = new Trip(cursor.getString(2), cursor.getString(1));
	        	c_trip.id = cursor.getString(0);
	        	c_trip.projectId = cursor.getString(3);
	        	c_trip.customerId = cursor.getString(4);
	        	c_trip.startLocation.id = cursor.getString(5);
	        	c_trip.endLocation.id = cursor.getString(6);
	        	c_trip.route = cursor.getString(7);
	        	c_trip.tripNumber = cursor.getString(8);
	        	c_trip.date = new Date(cursor.getLong(9));
	        	c_trip.description = cursor.getString(10);
	        	c_trip.status = (int) cursor.getLong(11);
	        	c_trip.transportType = cursor.getString(12);
	        	c_trip.type = cursor.getString(13);
	        	c_trip.logHours = cursor.getLong(14) == 1 ? true : false;
	        	c_trip.totalDistance = cursor.getDouble(15);
	        	c_trip.totalTime = cursor.getDouble(16);
	        	c_trip.modified = new Date(cursor.getLong(18));
	        	c_trip.privateDistance = cursor.getDouble(19);
	        	c_trip.endOdometer = cursor.getDouble(20);
	        	c_trip.carId = cursor.getString(21);
	        	
	        	// If trip status is 2 but it was stored more than 30 minutes ago, reset the status
	        	if(c_trip.status == 2) {
	        		long bookedOn = cursor.getLong(17);
	        		if(((new Date()).getTime() - bookedOn) > (1000 * 60 * 30)) {
	        			if(c_trip.tripNumber.equalsIgnoreCase("")) c_trip.status = 0;
	        			else c_trip.status = 1;
	        		}
	        	}
	        	
	        	trips.add(c_trip);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    if(trips.isEmpty()) return null;
		else {
			Trip t = trips.get(0);
			t.startLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.startLocation.id);
	    	t.endLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.endLocation.id);
	    	t.route = getRoute(t.id);
			return t;
		}
	}
	
	/**
	 * Deletes only status 1 trips of the company in the inclusive date range; their locations and
	 * routes stay. Both dates must be non-null.
	 */
	public void deleteTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM trips WHERE companyid = ? AND status = 1 AND date BETWEEN " + aStartDate.getTime() + " AND " + aEndDate.getTime(), new Object[] { aCompanyId });
	}
	
	/**
	 * Removes the trip row only; its locations and route stay in their tables.
	 */
	public void deleteTrip(String aTripId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM trips WHERE id = ?", new Object[] { String.valueOf(aTripId) });
	}

    /**
     * save all the locations for a trip
     */
    public void addLocations(ArrayList<Location> locations) {
        // Inserts or replaces locations by id in one transaction. Every field is bound with
        // bindString, so all twelve must be non-null.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO locations VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Traversing through all the locations
        for (Location location : locations) {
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
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get location
     */
    public Location getLocation(String id) {
        // Returns the first location with the id, or null.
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
            return null;
        } else {
            return locations.get(0);
        }
    }

    /**
     * Delete location
     */
    public void deleteLocation(String id) {
        // Removes one location by id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM locations WHERE id = ?", new Object[]{String.valueOf(id)});
    }

    /**
     * save a route for a trip
     */
    public void addRoute(String tripId, String route) {
        // The arguments are bound crosswise: route goes to position 1, the tripid column, and
        // tripId to position 2, the route column. addTrips passes (route, trip id), so the trip id
        // ends up as the key.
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
        // Returns the stored route of a trip, or "" when the table has none.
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
        // Removes the route row of one trip.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM routes WHERE tripid = ?", new Object[]{String.valueOf(tripId)});
    }

    /**
     * save transports/cars
     */
    public void addTransports(ArrayList<Transport> transports) {
        // Inserts or replaces transports by id. A null usedFrom or usedTo is stored as 0, which
        // the readers take to mean no date, so a real date at the epoch instant would also read
        // back as unset.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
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
        // Transports of the company plus the shared ones stored with companyid '', such as the
        // seeded train and bike, leaving out archived ones and sorted by id. With onlyCars set,
        // only category 'car' is returned.
        ArrayList<Transport> cars = new ArrayList<Transport>();
        // Select All Query
        String selectQuery = "SELECT * FROM transports WHERE (companyid = ? OR companyid = '') AND isarchived = 0 ORDER BY id ASC";
        if (onlyCars) {
            selectQuery = "SELECT * FROM transports WHERE (companyid = ? OR companyid = '') AND category = 'car' AND isarchived = 0 ORDER BY id ASC";
        }
        SQLiteDatabase db = this.getWritableDatabase();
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
                // 0 is the stored marker for no date, so the Date field stays unset.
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
        // One transport by id, or null when none is stored.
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

        if (transports.isEmpty())
            return null;
        else
            return transports.get(0);
    }

    /**
     * Delete car transports
     */
    public void deleteTransports() {
        // Removes every car for every company; the shared train and bike rows stay.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM transports WHERE category = 'car'");

    }

    /**
     * save trips descriptions in a separate table
     */
    public void saveTripsDescriptions(ArrayList<Trip> list) {
        // Stores trip descriptions keyed by (description, companyid); re-saving one gives it a new
        // rowid, which moves it to the front of getTripsDescriptions.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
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
        // Column 0 is the description; the newest 100 come first by rowid.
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
        // Saves invoices, then replaces their lines. The lines are gathered during the loop; after
        // the invoice transaction commits, each invoice's stored lines are deleted and the
        // gathered lines inserted, so lines missing from the new data disappear. date and dueDate
        // must be non-null, and every string field must be non-null for bindString.
        ArrayList<InvoiceLine> lines = new ArrayList<InvoiceLine>();

        Date nowDate = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO invoices" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Traversing through all invoices
        for (Invoice invoice : invoices) {
            statement.bindString(1, invoice.id);
            statement.bindString(2, invoice.companyId);
            statement.bindString(3, invoice.projectId);
            statement.bindString(4, invoice.customerId);
            statement.bindString(5, invoice.invoiceNumber);
            statement.bindLong(6, invoice.date.getTime());
            statement.bindDouble(7, invoice.totalAmount);
            statement.bindLong(8, invoice.status);
            statement.bindLong(9, invoice.localStatus);
            statement.bindLong(10, invoice.paymentTerm);
            // The write time goes into column 11; the list reader uses it to decide when a pending
            // local status has lasted too long.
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
            // Positions 21 and 22 receive credited_invoice and correction, and the readers take
            // the same two fields back from indexes 20 and 21, so values return to the fields they
            // came from.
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
            // invoiceLines must be non-null for every invoice.
            lines.addAll(invoice.invoiceLines);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // remove all the invoice lines from the db for these invoices
        for (Invoice i : invoices) {
            // Each invoice's lines are deleted in a separate statement outside any transaction,
            // before the new lines are written.
            deleteInvoiceLinesForInvoice(i.id);
        }
        addInvoiceLines(lines);
    }

    /**
     * Get invoices without filters
     */
    public ArrayList<Invoice> getInvoicesForCompany(String companyId, Date dateFrom, Date dateTo) {
        // Convenience form with no filters.
        return getInvoicesForCompany(companyId, dateFrom, dateTo, null);
    }

    /**
     * Get invoices
     */
    public ArrayList<Invoice> getInvoicesForCompany(String companyId, Date dateFrom, Date dateTo, AppFilters appFilters) {
        // Invoices of one company, newest first, then by invoice number descending. Dates are
        // inclusive at both ends and apply only when both are given. Status filters map draft to
        // 0, sent to 1 and paid to 2, and hiddeDraftInvoices excludes status 0. Lines are loaded
        // afterwards with one query per invoice.
        ArrayList<Invoice> invoices = new ArrayList<Invoice>();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // Select All Query
        String selectQuery = "SELECT * FROM invoices WHERE companyid = ?";
        selectionArgs.add(String.valueOf(companyId));
        if (dateFrom != null && dateTo != null) {
            selectQuery = selectQuery.concat(" AND date BETWEEN " + dateFrom.getTime() + " AND " + dateTo.getTime());
        }
        if (appFilters != null) {
            // appFilters.invoicesFilters must hold non-null userId and status strings.
            if (!appFilters.invoicesFilters.userId.isEmpty()) {
                selectQuery = selectQuery.concat(" AND userid = ?");
                selectionArgs.add(appFilters.invoicesFilters.userId);
            }
            if (!appFilters.invoicesFilters.status.isEmpty()) {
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
            // This can combine with a status filter; sent or paid already leave drafts out.
            if (appFilters.banksFilters.hiddeDraftInvoices) {
                selectQuery = selectQuery.concat(" AND status != 0");
            }
        }
        // invoiceNumber is text, so equal dates are ordered by comparing the number strings.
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
                invoice.status = (int) cursor.getLong(7);
                invoice.localStatus = (int) cursor.getLong(8);
                invoice.paymentTerm = (int) cursor.getLong(9);
                // Index 10, the write time, is read only by the local status check below.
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
                    // Example: an invoice written at 12:00 and read at 12:45 has diff 2,700,000
                    // ms, over 1,800,000 ms, so it is returned with localStatus 2. The stored row
                    // keeps 1.
                    long diff = nowDate.getTime() - cursor.getLong(10); // Calculate the time difference between now and the saved Date
                    if (diff > (1 * 60 * 1000 * 30)) {
                        invoice.localStatus = 2;
                    }
                }
                // Adding invoice to list
                invoices.add(invoice);
            } while (cursor.moveToNext());
        }
        cursor.close();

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
        // One invoice by id with its lines, or null. Unlike the list reader, it does not turn an
        // old localStatus 1 into 2.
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
        // Deletes only invoices with localstatus 0 in the inclusive date range; invoices with any
        // other local status are kept, and the lines of deleted invoices stay in invoice_lines.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM invoices WHERE companyid = ? AND localstatus = 0 AND date BETWEEN " + dateFrom.getTime() + " AND " + dateTo.getTime(), new Object[]{companyId});
    }

    /**
     * delete invoice
     */
    public void deleteInvoice(String id) {
        // Removes the invoice row only; its lines and payments stay in their tables.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM invoices WHERE id = ?", new Object[]{String.valueOf(id)});
    }

    /**
     * Save invoice lines
     */
    public void addInvoiceLines(ArrayList<InvoiceLine> lines) {
        // Inserts or replaces lines by id. A null product is stored as NULL, and aggregatedHours
        // is stored as a comma-separated string or NULL.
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
            if (line.product == null) statement.bindNull(8);
            else statement.bindLong(8, line.product);
            if (line.aggregatedHours == null) {
                statement.bindNull(9);
            } else {
                // store the hours as a comma separated list
                StringBuilder sb = new StringBuilder();
                // Joins the hour ids without a trailing comma. Example: [3, 7, 12] becomes
                // "3,7,12". An empty list becomes "", which the readers turn back into an empty
                // list, not null.
                int elementNbr = 0;
                Iterator<Integer> hoursIterator = line.aggregatedHours.iterator();
                while (hoursIterator.hasNext()) {
                    Integer item = hoursIterator.next();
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
        // All lines of one invoice, in the order SQLite returns them.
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
                line.product = cursor.isNull(7) ? null : cursor.getInt(7);
                if (cursor.isNull(8)) {
                    line.aggregatedHours = null;
                } else {
                    String storedHours = cursor.getString(8);
                    List<String> hourPieces = new ArrayList<String>(
                            Arrays.asList(storedHours.split(",")));
                    // create a new list where they will be converted to integers
                    ArrayList<Integer> hours = new ArrayList<Integer>();
                    Iterator<String> hourPiecesIterator = hourPieces.iterator();
                    while (hourPiecesIterator.hasNext()) {
                        String hour = hourPiecesIterator.next();
                        // Empty pieces are skipped, so "" gives an empty list. Any other piece
                        // that is not an integer makes Integer.parseInt throw
                        // NumberFormatException.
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

	/**
	 * One line by id, or null when none is stored.
	 */
	public InvoiceLine getInvoiceLine( String invoiceLineId) {

        ArrayList<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();

		String query = "SELECT * FROM invoice_lines WHERE id = ?";				

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(invoiceLineId) });	

		// Looping through all rows and adding to list		
		if (cursor.moveToFirst()) {

			do {
								
				InvoiceLine invoiceLine = new InvoiceLine();
				invoiceLine.id = cursor.getString(0);
				invoiceLine.invoiceId = cursor.getString(1);
				invoiceLine.amount = cursor.getDouble(2);
				invoiceLine.taxRate = cursor.getDouble(3);
				invoiceLine.multiplier = cursor.getDouble(4);
				invoiceLine.description  = cursor.getString(5);
				invoiceLine.vatExempt = (cursor.getLong(6) == 1) ? true : false;
								
				if(cursor.isNull(7)) invoiceLine.product = null;
				else invoiceLine.product = cursor.getInt(7);
				
				if(cursor.isNull(8)) invoiceLine.aggregatedHours = null;
				else{
								
					String aggregatedHoursString = cursor.getString(8);
					
					// The column holds comma-separated integers, so "3,7,12" becomes [3, 7, 12].
					// Empty pieces are skipped. Any other piece that is not an integer makes
					// Integer.parseInt throw NumberFormatException, and nothing in this method
					// catches it.
					ArrayList<String> aggregatedHoursStringArray = new ArrayList<String>(Arrays.asList(aggregatedHoursString.split(",")));					
					ArrayList<Integer> aggregatedHoursIntArray = new ArrayList<Integer>();
					
					for (String b : aggregatedHoursStringArray) if (!b.isEmpty()) aggregatedHoursIntArray.add( Integer.parseInt(b));					
					invoiceLine.aggregatedHours = aggregatedHoursIntArray;
				}			
								
				invoiceLines.add(invoiceLine);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		 // return invoice line
		if(invoiceLines.isEmpty()) return null;		
        return invoiceLines.get(0);
	}

	/**
	 * Removes every line of one invoice; addInvoices calls it before writing the new lines.
	 */
	public void deleteInvoiceLinesForInvoice(String invoiceId) {
		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM invoice_lines WHERE invoiceid = ?", new Object[]{ String.valueOf(invoiceId) });
		
	}
	/**
	 * Removes one line by id.
	 */
	public void deleteInvoiceLine(String invoiceLineId) {
		
		String query = "DELETE FROM invoice_lines WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(invoiceLineId) });
	}
	
	// *** Invoice Payments Table *** //
	
	public void addInvoicePayments(ArrayList<InvoicePayment> invoicePayments) {
		
		Date date = new Date();	        
		// Inserts or replaces payments by id. amount and transactionId may be null and are stored
		// as NULL; paymentDate must be non-null.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO invoice_payments VALUES (?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(InvoicePayment invoicePayment : invoicePayments) {

						
			stmt.bindString(1, invoicePayment.id);			
			if(invoicePayment.amount == null) stmt.bindNull(2);
			else stmt.bindDouble(2, invoicePayment.amount);			
			stmt.bindString(3, invoicePayment.invoiceId);
			stmt.bindLong(4, invoicePayment.paymentDate.getTime());
			stmt.bindString(5, invoicePayment.paymentType);
			stmt.bindString(6, invoicePayment.getPaymentTypeDisplay);			 
			if(invoicePayment.transactionId == null) stmt.bindNull(7);
			else stmt.bindString(7, invoicePayment.transactionId);			
			stmt.bindString(8, invoicePayment.description);
						
			stmt.execute();
			stmt.clearBindings();
		}
			
	    db.setTransactionSuccessful();
	    db.endTransaction();
	}
	
	/**
	 * One payment by id, or null when none is stored.
	 */
	public InvoicePayment getInvoicePayment( String invoicePaymentId) {
		
        List<InvoicePayment> invoicePayments = new ArrayList<InvoicePayment>();

		String query = "SELECT * FROM invoice_payments WHERE id = ?";				

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(invoicePaymentId) });	

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
								
				InvoicePayment payment = new InvoicePayment();

				payment.id = cursor.getString(0);								
				if(cursor.isNull(1)) payment.amount = null;
				else payment.amount = cursor.getDouble(1);				
				payment.invoiceId = cursor.getString(2);
				payment.paymentDate = new Date(cursor.getLong(3));
				payment.paymentType = cursor.getString(4);
				payment.getPaymentTypeDisplay = cursor.getString(5);				
				if(cursor.isNull(6)) payment.transactionId = null;
				else payment.transactionId = cursor.getString(6);				
				payment.description = cursor.getString(7);
								
				invoicePayments.add(payment);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		 // Return payment
		if(invoicePayments.isEmpty()) return null;		
        return invoicePayments.get(0);
	}

	/**
	 * All payments of one invoice, in the order SQLite returns them.
	 */
	public ArrayList<InvoicePayment> getInvoicePayments(String invoiceId) {
		
        ArrayList<InvoicePayment> invoicePayments = new ArrayList<InvoicePayment>();

		String query = "SELECT * FROM invoice_payments WHERE invoiceid = ?";				

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(invoiceId) });	

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
								
				InvoicePayment payment = new InvoicePayment();

				payment.id = cursor.getString(0);								
				if(cursor.isNull(1)) payment.amount = null;
				else payment.amount = cursor.getDouble(1);				
				payment.invoiceId = cursor.getString(2);
				payment.paymentDate = new Date(cursor.getLong(3));
				payment.paymentType = cursor.getString(4);
				payment.getPaymentTypeDisplay = cursor.getString(5);				
				if(cursor.isNull(6)) payment.transactionId = null;
				else payment.transactionId = cursor.getString(6);				
				payment.description = cursor.getString(7);
								
				invoicePayments.add(payment);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
        return invoicePayments;
	}	
	
	/**
	 * Removes one payment by id.
	 */
	public void deleteInvoicePayment(String invoicePaymentId) {
		
		String query = "DELETE FROM invoice_payments WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(invoicePaymentId) });
	}
	
	/**
	 * Removes every payment for every invoice.
	 */
	public void deleteInvoicePayments() {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM invoice_payments");
		
	}
	
	// *** Currencies Table *** //
	
	public void addCurrencies( ArrayList<Currency> currencies) {	
		
		// Inserts or replaces currencies keyed by code.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO currencies VALUES (?, ?, ?)");

		for(int i=0; i<currencies.size(); i++) {
			
			stmt.bindString(1, currencies.get(i).code);
			stmt.bindString(2, currencies.get(i).name);				
			stmt.bindString(3, currencies.get(i).symbol);
						
			stmt.execute();
			stmt.clearBindings();
		}
			
	    db.setTransactionSuccessful();
	    db.endTransaction();
	}
	
	/**
	 * The currency with the code, or null when none is stored.
	 */
	public Currency getCurrency( String code) {
		
        List<Currency> currencies = new ArrayList<Currency>();
	        
		String query = "SELECT * FROM currencies WHERE code = ?";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(code) });
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				Currency currency = new Currency();
				
				currency.code = cursor.getString(0);
				currency.name = cursor.getString(1);
				currency.symbol = cursor.getString(2);
								
				currencies.add(currency);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		 // Return null if no currencies found
		if(currencies.isEmpty()) return null;
		
        // return currency
        return currencies.get(0);
	}
	
	/**
	 * Every stored currency, in the order SQLite returns them.
	 */
	public ArrayList<Currency> getCurrencies() {
	
        ArrayList<Currency> currencies = new ArrayList<Currency>();
	        
		String query = "SELECT * FROM currencies";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				Currency currency = new Currency();
				
				currency.code = cursor.getString(0);
				currency.name = cursor.getString(1);
				currency.symbol = cursor.getString(2);
								
				currencies.add(currency);
				
			} while (cursor.moveToNext());
		}

		cursor.close();
		
        return currencies;
	}	
	
	/**
	 * Empties the currencies table.
	 */
	public void deleteCurrencies() {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM currencies");		
	}
	
	// *** Products Table *** //
	
	public void addProduct(ArrayList<Product> products ) {
		

		// Inserts or replaces products by id. A null group is stored as NULL; company_profile and
		// group are written as integers.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO products VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		for(int i=0; i<products.size(); i++) {

			stmt.bindString(1, products.get(i).id);
			stmt.bindString(2, products.get(i).description);				
			stmt.bindDouble(3, products.get(i).amount);	
			stmt.bindDouble(4, products.get(i).tax_rate);
			stmt.bindLong(5, (products.get(i).vat_exempt) ? 1 : 0);
			stmt.bindLong(6, products.get(i).company_profile);
			stmt.bindLong(7, (products.get(i).amount_is_gross) ? 1 : 0);
			stmt.bindDouble(8, products.get(i).total_inc_vat);
			stmt.bindLong(9, (products.get(i).archived) ? 1 : 0);
			if(products.get(i).group == null) stmt.bindNull(10);
			else stmt.bindLong(10, products.get(i).group);
			
			stmt.execute();
			stmt.clearBindings();
		}
			
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Non-archived products of one company sorted by description. The id is passed as a string,
	 * and SQLite converts it to a number before comparing it with the INTEGER company_profile
	 * column.
	 */
	public ArrayList<Product> getProductsForCompanyId(String companyId) {		
		       
        ArrayList<Product> products = new ArrayList<Product>();
	        
		String queryString = "SELECT * FROM products WHERE company_profile = ?" + " AND archived = 0" + " ORDER BY description ASC";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(queryString, new String[]{ String.valueOf(companyId) });
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				Product product = new Product();
				
				product.id = cursor.getString(0);
				product.description = cursor.getString(1);
				product.amount = cursor.getDouble(2); 
				product.tax_rate = cursor.getDouble(3);
				product.vat_exempt = (cursor.getLong(4) == 1) ? true : false;
				product.company_profile = cursor.getInt(5);
				product.amount_is_gross = (cursor.getLong(6) == 1) ? true : false;
				product.total_inc_vat = cursor.getDouble(7);
				product.archived = (cursor.getLong(8) == 1) ? true : false;
				
				if(cursor.isNull(9)) product.group = null;
				else product.group = cursor.getInt(9);
												
				products.add(product);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
        return products;
	}
	
	/**
	 * Products of a group, or, when productGroupId is null, products of the company that have no
	 * group. showArchived true returns archived products only, false non-archived only, and null
	 * both. With a group id, the company argument is not part of the query.
	 */
	public ArrayList<Product> getProductsForProductGroup(String productGroupId, String companyProfile, Boolean showArchived ) {

		ArrayList<Product> products = new ArrayList<Product>();
		
		String queryString = new String();
		
		String[] queryArgs;
		
		if(productGroupId == null) {
			queryString = "SELECT * FROM products WHERE product_group IS NULL AND company_profile = ?";
			queryArgs = new String[]{ String.valueOf(companyProfile) };
		} else {
			queryString = "SELECT * FROM products WHERE product_group = ?";
			queryArgs = new String[]{ String.valueOf(productGroupId) };
		}
		
		// A null showArchived adds no archive condition.
		if(showArchived != null) {
			if(showArchived) queryString = queryString.concat(" AND archived = 1");
			else queryString = queryString.concat(" AND archived = 0");
		}
		
		queryString = queryString.concat(" ORDER BY description ASC");
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(queryString, queryArgs);
        
		if (cursor.moveToFirst()) {
			
			do {
								
				Product product = new Product();
				
				product.id = cursor.getString(0);
				product.description = cursor.getString(1);
				product.amount = cursor.getDouble(2); 
				product.tax_rate = cursor.getDouble(3);
				product.vat_exempt = (cursor.getLong(4) == 1) ? true : false;
				product.company_profile = cursor.getInt(5);
				product.amount_is_gross = (cursor.getLong(6) == 1) ? true : false;
				product.total_inc_vat = cursor.getDouble(7);
				product.archived = (cursor.getLong(8) == 1) ? true : false;
				
				if(cursor.isNull(9)) product.group = null;
				else product.group = cursor.getInt(9);
												
				products.add(product);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
        return products;
	}
	
	/**
	 * One product by id, or null when none is stored.
	 */
	public Product getProductForProductId( String productId) {  
		
        List<Product> products = new ArrayList<Product>();
	        
		String query = "SELECT * FROM products WHERE id = ?";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(productId) });
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				Product product = new Product();
				
				product.id = cursor.getString(0);
				product.description = cursor.getString(1);
				product.amount = cursor.getDouble(2); 
				product.tax_rate = cursor.getDouble(3);
				product.vat_exempt = (cursor.getLong(4) == 1) ? true : false;
				product.company_profile = cursor.getInt(5);
				product.amount_is_gross = (cursor.getLong(6) == 1) ? true : false;
				product.total_inc_vat = cursor.getDouble(7);
				product.archived = (cursor.getLong(8) == 1) ? true : false;
				
				if(cursor.isNull(9)) product.group = null;
				else product.group = cursor.getInt(9);
				
				products.add(product);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		// return null if no products found
		if(products.isEmpty()) return null;
		
        // return product
        return products.get(0);
	}
		
	/**
	 * Removes one product by id.
	 */
	public void deleteProduct(String productId) {
		
		String query = "DELETE FROM products WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(productId) });
	}
	
	/**
	 * Removes every product whose company_profile equals the given id.
	 */
	public void deleteProductsForCompanyId(String companyId) {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM products WHERE company_profile = ?", new Object[]{ String.valueOf(companyId) });		
	}	
	
	// *** Products Groups Table *** //
	
	public void addProductGroup(ArrayList<ProductGroup> productGroups ) {
		
		// Inserts or replaces product groups by id.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO products_groups VALUES (?, ?, ?)");
		
		for(int i=0; i<productGroups.size(); i++) {

			stmt.bindString(1, productGroups.get(i).id);
			stmt.bindString(2, productGroups.get(i).name);				
			stmt.bindLong(3, productGroups.get(i).company_profile);
			
			stmt.execute();
			stmt.clearBindings();
		}
			
		db.setTransactionSuccessful();
		db.endTransaction();

	}
	
	/**
	 * A company's product groups sorted by name.
	 */
	public ArrayList<ProductGroup> getProductsGroupsForCompanyId(String companyId) {
		       
        ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
	        
		String queryString = "SELECT * FROM products_groups WHERE company_profile = ?" + " ORDER BY name ASC";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(queryString, new String[]{ String.valueOf(companyId) });
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				ProductGroup productGroup = new ProductGroup();
				
				productGroup.id = cursor.getString(0);
				productGroup.name = cursor.getString(1);
				productGroup.company_profile = cursor.getInt(2);
												
				productGroups.add(productGroup);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
        return productGroups;
	}
	
	/**
	 * One group by id, or null when none is stored.
	 */
	public ProductGroup getProductGroupForProductGroupId( String productGroupId) { 
		
        List<ProductGroup> productGroups = new ArrayList<ProductGroup>();
	        
		String query = "SELECT * FROM products_groups WHERE id = ?";				
		
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(productGroupId) });
        
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			
			do {
								
				ProductGroup productGroup = new ProductGroup();
				
				productGroup.id = cursor.getString(0);
				productGroup.name = cursor.getString(1);
				productGroup.company_profile = cursor.getInt(2);
				
				productGroups.add(productGroup);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		 // Return null if no productGroups found
		if(productGroups.isEmpty()) return null;
		
        // Return productGroup
        return productGroups.get(0);
	}
	
	/**
	 * Removes the group row only; products keep its id in product_group.
	 */
	public void deleteProductGroup(String productGroupId) {
		
		String query = "DELETE FROM products_groups WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(productGroupId) });
	}
	
	/**
	 * Removes every group whose company_profile equals the given id.
	 */
	public void deleteProductsGroupsForCompanyId(String companyId) {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM products_groups WHERE company_profile = ?", new Object[]{ String.valueOf(companyId) });		
	}
	
	// *** Bank Transactions Table *** //
	
	public void addBankTransactions( ArrayList<BankTransaction> bankTransactions) {
		
		// Inserts or replaces bank transactions by id. The linked cost and invoice-payment id
		// lists are stored as comma-joined strings; date, both lists and every string field must
		// be non-null.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO banktransactions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		for(BankTransaction bankTransaction : bankTransactions) {		
			
			stmt.bindString(1, bankTransaction.id);			
			stmt.bindLong(2, bankTransaction.date.getTime());			
			stmt.bindString(3, bankTransaction.account);
			stmt.bindString(4, bankTransaction.name);
			stmt.bindString(5, bankTransaction.description);
			stmt.bindString(6, bankTransaction.description_extra);
			stmt.bindString(7, bankTransaction.reference);
			stmt.bindString(8, bankTransaction.institution_reference);
			stmt.bindString(9, bankTransaction.target_account);
			stmt.bindDouble(10, bankTransaction.amount);
			stmt.bindString(11, bankTransaction.status);
			stmt.bindString(12, bankTransaction.type);
			stmt.bindString(13, bankTransaction.mutation_type);
			stmt.bindString(14, bankTransaction.mutation_code);
			
			// Example: a cost_set of ["c1", "c2"] becomes "c1,c2", and an empty set becomes "",
			// which reads back as a one-element list holding "".
			int counter = 0;
			StringBuilder stringBuilder = new StringBuilder();
			for( String b : bankTransaction.cost_set  ){
				
				counter++;
				if(counter != bankTransaction.cost_set.size()) { 
					
					stringBuilder.append(b);
					stringBuilder.append(",");
				} else stringBuilder.append(b);
						
			}
			stmt.bindString(15, stringBuilder.toString());
			
			counter = 0;
			stringBuilder = new StringBuilder();
			
			for( String b : bankTransaction.invoicepayment_set  ){
				
				counter++;
				if(counter != bankTransaction.invoicepayment_set.size()) { 
					
					stringBuilder.append(b);
					stringBuilder.append(",");
				} else stringBuilder.append(b);
			}
			stmt.bindString(16, stringBuilder.toString());			
			stmt.bindString(17, bankTransaction.created);
			
			stmt.execute();
			stmt.clearBindings();
		}
			
		db.setTransactionSuccessful();
		db.endTransaction();
		
	}	
	
	/**
	 * Transactions of one account, newest first, with duplicate dates ordered by created_date.
	 * limit counts pages of 25 and each call returns all pages so far: limit 3 returns up to 75
	 * rows. A null account returns an empty list.
	 */
	public ArrayList<BankTransaction> getBankTransactions(BankAccount bankAccount, AppFilters filters, int limit)  {
		    
        final ArrayList<BankTransaction> bankTransactions = new ArrayList<BankTransaction>();

		if(bankAccount != null) {
			
			String queryString = "SELECT * FROM banktransactions WHERE accountId = ?"; 
			
			// filters must be non-null whenever an account is given.
			if(filters.banksFilters.onlyUnassigned) queryString = queryString.concat( " AND status = 'unassigned'" );
			
			// Exactly one of showPositive and showNegative set adds a sign condition; both set or
			// neither adds none. Zero amounts pass either condition.
			if(!filters.banksFilters.showPositive && filters.banksFilters.showNegative ) queryString = queryString.concat( " AND amount <= 0");
			else if(filters.banksFilters.showPositive && !filters.banksFilters.showNegative ) queryString = queryString.concat( " AND amount >= 0");
									
			queryString = queryString.concat(" ORDER BY date DESC, created_date DESC LIMIT " + 25*limit );
			
			SQLiteDatabase db = this.getWritableDatabase();		        
	        Cursor cursor = db.rawQuery(queryString, new String[]{ String.valueOf(bankAccount.id) });
	        	        
			if (cursor.moveToFirst()) {
								
				do {									
					BankTransaction bankTransaction = new BankTransaction();
									
					bankTransaction.id = cursor.getString(0);
					bankTransaction.date = new Date(cursor.getLong(1));
					bankTransaction.account =cursor.getString(2);  // bankaccount
					bankTransaction.name = cursor.getString(3);
					bankTransaction.description = cursor.getString(4);
					bankTransaction.description_extra = cursor.getString(5);
					bankTransaction.reference = cursor.getString(6);
					bankTransaction.institution_reference = cursor.getString(7);
					bankTransaction.target_account = cursor.getString(8);
					bankTransaction.amount = cursor.getDouble(9);
					bankTransaction.status = cursor.getString(10);
					bankTransaction.type = cursor.getString(11);
					bankTransaction.mutation_type = cursor.getString(12);
					bankTransaction.mutation_code = cursor.getString(13);
									
					String costSetString = cursor.getString(14);					
					// The stored list is split back on commas.
					ArrayList<String> costSetStringArray = new ArrayList<String>(Arrays.asList(costSetString.split(",")));				
					bankTransaction.cost_set = costSetStringArray;						   
									
					String invoicePaymentSetString = cursor.getString(15);
					ArrayList<String> invoicePaymentSetStringArray = new ArrayList<String>(Arrays.asList(invoicePaymentSetString.split(",")));
					bankTransaction.invoicepayment_set = invoicePaymentSetStringArray;
									
					bankTransaction.created = cursor.getString(16);
									
					bankTransactions.add(bankTransaction); 
										
				} while (cursor.moveToNext());
									
			} 
							
			cursor.close();
			
		}
		
		Log.d("PAGINATION","DB return page: " + limit);
		
        return bankTransactions;
	}

	/**
	 * One transaction by id, or null when the id is null or no row matches.
	 */
	public BankTransaction getBankTransaction( String bankTransactionId )  {
		
        final ArrayList<BankTransaction> bankTransactions = new ArrayList<BankTransaction>();
        
		if(bankTransactionId != null) {  
			
			String queryString = "SELECT * FROM banktransactions WHERE id = ?";
									 								
			SQLiteDatabase db = this.getWritableDatabase();		        
	        Cursor cursor = db.rawQuery(queryString, new String[]{ String.valueOf(bankTransactionId) });
	        	        
			if (cursor.moveToFirst()) {
								
				do {									
					BankTransaction bankTransaction = new BankTransaction();
									
					bankTransaction.id = cursor.getString(0);
					bankTransaction.date = new Date(cursor.getLong(1));
					bankTransaction.account =cursor.getString(2);  // bankaccount
					bankTransaction.name = cursor.getString(3);
					bankTransaction.description = cursor.getString(4);
					bankTransaction.description_extra = cursor.getString(5);
					bankTransaction.reference = cursor.getString(6);
					bankTransaction.institution_reference = cursor.getString(7);
					bankTransaction.target_account = cursor.getString(8);
					bankTransaction.amount = cursor.getDouble(9);
					bankTransaction.status = cursor.getString(10);
					bankTransaction.type = cursor.getString(11);
					bankTransaction.mutation_type = cursor.getString(12);
					bankTransaction.mutation_code = cursor.getString(13);
									
					String costSetString = cursor.getString(14);					
					ArrayList<String> costSetStringArray = new ArrayList<String>(Arrays.asList(costSetString.split(",")));				
					bankTransaction.cost_set = costSetStringArray;						   
									
					String invoicePaymentSetString = cursor.getString(15);
					ArrayList<String> invoicePaymentSetStringArray = new ArrayList<String>(Arrays.asList(invoicePaymentSetString.split(",")));
					bankTransaction.invoicepayment_set = invoicePaymentSetStringArray;
									
					bankTransaction.created = cursor.getString(16);
									
					bankTransactions.add(bankTransaction); 
										
				} while (cursor.moveToNext());
									
			} 
							
			cursor.close();
			
		}
		
		// return null if no transaction found
		if(bankTransactions.size() > 0) return bankTransactions.get(0);
		else return null; 
	}	

	/**
	 * bankAccount must be non-null; only its id is used.
	 */
	public void deleteBankTransactions(BankAccount bankAccount){ deleteBankTransactions(bankAccount.id); }
	
	/**
	 * Removes every transaction of the account.
	 */
	public void deleteBankTransactions(String bankAccountId) {		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM banktransactions WHERE accountId = ?", new Object[]{ String.valueOf(bankAccountId) });
	}

    // Bank Accounts
    public void addBankAccounts(ArrayList<BankAccount> bankAccounts)
    {
        // Inserts or replaces bank accounts by id. balance_date must be non-null; a null
        // credential or expiry date is stored as NULL.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO bankaccounts VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for(BankAccount bankAccount : bankAccounts) {
            stmt.bindString(1, bankAccount.id);
            stmt.bindString(2, bankAccount.company_profile);
            stmt.bindString(3, bankAccount.name);
            stmt.bindString(4, bankAccount.bank_code);
            stmt.bindString(5, bankAccount.iban);
            stmt.bindString(6, bankAccount.currency);
            stmt.bindString(7, bankAccount.alias);
            stmt.bindString(8, bankAccount.bic);
            stmt.bindDouble(9, bankAccount.balance);
            stmt.bindLong(10, bankAccount.balance_date.getTime());
            // The credential is stored as text and read back with Integer.valueOf.
            if(bankAccount.tink_credential != null) {
                stmt.bindString(11, bankAccount.tink_credential.toString());
            }
            else {
                stmt.bindNull(11);
            }
            stmt.bindLong(12, bankAccount.total_matched_transactions);
            stmt.bindString(13, bankAccount.icon_url);
            if(bankAccount.expiry_date != null) {
                stmt.bindLong(14, bankAccount.expiry_date.getTime());
            }
            else {
                stmt.bindNull(14);
            }
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A company's accounts, most recent balance date first.
     */
    public ArrayList<BankAccount> getBankAccounts(String company_id)
    {
        ArrayList<BankAccount> bankAccounts = new ArrayList<>();
        String query = "SELECT * FROM bankaccounts WHERE companyId = ? ORDER BY balance_date DESC";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(company_id)});
        if(cursor.moveToFirst()) {
            do {
                BankAccount bankAccount = new BankAccount();
                bankAccount.id = cursor.getString(0);
                bankAccount.company_profile = cursor.getString(1);
                bankAccount.name = cursor.getString(2);
                bankAccount.bank_code = cursor.getString(3);
                bankAccount.iban = cursor.getString(4);
                bankAccount.currency = cursor.getString(5);
                bankAccount.alias = cursor.getString(6);
                bankAccount.bic = cursor.getString(7);
                bankAccount.balance = cursor.getDouble(8);
                bankAccount.balance_date = new Date(cursor.getLong(9));
                if(!cursor.isNull(10)) {
                    // The stored text must hold an integer, or Integer.valueOf throws
                    // NumberFormatException.
                    bankAccount.tink_credential = Integer.valueOf(cursor.getString(10));
                }
                bankAccount.total_matched_transactions = cursor.getInt(11);
                bankAccount.icon_url = cursor.getString(12);
                if(!cursor.isNull(13)) {
                    bankAccount.expiry_date = new Date(cursor.getLong(13));
                }
                bankAccounts.add(bankAccount);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return bankAccounts;
    }

    /**
     * One account by id, or null when none is stored.
     */
    public BankAccount getBankAccount(String bank_account_id)
    {
        ArrayList<BankAccount> bankAccounts = new ArrayList<>();
        String query = "SELECT * FROM bankaccounts WHERE id = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(bank_account_id)});
        if(cursor.moveToFirst()) {
            do {
                BankAccount bankAccount = new BankAccount();
                bankAccount.id = cursor.getString(0);
                bankAccount.company_profile = cursor.getString(1);
                bankAccount.name = cursor.getString(2);
                bankAccount.bank_code = cursor.getString(3);
                bankAccount.iban = cursor.getString(4);
                bankAccount.currency = cursor.getString(5);
                bankAccount.alias = cursor.getString(6);
                bankAccount.bic = cursor.getString(7);
                bankAccount.balance = cursor.getDouble(8);
                bankAccount.balance_date = new Date(cursor.getLong(9));
                if(!cursor.isNull(10)) {
                    bankAccount.tink_credential = Integer.valueOf(cursor.getString(10));
                }
                bankAccount.total_matched_transactions = cursor.getInt(11);
                bankAccount.icon_url = cursor.getString(12);
                if(!cursor.isNull(13)) {
                    bankAccount.expiry_date = new Date(cursor.getLong(13));
                }
                bankAccounts.add(bankAccount);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(!bankAccounts.isEmpty()) {
            return bankAccounts.get(0);
        }
        return null;
    }

    /**
     * Removes every account of the company; their transactions stay in banktransactions.
     */
    public void deleteBankAccounts(String company_id)
    {
        String query = "DELETE FROM bankaccounts WHERE companyId = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{company_id});
    }

    /**
     * Removes one account by id.
     */
    public void deleteBankAccount(String id)
    {
        String query = "DELETE FROM bankaccounts WHERE id = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{id});
    }
    // End bank accounts

    // Premium dialogs
    public void addPremiumDialogs(ArrayList<PremiumDialog> premiumDialogs)
    {
        // Inserts or replaces premium dialog texts keyed by code.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO premium_dialogs VALUES (?, ?)");
        for(int i = 0; i < premiumDialogs.size(); i++) {
            stmt.bindString(1, premiumDialogs.get(i).code);
            stmt.bindString(2, premiumDialogs.get(i).content);
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Because code is the key, the returned list holds at most one dialog.
     */
    public ArrayList<PremiumDialog> getPremiumDialogs(String code)
    {
        ArrayList<PremiumDialog> premiumDialogs = new ArrayList<>();
        String query = "SELECT * FROM premium_dialogs WHERE code = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(code)});
        if(cursor.moveToFirst()) {
            do {
                PremiumDialog premiumDialog = new PremiumDialog();
                premiumDialog.code = cursor.getString(0);
                premiumDialog.content = cursor.getString(1);
                premiumDialogs.add(premiumDialog);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return premiumDialogs;
    }

    /**
     * The dialog with the code, or null when none is stored.
     */
    public PremiumDialog getPremiumDialog(String code)
    {
        ArrayList<PremiumDialog> premiumDialogs = new ArrayList<>();
        String query = "SELECT * FROM premium_dialogs WHERE code = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(code)});
        if(cursor.moveToFirst()) {
            do {
                PremiumDialog premiumDialog = new PremiumDialog();
                premiumDialog.code = cursor.getString(0);
                premiumDialog.content = cursor.getString(1);
                premiumDialogs.add(premiumDialog);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(premiumDialogs.size() > 0) {
            return premiumDialogs.get(0);
        }
        return null;
    }

    /**
     * Removes one dialog by code.
     */
    public void deletePremiumDialog(String code)
    {
        String query = "DELETE FROM premium_dialogs WHERE code = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{code});
    }

    /**
     * Empties the premium_dialogs table.
     */
    public void deletePremiumDialogs()
    {
        String query = "DELETE FROM premium_dialogs";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }
    // End premium dialogs

    // Tax rates
    public void addTaxRates(ArrayList<TaxRate> taxRates)
    {
        // Replaces the whole tax rate table. The delete runs before, and outside, the insert
        // transaction. startDate and endDate must be non-null.
        this.deleteTaxRates();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO tax_rates VALUES (?, ?, ?, ?, ?, ?)");
        for(TaxRate taxRate : taxRates) {
            stmt.bindString(1, taxRate.id);
            stmt.bindString(2, taxRate.country);
            stmt.bindDouble(3, taxRate.taxRate);
            stmt.bindLong(4, taxRate.startDate.getTime());
            stmt.bindLong(5, taxRate.endDate.getTime());
            // A null type leaves position 6 unbound, which stores NULL.
            if(taxRate.type != null)
                stmt.bindString(6, taxRate.type);
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteTaxRates()
    {
        String query = "DELETE FROM tax_rates";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Rates of a country whose period contains the given instant, highest rate first.
     */
    public ArrayList<TaxRate> getTaxRates(String country, Date date)
    {
        ArrayList<TaxRate> taxRates = new ArrayList<>();
        String query = "SELECT * FROM tax_rates WHERE (country = ? AND startdate <= ? AND enddate >= ?) ORDER BY taxrate DESC";
        SQLiteDatabase db = getWritableDatabase();
        // The instant is passed as text; the date columns have numeric affinity, so SQLite
        // converts the text to a number before comparing.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(country), String.valueOf(date.getTime()), String.valueOf(date.getTime())});
        if(cursor.moveToFirst()) {
            do {
                TaxRate taxRate = new TaxRate();
                taxRate.id = cursor.getString(0);
                taxRate.country = cursor.getString(1);
                taxRate.taxRate = cursor.getDouble(2);
                taxRate.startDate = new Date(cursor.getLong(3));
                taxRate.endDate = new Date(cursor.getLong(4));
                taxRate.type = cursor.getString(5);
                taxRates.add(taxRate);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return taxRates;
    }
    // End tax rates

    // Users, company owners and user rights
    public void deleteUsers()
    {
        // Empties the users table.
        String query = "DELETE FROM users";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Inserts or replaces users by id. A null default company is stored as NULL; the other string
     * fields must be non-null.
     */
    public void addUsers(ArrayList<User> users)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO users VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        for(User user : users) {
            stmt.bindString(1, user.id);
            stmt.bindString(2, user.email);
            stmt.bindString(3, user.date_joined);
            stmt.bindString(4, user.display_name);
            stmt.bindString(5, user.initials);
            stmt.bindLong(6, user.is_premium ? 1 : 0);
            // is_accountant goes to position 7 and default_company to position 8, and the user
            // readers take them back from indexes 6 and 7, so each value returns to the field it
            // came from.
            stmt.bindLong(7, user.is_accountant ? 1: 0);
            if(user.default_company == null) {
                stmt.bindNull(8);
            }
            else {
                stmt.bindString(8, user.default_company);
            }
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * One user by id, or null when none is stored.
     */
    public User getUser(String id)
    {
        ArrayList<User> users = new ArrayList<>();
        String query = "SELECT * FROM users WHERE id = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if(cursor.moveToFirst()) {
            do {
                User user = new User();
                user.id = cursor.getString(0);
                user.email = cursor.getString(1);
                user.date_joined = cursor.getString(2);
                user.display_name = cursor.getString(3);
                user.initials = cursor.getString(4);
                user.is_premium = cursor.getLong(5) == 1;
                user.is_accountant = cursor.getLong(6) == 1;
                user.default_company = cursor.getString(7);
                users.add(user);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(!users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    /**
     * Every stored user, in the order SQLite returns them.
     */
    public ArrayList<User> getUsers()
    {
        ArrayList<User> users = new ArrayList<>();
        String query = "SELECT * FROM users";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            do {
                User user = new User();
                user.id = cursor.getString(0);
                user.email = cursor.getString(1);
                user.date_joined = cursor.getString(2);
                user.display_name = cursor.getString(3);
                user.initials = cursor.getString(4);
                user.is_premium = cursor.getLong(5) == 1;
                user.is_accountant = cursor.getLong(6) == 1;
                user.default_company = cursor.getString(7);
                users.add(user);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return users;
    }

    /**
     * Users linked to a company through company_owners. The join lists users' columns first, so
     * indexes 0 to 7 are the user's. A user appears once for each owner row linking them to the
     * company.
     */
    public ArrayList<User> getUsersForCompanyId(String companyId)
    {
        ArrayList<User> users = new ArrayList<>();
        String query = "SELECT * FROM users INNER JOIN company_owners ON users.id = company_owners.user WHERE company_owners.company_profile = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(companyId)});
        if(cursor.moveToFirst()) {
            do {
                User user = new User();
                user.id = cursor.getString(0);
                user.email = cursor.getString(1);
                user.date_joined = cursor.getString(2);
                user.display_name = cursor.getString(3);
                user.initials = cursor.getString(4);
                user.is_premium = cursor.getLong(5) == 1;
                user.is_accountant = cursor.getLong(6) == 1;
                user.default_company = cursor.getString(7);
                users.add(user);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return users;
    }

    /**
     * Empties the user_rights table.
     */
    public void deleteUserRights()
    {
        String query = "DELETE FROM user_rights";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Inserts or replaces rights rows by id, storing each flag as 1 or 0.
     */
    public void addUserRights(ArrayList<UserRights> userRights)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO user_rights VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for(UserRights rights : userRights) {
            stmt.bindString(1, rights.id);
            stmt.bindLong(2, rights.admin ? 1 : 0);
            stmt.bindLong(3, rights.hours ? 1 : 0);
            stmt.bindLong(4, rights.costs ? 1 : 0);
            stmt.bindLong(5, rights.invoices ? 1 : 0);
            stmt.bindLong(6, rights.trips ? 1 : 0);
            stmt.bindLong(7, rights.banks ? 1 : 0);
            stmt.bindLong(8, rights.edit_company_profile ? 1 : 0);
            stmt.bindLong(9, rights.change_customers ? 1 : 0);
            stmt.bindLong(10, rights.financial_details ? 1 : 0);
            stmt.bindLong(11, rights.access_company_wide_resources ? 1 : 0);
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empties the company_owners table.
     */
    public void deleteCompanyOwners()
    {
        String query = "DELETE FROM company_owners";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Inserts or replaces owner rows by id, then saves their rights after the commit. Each owner
     * needs non-null rights, whose id links the two rows.
     */
    public void addCompanyOwners(ArrayList<CompanyOwners> companyOwners)
    {
        ArrayList<UserRights> userRights = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO company_owners VALUES (?, ?, ?, ?, ?)");
        for(CompanyOwners owner : companyOwners) {
            stmt.bindString(1, owner.id);
            stmt.bindString(2, owner.user);
            stmt.bindString(3, owner.company_profile);
            stmt.bindLong(4, owner.is_active ? 1 : 0);
            stmt.bindString(5, owner.rights.id);
            stmt.execute();
            stmt.clearBindings();
            userRights.add(owner.rights);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The rights are written in their own transaction after the owners commit.
        addUserRights(userRights);
    }

    /**
     * Whether the user's membership in the company is active. It returns null, not false, when no
     * owner row exists, so unboxing the result without a check throws NullPointerException.
     */
    public Boolean isCompanyActiveForUserId(String user_id, String company_id)
    {
        ArrayList<CompanyOwners> companyOwnerses = new ArrayList<>();
        String query = "SELECT * FROM company_owners WHERE user = ? AND company_profile = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user_id), String.valueOf(company_id)});
        if(cursor.moveToFirst()) {
            do {
                CompanyOwners companyOwners = new CompanyOwners();
                companyOwners.is_active = cursor.getLong(3) == 1;
                companyOwnerses.add(companyOwners);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(!companyOwnerses.isEmpty()) {
            return companyOwnerses.get(0).is_active;
        }
        return null;
    }

    /**
     * The owner row for a user and company with its rights loaded, or null when none is stored.
     */
    public CompanyOwners getCompanyOwners(String user_id, String company_id)
    {
        ArrayList<CompanyOwners> companyOwnerses = new ArrayList<>();
        String query = "SELECT * FROM company_owners WHERE user = ? AND company_profile = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user_id), String.valueOf(company_id)});
        if(cursor.moveToFirst()) {
            do {
                CompanyOwners companyOwners = new CompanyOwners();
                companyOwners.id = cursor.getString(0);
                companyOwners.user = cursor.getString(1);
                companyOwners.company_profile = cursor.getString(2);
                companyOwners.is_active = cursor.getLong(3) == 1;
                // The rights are looked up by user and company through getUserRights, not by the
                // user_rights id read from this row.
                companyOwners.rights = getUserRights(companyOwners.user, companyOwners.company_profile);
                companyOwnerses.add(companyOwners);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(!companyOwnerses.isEmpty()) {
            return companyOwnerses.get(0);
        }
        return null;
    }

    /**
     * Rights of a user in a company, found by joining company_owners on its user_rights id. The
     * join lists user_rights columns first, so indexes 0 to 10 are the rights. The first matching
     * row is returned, or null when none match.
     */
    public UserRights getUserRights(String user_id, String company_id)
    {
        ArrayList<UserRights> userRightses = new ArrayList<>();
        String query = "SELECT * FROM user_rights INNER JOIN company_owners ON user_rights.id = company_owners.user_rights WHERE company_owners.user = ? AND company_owners.company_profile = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(user_id), String.valueOf(company_id)});
        if(cursor.moveToFirst()) {
            do {
                UserRights userRights = new UserRights();
                userRights.id = cursor.getString(0);
                userRights.admin = cursor.getLong(1) == 1;
                userRights.hours = cursor.getLong(2) == 1;
                userRights.costs = cursor.getLong(3) == 1;
                userRights.invoices = cursor.getLong(4) == 1;
                userRights.trips = cursor.getLong(5) == 1;
                userRights.banks = cursor.getLong(6) == 1;
                userRights.edit_company_profile = cursor.getLong(7) == 1;
                userRights.change_customers = cursor.getLong(8) == 1;
                userRights.financial_details = cursor.getLong(9) == 1;
                userRights.access_company_wide_resources = cursor.getLong(10) == 1;
                userRightses.add(userRights);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        if(!userRightses.isEmpty()) {
            return userRightses.get(0);
        }
        return null;
    }
    // End users, company owners and user rights

}
