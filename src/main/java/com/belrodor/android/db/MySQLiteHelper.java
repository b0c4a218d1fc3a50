package com.belrodor.android.db;

import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper needs a version of at least 1. A stored version below the one it is given
	 * counts as an upgrade; one above it counts as a downgrade, which throws by default. So this
	 * number may only grow.
	 */
	private static final int DATABASE_VERSION = 31;

	/**
	 * This is static and not final, so a reassignment affects every later read of it by any
	 * instance of this class.
	 */
	private static String DATABASE_NAME = "ToBeChangedDependingOnUser";

	/**
	 * This table has no primary key, so several rows may share one id. It has fewer columns than
	 * CREATE_COMPANIES_TABLE, and both statements use IF NOT EXISTS, so running the newer one over
	 * a table made by this one adds none of the missing columns.
	 */
	private static String LEGACY_CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL)";
	/**
	 * This is the same text as CREATE_COSTS_DESCRIPTIONS_TABLE.
	 */
	private static String LEGACY_CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	
	/**
	 * The key is (description, projectid) and leaves out customerid. A row with the same
	 * description and project as an existing row conflicts even when its customerid differs.
	 */
	private static String CREATE_HOURS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS hours_descriptions (description TEXT , projectid TEXT, customerid TEXT, PRIMARY KEY (description, projectid))";
	private static String CREATE_COSTS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS costs_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	private static String CREATE_TRIPS_DESCRIPTIONS_TABLE = "CREATE TABLE IF NOT EXISTS trips_descriptions (description TEXT , companyid TEXT, PRIMARY KEY (description, companyid))";
	
	/**
	 * Every statement here uses IF NOT EXISTS, so it never alters a table that already exists. New
	 * columns reach old installs only through ALTER TABLE or a drop and recreate. In SQLite a TEXT
	 * PRIMARY KEY on a rowid table does not imply NOT NULL, so rows with a NULL id are accepted.
	 */
	private static String CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, contact_name TEXT, email TEXT, postal_code TEXT, address TEXT, city TEXT, country TEXT, country_name TEXT, description TEXT, radar_company TEXT, btw TEXT, phone_number TEXT, kvk TEXT, default_km_rate REAL, default_payment_term REAL, hourlyrate REAL, isarchived BOOLEAN, isCustomer BOOLEAN, isSupplier BOOLEAN)";
	
	/**
	 * SQLite has no native BOOLEAN or DATETIME type. Both get NUMERIC affinity, so booleans are
	 * stored as integers and date text that does not parse as a number stays text.
	 */
	private static String CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, contact_name TEXT, reference TEXT, description TEXT, radar_project TEXT, hourlyrate REAL, isarchived BOOLEAN, isfavourite BOOLEAN, supplier_archived BOOLEAN, has_unassigned_hours BOOLEAN, last_used DATETIME)";
	/**
	 * There is no primary key or unique constraint, so nothing stops two rows for the same project
	 * and date. unassignedtime is the column that DB11_CREATE_HOURS_DAY_TOTALS_TABLE lacks.
	 */
	private static String CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, unassignedtime INTEGER, createdby TEXT)";
	private static String CREATE_HOURS_TABLE = "CREATE TABLE IF NOT EXISTS hours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT, isinvoiced BOOLEAN, calendar_id TEXT, external_id TEXT)";
	/**
	 * The columns match hours one for one and in the same order, so an INSERT ... SELECT * between
	 * the two tables lines up.
	 */
	private static String CREATE_PENDINGHOURS_TABLE = "CREATE TABLE IF NOT EXISTS pendinghours (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT, isinvoiced BOOLEAN, calendar_id TEXT, external_id TEXT)";

	private static String CREATE_LOCATIONS_TABLE = "CREATE TABLE IF NOT EXISTS locations (id TEXT PRIMARY KEY, tripid TEXT, companyid TEXT, latitude TEXT, longitude TEXT, name TEXT, number TEXT, street TEXT, city TEXT, postcode TEXT, region TEXT, country TEXT)";
	/**
	 * tripid is the key, so each trip holds at most one route row.
	 */
	private static String CREATE_ROUTES_TABLE = "CREATE TABLE IF NOT EXISTS routes (tripid TEXT PRIMARY KEY , route TEXT)";
	private static String CREATE_TRANSPORT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS transports (id TEXT PRIMARY KEY, companyid TEXT, userid TEXT, category TEXT, platenumber TEXT, brand TEXT, model TEXT, type TEXT, odometer REAL, usedfrom DATETIME, useduntil DATETIME, icon TEXT, isarchived BOOLEAN)";
	private static String CREATE_PAYMENT_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)";

	private static String CREATE_INVOICES_TABLE = "CREATE TABLE IF NOT EXISTS invoices (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, customerid TEXT, invoiceNumber TEXT, date DATETIME, amount REAL, status INTEGER, localstatus INTEGER, paymentterm INTEGER, timestamp DATETIME, lineisgross BOOLEAN, pdf_file TEXT, due_date DATETIME, currency TEXT, project_reference TEXT, message TEXT, paid_up_front BOOLEAN, vat_reversed_charge BOOLEAN, uploaded BOOLEAN, correction TEXT, credited_invoice TEXT, detailed_status TEXT, error BOOLEAN, currency_total_amount REAL, subtotal_amount REAL, total_tax REAL, amount_to_be_paid REAL, retention_tax_percentage REAL, retention_tax_amount REAL, userid TEXT, has_bank_transaction BOOLEAN)";
	private static String CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN, products INTEGER, aggregated_hours TEXT)";
	private static String CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";

	private static String CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, email TEXT, legal_form TEXT, sector TEXT, description TEXT, address TEXT, postal_code TEXT, city TEXT, kvk TEXT, btw TEXT, btw_show_on_invoice BOOLEAN, phone TEXT, default_payment_term REAL, hours_rounding_precision TEXT, default_tax_rate REAL, default_tax_rate_exempt BOOLEAN, default_tax_rate_reversed BOOLEAN, default_invoice_message TEXT, phone_number_show_on_invoice BOOLEAN, bank_name TEXT, bank_account_number TEXT, default_km_rate REAL, company_settings TEXT, website TEXT, website_show_on_invoice BOOLEAN, has_accountant BOOLEAN, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL, logo_url TEXT, country TEXT)";
	private static String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT, date_joined TEXT, display_name TEXT, initials TEXT, is_premium BOOLEAN, default_company TEXT, is_accountant BOOLEAN)";
	private static String CREATE_USER_RIGHTS_TABLE = "CREATE TABLE IF NOT EXISTS user_rights (id TEXT PRIMARY KEY, admin BOOLEAN, hours BOOLEAN, costs BOOLEAN, invoices BOOLEAN, trips BOOLEAN, banks BOOLEAN, edit_company_profile BOOLEAN, change_customers BOOLEAN, financial_details BOOLEAN, acces_company_wide_resources BOOLEAN)";
	private static String CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
	private static String CREATE_BANKTRANSACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS banktransactions (id TEXT PRIMARY KEY, date DATETIME, accountid TEXT, name TEXT, description TEXT, description_extra TEXT, reference TEXT, institution_reference TEXT, target_account TEXT, amount REAL, status TEXT, type TEXT, mutation_type TEXT, mutation_code TEXT, cost_set TEXT, invoicepayment_set TEXT, created_date TEXT)";
	private static String CREATE_BANKACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS bankaccounts (id TEXT PRIMARY KEY, companyid TEXT, name TEXT, bankcode TEXT, iban TEXT, currency TEXT, alias TEXT, bic TEXT, balance REAL, balance_date DATETIME, api_token TEXT, total_matched_transactions INTEGER, icon_url TEXT, expiry_date DATETIME)";
	/**
	 * id alone is not unique. With the key (id, companyid), the same category id can exist once
	 * per company.
	 */
	private static String CREATE_COST_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS cost_categories (id TEXT , companyid TEXT, displayname TEXT, icon TEXT, deductible BOOLEAN, hidden BOOLEAN, position INTEGER , timestamp DATETIME, archived BOOLEAN, isdefault BOOLEAN, ledger_category TEXT, balance_sheet BOOLEAN, PRIMARY KEY (id, companyid))";
	private static String CREATE_TRIPS_TABLE = "CREATE TABLE IF NOT EXISTS trips (id TEXT PRIMARY KEY, userid TEXT, companyid TEXT, projectid TEXT, customerid TEXT, startlocationid TEXT, endlocationid TEXT, route TEXT, tripnumber TEXT, date DATETIME, description TEXT, status INTEGER, transportcategory TEXT, type TEXT, loghours BOOLEAN, totaldistance REAL, totaltime REAL, lastupdated REAL, modified DATETIME, privatedistance REAL, endodometer REAL, carid TEXT)";
	/**
	 * Rows inserted without a transactionid take the default instead of NULL, so a NULL test alone
	 * does not find receipts that lack one.
	 */
	private static String CREATE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS receipts (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, totalamount REAL, taxamount1 REAL, taxrate1 REAL, taxamount2 REAL, taxrate2 REAL, taxamount3 REAL, taxrate3 REAL, costtype TEXT, paymenttype TEXT, description TEXT, date DATETIME, exempt INTEGER, vatbybuyer INTEGER, status INTEGER, hasImage INTEGER, costnumber TEXT,timestamp DATETIME, fileURL TEXT, transactionid TEXT DEFAULT '', retention_tax_amount REAL, retention_tax_percentage REAL, supplierid TEXT, number_on_document TEXT, userid TEXT)";
	private static String CREATE_TIMER_TABLE = "CREATE TABLE IF NOT EXISTS timers (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, projectname TEXT, customerid TEXT, customername TEXT, description TEXT, isrunning BOOLEAN, hasalarm BOOLEAN, timeelapsed INTEGER, alarmduration INTEGER, alarmtimeelapsed INTEGER, starttime DATETIME, createdby TEXT)";
	private static String CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";

	private static String CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
	private static String CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN, include_mollie_payment BOOLEAN)";
	private static String CREATE_PRODUCTS_TABLE = "CREATE TABLE IF NOT EXISTS products (id TEXT PRIMARY KEY, description TEXT, amount REAL, tax_rate REAL, vat_exempt BOOLEAN, company_profile INTEGER, amount_is_gross BOOLEAN, total_inc_vat REAL, archived BOOLEAN, product_group INTEGER)";
	private static String CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
	/**
	 * The same ledger id may appear once per country.
	 */
	private static String CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
	private static String CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
	/**
	 * The same calendar id may appear once per company_id.
	 */
	private static String CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";

	/* FOR DATABASE VERSION 11 */
	private static String DB11_CREATE_HOURS_DAY_TOTALS_TABLE = "CREATE TABLE IF NOT EXISTS hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, createdby TEXT)";
	/**
	 * Each DB-prefixed statement holds a table's schema as of the version in its prefix. This one
	 * is identical to CREATE_TAX_RATE_TABLE.
	 */
	private static String DB15_CREATE_TAX_RATE_TABLE = "CREATE TABLE IF NOT EXISTS tax_rates (id TEXT PRIMARY KEY, country TEXT, taxrate REAL, startdate DATETIME, enddate DATETIME, type TEXT)";
	/**
	 * No current statement creates a banks table.
	 */
	private static String DB16_CREATE_BANKS_TABLE = "CREATE TABLE IF NOT EXISTS banks (id TEXT PRIMARY KEY, name TEXT, connection_url TEXT, logo_path TEXT, instructions TEXT, has_api BOOLEAN, country TEXT)";
	/**
	 * This lacks icon_url and expiry_date compared with CREATE_BANKACCOUNTS_TABLE.
	 */
	private static String DB16_CREATE_BANKACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS bankaccounts (id TEXT PRIMARY KEY, companyid TEXT, name TEXT, bankcode TEXT, iban TEXT, currency TEXT, alias TEXT, bic TEXT, balance REAL, balance_date DATETIME, api_token TEXT, total_matched_transactions INTEGER)";
	/**
	 * This is identical to CREATE_BANKTRANSACTIONS_TABLE.
	 */
	private static String DB16_CREATE_BANKTRANSACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS banktransactions (id TEXT PRIMARY KEY, date DATETIME, accountid TEXT, name TEXT, description TEXT, description_extra TEXT, reference TEXT, institution_reference TEXT, target_account TEXT, amount REAL, status TEXT, type TEXT, mutation_type TEXT, mutation_code TEXT, cost_set TEXT, invoicepayment_set TEXT, created_date TEXT)";

	/**
	 * This is identical to CREATE_COMPANIES_TABLE. Against a companies table built from the legacy
	 * text it changes nothing, because of IF NOT EXISTS.
	 */
	private static String DB17_CREATE_COMPANIES_TABLE = "CREATE TABLE IF NOT EXISTS companies (id TEXT, name TEXT, email TEXT, legal_form TEXT, sector TEXT, description TEXT, address TEXT, postal_code TEXT, city TEXT, kvk TEXT, btw TEXT, btw_show_on_invoice BOOLEAN, phone TEXT, default_payment_term REAL, hours_rounding_precision TEXT, default_tax_rate REAL, default_tax_rate_exempt BOOLEAN, default_tax_rate_reversed BOOLEAN, default_invoice_message TEXT, phone_number_show_on_invoice BOOLEAN, bank_name TEXT, bank_account_number TEXT, default_km_rate REAL, company_settings TEXT, website TEXT, website_show_on_invoice BOOLEAN, has_accountant BOOLEAN, isowner BOOLEAN, ispremium BOOLEAN, hourlyrate REAL, logo_url TEXT, country TEXT)";
	private static String DB17_CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, email TEXT, date_joined TEXT, display_name TEXT, initials TEXT, is_premium BOOLEAN, default_company TEXT, is_accountant BOOLEAN)";
	private static String DB17_CREATE_USER_RIGHTS_TABLE = "CREATE TABLE IF NOT EXISTS user_rights (id TEXT PRIMARY KEY, admin BOOLEAN, hours BOOLEAN, costs BOOLEAN, invoices BOOLEAN, trips BOOLEAN, banks BOOLEAN, edit_company_profile BOOLEAN, change_customers BOOLEAN, financial_details BOOLEAN, acces_company_wide_resources BOOLEAN)";
	private static String DB17_CREATE_COMPANY_OWNERS_TABLE = "CREATE TABLE IF NOT EXISTS company_owners (id TEXT PRIMARY KEY, user TEXT, company_profile TEXT, is_active BOOLEAN, user_rights TEXT)";
	/**
	 * This lacks isCustomer and isSupplier compared with CREATE_CUSTOMERS_TABLE.
	 */
	private static String DB17_CREATE_CUSTOMERS_TABLE = "CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, customername TEXT, companyid TEXT, contact_name TEXT, email TEXT, postal_code TEXT, address TEXT, city TEXT, country TEXT, country_name TEXT, description TEXT, radar_company TEXT, btw TEXT, phone_number TEXT, kvk TEXT, default_km_rate REAL, default_payment_term REAL, hourlyrate REAL, isarchived BOOLEAN)";
	/**
	 * This lacks last_used compared with CREATE_PROJECTS_TABLE.
	 */
	private static String DB17_CREATE_PROJECTS_TABLE = "CREATE TABLE IF NOT EXISTS projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, contact_name TEXT, reference TEXT, description TEXT, radar_project TEXT, hourlyrate REAL, isarchived BOOLEAN, isfavourite BOOLEAN, supplier_archived BOOLEAN, has_unassigned_hours BOOLEAN)";
	/**
	 * This lacks retention_tax_percentage, retention_tax_amount, userid and has_bank_transaction
	 * compared with CREATE_INVOICES_TABLE.
	 */
	private static String DB17_CREATE_INVOICES_TABLE = "CREATE TABLE IF NOT EXISTS invoices (id TEXT PRIMARY KEY, companyid TEXT, projectid TEXT, customerid TEXT, invoiceNumber TEXT, date DATETIME, amount REAL, status INTEGER, localstatus INTEGER, paymentterm INTEGER, timestamp DATETIME, lineisgross BOOLEAN, pdf_file TEXT, due_date DATETIME, currency TEXT, project_reference TEXT, message TEXT, paid_up_front BOOLEAN, vat_reversed_charge BOOLEAN, uploaded BOOLEAN, correction TEXT, credited_invoice TEXT, detailed_status TEXT, error BOOLEAN, currency_total_amount REAL, subtotal_amount REAL, total_tax REAL, amount_to_be_paid REAL)";
	/**
	 * This lacks products and aggregated_hours compared with CREATE_INVOICE_LINES_TABLE.
	 */
	private static String DB17_CREATE_INVOICE_LINES_TABLE = "CREATE TABLE IF NOT EXISTS invoice_lines (id TEXT PRIMARY KEY, invoiceid TEXT, amount REAL, taxrate REAL, multiplier INTEGER, description TEXT, vat_exempt BOOLEAN)";
	private static String DB17_CREATE_INVOICE_PAYMENTS_TABLE = "CREATE TABLE IF NOT EXISTS invoice_payments (id TEXT PRIMARY KEY, amount REAL, invoiceid TEXT, payment_date DATETIME, payment_type TEXT, get_payment_type_display TEXT, transactionid TEXT,description TEXT)";
	private static String DB17_CREATE_CURRENCIES_TABLE = "CREATE TABLE IF NOT EXISTS currencies (code TEXT PRIMARY KEY, name TEXT, symbol TEXT)";
	/**
	 * The only difference from DB18_CREATE_COMPANY_SETTINGS_TABLE is that this lacks
	 * include_mollie_payment.
	 */
	private static String DB17_CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN)";

	/**
	 * This is identical to CREATE_COMPANY_SETTINGS_TABLE.
	 */
	private static String DB18_CREATE_COMPANY_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS company_settings (id TEXT PRIMARY KEY, include_sender_in_cc BOOLEAN, include_sender_in_cc_quotation BOOLEAN, swift_number TEXT, show_swift_on_invoice BOOLEAN, default_invoice_email_message TEXT, attach_ubl_to_invoice BOOLEAN, company TEXT, bunq_me_url TEXT, include_bung_url BOOLEAN, default_invoice_inc_vat BOOLEAN, include_mollie_payment BOOLEAN)";
	/**
	 * This is identical to CREATE_PRODUCTS_TABLE, and the next line matches
	 * CREATE_PRODUCTS_GROUPS_TABLE.
	 */
	private static String DB19_CREATE_PRODUCTS_TABLE = "CREATE TABLE IF NOT EXISTS products (id TEXT PRIMARY KEY, description TEXT, amount REAL, tax_rate REAL, vat_exempt BOOLEAN, company_profile INTEGER, amount_is_gross BOOLEAN, total_inc_vat REAL, archived BOOLEAN, product_group INTEGER)";
	private static String DB19_CREATE_PRODUCTS_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS products_groups (id TEXT PRIMARY KEY, name TEXT, company_profile INTEGER)";
	private static String DB22_CREATE_LEDGER_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS ledger_categories (id TEXT, name TEXT, country TEXT, PRIMARY KEY (id, country))";
	private static String DB23_CREATE_PREMIUM_DIALOGS_TABLE = "CREATE TABLE IF NOT EXISTS premium_dialogs (code TEXT PRIMARY KEY, content TEXT)";
	private static String DB29_CREATE_CALENDARS_TABLE = "CREATE TABLE IF NOT EXISTS calendars (id TEXT, company_id TEXT, remote_id TEXT, description TEXT, owner TEXT, account TEXT, last_sync DATETIME, has_been_imported BOOLEAN, PRIMARY KEY (id, company_id))";

}
