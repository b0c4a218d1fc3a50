/*
 * Each test writes records through the helper that db() returns, reads them back with the matching
 * getters, and compares them field by field with same() after fill() has set the fields. setUp
 * stores userId "u1" and selected company "c1" in the "gekko" preferences before any helper is
 * built, and tearDown calls resetDB after every test. The upgrade test writes a version 28 schema
 * at getDatabasePath("u1") before its first db() call and expects the helper to open and upgrade
 * that file. Fields that hold other objects are not compared by same(), so tests compare those
 * objects in separate calls or exclude them by name.
 */
package com.belrodor.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The merged helper stores each kind of record a job keeps and reads it back through the readers
 * the app calls. Records are filled with a distinct value per field, so a column read into the
 * wrong field shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Local midnight of the day built by date(), used as the query day for hours and tax rates.
     */
    private final Date day = date(2026, Calendar.MARCH, 5);

    @Before
    public void setUp() {
        // commit() writes synchronously, so both values are in place before the first db() call;
        // "c1" is the id the company, customer, category and day total tests store under.
        context.getSharedPreferences("gekko", Context.MODE_PRIVATE).edit()
                .putString("userId", "u1").putString("selected_company", "c1").commit();
    }

    @After
    public void tearDown() {
        // Called after every test so the next test does not start from the helper state this one
        // left.
        MySQLiteHelper.resetDB();
    }

    private MySQLiteHelper db() {
        return MySQLiteHelper.getInstance(context);
    }

    private static Date date(int year, int month, int dayOfMonth) {
        // clear() zeroes every field, time of day included, before set(), so the result is local
        // midnight and two calls with the same arguments give equal Dates; month is the 0-based
        // Calendar constant.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth);
        return c.getTime();
    }

    /** Gives every text, number, flag and date field of o a value of its own. */
    private static <T> T fill(T o) throws Exception {
        // n counts every public non-static field, inherited ones and those of unhandled types
        // included, so a value depends on the field's position in getFields() order; the fifth
        // field, if it is a String named note, becomes "note5".
        int n = 0;
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            n++;
            // Strings get the field name plus n, booleans alternate with n's parity, ints get n,
            // longs n times 1000, doubles n plus 0.5 and Dates a fixed instant plus n minutes, so
            // no two text, int, long, double or date fields get the same value.
            Object v = t == String.class ? f.getName() + n
                    : t == boolean.class || t == Boolean.class ? n % 2 == 0
                    : t == int.class || t == Integer.class ? n
                    : t == long.class || t == Long.class ? n * 1000L
                    : t == double.class || t == Double.class ? n + 0.5
                    : t == Date.class ? new Date(1767225600000L + n * 60000L) : null;
            // Any other type, such as a list or a nested model, gives null, and the field keeps
            // what the constructor set.
            if (v != null) f.set(o, v);
        }
        return o;
    }

    /** Every text, number, flag, date and list field of actual equals that of expected. */
    private static void same(Object expected, Object actual, String... notStored) throws Exception {
        // Fields come from expected's class, so actual must be of that class or a subclass; a
        // field named in notStored is skipped, for values whose read-back form differs from what
        // was written.
        for (Field f : expected.getClass().getFields()) {
            Class<?> t = f.getType();
            if (Modifier.isStatic(f.getModifiers()) || Arrays.asList(notStored).contains(f.getName())) continue;
            // Only these types are checked; fields holding other objects, such as companySettings
            // or a trip's locations, need their own same() calls in the tests.
            if (t.isPrimitive() || t == String.class || t == Boolean.class || t == Date.class
                    || Number.class.isAssignableFrom(t) || List.class.isAssignableFrom(t)) {
                // assertEquals uses equals(), so Dates must match to the millisecond and lists
                // element by element in order; the message names the type and field, for example
                // "String name".
                assertEquals(t.getSimpleName() + " " + f.getName(), f.get(expected), f.get(actual));
            }
        }
    }

    private static <T> T one(List<T> list) {
        // Exactly one row is required, so a reader that also returned an archived record or one
        // from another company fails here.
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void companiesCustomersAndProjects() throws Exception {
        Company company = fill(new Company());
        // Set to "c1" after fill so it matches the id that getCompanyforId and
        // getCompanyforProjectId are checked against.
        company.id = "c1";
        company.companySettings = fill(new CompanySettings());
        db().addCompanies(list(company));
        Company read = db().getCompanyforId("c1");
        same(company, read);
        same(company.companySettings, read.companySettings);

        Customer customer = fill(new Customer());
        customer.companyId = "c1";
        customer.isArchived = false;
        customer.isCustomer = true;
        Customer archived = fill(new Customer());
        // fill gives both customers identical values, so the archived one needs its own id "old"
        // to be a separate row; both readers must leave it out, since one() allows only the active
        // customer.
        archived.id = "old";
        archived.companyId = "c1";
        archived.isArchived = true;
        db().addCustomer(list(customer, archived));
        same(customer, one(db().getCustomersForCompanyId("c1")));
        same(customer, one(db().getCustomersForCompanyId("c1", true, null, false)));

        Project project = fill(new Project());
        // customer.id is the filled value, so the project belongs to the active customer;
        // recentlyUsed is left out of the comparisons below.
        project.customerId = customer.id;
        project.isArchived = false;
        db().addProject(list(project));
        same(project, one(db().getProjectsForCustomer(customer)), "recentlyUsed");
        same(project, db().getProjectForProjectId(project.id), "recentlyUsed");
        // These two lookups follow the project to its customer and on to that customer's company
        // "c1".
        same(customer, db().getCustomerForProjectId(project.id));
        assertEquals("c1", db().getCompanyforProjectId(project.id).id);
    }

    @Test
    public void hoursPendingHoursAndTimers() throws Exception {
        Hour hour = fill(new Hour());
        hour.projectId = "p1";
        // The filled date is replaced so both hours fall on day, at 09:00 and 10:00 local time.
        hour.date = new Date(day.getTime() + 9 * 3600000L);
        Hour unassigned = fill(new Hour());
        // fill gives both hours the same values, so idi is changed to "u" to keep two separate
        // records; with null project and customer this hour is unassigned.
        unassigned.idi = "u";
        unassigned.projectId = null;
        unassigned.customerId = null;
        unassigned.date = new Date(day.getTime() + 10 * 3600000L);
        db().addHours(list(hour, unassigned));
        // Filtering by "p1" returns only the first hour; without a project the first hour is not
        // returned either, because its companyId is the filled text rather than "c1".
        same(hour, one(db().getHours(day, "p1", new AppFilters())), "toBeImported");
        // No project: the selected company's hours plus the unassigned ones.
        same(unassigned, one(db().getHours(day, null, new AppFilters())), "toBeImported");
        // Adding 86400000 ms moves to the next day, where nothing matches, so getHours keeps to
        // the day it is given.
        assertTrue(db().getHours(new Date(day.getTime() + 86400000L), "p1", new AppFilters()).isEmpty());

        // Pending hours go into their own table and come back through getPendingHours with the
        // same day and project filter.
        db().addPendingHours(list(hour));
        same(hour, one(db().getPendingHours(day, "p1", new AppFilters())), "toBeImported");

        Timer timer = fill(new Timer());
        db().addTimers(list(timer));
        // Reading the start time back counts the elapsed time again from now.
        same(timer, one(db().getAllTimers()), "timeElapsed");
    }

    private ArrayList<HoursDayTotal> storeAndReadDayTotals() {
        // One day's totals are stored for company "c1" with no project and the user key "@ALL@";
        // the read below asks from 1 March up to 1 April.
        HoursDayTotal total = new HoursDayTotal();
        total.date = date(2026, Calendar.MARCH, 5);
        total.totalTime = 7200;
        total.invoicedTime = 3600;
        total.unassignedTime = 1800;
        db().addHoursDayTotal(list(total), null, "c1", "@ALL@");
        // As CalendarPickerAdapter asks: the selected company, all users, the whole month.
        return db().getMonthDayTotals(date(2026, Calendar.MARCH, 1), date(2026, Calendar.APRIL, 1), null, new AppFilters());
    }

    @Test
    public void dayTotalsOnNewDatabase() {
        // Index 4 is 5 March when the list holds one entry per day from 1 March, so this reads
        // back the stored day.
        HoursDayTotal read = storeAndReadDayTotals().get(4);
        assertEquals(7200, read.totalTime);
        assertEquals(3600, read.invoicedTime);
        assertEquals(1800, read.unassignedTime);
    }

    @Test
    public void dayTotalsOnDatabaseUpgradedFromVersion28() {
        // The name matches the userId "u1" from setUp; mkdirs creates the databases directory,
        // which a fresh test environment may not have yet.
        File file = context.getDatabasePath("u1");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 28 shapes: hours_day_totals as DB11 made it, the tables the later steps alter,
        // and those getInstance seeds.
        old.execSQL("CREATE TABLE hours_day_totals (projectid TEXT, customerid TEXT, companyid TEXT, date DATETIME, totaltime INTEGER, invoicedtime INTEGER, createdby TEXT)");
        old.execSQL("CREATE TABLE projects (id TEXT PRIMARY KEY, projectname TEXT, customerid TEXT, contact_name TEXT, reference TEXT, description TEXT, radar_project TEXT, hourlyrate REAL, isarchived BOOLEAN, isfavourite BOOLEAN, supplier_archived BOOLEAN, has_unassigned_hours BOOLEAN)");
        // hours and pendinghours get identical columns.
        for (String table : new String[]{"hours", "pendinghours"}) {
            old.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, projectid TEXT, customerid TEXT, companyid TEXT, description TEXT, date DATETIME, timeelapsed INTEGER, status INTEGER, timestamp DATETIME, createdby TEXT, isinvoiced BOOLEAN)");
        }
        old.execSQL("CREATE TABLE cost_categories (id TEXT , companyid TEXT, displayname TEXT, icon TEXT, deductible BOOLEAN, hidden BOOLEAN, position INTEGER , timestamp DATETIME, archived BOOLEAN, isdefault BOOLEAN, ledger_category TEXT, PRIMARY KEY (id, companyid))");
        old.execSQL("CREATE TABLE transports (id TEXT PRIMARY KEY, companyid TEXT, userid TEXT, category TEXT, platenumber TEXT, brand TEXT, model TEXT, type TEXT, odometer REAL, usedfrom DATETIME, useduntil DATETIME, icon TEXT, isarchived BOOLEAN)");
        old.execSQL("CREATE TABLE payment_categories (id TEXT PRIMARY KEY, companyid TEXT, displayname TEXT, icon TEXT, hidden BOOLEAN, position INTEGER)");
        // Version 28 is set and the file closed before the helper opens it, so getInstance finds
        // an old database to upgrade instead of creating a new one.
        old.setVersion(28);
        old.close();

        HoursDayTotal read = storeAndReadDayTotals().get(4);
        // The old hours_day_totals has no unassigned time column, so reading 1800 back shows that
        // the upgrade to version 31 added one that addHoursDayTotal can write.
        assertEquals(31, db().getReadableDatabase().getVersion());
        assertEquals(7200, read.totalTime);
        assertEquals(1800, read.unassignedTime);
    }

    @Test
    public void costCategoryColumns() throws Exception {
        CostCategory category = fill(new CostCategory());
        category.companyId = "c1";
        category.archived = false;
        category.isDefault = true;
        category.ledgerCategory = "4010";
        category.balanceSheet = true;
        // fill gives both categories the same id, so the archived one becomes "old";
        // getCostCategories must return only the active one, while getCategory by id and company
        // still finds the archived one with its flag set.
        CostCategory archived = fill(new CostCategory());
        archived.id = "old";
        archived.companyId = "c1";
        archived.archived = true;
        db().addCostCategoriesFromRemote(list(category, archived));
        same(category, one(db().getCostCategories("c1")));
        assertTrue(db().getCategory("old", "c1").archived);
    }

    @Test
    public void costsAndLedgerCategories() throws Exception {
        Cost cost = fill(new Cost());
        cost.status = 1;
        // The cost links transactions "7" and "8"; bare sits in company "c2" with null retention
        // percentage and supplier, so null columns must read back as null, and its transactions
        // are not compared.
        cost.transactions = list("7", "8");
        Cost bare = fill(new Cost());
        bare.id = "bare";
        bare.companyId = "c2";
        bare.status = 1;
        bare.retentionTaxPercentage = null;
        bare.supplierId = null;
        db().addReceipts(list(cost, bare));
        same(cost, db().getReceipt(cost.id));
        same(bare, db().getReceipt("bare"), "transactions");
        // bare is in "c2", so a range from epoch to Long.MAX_VALUE on cost's filled company
        // returns only cost.
        assertEquals(cost.id, one(db().getReceiptsForCompany(cost.companyId, new Date(0), new Date(Long.MAX_VALUE))).id);

        LedgerCategory ledger = fill(new LedgerCategory());
        db().addLedgerCategories(list(ledger));
        // The ledger category is looked up by its own filled country value.
        same(ledger, one(db().getLedgerCategories(ledger.country)));
    }

    @Test
    public void tripsLocationsRoutesAndTransports() throws Exception {
        Trip trip = fill(new Trip("c1", "u1"));
        trip.status = 1;
        trip.startLocation = fill(new Location());
        trip.endLocation = fill(new Location());
        // Both locations are filled alike, so the end location's id becomes "end" to keep two
        // distinct locations.
        trip.endLocation.id = "end";
        db().addTrips(list(trip));
        Trip read = db().getTrip(trip.id);
        same(trip, read);
        same(trip.startLocation, read.startLocation);
        same(trip.endLocation, read.endLocation);
        // The trip's route is read back on its own through getRoute.
        assertEquals(trip.route, db().getRoute(trip.id));
        assertEquals(trip.id, one(db().getTripsForCompany(trip.companyId, new Date(0), new Date(Long.MAX_VALUE))).id);

        Transport car = fill(new Transport());
        car.companyId = "c1";
        car.category = "car";
        car.isArchived = false;
        db().addTransports(list(car));
        // With true only the car added here comes back.
        same(car, one(db().getTransports("c1", true)));
        // The seeded train and bike belong to every company.
        assertEquals(3, db().getTransports("c1", false).size());
        same(car, db().getTransport(car.id));
    }

    @Test
    public void invoicesPaymentsProductsAndGroups() throws Exception {
        Invoice invoice = fill(new Invoice());
        InvoiceLine line = fill(new InvoiceLine());
        line.invoiceId = invoice.id;
        line.aggregatedHours = list(8, 9);
        invoice.invoiceLines = list(line);
        db().addInvoices(list(invoice));
        Invoice read = db().getInvoice(invoice.id);
        // invoiceLines holds models, so it is skipped here and its one line is compared on its
        // own; aggregatedHours, a list of ints, is compared by same() directly.
        same(invoice, read, "invoiceLines");
        same(line, one(read.invoiceLines), "isEditing", "newLine", "valid");
        assertEquals(invoice.id, one(db().getInvoicesForCompany(invoice.companyId, new Date(0), new Date(Long.MAX_VALUE))).id);

        InvoicePayment payment = fill(new InvoicePayment());
        payment.invoiceId = invoice.id;
        db().addInvoicePayments(list(payment));
        same(payment, one(db().getInvoicePayments(invoice.id)));

        ProductGroup group = fill(new ProductGroup());
        // company_profile is a number on the model, but the readers take it as the text "5"; the
        // product's group 12 is likewise queried as "12".
        group.company_profile = 5;
        db().addProductGroup(list(group));
        same(group, one(db().getProductsGroupsForCompanyId("5")));

        Product product = fill(new Product());
        product.company_profile = 5;
        product.group = 12;
        db().addProduct(list(product));
        same(product, one(db().getProductsForProductGroup("12", "5", null)));
        same(product, db().getProductForProductId(product.id));
    }

    @Test
    public void bankAccountsAndTransactions() throws Exception {
        BankAccount account = fill(new BankAccount());
        db().addBankAccounts(list(account));
        // The account's type field is excluded from both comparisons.
        same(account, one(db().getBankAccounts(account.company_profile)), "type");
        same(account, db().getBankAccount(account.id), "type");

        BankTransaction transaction = fill(new BankTransaction());
        transaction.account = account.id;
        // The transaction links costs "8" and "9" and payment "3"; it is read back through its
        // account and by its id.
        transaction.cost_set = list("8", "9");
        transaction.invoicepayment_set = list("3");
        db().addBankTransactions(list(transaction));
        same(transaction, one(db().getBankTransactions(account, new AppFilters(), 1)));
        same(transaction, db().getBankTransaction(transaction.id));
    }

    @Test
    public void usersRightsTaxRatesCurrenciesDialogsAndCalendars() throws Exception {
        User user = fill(new User());
        db().addUsers(list(user));
        same(user, db().getUser(user.id));

        CompanyOwners owner = fill(new CompanyOwners());
        owner.user = user.id;
        owner.company_profile = "c1";
        owner.rights = fill(new UserRights());
        db().addCompanyOwners(list(owner));
        // The owner row ties the user to "c1" and carries the rights, which getUserRights reads by
        // user id and company; getUsersForCompanyId must find the user through the same company.
        same(owner.rights, db().getUserRights(user.id, "c1"));
        same(user, one(db().getUsersForCompanyId("c1")));

        TaxRate rate = fill(new TaxRate());
        // The rate runs from 2019 to 2099, so the query day falls inside it, while a day in May
        // 2018, before its start, finds nothing.
        rate.startDate = date(2019, Calendar.JANUARY, 1);
        rate.endDate = date(2099, Calendar.JANUARY, 1);
        db().addTaxRates(list(rate));
        same(rate, one(db().getTaxRates(rate.country, day)));
        assertTrue(db().getTaxRates(rate.country, date(2018, Calendar.MAY, 1)).isEmpty());

        Currency currency = fill(new Currency());
        db().addCurrencies(list(currency));
        same(currency, one(db().getCurrencies()));
        // Currencies are read both as a list and by code; the premium dialog below is read by its
        // code.
        same(currency, db().getCurrency(currency.code));

        PremiumDialog dialog = fill(new PremiumDialog());
        db().addPremiumDialogs(list(dialog));
        same(dialog, db().getPremiumDialog(dialog.code));

        importCalendar calendar = fill(new importCalendar());
        db().addCalendars(list(calendar));
        // Four calendar fields are not compared, and getCalendars returns null rather than an
        // empty list for a company with no calendars.
        same(calendar, db().getCalendar(calendar.id, calendar.companyId), "entries", "totalTime", "toBeConnected", "hours");
        assertNull(db().getCalendars("none"));
    }
}
