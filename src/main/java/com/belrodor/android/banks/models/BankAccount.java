/*
 * Serializable holder for one bank account's details and balance, with public fields that callers
 * read and write directly. Each new instance gets a random UUID id, empty strings, a zero balance
 * dated now and a matched count of zero, while credential, expiry and type are left null.
 */
package com.belrodor.android.banks.models;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class BankAccount implements Serializable {
    public String id;
    public String company_profile;
    public String name;
    public String bank_code;
    public String iban;
    public String currency;
    public String type;
    public String alias;
    public String bic;
    public double balance;
    public Date balance_date;
    public Integer tink_credential;
    public String icon_url;
    public Date expiry_date;
    public Integer total_matched_transactions;

    public BankAccount(){
        id = UUID.randomUUID().toString();
        company_profile = "";
        name = "";
        bank_code = "";
        iban = "";
        currency = "";
        alias = "";
        bic = "";
        balance = 0;
        balance_date = new Date();
        tink_credential = null;
        icon_url = "";
        expiry_date = null;
        total_matched_transactions = 0;
    }
}
