/*
 * Wraps the server's bank and Tink endpoints for the app. Each public method builds a Retrofit
 * adapter with the caller's Context and sends one asynchronous request. On success it usually
 * mirrors the result into the local SQLite store through MySQLiteHelper, then reports back through
 * a small callback interface whose getContext() supplies the Context for both the adapter and the
 * database. Transaction lists are fetched 25 per page; a multi-page download chains requests
 * recursively, one after the previous page has been stored. The only shared state is the lazily
 * created singleton.
 */
package com.belrodor.android.banks.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Invoice;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BanksController {

    /**
     * Created on the first getInstance call and reused after that. The constructor is public, so
     * code that calls it directly gets a separate object.
     */
    public static BanksController instance;

    public BanksController() {
    }

    public static BanksController getInstance() {
        if (instance == null) {
            instance = new BanksController();
        }
        return instance;
    }

//    Banks
    public void getBankTransactions(final GetBankTransactions caller, final BankAccount bankAccount) {
        // Full sync with no filters: it starts at page 1 and uses Integer.MAX_VALUE as the end
        // page, so pages are chained until the server returns no next link. The false refresh flag
        // is overridden for page 1.
        getBankTransactions(caller, bankAccount, null, 1, Integer.MAX_VALUE, false);
    }

    public void getBankTransactions(final GetBankTransactions caller, final BankAccount bankAccount, AppFilters appFilters, final int startPage, final Boolean refresh) {
        // Fetches exactly one page, because start and end are the same. The callback's done flag
        // tells the caller whether more pages remain.
        getBankTransactions(caller, bankAccount, appFilters, startPage, startPage, refresh);
    }

    /**
     * Requests pages startPage..endPage one at a time, each with 25 results. A null account fails
     * at once without a network call. Pages after the first send the refresh value passed in;
     * recursive calls pass null.
     */
    public void getBankTransactions(final GetBankTransactions caller, final BankAccount bankAccount, AppFilters appFilters, final int startPage, final int endPage, final Boolean refresh) {
        if (bankAccount != null) {
            String type = null;
            String status = null;
            // the first page is always requested with refresh
            Boolean refreshValue = startPage == 1 ? Boolean.valueOf(true) : refresh;
            // Maps the sign filters to a type parameter. Only negative gives "out", only positive
            // gives "in", and both or neither leaves type null so no type filter is sent. Example:
            // showNegative=true and showPositive=false yields "out".
            if (appFilters != null) {
                if (appFilters.banksFilters.showNegative && !appFilters.banksFilters.showPositive) {
                    type = "out";
                } else if (appFilters.banksFilters.showPositive && !appFilters.banksFilters.showNegative) {
                    type = "in";
                }
                if (appFilters.banksFilters.onlyUnassigned) {
                    status = "unassigned";
                }
            }
            // The page size is fixed at 25, so page n holds results 25*(n-1)+1 to 25*n of the
            // filtered list.
            CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getBankTransactions(bankAccount.id, type, status, startPage, 25, refreshValue, new Callback<BankTransaction.BankTransactionAPI>() {
                @Override
                public void success(BankTransaction.BankTransactionAPI bankTransactionAPI, Response response) {
                    boolean done = false;
                    // A missing previous link marks the first page of the result set. The
                    // account's stored transactions are cleared before this page is added, so
                    // stale rows from an older sync don't linger. Later pages only append.
                    if (bankTransactionAPI.previous == null) {
                        //the first request remove all transactions before saving them
                        MySQLiteHelper.getInstance(caller.getContext()).deleteBankTransactions(bankAccount);
                    }
                    MySQLiteHelper.getInstance(caller.getContext()).addBankTransactions(bankTransactionAPI.results);
                    // More pages were requested. Example: a full sync over 3 pages stores page 1
                    // (after the clear), recurses to pages 2 and 3, and reports done=true once
                    // page 3 has no next link. If a middle page fails, the pages stored so far
                    // stay in the database.
                    if (startPage < endPage && !done) {
                        //keep downloading pages
                        if (bankTransactionAPI.next == null) {
                            //it was the last page to download
                            caller.getBankTransactionsSuccess(true);
                        } else {
                            //get the next page
                            getBankTransactions(caller, bankAccount, appFilters, startPage + 1, endPage, null);
                        }
                    } else {
                        // Last requested page reached. done is true only if the server has nothing
                        // after it. Otherwise false lets the caller ask for the following page
                        // later.
                        if (bankTransactionAPI.next == null) {
                            //it was the last page to download
                            caller.getBankTransactionsSuccess(true);
                        } else {
                            caller.getBankTransactionsSuccess(false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    caller.getBankTransactionsFailure();
                }
            });
        } else {
            caller.getBankTransactionsFailure();
        }
    }

    /**
     * Callbacks for transaction paging. getContext() is called on every page to build the adapter
     * and reach the database, so it must stay valid for the whole chain.
     */
    public interface GetBankTransactions {
        void getBankTransactionsSuccess(Boolean done);
        void getBankTransactionsFailure();
        Context getContext();
    }

    /**
     * Replaces the company's locally stored accounts with the server list. The delete runs only
     * after a successful response, so a failed request leaves the old accounts in place.
     */
    public void getBankAccounts(final GetBankAccounts caller, final String companyId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getBankAccounts(true, companyId, new Callback<ArrayList<BankAccount>>() {
            @Override
            public void success(ArrayList<BankAccount> bankAccounts, Response response) {
                // Deleting before adding keeps accounts that the server no longer returns from
                // surviving locally.
                MySQLiteHelper.getInstance(caller.getContext()).deleteBankAccounts(companyId);
                MySQLiteHelper.getInstance(caller.getContext()).addBankAccounts(bankAccounts);
                caller.getBankAccountsSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getBankAccountsFailure();
            }
        });
    }

    public interface GetBankAccounts {
        void getBankAccountsSuccess();
        void getBankAccountsFailure();
        Context getContext();
    }

    public void getBankTransaction(final GetBankTransaction caller, String bankTransactionId) {
        // Refreshes one transaction. The result is wrapped in a one-element list because
        // addBankTransactions takes a list.
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getBankTransaction(bankTransactionId, new Callback<BankTransaction>() {
            @Override
            public void success(BankTransaction bankTransaction, Response response) {
                ArrayList<BankTransaction> transactions = new ArrayList<>();
                transactions.add(bankTransaction);
                MySQLiteHelper.getInstance(caller.getContext()).addBankTransactions(transactions);
                caller.getBankTransactionSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getBankTransactionFailure();
            }
        });
    }

    public interface GetBankTransaction {
        void getBankTransactionSuccess();
        void getBankTransactionFailure();
        Context getContext();
    }

    /**
     * Fetches costs the server suggests for a transaction. They are stored as receipts and also
     * handed to the caller, so the UI can show them without reading the database again.
     */
    public void getSuggestedCosts(final GetSuggestedCosts caller, String bankTransactionId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getSuggestedCosts(bankTransactionId, new Callback<ArrayList<Cost>>() {
            @Override
            public void success(ArrayList<Cost> costs, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).addReceipts(costs);
                caller.getSuggestedCostsSuccess(costs);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getSuggestedCostsFailure();
            }
        });
    }

    public interface GetSuggestedCosts {
        void getSuggestedCostsSuccess(ArrayList<Cost> costs);
        void getSuggestedCostsFailure();
        Context getContext();
    }

    /**
     * Same flow as getSuggestedCosts, but for invoices, which are stored through addInvoices.
     */
    public void getSuggestedInvoices(final GetSuggestedInvoices caller, String bankTransactionId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getSuggestedInvoices(bankTransactionId, new Callback<ArrayList<Invoice>>() {
            @Override
            public void success(ArrayList<Invoice> invoices, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).addInvoices(invoices);
                caller.getSuggestedInvoicesSuccess(invoices);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getSuggestedInvoicesFailure();
            }
        });
    }

    public interface GetSuggestedInvoices {
        void getSuggestedInvoicesSuccess(ArrayList<Invoice> invoices);
        void getSuggestedInvoicesFailure();
        Context getContext();
    }

    /**
     * Sends the edited transaction to the server and stores the server's version locally, not the
     * object passed in.
     */
    public void editBankTransaction(final EditBankTransaction caller, final BankTransaction bankTransaction) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).editBankTransaction(bankTransaction.id, bankTransaction, new Callback<BankTransaction>() {
            @Override
            public void success(BankTransaction updatedBankTransaction, Response response) {
                ArrayList<BankTransaction> bankTransactions = new ArrayList<>();
                bankTransactions.add(updatedBankTransaction);
                MySQLiteHelper.getInstance(caller.getContext()).addBankTransactions(bankTransactions);
                caller.editBankTransactionSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                Boolean cancelled = false;
                // HTTP status 499 is reported as cancelled=true. Any other status, or a failure
                // with no response at all such as a network error, gives false.
                if (error.getResponse() != null && error.getResponse().getStatus() == 499) {
                    cancelled = true;
                }
                caller.editBankTransactionFailure(cancelled);
            }
        });
    }

    public interface EditBankTransaction {
        void editBankTransactionSuccess();
        void editBankTransactionFailure(Boolean cancelled);
        Context getContext();
    }

    /**
     * Local cleanup runs only after the server confirms the delete: first the account row, then
     * its transactions by account id.
     */
    public void deleteBankAccount(final DeleteBankAccount caller, final String bankAccountId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).deleteBankAccount(bankAccountId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).deleteBankAccount(bankAccountId);
                MySQLiteHelper.getInstance(caller.getContext()).deleteBankTransactions(bankAccountId);
                caller.deleteBankAccountSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.deleteBankAccountFailure();
            }
        });
    }

    public interface DeleteBankAccount {
        void deleteBankAccountSuccess();
        void deleteBankAccountFailure();
        Context getContext();
    }

    /**
     * Links a cost to a bank transaction by posting {"transaction": <transaction id>} to the
     * cost's endpoint. On success both sides are updated locally: the returned cost, and the
     * transaction object passed in, which is mutated in place.
     */
    public void addTransaction(final AddTransaction caller, final Cost cost, final BankTransaction transaction) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        JsonObject json = new JsonObject();
        json.addProperty("transaction", transaction.id);
        apiCalls.addTransaction(cost.id, json, new Callback<Cost>() {
            @Override
            public void success(Cost cost, Response response) {
                ArrayList<Cost> costs = new ArrayList<>();
                costs.add(cost);
                MySQLiteHelper.getInstance(caller.getContext()).addReceipts(costs);

                // A list whose single entry is an empty string is treated as holding no real id,
                // so that entry is dropped before appending. Example: [""] becomes ["c1"], while
                // ["a"] becomes ["a","c1"]. An empty list skips the check because size() is 0.
                // cost_set must not be null.
                if (transaction.cost_set.size() == 1 && transaction.cost_set.get(0).isEmpty()) {
                    transaction.cost_set.remove(0);
                }
                transaction.cost_set.add(cost.id);
                // Marks the transaction as matched before it is written back, so local lists
                // reflect the link without refetching.
                transaction.status = "matched_with_cost";

                ArrayList<BankTransaction> transactions = new ArrayList<>();
                transactions.add(transaction);
                MySQLiteHelper.getInstance(caller.getContext()).addBankTransactions(transactions);
                caller.addTransactionSuccess(cost);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addTransactionFailure();
            }
        });
    }

    public interface AddTransaction {
        void addTransactionSuccess(Cost cost);
        void addTransactionFailure();
        Context getContext();
    }

    /**
     * Looks up both objects in the local database by id and delegates to the object-based
     * overload. Both records must already be stored there.
     */
    public void removeTransaction(final RemoveTransaction caller, final String receiptTransactionId, final String bankTransactionId) {
        final BankTransaction transaction = MySQLiteHelper.getInstance(caller.getContext()).getBankTransaction(bankTransactionId);
        Cost cost = MySQLiteHelper.getInstance(caller.getContext()).getReceipt(receiptTransactionId);
        removeTransaction(caller, cost, transaction);
    }

    /**
     * Posts the same {"transaction": id} body to the remove endpoint. On success only the returned
     * cost is written locally; the transaction record passed in is neither changed nor stored
     * here.
     */
    public void removeTransaction(final RemoveTransaction caller, final Cost cost, final BankTransaction transaction) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        JsonObject json = new JsonObject();
        json.addProperty("transaction", transaction.id);
        apiCalls.removeTransaction(cost.id, json, new Callback<Cost>() {
            @Override
            public void success(Cost cost, Response response) {
                ArrayList<Cost> costs = new ArrayList<>();
                costs.add(cost);
                MySQLiteHelper.getInstance(caller.getContext()).addReceipts(costs);
                caller.removeTransactionSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.removeTransactionFailure();
            }
        });
    }

    public interface RemoveTransaction {
        void removeTransactionSuccess();
        void removeTransactionFailure();
        Context getContext();
    }

    //    Tink
    public void getTinkLink(final GetTinkLink caller, final String profileId) {
        getTinkLink(caller, profileId, null);
    }

    /**
     * Requests a Tink link for a company profile. The market is the given country code or, if that
     * is null, the country of the locally stored company with that profile id.
     */
    public void getTinkLink(final GetTinkLink caller, final String profileId, String countryCode) {
        JsonObject json = new JsonObject();
        json.addProperty("company_profile", profileId);
        if (countryCode != null) {
            json.addProperty("market", countryCode);
        } else {
            // Requires the company to be in the local database; getCompanyforId's result is
            // dereferenced directly.
            json.addProperty("market", MySQLiteHelper.getInstance(caller.getContext()).getCompanyforId(profileId).country);
        }

        // The response body is a plain String and is passed to the caller unchanged as the link.
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getTinkLink(json, new Callback<String>() {
            @Override
            public void success(String link, Response response) {
                caller.getTinkLinkSuccess(link);
            }

            @Override
            public void failure(RetrofitError error) {
                Boolean cancelled = false;
                if (error.getResponse() != null && error.getResponse().getStatus() == 499) {
                    cancelled = true;
                }
                caller.getTinkLinkFailure(cancelled);
            }
        });
    }

    public interface GetTinkLink {
        void getTinkLinkSuccess(String link);
        void getTinkLinkFailure(Boolean cancelled);
        Context getContext();
    }

    /**
     * Asks the server for a link that refreshes existing Tink credentials. Failures are classified
     * the same way as in getTinkLink, with status 499 meaning cancelled.
     */
    public void getRefreshTinkLink(final GetRefreshTinkLink caller, final String credentialsId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).refreshTinkCredentials(credentialsId, new Callback<String>() {
            @Override
            public void success(String link, Response response) {
                caller.getRefreshTinkLinkSuccess(link);
            }

            @Override
            public void failure(RetrofitError error) {
                Boolean cancelled = false;
                if (error.getResponse() != null && error.getResponse().getStatus() == 499) {
                    cancelled = true;
                }
                caller.getRefreshTinkLinkFailure(cancelled);
            }
        });
    }

    public interface GetRefreshTinkLink {
        void getRefreshTinkLinkSuccess(String link);
        void getRefreshTinkLinkFailure(Boolean cancelled);
        Context getContext();
    }

    /**
     * Reports remaining premium time as whole days. The value is 0 when the field is missing, JSON
     * null, or not positive.
     */
    public void getTinkStatus(final GetTinkStatus caller) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getTinkStatus(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Double daysLeft = 0.0;
                if (jsonObject.has("premium_time_left") && !jsonObject.get("premium_time_left").isJsonNull()) {
                    Double timeSecondsLeft = jsonObject.get("premium_time_left").getAsDouble();
                    if (timeSecondsLeft > 0) {
                        // The seconds are divided by 86400. Example: 172800 gives 2.0 and reports
                        // 2, and 129600 gives 1.5 and reports 1, because intValue truncates.
                        daysLeft = timeSecondsLeft / (60 * 60 * 24);
                    }
                }
                caller.getTinkStatusSuccess(daysLeft.intValue());
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getTinkStatusFailure();
            }
        });
    }

    public interface GetTinkStatus {
        void getTinkStatusSuccess(Integer daysLeft);
        void getTinkStatusFailure();
        Context getContext();
    }

    /**
     * Completes a Tink sign-up by sending the profile and credentials ids. The code is optional
     * and is left out of the JSON entirely when null. The response body is ignored; only success
     * or failure is reported.
     */
    public void connectTinkBankAccount(final ConnectTinkBankAccount caller, final String companyProfileId, final String code, final String credentialsId) {
        JsonObject json = new JsonObject();
        json.addProperty("company_profile", companyProfileId);
        json.addProperty("credentials_id", credentialsId);
        if (code != null) {
            json.addProperty("code", code);
        }

        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).finishTinkSignUp(json, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                caller.connectTinkBankAccountSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.connectTinkBankAccountFailure();
            }
        });
    }

    public interface ConnectTinkBankAccount {
        void connectTinkBankAccountSuccess();
        void connectTinkBankAccountFailure();
        Context getContext();
    }

    /**
     * Same as connectTinkBankAccount but for a credentials refresh: no code is sent, and a
     * different endpoint is called.
     */
    public void refreshTinkBankAccount(final RefreshTinkBankAccount caller, final String companyProfileId, final String credentialsId) {
        JsonObject json = new JsonObject();
        json.addProperty("company_profile", companyProfileId);
        json.addProperty("credentials_id", credentialsId);

        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).finishTinkCredentialsRefresh(json, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                caller.refreshTinkBankAccountSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.refreshTinkBankAccountFailure();
            }
        });
    }

    public interface RefreshTinkBankAccount {
        void refreshTinkBankAccountSuccess();
        void refreshTinkBankAccountFailure();
        Context getContext();
    }
}
