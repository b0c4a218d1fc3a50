package com.belrodor.android.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Currency;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Returns the first line whose id matches, or null when there is none. Column indexes 0 to 8
	 * follow the table's column order, because the query uses SELECT *.
	 */
	public InvoiceLine getInvoiceLine( String invoiceLineId) {

        ArrayList<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();

		String query = "SELECT * FROM invoice_lines WHERE id = ?";				

		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null id into the text "null". That query then matches only a row
		// whose id is literally that text.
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
				// Booleans are stored as 1 or 0, and any stored value other than 1 reads back as
				// false.
				invoiceLine.vatExempt = (cursor.getLong(6) == 1) ? true : false;
								
				// The product reference is nullable, so SQL NULL is kept as a Java null rather
				// than turning into 0.
				if(cursor.isNull(7)) invoiceLine.product = null;
				else invoiceLine.product = cursor.getInt(7);
				
				if(cursor.isNull(8)) invoiceLine.aggregatedHours = null;
				else{
								
					String aggregatedHoursString = cursor.getString(8);
					
					// The column holds comma-separated integers, so "3,7,12" becomes [3, 7, 12].
					// Any piece that is not an integer makes Integer.parseInt throw
					// NumberFormatException, and nothing in this method catches it.
					ArrayList<String> aggregatedHoursStringArray = new ArrayList<String>(Arrays.asList(aggregatedHoursString.split(",")));					
					ArrayList<Integer> aggregatedHoursIntArray = new ArrayList<Integer>();
					
					for (String b : aggregatedHoursStringArray) aggregatedHoursIntArray.add( Integer.parseInt(b));					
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
	 * Removes all lines of one invoice. Passing a null id matches only rows whose invoiceid is the
	 * text "null".
	 */
	public void deleteInvoiceLinesForInvoice(String invoiceId) {
		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM invoice_lines WHERE invoiceid = ?", new Object[]{ String.valueOf(invoiceId) });
		
	}
	public void deleteInvoiceLine(String invoiceLineId) {
		
		String query = "DELETE FROM invoice_lines WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(invoiceLineId) });
	}
	
	// *** Invoice Payments Table *** //
	
	public void addInvoicePayments(ArrayList<InvoicePayment> invoicePayments) {
		
		Date date = new Date();	        
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		// Every row is written inside one transaction, so the whole list commits together instead
		// of one commit per row. INSERT OR REPLACE overwrites any existing row whose unique key
		// conflicts with the new one.
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO invoice_payments VALUES (?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(InvoicePayment invoicePayment : invoicePayments) {

						
			stmt.bindString(1, invoicePayment.id);			
			// Android's bindString and bindDouble reject null, so nullable fields go through
			// bindNull. Every field bound here without such a check must be non-null.
			if(invoicePayment.amount == null) stmt.bindNull(2);
			else stmt.bindDouble(2, invoicePayment.amount);			
			stmt.bindString(3, invoicePayment.invoiceId);
			// Dates are stored as epoch milliseconds, and the readers rebuild them with new
			// Date(long).
			stmt.bindLong(4, invoicePayment.paymentDate.getTime());
			stmt.bindString(5, invoicePayment.paymentType);
			stmt.bindString(6, invoicePayment.getPaymentTypeDisplay);			 
			if(invoicePayment.transactionId == null) stmt.bindNull(7);
			else stmt.bindString(7, invoicePayment.transactionId);			
			stmt.bindString(8, invoicePayment.description);
						
			stmt.execute();
			// Clearing the bindings after each execute keeps values from the previous row from
			// leaking into the next one.
			stmt.clearBindings();
		}
			
	    db.setTransactionSuccessful();
	    db.endTransaction();
	}
	
	/**
	 * Returns the first matching payment, or null when none is found. Columns are read by position
	 * in table order.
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
				// amount and transactionId are nullable, so SQL NULL is mapped back to a Java
				// null, matching how addInvoicePayments binds them.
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
	 * Returns every payment for the invoice, in no defined order. The list is empty, never null,
	 * when nothing matches.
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
	
	public void deleteInvoicePayment(String invoicePaymentId) {
		
		String query = "DELETE FROM invoice_payments WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(invoicePaymentId) });
	}
	
	/**
	 * Removes every payment for every invoice, not just one invoice's payments.
	 */
	public void deleteInvoicePayments() {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM invoice_payments");
		
	}
	
	// *** Currencies Table *** //
	
	public void addCurrencies( ArrayList<Currency> currencies) {	
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		// VALUES is positional, so the bindings follow the currencies column order: code, name,
		// symbol. Each of these three values must be non-null for bindString.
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
	 * Returns the first currency with this code, or null when none is found.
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
	 * Removes every currency row.
	 */
	public void deleteCurrencies() {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM currencies");		
	}
	
	// *** Products Table *** //
	
	public void addProduct(ArrayList<Product> products ) {
		

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		// VALUES is positional, so the 10 bindings must match the products table's column order.
		// Index 10 holds the nullable group reference.
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO products VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		for(int i=0; i<products.size(); i++) {

			stmt.bindString(1, products.get(i).id);
			stmt.bindString(2, products.get(i).description);				
			stmt.bindDouble(3, products.get(i).amount);	
			stmt.bindDouble(4, products.get(i).tax_rate);
			// Booleans are stored as 1/0, and the readers map only 1 back to true.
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

	public ArrayList<Product> getProductsForCompanyId(String companyId) {		
		       
        ArrayList<Product> products = new ArrayList<Product>();
	        
		// Archived products are always excluded here, and results are sorted by description.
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
	
	public ArrayList<Product> getProductsForProductGroup(String productGroupId, String companyProfile, Boolean showArchived ) {

		ArrayList<Product> products = new ArrayList<Product>();
		
		String queryString = new String();
		
		String[] queryArgs;
		
		// With no group id, this selects ungrouped products of the given company. With a group id,
		// companyProfile is not used at all.
		if(productGroupId == null) {
			queryString = "SELECT * FROM products WHERE product_group IS NULL AND company_profile = ?";
			queryArgs = new String[]{ String.valueOf(companyProfile) };
		} else {
			queryString = "SELECT * FROM products WHERE product_group = ?";
			queryArgs = new String[]{ String.valueOf(productGroupId) };
		}
		
		// A null showArchived adds no archived clause, so archived and active products are both
		// returned. true returns only archived products and false returns only active ones.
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
		
	public void deleteProduct(String productId) {
		
		String query = "DELETE FROM products WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(productId) });
	}
	
	public void deleteProductsForCompanyId(String companyId) {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM products WHERE company_profile = ?", new Object[]{ String.valueOf(companyId) });		
	}	
	
	// *** Products Groups Table *** //
	
	public void addProductGroup(ArrayList<ProductGroup> productGroups ) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		// The three bindings must match the column order of products_groups: id, name,
		// company_profile.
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
	
	public void deleteProductGroup(String productGroupId) {
		
		String query = "DELETE FROM products_groups WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(query, new Object[]{ String.valueOf(productGroupId) });
	}
	
	public void deleteProductsGroupsForCompanyId(String companyId) {
				
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM products_groups WHERE company_profile = ?", new Object[]{ String.valueOf(companyId) });		
	}
	
	// *** Bank Transactions Table *** //
	
	public void addBankTransactions( ArrayList<BankTransaction> bankTransactions) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		// VALUES is positional, so the 17 bindings below must follow the table's column order
		// exactly. The readers depend on the same order through cursor indexes 0 to 16.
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
			
			// Joins the set with commas and adds no trailing separator, so ["a","b","c"] is stored
			// as "a,b,c". The readers split this column on ",", so an element that contains a
			// comma reads back as several elements.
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
	
	public ArrayList<BankTransaction> getBankTransactions(BankAccount bankAccount, AppFilters filters, int limit)  {
		    
        final ArrayList<BankTransaction> bankTransactions = new ArrayList<BankTransaction>();

		// A null account skips the query and returns an empty list. filters and
		// filters.banksFilters are dereferenced only inside this branch, so they must be non-null
		// whenever an account is given.
		if(bankAccount != null) {
			
			String queryString = "SELECT * FROM banktransactions WHERE accountId = ?"; 
			
			if(filters.banksFilters.onlyUnassigned) queryString = queryString.concat( " AND status = 'unassigned'" );
			
			// When both showPositive and showNegative are true, or both are false, no amount
			// clause is added and every amount is returned. Zero amounts pass either single-sided
			// filter, because both bounds are inclusive.
			if(!filters.banksFilters.showPositive && filters.banksFilters.showNegative ) queryString = queryString.concat( " AND amount <= 0");
			else if(filters.banksFilters.showPositive && !filters.banksFilters.showNegative ) queryString = queryString.concat( " AND amount >= 0");
									
			// limit counts pages of 25 rows, and every page from the newest row onward is reloaded
			// each time. For example, limit 3 gives LIMIT 75, so page 3 returns rows 1 to 75, not
			// just rows 51 to 75. A limit of 0 or less yields a LIMIT that returns no rows.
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
									
					// Reverses the comma join done in addBankTransactions. A null column value
					// here makes split throw NullPointerException.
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
		
		// This logs the page count that was requested, even when no account was given and no query
		// ran.
		Log.d("PAGINATION","DB return page: " + limit);
		
        return bankTransactions;
	}

	/**
	 * A null id returns null without running any query. Otherwise the first matching row is
	 * returned, or null when none matches.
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
	 * bankAccount must be non-null, because its id is read directly.
	 */
	public void deleteBankTransactions(BankAccount bankAccount){ deleteBankTransactions(bankAccount.id); }
	
	public void deleteBankTransactions(String bankAccountId) {		
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL("DELETE FROM banktransactions WHERE accountId = ?", new Object[]{ String.valueOf(bankAccountId) });
	}
}
