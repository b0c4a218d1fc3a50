/*
 * Serializable holder for one bank transaction, with public fields read and written directly, plus
 * an inner shape for a paged list of transactions. A new instance gets a random UUID id, the
 * current date, empty strings and lists, a zero amount, type "out" and status "unassigned", while
 * reference stays null.
 */
package com.belrodor.android.banks.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BankTransaction implements Serializable {
    public String id;
    public String reference;
    public Date date;
    public String name;
    public String description;
    public String description_extra;
    public String institution_reference;
    public String target_account;
    public double amount;
    public String account;
    public String status;
    public String type;
    public String mutation_type;
    public String mutation_code;
    public ArrayList<String> cost_set;
    public ArrayList<String> invoicepayment_set;
    public String created;

    /**
     * One page of results with a total count and next and previous links; as a non-static inner
     * class it needs an enclosing BankTransaction when built in Java.
     */
    public class BankTransactionAPI{
        public int count;
        public String next;
        public String previous;
        public ArrayList<BankTransaction> results;
    }

    public BankTransaction(){
        id = UUID.randomUUID().toString();
        date = new Date();
        name = "";
        description = "";
        description_extra = "";
        institution_reference = "";
        target_account = "";
        amount = 0;
        account = "";
        status = "unassigned";
        type = "out";
        mutation_type = "";
        mutation_code = "";
        cost_set = new ArrayList<>();
        invoicepayment_set = new ArrayList<>();
        created = "";
    }
}
