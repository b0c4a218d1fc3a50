package com.belrodor.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanySettings;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes companies, company settings, customers and projects in SQLite. The row readers
 * rely on the column positions returned by SELECT *.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	private Context context;

	public Company getCompanyforId(String id)
	{
		String query;
		String[] args = null;
		// A null id selects every company, with owners first and then by name. A non-null id
		// selects a single row.
		if(id==null)
			query = "SELECT * FROM companies ORDER BY isowner DESC, name ASC";
		else {
			query = "SELECT * FROM companies WHERE id = ?";
			args = new String[]{id};
		}

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, args);

		// When no row matches, this empty Company is returned instead of null.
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
				// Flags are stored as integers, and only 1 reads as true.
				company.btwShowOnInvoice = c.getLong(11) == 1;
				company.phone = c.getString(12);
				// Nullable numeric columns are checked with isNull first. A null here stays null
				// instead of being read as a number.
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
				// The settings are loaded by the id held in this column. A null id yields default
				// settings.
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
			while(c.moveToNext());
		}
		c.close();
		return company;
	}

	public Company getCompanyforProjectId(String projectId)
	{
		// SELECT * over the join returns the companies columns first. That is why indexes 0 to 31
		// below still map to company fields, and the customer and project columns after them are
		// ignored. Changing the join order would shift every index.
		String query = "SELECT * FROM companies INNER JOIN customers ON customers.companyid = companies.id INNER JOIN projects ON projects.customerid = customers.id WHERE projects.id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{projectId});

		// An empty Company is returned when the project has no matching company.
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

	public void deleteCompany(Company company) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM companies WHERE id = ?";
		// This statement only touches the companies table. The company's customers are removed
		// separately by deleteCustomersForCompanyId.
		db.execSQL(query, new Object[]{company.id});
	}

	public CompanySettings getCompanySettings(String id)
	{
		// A null id returns default settings without querying.
		if(id==null)
			return new CompanySettings();

		String query = "SELECT * FROM company_settings WHERE id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = db.rawQuery(query, new String[]{id});

		// If no row matches, these defaults are returned rather than null.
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
				// Indexes 8 and 9 of company_settings are not read into the settings object.
				settings.defaultInvoiceIncVat = c.getLong(10) == 1;
				settings.attachMolliePayment = c.getLong(11) == 1;
			}
			while(c.moveToNext());
		}
		c.close();
		return settings;
	}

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

	public void addCustomer(ArrayList<Customer> customersList) {

		SQLiteDatabase db = this.getWritableDatabase();
		// All rows are written in one transaction, so the list is committed together when
		// setTransactionSuccessful runs.
		db.beginTransaction();
		// VALUES is positional, so the bind order 1 to 21 must follow the customers table column
		// order. The readers below use the same order at indexes 0 to 20. If a row collides with a
		// stored one on a unique key, it replaces that row.
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO customers VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)");

		for(int i=0; i<customersList.size(); ++i) {

			// bindString does not accept null, so every string field bound here must be non-null.
			// Only defaultKmRate and defaultPaymentTerm have a NULL path.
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


			stmt.execute();
			// Clears the values before the next row so nothing from the previous customer stays
			// bound.
			stmt.clearBindings();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public ArrayList<Customer> getCustomersForCompanyId(String id) {
		// The default lists the company's non-archived customers and suppliers together.
		return getCustomersForCompanyId(id, null, null, false);
	}

	/**
	 * The boolean filters combine as follows. If all three map to 0 and archived is non-null, only
	 * isarchived = 0 is added. For example, (id, null, null, false) gives "companyid = ? AND
	 * isarchived = 0". Otherwise customer and supplier add their own filters when non-null,
	 * archived null adds isarchived = 1, false adds isarchived = 0, and true adds no archive
	 * filter.
	 */
	public ArrayList<Customer> getCustomersForCompanyId(String id, Boolean customer, Boolean supplier, Boolean archived) {

		int archivedInt = 0;
		int customerInt = 0;
		int supplierInt = 0;

		ArrayList<Customer> customerList = new ArrayList<>();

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

		// The ints are only ever 0 or 1, so concatenating them into the SQL adds single digits and
		// never caller text. The company id itself stays a bound parameter.
		if(customerInt==0 && supplierInt==0 && archivedInt==0 && archived!=null)
		{
			query = query + " AND isarchived = " + archivedInt;
		}
		else {
			if(customer!=null)
				query = query + " AND iscustomer = " + customerInt;


			if(supplier!=null)
				query = query + " AND issupplier = " + supplierInt;

			if(archived==null)
				query = query + " AND isarchived = 1";
			else {
				if(!archived)
					query = query + " AND isarchived = " + archivedInt;
			}
		}

		// The result is sorted by customer name in every filter combination.
		query = query + " ORDER BY customername ASC";

		id.isEmpty();

		SQLiteDatabase db = this.getWritableDatabase();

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

	public Customer getCustomerForCustomerId(String id) {
		ArrayList<Customer> customerList = new ArrayList<>();

		String query = "SELECT * FROM customers WHERE id = ?";

		SQLiteDatabase db = this.getWritableDatabase();

		// Stays null when no customer has this id.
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

		return customer1;
	}

	public Customer getCustomerForVatId(String vatId) {
		ArrayList<Customer> customerList = new ArrayList<>();

		SharedPreferences sharedPref = context.getSharedPreferences("gekko", Context.MODE_PRIVATE);

		// kvk and vat and not own company
		String query = "SELECT * FROM customers WHERE (kvk LIKE ? OR btw LIKE ?) AND id != ?";
		// The value is wrapped in % wildcards, so it matches anywhere inside kvk or btw.
		String pattern = "%" + vatId + "%";

		SQLiteDatabase db = this.getWritableDatabase();

		// Stays null when nothing matches.
		Customer customer1 = null;

		// The selected_company preference is passed as the id to exclude, so the company currently
		// selected is not returned as a match.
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

	public Customer getCustomerForProjectId(String id) {
		ArrayList<Customer> customerList = new ArrayList<>();

		// As above, customers comes first in the join, so indexes 0 to 20 are customer columns and
		// the projects columns that follow are not read.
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
		// Returns the first joined row, or null when the project is unknown.
		if(!customerList.isEmpty())
			return customerList.get(0);
		else
			return null;
	}

	public void deleteCustomersForCompanyId(String companyId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM customers WHERE companyid = ?";
		db.execSQL(query, new Object[]{companyId});
	}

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

	public void addProject(ArrayList<Project> projectsList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		// As with customers, the 13 positional values must match the projects column order read
		// back at indexes 0 to 12.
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
				// lastUsed is stored as milliseconds since the epoch, and the readers rebuild it
				// with new Date(long). A null lastUsed is stored as NULL.
				stmt.bindLong(13, projectsList.get(i).lastUsed.getTime());
			}

			stmt.execute();
			stmt.clearBindings();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public ArrayList<Project> getProjectsForCustomer(Customer customer) {

		ArrayList<Project> projectsList = new ArrayList<>();

		// Only non-archived projects of this customer are returned, sorted by project name. The
		// list is empty when none exist.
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

	public ArrayList<Project> getProjectsForCustomerFav(Customer customer) {

		ArrayList<Project> projectsList = new ArrayList<>();

		// Same as getProjectsForCustomer but limited to favourites.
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

		// Returns the first row, or null when the id is not found.
		if(!projectsList.isEmpty())
			return projectsList.get(0);
		else
			return null;

	}

}
