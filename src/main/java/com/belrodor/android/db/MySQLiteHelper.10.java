package com.belrodor.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.common.models.CompanyOwners;
import com.belrodor.android.common.models.PremiumDialog;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.common.models.User;
import com.belrodor.android.common.models.UserRights;

import java.util.ArrayList;
import java.util.Date;

public class MySQLiteHelper extends SQLiteOpenHelper {

    // Bank Accounts
    public void addBankAccounts(ArrayList<BankAccount> bankAccounts)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Values bind by position with no column list, so parameters 1 to 14 must follow the
        // table's column order exactly. The readers below rely on the same order through cursor
        // indices 0 to 13.
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO bankaccounts VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for(BankAccount bankAccount : bankAccounts) {
            // bindString rejects null, so id, company_profile, name, bank_code, iban, currency,
            // alias, bic and icon_url must all be set.
            stmt.bindString(1, bankAccount.id);
            stmt.bindString(2, bankAccount.company_profile);
            stmt.bindString(3, bankAccount.name);
            stmt.bindString(4, bankAccount.bank_code);
            stmt.bindString(5, bankAccount.iban);
            stmt.bindString(6, bankAccount.currency);
            stmt.bindString(7, bankAccount.alias);
            stmt.bindString(8, bankAccount.bic);
            stmt.bindDouble(9, bankAccount.balance);
            // balance_date must be non-null and is stored as epoch milliseconds. For example, a
            // date 1000 ms after the epoch stores 1000.
            stmt.bindLong(10, bankAccount.balance_date.getTime());
            // The credential is stored as its decimal text and parsed back with Integer.valueOf on
            // read.
            if(bankAccount.tink_credential != null) {
                stmt.bindString(11, bankAccount.tink_credential.toString());
            }
            else {
                stmt.bindNull(11);
            }
            stmt.bindLong(12, bankAccount.total_matched_transactions);
            stmt.bindString(13, bankAccount.icon_url);
            // expiry_date is optional; a null date is stored as NULL and read back as a null
            // field.
            if(bankAccount.expiry_date != null) {
                stmt.bindLong(14, bankAccount.expiry_date.getTime());
            }
            else {
                stmt.bindNull(14);
            }
            stmt.execute();
            // Clearing after each row means any slot left unbound for the next row is stored as
            // NULL rather than the previous row's value.
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns an empty list, never null, when the company has no accounts.
     */
    public ArrayList<BankAccount> getBankAccounts(String company_id)
    {
        ArrayList<BankAccount> bankAccounts = new ArrayList<>();
        // Dates are stored as milliseconds, so descending order puts the newest balance date
        // first.
        String query = "SELECT * FROM bankaccounts WHERE companyId = ? ORDER BY balance_date DESC";
        SQLiteDatabase db = getWritableDatabase();
        // String.valueOf turns a null id into the text "null", so a null argument never matches a
        // NULL column.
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
                    // The stored text must be a valid integer, or Integer.valueOf throws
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
     * Returns the first row with this id, or null when there is none.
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

    public void deleteBankAccounts(String company_id)
    {
        String query = "DELETE FROM bankaccounts WHERE companyId = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{company_id});
    }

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
        // A row that collides with an existing key is replaced rather than rejected, so re-adding
        // the same code overwrites its content.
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
     * Returns every row for the code, or an empty list. getPremiumDialog below returns only the
     * first row, or null.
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

    public void deletePremiumDialog(String code)
    {
        String query = "DELETE FROM premium_dialogs WHERE code = ?";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{code});
    }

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
        // The delete commits on its own before the transaction begins. A failure during the
        // inserts therefore leaves the table empty rather than restoring the old rates.
        this.deleteTaxRates();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO tax_rates VALUES (?, ?, ?, ?, ?, ?)");
        for(TaxRate taxRate : taxRates) {
            stmt.bindString(1, taxRate.id);
            stmt.bindString(2, taxRate.country);
            stmt.bindDouble(3, taxRate.taxRate);
            // Both dates must be non-null. They are stored as epoch milliseconds so getTaxRates
            // can compare them numerically.
            stmt.bindLong(4, taxRate.startDate.getTime());
            stmt.bindLong(5, taxRate.endDate.getTime());
            // When type is null, slot 6 stays unbound. Because of the clearBindings after the
            // previous row, it is stored as NULL.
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

    public ArrayList<TaxRate> getTaxRates(String country, Date date)
    {
        ArrayList<TaxRate> taxRates = new ArrayList<>();
        // Both bounds are inclusive, so a date equal to startdate or enddate still matches. The
        // highest rate comes first, so the first element is the largest rate in force on that
        // date.
        String query = "SELECT * FROM tax_rates WHERE (country = ? AND startdate <= ? AND enddate >= ?) ORDER BY taxrate DESC";
        SQLiteDatabase db = getWritableDatabase();
        // The same millisecond value is bound twice, once for each bound.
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
        String query = "DELETE FROM users";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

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
            // Booleans are stored as 1 or 0.
            stmt.bindLong(6, user.is_premium ? 1 : 0);
            stmt.bindLong(7, user.is_accountant ? 1: 0);
            // default_company is the only user field allowed to be null here. The others go to
            // bindString, which rejects null.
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
     * Returns the first user with this id, or null when none is stored.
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
                // Only a stored 1 reads as true; any other value gives false.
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

    public ArrayList<User> getUsersForCompanyId(String companyId)
    {
        ArrayList<User> users = new ArrayList<>();
        // SELECT * over the join lists the users columns first, so indices 0 to 7 still map to the
        // users table. Swapping the table order would shift every index.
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

    public void deleteUserRights()
    {
        String query = "DELETE FROM user_rights";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    public void addUserRights(ArrayList<UserRights> userRights)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO user_rights VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for(UserRights rights : userRights) {
            stmt.bindString(1, rights.id);
            // The flag order must match the indices getUserRights reads, from 1 for admin through
            // 10 for access_company_wide_resources.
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

    public void deleteCompanyOwners()
    {
        String query = "DELETE FROM company_owners";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    public void addCompanyOwners(ArrayList<CompanyOwners> companyOwners)
    {
        // The rights are collected here so they can be stored after the owner rows.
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
            // Every owner needs non-null rights, since rights.id fills slot 5 and links the owner
            // to its user_rights row.
            stmt.bindString(5, owner.rights.id);
            stmt.execute();
            stmt.clearBindings();
            userRights.add(owner.rights);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Rights are written in a second transaction after the owner rows commit. For that moment
        // an owner row can point at a rights id that is not stored yet.
        addUserRights(userRights);
    }

    /**
     * Returns null, not false, when no owner row matches, so callers must tell "unknown" apart
     * from "inactive" before unboxing. With several matches the first row decides.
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
                // Only is_active is filled in; the other fields of these objects stay unset.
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
                // This runs a second query while the outer cursor is still open. The rights are
                // found through the join on the same user and company.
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

    public UserRights getUserRights(String user_id, String company_id)
    {
        ArrayList<UserRights> userRightses = new ArrayList<>();
        // Here user_rights comes first in the join, so indices 0 to 10 are its own columns. The
        // company_owners columns follow and are not read.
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
