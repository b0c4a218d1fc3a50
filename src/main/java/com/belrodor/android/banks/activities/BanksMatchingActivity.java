/*
 * Shows one bank transaction and lets the user match it to a cost or an invoice, or file it as
 * private, taxes or others. onResume reads the transaction from the local database, or fetches it
 * and resumes in getBankTransactionSuccess, and showTransaction then builds the suggestion list
 * and resolves any cost or invoice already linked. The fields transaction, matchedCost,
 * matchedInvoice and loadInvoices are shared state that setMatchingView reads to decide which
 * panel is visible, driven by transaction.status. Match and unmatch actions are gated by the bank
 * account's matched-transaction count for non-premium companies. Each controller success callback
 * updates that state and redraws.
 */
package com.belrodor.android.banks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.banks.adapters.BanksInvoicesMatchingListAdapter;
import com.belrodor.android.banks.adapters.BanksMatchingListAdapter;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.costs.activities.CameraActivity;
import com.belrodor.android.costs.activities.CostsEditActivity;
import com.belrodor.android.costs.api.ReceiptController;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.activities.InvoicesViewActivity;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.ui.CustomFontTextView;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.belrodor.android.util.ErrorHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Implements nine controller delegate interfaces, so this one activity instance receives every
 * asynchronous result it triggers. Callbacks for operations this screen never starts are left with
 * empty bodies. getContext hands the activity itself to the controllers.
 */
public class BanksMatchingActivity extends Activity implements BanksController.GetSuggestedCosts, BanksController.EditBankTransaction, BanksController.RemoveTransaction, BanksController.AddTransaction, ReceiptController.ReceiptDelegate, InvoiceController.InvoiceDelegate, InvoicePaymentController.InvoicePaymentDelegate, BanksController.GetBankTransaction, BanksController.GetSuggestedInvoices   {
    /**
     * Cost linked to the transaction. It is set from the local database in showTransaction, or
     * later by getReceiptSuccess or addTransactionSuccess. setMatchingView dereferences it when
     * the status is matched_with_cost, so it must be non-null by then.
     */
    private Cost matchedCost;
    /**
     * Transaction on screen. Its status string selects the panel in setMatchingView. The first
     * entries of cost_set and invoicepayment_set hold the linked ids, and the code treats an empty
     * first entry as "no link".
     */
    private BankTransaction transaction;
    /**
     * Bitmap last decoded for the matched item's preview. Each unarchive or download callback
     * overwrites it.
     */
    private Bitmap costImage;
    /**
     * Empty list handed to the cost adapter at creation. getSuggestedCostsSuccess replaces the
     * reference, while the adapter itself is refreshed through setData.
     */
    private ArrayList<Cost> suggestedCosts = new ArrayList<>();
    private ArrayList<Invoice> suggestedInvoices = new ArrayList<>();
    private ArrayList<InvoicePayment> invoicePayments = new ArrayList<>();
    /**
     * Invoice linked through the transaction's first invoice payment, or the row the user just
     * tapped in invoice mode. getBankTransactionSuccess reads its id after an invoice payment is
     * added, so it must be set before addTransactionToInvoice runs.
     */
    private Invoice matchedInvoice;
    /**
     * Looked up in showTransaction. It is shown while a preview file downloads and hidden again on
     * the UI thread by the download callbacks.
     */
    private RelativeLayout loadingSpinner;
    /**
     * Only one of the two adapters is created, chosen by loadInvoices; the other stays null for
     * the activity's lifetime.
     */
    private BanksMatchingListAdapter adapter;
    private BanksInvoicesMatchingListAdapter invoicesAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresher;
    /**
     * End of the date window that showAllTransactions computes. getReceiptsSuccess and
     * getInvoicesSuccess reuse it to requery the local database after the network fetch.
     */
    private Date endDate;
    private Date startDate;
    private String transactionId;
    /**
     * Filters parsed from JSON in shared preferences on every resume and passed to the local
     * invoice query.
     */
    private AppFilters appFilters;
    private Company company;
    /**
     * Becomes true only through showMoreTransactions and is copied into the adapter's
     * no_more_costs flag by showAllTransactions. The suggestion callbacks reset it to false.
     */
    private Boolean noMoreCosts;
    private Boolean loadInvoices;
    /**
     * Set just before an invoice payment is sent. getBankTransactionSuccess clears it and uses it
     * to fetch the matched invoice instead of redrawing.
     */
    private Boolean matchingToInvoice;
    /**
     * Account of the transaction, resolved by transaction.account. While it is null every match
     * and unmatch action only shows a toast.
     */
    private BankAccount bankAccount;
    /**
     * Two-decimal formatter in the default locale, created in onResume before setTransaction uses
     * it. For example 12.5 becomes "12.50" and -3 becomes "-3.00".
     */
    private NumberFormat decimalFormatter;

    /**
     * Resolves the selected company once per activity instance. Its isPremium flag later decides
     * whether the 50-transaction limit applies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banks_matching);
        // Error reporting is initialised before anything else in this screen can fail.
        ErrorHandler.initSentry(this);
        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        MySQLiteHelper helper = MySQLiteHelper.getInstance(this);
        SharedPreferences sharedPreferences = getSharedPreferences( "gekko", Context.MODE_PRIVATE);
        // The company id is the value stored under "selected_company", with an empty string as the
        // default when nothing was stored.
        company  = helper.getCompanyforId(sharedPreferences.getString("selected_company", ""));

        // Flags start false here. showTransaction may later set loadInvoices from the intent, and
        // nothing in this class turns it back off.
        noMoreCosts = false;
        loadInvoices = false;
        matchingToInvoice = false;
        invoicePayments.clear();



    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs on every return to the screen. It rebuilds the formatter and filters, then either draws
     * the locally stored transaction or fetches it first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The formatter must exist before setTransaction, which formats the amount with it on this
        // same pass.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        getAppFilters();
        if(getIntent().hasExtra("transactionId")) {
            transactionId = getIntent().getStringExtra("transactionId");
            // Local lookup by the id from the intent extra; a null result means the transaction
            // has not been stored yet.
            transaction = MySQLiteHelper.getInstance(this).getBankTransaction(transactionId);
            if(transaction == null) {
                // showTransaction follows in getBankTransactionSuccess
                BanksController.getInstance().getBankTransaction(this, transactionId);
                return;
            } else {
                // The header fields are filled first. The account is then resolved from
                // transaction.account so the match limits can be checked.
                setTransaction();
                bankAccount = MySQLiteHelper.getInstance(this).getBankAccount(transaction.account);
            }
        }
        showTransaction();
    }

    /**
     * The rest of onResume, once the transaction is stored locally.
     */
    public void showTransaction() {
        // The flag is set only when the "load_invoices" extra equals Boolean true; a false or
        // missing extra leaves the cost mode in place.
        if(getIntent().hasExtra("load_invoices")) {
            if(getIntent().getExtras().get("load_invoices").equals(true)) {
                loadInvoices = true;
            }
        }

        // In invoice mode the new-cost and others buttons are hidden and their row shrinks to zero
        // margins. Its height becomes 20 pixels, since LayoutParams values are raw pixels.
        if(loadInvoices) {
            RelativeLayout buttonNewCost = (RelativeLayout)findViewById(R.id.button_new_cost_rl);
            RelativeLayout buttonOthers = (RelativeLayout)findViewById(R.id.button_others_rl);
            LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.new_cost_linear_layout);

            LinearLayout.LayoutParams layoutParams = ( LinearLayout.LayoutParams)buttonLayout.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.height = 20;
            buttonLayout.setLayoutParams(layoutParams);

            buttonNewCost.setVisibility(View.GONE);
            buttonOthers.setVisibility(View.GONE);

        }

        //check for matching proposals
        if(transaction.status.equals("unassigned")) {
            // Suggestions are requested only for unassigned transactions. The reply arrives in
            // getSuggestedInvoicesSuccess or getSuggestedCostsSuccess and fills the adapter
            // created below.
            if(loadInvoices) {
                BanksController.getInstance().getSuggestedInvoices(this,transactionId);
            } else {
                BanksController.getInstance().getSuggestedCosts(this,transactionId);
            }
        }

        // Must be assigned before any download starts, because the download callbacks and
        // setMatchingView toggle it.
        loadingSpinner = (RelativeLayout)findViewById(R.id.loading_spinner_transaction);


        if(loadInvoices) {
            // The adapter starts on the suggestedInvoices list, which is still empty at this
            // point, so the list shows nothing until a callback calls setData.
            invoicesAdapter = new BanksInvoicesMatchingListAdapter(this, R.layout.adapter_suggested_invoice_item, suggestedInvoices, false, false);
            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(invoicesAdapter);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // While suggestions are shown (not_suggested false), the last position is
                    // ignored. With 4 rows, positions 0 to 2 match and position 3 does nothing. In
                    // the date-window list every position matches.
                    if(position < invoicesAdapter.getCount()-1 || invoicesAdapter.not_suggested) {
                        // The tapped invoice is kept in matchedInvoice because
                        // getBankTransactionSuccess later fetches the invoice by this id.
                        matchedInvoice = invoicesAdapter.data.get(position);
                        addTransactionToInvoice(matchedInvoice, transaction);
                    }
                }
            });
        } else {
            adapter = new BanksMatchingListAdapter(this, R.layout.adapter_suggested_cost_item, suggestedCosts, false, false);
            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);



            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Same rule as the invoice list: the last row is skipped only while showing
                    // suggestions.
                    if(position < adapter.getCount()-1 || adapter.not_suggested) {
                        Cost cost = adapter.data.get(position);

                        addTransactionToCost(cost, transaction);
                    }

                }
            });
        }

        swipeRefresher = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);

        // Pull-to-refresh only calls reload, which stops the indicator without reloading any data.
        swipeRefresher.setOnRefreshListener (
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        reload();
                    }
                }
        );


        // A non-empty first cost id means the transaction is already matched. A local miss
        // triggers a fetch that continues in getReceiptSuccess, which reloads the cost and
        // redraws.
        if(!transaction.cost_set.get(0).isEmpty()) {
            matchedCost = MySQLiteHelper.getInstance(this).getReceipt(transaction.cost_set.get(0));
            if (matchedCost == null) {
                ReceiptController.getInstance().getReceipt(this, transaction.cost_set.get(0));
            }
        }

        // The invoice is reached in two hops, payment then invoice. A missing payment is fetched
        // and continues in getInvoicePaymentSuccess. A missing invoice is fetched and continues in
        // getInvoiceSuccess.
        if(!transaction.invoicepayment_set.get(0).isEmpty()) {
            InvoicePayment matchedInvoicePayment = MySQLiteHelper.getInstance(this).getInvoicePayment(transaction.invoicepayment_set.get(0));
            if(matchedInvoicePayment != null) {
                matchedInvoice = MySQLiteHelper.getInstance(this).getInvoice(matchedInvoicePayment.invoiceId);
                if(matchedInvoice == null) { InvoiceController.getInstance().getInvoice(this, matchedInvoicePayment.invoiceId); }
            } else {
                InvoicePaymentController.getInstance().getInvoicePayment(this, transaction.invoicepayment_set.get(0));
            }

        }

        // The matched or categorised view is drawn now when the link resolved locally or the
        // status needs no linked item. An unassigned transaction only hides the loading page. A
        // matched transaction still waiting on a fetch keeps the loading page until its callback
        // calls setMatchingView.
        if(matchedInvoice != null || matchedCost != null || transaction.status.equals("others") || transaction.status.equals("taxes") || transaction.status.equals("private")) {
            setMatchingView();
        } else if (transaction.status.equals("unassigned")) {
            ScrollView loader = (ScrollView)findViewById(R.id.transaction_loading_page);
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored filter JSON each time. When nothing is stored, the empty default makes Gson
     * return null, so appFilters can be null.
     */
    public void getAppFilters() {
        SharedPreferences sharedPreferences = getSharedPreferences( "gekko", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("appFilters", "");
        appFilters = gson.fromJson(json, AppFilters.class);
    }

    /**
     * Fills the header labels from transaction. decimalFormatter must already be set, which
     * onResume guarantees before both call sites run.
     */
    public void setTransaction() {
        // The pattern gives the unpadded day, the abbreviated month name in the default locale,
        // and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");

        TextView dateLabel = (TextView)findViewById(R.id.transaction_date_line);
        dateLabel.setText(format.format(transaction.date));

        TextView amountLabel = (TextView)findViewById(R.id.transaction_amount);
        // The sign of the amount is kept. An outgoing -12.5 shows as the currency string followed
        // by "-12.50".
        amountLabel.setText(getString(R.string.currency) + decimalFormatter.format(transaction.amount));

        TextView nameLabel = (TextView)findViewById(R.id.transaction_name);
        nameLabel.setText(transaction.name);

        TextView descriptionLabel = (TextView)findViewById(R.id.transaction_description);
        descriptionLabel.setText(transaction.description);

        TextView accountLabel = (TextView)findViewById(R.id.transaction_account);
        accountLabel.setText(transaction.reference);
    }


    /**
     * Changes the transaction's category and saves it. Both editBankTransactionSuccess and
     * editBankTransactionFailure then close the screen.
     */
    public void setTransactionStatus(String status) {
        if(bankAccount != null) {
            // Limit check: 50 matched transactions still pass and 51 trigger the upgrade dialog,
            // unless the company is premium. Blocked attempts are tracked in Mixpanel before the
            // dialog shows.
            if (bankAccount.total_matched_transactions.intValue() > 50 && !company.isPremium) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("name", "match limit");
                    props.put("source", "banks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", props);
                final Dialog dialog = new DynamicPremiumDialog(this, "banks", "transactionlimit");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            } else {
                // The status is written onto the local object before the request so the edited
                // transaction sent to the controller carries it.
                transaction.status = status;
                BanksController.getInstance().editBankTransaction(this, transaction);
            }
        } else {
            // Without the bank account the limit cannot be checked, so the action is refused with
            // a toast.
            Toast.makeText(this, "There was a problem while trying to match this transaction, check internet connection and try again", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Links the tapped cost to the transaction through the controller, using the same more-than-50
     * limit as setTransactionStatus. The result arrives in addTransactionSuccess.
     */
    public void addTransactionToCost(Cost cost, BankTransaction transaction) {
        if(bankAccount != null) {
            if (bankAccount.total_matched_transactions.intValue() > 50 && !company.isPremium) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("name", "match limit");
                    props.put("source", "banks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", props);
                final Dialog dialog = new DynamicPremiumDialog(this, "banks", "transactionlimit");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            } else {
                BanksController.getInstance().addTransaction(this, cost, transaction);
            }
        } else {
            Toast.makeText(this, "There was a problem while trying to match this transaction, check internet connection and try again", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates an invoice payment for the transaction after the same more-than-50 limit check.
     * Success runs addInvoicePaymentSuccess, then a transaction refetch, then an invoice fetch,
     * and the matched view is drawn at the end.
     */
    public void addTransactionToInvoice(final Invoice invoice, final BankTransaction bankTransaction) {
        if(bankAccount != null) {
            if (bankAccount.total_matched_transactions.intValue() > 50 && !company.isPremium) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("name", "match limit");
                    props.put("source", "banks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", props);
                final Dialog dialog = new DynamicPremiumDialog(this, "banks", "transactionlimit");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            } else {
                // Signs are ignored in the comparison. For a transaction of -120 against 100 still
                // to be paid, 120 > 100, so the user must confirm first. A transaction of -80 or
                // -100 goes straight through.
                if(Math.abs(bankTransaction.amount) > Math.abs(invoice.amountToBePaid)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getResources().getString(R.string.banks_amount_mismatch_title));
                    dialog.setMessage(getResources().getString(R.string.banks_amount_mismatch_text));
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The payment copies the transaction's amount with its sign, date and
                            // description, and links both ids. The OK path and the direct path
                            // build the same payment.
                            InvoicePayment newInvoicePayment = new InvoicePayment();
                            newInvoicePayment.amount = bankTransaction.amount;
                            newInvoicePayment.invoiceId = invoice.id;
                            newInvoicePayment.transactionId = bankTransaction.id;
                            newInvoicePayment.paymentDate = bankTransaction.date;
                            newInvoicePayment.paymentType = "bank";
                            newInvoicePayment.description = bankTransaction.description;
                            // Set before the request so that getBankTransactionSuccess, reached
                            // after addInvoicePaymentSuccess, fetches the invoice instead of
                            // redrawing.
                            matchingToInvoice = true;
                            InvoicePaymentController.getInstance().addInvoicePayment(BanksMatchingActivity.this,newInvoicePayment);

                        }
                    });
                    dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                } else {
                    InvoicePayment newInvoicePayment = new InvoicePayment();
                    newInvoicePayment.amount = bankTransaction.amount;
                    newInvoicePayment.invoiceId = invoice.id;
                    newInvoicePayment.transactionId = bankTransaction.id;
                    newInvoicePayment.paymentDate = bankTransaction.date;
                    newInvoicePayment.paymentType = "bank";
                    newInvoicePayment.description = bankTransaction.description;
                    matchingToInvoice = true;
                    InvoicePaymentController.getInstance().addInvoicePayment(BanksMatchingActivity.this,newInvoicePayment);
                }
            }
        } else {
            Toast.makeText(this, "There was a problem while trying to match this transaction, check internet connection and try again", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Handles the suggested invoices reply. An empty reply falls back to every invoice within one
     * month on either side of the transaction date.
     */
    @Override
    public void getSuggestedInvoicesSuccess(ArrayList<Invoice> invoices) {
        noMoreCosts = false;
        // A non-empty reply puts the adapter back into suggestion mode, which makes the last row
        // unclickable again, and relabels the list title.
        if (invoices.size() > 0) {
            TextView text = (TextView) findViewById(R.id.suggested_costs_title);
            text.setText(getResources().getString(R.string.banks_suggested_invoices));
            this.suggestedInvoices = invoices;
            invoicesAdapter.not_suggested = false;
            invoicesAdapter.no_more_costs = false;
            invoicesAdapter.setData(invoices);
            invoicesAdapter.notifyDataSetChanged();

        } else {
            // showAllTransactions(1) also starts a network fetch of invoices, whose reply
            // requeries the same window in getInvoicesSuccess.
            showAllTransactions(1);
        }
    }

    @Override
    public void getSuggestedInvoicesFailure() {
        Toast.makeText(this, "ERROR GETTING SUGGESTED COSTS", Toast.LENGTH_LONG).show();
    }

    /**
     * Requeries the local database for the window stored by showAllTransactions, the only place
     * here that requests invoice lists. That way fetched invoices replace the first local-only
     * result.
     */
    @Override
    public void getInvoicesSuccess() {
        ArrayList<Invoice> invoicesList = MySQLiteHelper.getInstance(this).getInvoicesForCompany(getSharedPreferences( "gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate,appFilters);
        invoicesAdapter.setData(invoicesList);
        invoicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void getInvoicesFailure() {

    }

    /**
     * Reloads the fetched invoice from the local database by the id it receives and redraws the
     * matched panel.
     */
    @Override
    public void getInvoiceSuccess(final String invoiceId) {
        matchedInvoice = MySQLiteHelper.getInstance(this).getInvoice(invoiceId);
        setMatchingView();
    }

    @Override
    public void getInvoiceFailure() {

    }

    /**
     * Decodes the downloaded invoice file into costImage. The view changes are posted with
     * runOnUiThread so they happen on the main thread, whichever thread delivers this callback.
     */
    @Override
    public void downloadPDFSuccess() {
        costImage = ArchiverUnarchiver.unarchivePDF(matchedInvoice.id,1,this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
                setMatchingView();
            }
        });
    }

    /**
     * Only hides the spinner; the preview stays as it was.
     */
    @Override
    public void downloadPDFFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This and the following invoice and credit callbacks belong to operations this screen never
     * starts, so they do nothing.
     */
    @Override
    public void editInvoiceSuccess() {

    }

    @Override
    public void editInvoiceFailure() {

    }

    @Override
    public void deleteInvoiceSuccess() {

    }

    @Override
    public void deleteInvoiceFailure() {

    }

    @Override
    public void addInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void addInvoiceFailure() {

    }

    @Override
    public void addCreditedInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void addCreditedInvoiceFailure() {

    }

    /**
     * Tracks the match in Mixpanel, labelling it "item list" when the date-window list was shown
     * and "suggestion list" otherwise. It then refetches the transaction to pick up its new status
     * and payment id.
     */
    @Override
    public void addInvoicePaymentSuccess() {
        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("matched to", "invoice");
            String matchingMode = new String();
            if(invoicesAdapter.not_suggested) {
                matchingMode = "item list";
            } else {
                matchingMode = "suggestion list";
            }
            props.put("via", matchingMode);
            props.put("is just created", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("Banks: transaction matched", props);

        // Continues in getBankTransactionSuccess, where matchingToInvoice is still true and the
        // invoice is fetched.
        BanksController.getInstance().getBankTransaction(this, transaction.id);
    }

    @Override
    public void addInvoicePaymentFailure() {

    }

    /**
     * Runs after a missing invoice payment was fetched. It resolves payment then invoice from the
     * local database.
     */
    @Override
    public void getInvoicePaymentSuccess() {
        InvoicePayment matchedInvoicePayment = MySQLiteHelper.getInstance(this).getInvoicePayment(transaction.invoicepayment_set.get(0));
        matchedInvoice = MySQLiteHelper.getInstance(this).getInvoice(matchedInvoicePayment.invoiceId);
        // A blank Invoice stands in while the real one is fetched, so matchedInvoice is not null
        // in the meantime. getInvoiceSuccess replaces it and redraws.
        if(matchedInvoice == null) {
            matchedInvoice = new Invoice();
            InvoiceController.getInstance().getInvoice(this, matchedInvoicePayment.invoiceId);
        } else {
            setMatchingView();
        }
    }

    @Override
    public void getInvoicePaymentFailure() {

    }

    @Override
    public void getInvoicePaymentsSuccess() {

    }

    @Override
    public void getInvoicePaymentsFailure() {

    }

    /**
     * Runs after an invoice payment was removed. It tracks the unmatch, marks the transaction
     * unassigned locally, and requests a fresh transaction and fresh suggestions.
     */
    @Override
    public void deleteInvoicePaymentSuccess() {
        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("item type", "invoice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("Banks: transaction unmatched", props);
        // The status is changed before setMatchingView at the end, so the unassigned branch shows
        // the matching list right away. The refetched transaction later triggers a second redraw
        // through getBankTransactionSuccess.
        transaction.status = "unassigned";
        BanksController.getInstance().getBankTransaction(this, transaction.id);
        if(loadInvoices) {
            BanksController.getInstance().getSuggestedInvoices(this,transactionId);
        } else {
            BanksController.getInstance().getSuggestedCosts(this,transactionId);
        }

        // Clears any background colour left on both item views so the list does not show the old
        // match highlighted.
        RelativeLayout matchedCostLayout = (RelativeLayout)findViewById(R.id.cost_item);
        matchedCostLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout matchedInvoiceLayout = (RelativeLayout)findViewById(R.id.matched_cost_item);
        matchedInvoiceLayout.setBackgroundColor(Color.TRANSPARENT);

        setMatchingView();
    }

    @Override
    public void deleteInvoicePaymentFailure() {

    }

    /**
     * Closes the screen with a slide-out animation. It also serves as the exit after any status
     * edit, which passes a null view.
     */
    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * Switches to the business tab: shows the matching list, hides the private and taxes frames,
     * and restyles the three buttons. Nothing changes the transaction's status here.
     */
    public void businessTransaction(View view) {
        LinearLayout businessFrame = (LinearLayout)findViewById(R.id.transaction_matching_list);
        businessFrame.setVisibility(View.VISIBLE);

        LinearLayout privateFrame = (LinearLayout)findViewById(R.id.transaction_matching_private);
        privateFrame.setVisibility(View.GONE);

        LinearLayout taxesFrame = (LinearLayout)findViewById(R.id.transaction_matching_taxes);
        taxesFrame.setVisibility(View.GONE);

        LinearLayout businessButton = (LinearLayout)findViewById(R.id.button_transaction_business);
        businessButton.setBackground(getResources().getDrawable(R.drawable.bank_transaction_type_background_left));

        TextView businessButtonText = (TextView)findViewById(R.id.business_transaction_button_icon);
        businessButtonText.setTextColor(getResources().getColor(R.color.white));

        TextView businessButtonText2 = (TextView)findViewById(R.id.business_transaction_button_text);
        businessButtonText2.setTextColor(getResources().getColor(R.color.white));

        LinearLayout privateButton = (LinearLayout)findViewById(R.id.button_transaction_private);
        privateButton.setBackgroundColor(Color.TRANSPARENT);

        TextView privateButtonText = (TextView)findViewById(R.id.private_transaction_button_icon);
        privateButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView privateButtonText2 = (TextView)findViewById(R.id.private_transaction_button_text);
        privateButtonText2.setTextColor(getResources().getColor(R.color.grey));

        LinearLayout taxesButton = (LinearLayout)findViewById(R.id.button_transaction_taxes);
        taxesButton.setBackgroundColor(Color.TRANSPARENT);

        TextView taxesButtonText = (TextView)findViewById(R.id.taxes_transaction_button_icon);
        taxesButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView taxesButtonText2 = (TextView)findViewById(R.id.taxes_transaction_button_text);
        taxesButtonText2.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * Taxes tab: the taxes frame becomes visible, and the right-edge background marks the taxes
     * button as selected.
     */
    public void taxesTransaction(View view) {
        LinearLayout businessFrame = (LinearLayout)findViewById(R.id.transaction_matching_list);
        businessFrame.setVisibility(View.GONE);

        LinearLayout privateFrame = (LinearLayout)findViewById(R.id.transaction_matching_private);
        privateFrame.setVisibility(View.GONE);

        LinearLayout taxesFrame = (LinearLayout)findViewById(R.id.transaction_matching_taxes);
        taxesFrame.setVisibility(View.VISIBLE);

        LinearLayout businessButton = (LinearLayout)findViewById(R.id.button_transaction_business);
        businessButton.setBackgroundColor(Color.TRANSPARENT);

        TextView businessButtonText = (TextView)findViewById(R.id.business_transaction_button_icon);
        businessButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView businessButtonText2 = (TextView)findViewById(R.id.business_transaction_button_text);
        businessButtonText2.setTextColor(getResources().getColor(R.color.grey));

        LinearLayout privateButton = (LinearLayout)findViewById(R.id.button_transaction_private);
        privateButton.setBackgroundColor(Color.TRANSPARENT);

        TextView privateButtonText = (TextView)findViewById(R.id.private_transaction_button_icon);
        privateButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView privateButtonText2 = (TextView)findViewById(R.id.private_transaction_button_text);
        privateButtonText2.setTextColor(getResources().getColor(R.color.grey));

        LinearLayout taxesButton = (LinearLayout)findViewById(R.id.button_transaction_taxes);
        taxesButton.setBackground(getResources().getDrawable(R.drawable.bank_transaction_type_background_right));

        TextView taxesButtonText = (TextView)findViewById(R.id.taxes_transaction_button_icon);
        taxesButtonText.setTextColor(getResources().getColor(R.color.white));

        TextView taxesButtonText2 = (TextView)findViewById(R.id.taxes_transaction_button_text);
        taxesButtonText2.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Private tab: the private frame becomes visible, and the private button is filled with the
     * primary colour rather than a shaped background.
     */
    public void privateTransaction(View view) {
        LinearLayout businessFrame = (LinearLayout)findViewById(R.id.transaction_matching_list);
        businessFrame.setVisibility(View.GONE);

        LinearLayout privateFrame = (LinearLayout)findViewById(R.id.transaction_matching_private);
        privateFrame.setVisibility(View.VISIBLE);

        LinearLayout taxesFrame = (LinearLayout)findViewById(R.id.transaction_matching_taxes);
        taxesFrame.setVisibility(View.GONE);

        LinearLayout businessButton = (LinearLayout)findViewById(R.id.button_transaction_business);
        businessButton.setBackgroundColor(Color.TRANSPARENT);

        TextView businessButtonText = (TextView)findViewById(R.id.business_transaction_button_icon);
        businessButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView businessButtonText2 = (TextView)findViewById(R.id.business_transaction_button_text);
        businessButtonText2.setTextColor(getResources().getColor(R.color.grey));

        LinearLayout privateButton = (LinearLayout)findViewById(R.id.button_transaction_private);
        privateButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        TextView privateButtonText = (TextView)findViewById(R.id.private_transaction_button_icon);
        privateButtonText.setTextColor(getResources().getColor(R.color.white));

        TextView privateButtonText2 = (TextView)findViewById(R.id.private_transaction_button_text);
        privateButtonText2.setTextColor(getResources().getColor(R.color.white));

        LinearLayout taxesButton = (LinearLayout)findViewById(R.id.button_transaction_taxes);
        taxesButton.setBackgroundColor(Color.TRANSPARENT);

        TextView taxesButtonText = (TextView)findViewById(R.id.taxes_transaction_button_icon);
        taxesButtonText.setTextColor(getResources().getColor(R.color.grey));

        TextView taxesButtonText2 = (TextView)findViewById(R.id.taxes_transaction_button_text);
        taxesButtonText2.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * Builds a new cost prefilled from the transaction and opens the camera screen with it and the
     * "from_transaction" flag. Nothing is saved here.
     */
    public void newTransactionCost(View view) {
        Cost receipt = new Cost();
        ArrayList<String> transactions = new ArrayList<String>();
        transactions.add(transaction.id);
        // The amount is negated, so a -121 outgoing transaction becomes a cost of 121.
        receipt.totalAmount = transaction.amount*-1;
        // The tax is backed out of a gross total. With taxRate1 at 21, 121 - 121/1.21 = 121 - 100
        // = 21. With a rate of 0 the tax is 0.
        receipt.taxAmount1 = receipt.totalAmount - (receipt.totalAmount/(1.0+(receipt.taxRate1/100.0)));
        receipt.description = transaction.name + " " + transaction.description;
        receipt.date = transaction.date;
        receipt.paymentType = "bank";
        // The cost carries a one-element list with this transaction's id, which ties it to the
        // transaction.
        receipt.transactions = transactions;
        SharedPreferences sharedPreferences = getSharedPreferences( "gekko", Context.MODE_PRIVATE);
        receipt.companyId = sharedPreferences.getString("selected_company", null);

        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("receipt", receipt);
        intent.putExtra("from_transaction", true);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    /**
     * Chooses the visible panel from transaction.status. Every branch sets all six panels, so
     * exactly one content panel plus the hidden loading page results. An unrecognised status
     * leaves the views untouched.
     */
    public void setMatchingView() {
        TextView pageTitle = (TextView)findViewById(R.id.page_title);

        LinearLayout matchingTransactions = (LinearLayout)findViewById(R.id.transaction_matching_list);

        LinearLayout privateTransactions = (LinearLayout)findViewById(R.id.transaction_matching_private);

        LinearLayout taxesTransactions = (LinearLayout)findViewById(R.id.transaction_matching_taxes);

        LinearLayout matchedCosts = (LinearLayout)findViewById(R.id.transaction_matched);

        LinearLayout othersTransactions = (LinearLayout)findViewById(R.id.transaction_matching_others);

        ScrollView loadingPage = (ScrollView)findViewById(R.id.transaction_loading_page);

        // Requires matchedCost to be non-null. This branch fills the shared matched-item panel
        // with cost fields and shows the type and description rows the invoice branch hides.
        if(transaction.status.equals("matched_with_cost")) {
            pageTitle.setText(getResources().getString(R.string.banks_transaction_matched));

            TextView matchedTitle = (TextView)findViewById(R.id.matched_with_title);
            matchedTitle.setText(getResources().getString(R.string.banks_cost_details));

            RelativeLayout costInfoLayout = (RelativeLayout)findViewById(R.id.cost_item);

            RelativeLayout costInfoLayout2 = (RelativeLayout)findViewById(R.id.matched_cost_item);



            TextView typeTitle = (TextView)findViewById(R.id.matched_cost_type_title);
            typeTitle.setVisibility(View.VISIBLE);

            TextView costTypeLabel = (TextView)findViewById(R.id.matched_cost_type);
            costTypeLabel.setVisibility(View.VISIBLE);

            TextView descriptionTitle= (TextView)findViewById(R.id.matched_cost_description_title);
            descriptionTitle.setVisibility(View.VISIBLE);

            TextView costInfoDescription = (TextView)findViewById(R.id.matched_cost_description);
            costInfoDescription.setVisibility(View.VISIBLE);

            // Tapping opens the cost editor only in cost mode; in invoice mode the preview does
            // nothing.
            final ImageView image = (ImageView)findViewById(R.id.matched_cost_image);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(!loadInvoices) {
                        Intent intent = new Intent(BanksMatchingActivity.this, CostsEditActivity.class);
                        intent.putExtra("receipt", matchedCost);
                        intent.putExtra("from_transaction_edit", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                }
            });
            // Preview source, in order: no file URL shows the no-image label and icon; a local PDF
            // or image is decoded in place. Otherwise the file is downloaded and
            // downloadImageSuccess redraws this view.
            if(matchedCost.fileURL != null && !matchedCost.fileURL.isEmpty()) {
                if(ArchiverUnarchiver.isPDF(matchedCost,this)) {
                    costImage = ArchiverUnarchiver.unarchivePDF(matchedCost,1,this);
                    image.setImageBitmap(costImage);
                } else if (ArchiverUnarchiver.isImage(matchedCost,this)) {
                    costImage = ArchiverUnarchiver.unarchiveImage(matchedCost,this);
                    image.setImageBitmap(costImage);
                } else {
                    // The spinner stays visible until downloadImageSuccess or downloadImageFailure
                    // hides it.
                    loadingSpinner.setVisibility(View.VISIBLE);
                    ReceiptController.getInstance().downloadImage(this, matchedCost);
                }
            } else {
                // Both the label and the icon open the same editor, so either one can be tapped in
                // the no-image state.
                CustomFontTextView noImageLabel = (CustomFontTextView) findViewById(R.id.matched_cost_no_image);
                noImageLabel.setVisibility(View.VISIBLE);
                noImageLabel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!loadInvoices) {
                            Intent intent = new Intent(BanksMatchingActivity.this, CostsEditActivity.class);
                            intent.putExtra("receipt", matchedCost);
                            intent.putExtra("from_transaction_edit", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                        }
                    }
                });

                CustomFontTextView noImageIcon = (CustomFontTextView)findViewById(R.id.matched_cost_no_image_icon);
                noImageIcon.setVisibility(View.VISIBLE);
                noImageIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!loadInvoices) {
                            Intent intent = new Intent(BanksMatchingActivity.this, CostsEditActivity.class);
                            intent.putExtra("receipt", matchedCost);
                            intent.putExtra("from_transaction_edit", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                        }
                    }
                });


            }

            // The matched panel replaces the other five, including the loading page that may still
            // be visible from onResume.
            matchingTransactions.setVisibility(View.GONE);

            privateTransactions.setVisibility(View.GONE);

            taxesTransactions.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.GONE);

            loadingPage.setVisibility(View.GONE);

            matchedCosts.setVisibility(View.VISIBLE);

            TextView costInfoNumber = (TextView)findViewById(R.id.matched_cost_number);
            costInfoNumber.setText(matchedCost.costNumber);

            TextView costInfoAmount = (TextView)findViewById(R.id.matched_cost_amount);
            // Uses the same currency prefix and two-decimal format as the transaction header.
            costInfoAmount.setText(getString(R.string.currency) + decimalFormatter.format(matchedCost.totalAmount));
            costInfoDescription.setText(matchedCost.description);

            TextView costTypeLabel2 = (TextView)findViewById(R.id.matched_cost_type);
            MySQLiteHelper helper = MySQLiteHelper.getInstance(this);
            // The category is looked up by costType within the selected company. A missing
            // category leaves the label empty instead of showing a stale value.
            CostCategory category = helper.getCategory(matchedCost.costType, getSharedPreferences( "gekko", Context.MODE_PRIVATE).getString("selected_company", null));
            if(category != null) {
                costTypeLabel2.setText(category.displayName);
            } else {
                costTypeLabel2.setText("");
            }

            // The whole item row opens the cost editor too, again only in cost mode.
            RelativeLayout matchedCostItemLayout = (RelativeLayout)findViewById(R.id.matched_cost_item);
            matchedCostItemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(!loadInvoices) {
                        Intent intent = new Intent(BanksMatchingActivity.this, CostsEditActivity.class);
                        intent.putExtra("receipt", matchedCost);
                        intent.putExtra("from_transaction_edit", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                }
            });

        } else if(transaction.status.equals("private")) {
            // Private, taxes, unassigned and others only swap panel visibility and the page title.
            pageTitle.setText(getResources().getString(R.string.banks_transaction_private));

            matchingTransactions.setVisibility(View.GONE);

            privateTransactions.setVisibility(View.VISIBLE);

            taxesTransactions.setVisibility(View.GONE);

            matchedCosts.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.GONE);

            loadingPage.setVisibility(View.GONE);
        } else if(transaction.status.equals("taxes")) {
            pageTitle.setText(getResources().getString(R.string.banks_transaction_taxes));

            matchingTransactions.setVisibility(View.GONE);

            privateTransactions.setVisibility(View.GONE);

            taxesTransactions.setVisibility(View.VISIBLE);

            matchedCosts.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.GONE);

            loadingPage.setVisibility(View.GONE);
        } else if(transaction.status.equals("unassigned")) {
            pageTitle.setText(getResources().getString(R.string.banks_transaction_matching));

            matchingTransactions.setVisibility(View.VISIBLE);

            privateTransactions.setVisibility(View.GONE);

            taxesTransactions.setVisibility(View.GONE);

            matchedCosts.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.GONE);

            loadingPage.setVisibility(View.GONE);
        } else if(transaction.status.equals("others")) {
            pageTitle.setText(getResources().getString(R.string.banks_transaction_others));

            matchingTransactions.setVisibility(View.GONE);

            privateTransactions.setVisibility(View.GONE);

            taxesTransactions.setVisibility(View.GONE);

            matchedCosts.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.VISIBLE);

            loadingPage.setVisibility(View.GONE);
        } else if(transaction.status.equals("matched_with_invoice")) {
            // Requires matchedInvoice to be non-null. This branch reuses the cost panel for the
            // invoice and hides the type and description rows, which have no invoice value.
            pageTitle.setText(getResources().getString(R.string.banks_transaction_invoice));

            TextView matchedTitle = (TextView)findViewById(R.id.matched_with_title);
            matchedTitle.setText(getResources().getString(R.string.banks_invoice_details));

            RelativeLayout costInfoLayout = (RelativeLayout)findViewById(R.id.cost_item);

            RelativeLayout costInfoLayout2 = (RelativeLayout)findViewById(R.id.matched_cost_item);


            TextView typeTitle = (TextView)findViewById(R.id.matched_cost_type_title);
            typeTitle.setVisibility(View.GONE);

            TextView costTypeLabel = (TextView)findViewById(R.id.matched_cost_type);
            costTypeLabel.setVisibility(View.GONE);

            TextView descriptionTitle= (TextView)findViewById(R.id.matched_cost_description_title);
            descriptionTitle.setVisibility(View.GONE);

            TextView costInfoDescription = (TextView)findViewById(R.id.matched_cost_description);
            costInfoDescription.setVisibility(View.GONE);

            final ImageView image = (ImageView)findViewById(R.id.matched_cost_image);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The invoice viewer opens only in invoice mode, mirroring the cost branch's
                    // check.
                    if(loadInvoices) {
                        Intent intent = new Intent(BanksMatchingActivity.this, InvoicesViewActivity.class);
                        intent.putExtra("invoice", matchedInvoice);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                }
            });
            // A local PDF is rendered directly. Otherwise it is downloaded, and downloadPDFSuccess
            // redraws. With no filePDF the image view keeps whatever it showed before.
            if(matchedInvoice.filePDF != null && !matchedInvoice.filePDF.isEmpty()) {
                if(ArchiverUnarchiver.isPDF(matchedInvoice,this)) {
                    costImage = ArchiverUnarchiver.unarchivePDF(matchedInvoice,this);
                    image.setImageBitmap(costImage);
                } else {
                    loadingSpinner.setVisibility(View.VISIBLE);
                    InvoiceController.getInstance().downloadPDF(this, matchedInvoice);
                }
            }

            matchingTransactions.setVisibility(View.GONE);

            privateTransactions.setVisibility(View.GONE);

            taxesTransactions.setVisibility(View.GONE);

            othersTransactions.setVisibility(View.GONE);

            loadingPage.setVisibility(View.GONE);

            matchedCosts.setVisibility(View.VISIBLE);

            TextView costInfoNumber = (TextView)findViewById(R.id.matched_cost_number);
            costInfoNumber.setText(matchedInvoice.invoiceNumber);

            TextView costInfoAmount = (TextView)findViewById(R.id.matched_cost_amount);
            costInfoAmount.setText(getString(R.string.currency) + decimalFormatter.format(matchedInvoice.totalAmount));

            // Tapping the row opens the invoice viewer with matchedInvoice, again only in invoice
            // mode.
            RelativeLayout matchedCostItemLayout = (RelativeLayout)findViewById(R.id.matched_cost_item);
            matchedCostItemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(loadInvoices) {
                        Intent intent = new Intent(BanksMatchingActivity.this, InvoicesViewActivity.class);
                        intent.putExtra("invoice", matchedInvoice);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                }
            });
        }


    }

    /**
     * Only stops the refresh indicator; no data is reloaded.
     */
    public void reload() {
        swipeRefresher.setRefreshing(false);
    }

    /**
     * Handles the suggested costs reply, the cost-mode counterpart of getSuggestedInvoicesSuccess.
     */
    @Override
    public void getSuggestedCostsSuccess(ArrayList<Cost> costs) {
        noMoreCosts = false;
        // A non-empty reply puts the adapter into suggestion mode and shows the suggested-costs
        // title. An empty one falls back to costs within one month on either side of the
        // transaction date.
        if (costs.size() > 0) {
            TextView text = (TextView) findViewById(R.id.suggested_costs_title);
            text.setText(getResources().getString(R.string.banks_suggested_costs));

            this.suggestedCosts = costs;
            adapter.not_suggested = false;
            adapter.no_more_costs = false;
            adapter.setData(costs);
            adapter.notifyDataSetChanged();
        } else {
            showAllTransactions(1);
        }
    }

    /**
     * Nothing happens on failure, so the list keeps its empty initial data.
     */
    @Override
    public void getSuggestedCostsFailure() {

    }



    /**
     * Widens the window to three months on each side and sets noMoreCosts, which
     * showAllTransactions copies into the adapter's no_more_costs flag.
     */
    public void showMoreTransactions(View view) {
        noMoreCosts = true;
        showAllTransactions(3);
    }

    /**
     * Button entry point for the default one-month window.
     */
    public void showAllTransactions(View view) {
        showAllTransactions(1);
    }

    /**
     * Lists every cost or invoice of the selected company within `months` months on either side of
     * the transaction date. The local database is shown first, and a network fetch then refreshes
     * the same window.
     */
    public void showAllTransactions(int months) {

        Calendar calendarEnd = Calendar.getInstance();
        Calendar calendarStart = Calendar.getInstance();

        calendarEnd.setTime(transaction.date);
        // Calendar.add clamps the day to the target month's length, so day 31 plus one month lands
        // on the last day of a 30-day month.
        calendarEnd.add(Calendar.MONTH, months);  // number of months to add
        endDate = calendarEnd.getTime();

        calendarStart.setTime(transaction.date);
        calendarStart.add(Calendar.MONTH, -months);  // number of months to subtract
        startDate = calendarStart.getTime();

        // The same date pattern as the header is used for the window shown in the list title.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");

        TextView text = (TextView) findViewById(R.id.suggested_costs_title);
        if(loadInvoices) {
            text.setText(getResources().getString(R.string.banks_period_from_invoices) + format.format(startDate) + getResources().getString(R.string.banks_period_to) + format.format(endDate));
            ArrayList<Invoice> newInvoices = MySQLiteHelper.getInstance(this).getInvoicesForCompany(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate, appFilters);
            // Marks the list as non-suggested, which makes every row clickable and labels a later
            // match as made via "item list".
            invoicesAdapter.not_suggested = true;
            if(noMoreCosts) {
                invoicesAdapter.no_more_costs = true;
            } else {
                invoicesAdapter.no_more_costs = false;
            }
            invoicesAdapter.setData(newInvoices);
            invoicesAdapter.notifyDataSetChanged();

            // The reply arrives in getInvoicesSuccess, which requeries startDate and endDate as
            // stored above.
            InvoiceController.getInstance().getInvoices(this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate);

        } else {
            text.setText(getResources().getString(R.string.banks_period_from) + format.format(startDate) + getResources().getString(R.string.banks_period_to) + format.format(endDate));
            ArrayList<Cost> newCosts = MySQLiteHelper.getInstance(this).getReceiptsForCompany(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate);
            adapter.not_suggested = true;
            if(noMoreCosts) {
                adapter.no_more_costs = true;
            } else {
                adapter.no_more_costs = false;
            }
            adapter.setData(newCosts);
            adapter.notifyDataSetChanged();

            // The reply arrives in getReceiptsSuccess, which reruns the same local query so
            // fetched costs appear.
            ReceiptController.getInstance().getReceipts(this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate);

        }
    }

    /**
     * Runs after a cost match was removed. It tracks the unmatch, marks the transaction unassigned
     * locally without refetching it, requests new suggestions and redraws.
     */
    @Override
    public void removeTransactionSuccess() {
        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("item type", "cost");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("Banks: transaction unmatched", props);
        // Setting the status before setMatchingView makes it draw the unassigned panel with the
        // matching list.
        transaction.status = "unassigned";

        if(!loadInvoices) {
            BanksController.getInstance().getSuggestedCosts(this,transactionId);
        } else {
            BanksController.getInstance().getSuggestedInvoices(this,transactionId);
        }


        RelativeLayout matchedCostLayout = (RelativeLayout)findViewById(R.id.cost_item);
        matchedCostLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout matchedInvoiceLayout = (RelativeLayout)findViewById(R.id.matched_cost_item);
        matchedInvoiceLayout.setBackgroundColor(Color.TRANSPARENT);

        setMatchingView();
    }

    @Override
    public void removeTransactionFailure() {

    }

    /**
     * Removes the current match after a limit check. An invoice match deletes the invoice payment,
     * and a cost match goes through removeTransaction. Any other status does nothing.
     */
    public void unmatchTransaction(View view) {
        if(bankAccount != null) {
            // This check counts the pending action too. 49 matched transactions pass, but 50 give
            // 51 > 50 and show the upgrade dialog, while the match methods still allow 50.
            if (bankAccount.total_matched_transactions.intValue() + 1 > 50 && !company.isPremium) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("name", "unmatch limit");
                    props.put("source", "banks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", props);
                final Dialog dialog = new DynamicPremiumDialog(this, "banks", "transactionlimit");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            } else {
                if (transaction.status.equals("matched_with_invoice")) {
                    // The payment is taken from the local database by the first invoice payment
                    // id; its deletion result arrives in deleteInvoicePaymentSuccess.
                    InvoicePayment matchedInvoicePayment = MySQLiteHelper.getInstance(this).getInvoicePayment(transaction.invoicepayment_set.get(0));
                    InvoicePaymentController.getInstance().deleteInvoicePayment(this, matchedInvoicePayment);
                } else if (transaction.status.equals("matched_with_cost")) {
                    // The result arrives in removeTransactionSuccess, which resets the status and
                    // redraws.
                    BanksController.getInstance().removeTransaction(this, matchedCost, transaction);
                }
            }
        } else {
            Toast.makeText(this, "There was a problem while trying to unmatch this transaction, check internet connection and try again", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Resets the category to unassigned. It passes through this check (count + 1 > 50) and then
     * the check in setTransactionStatus (count > 50), so 50 matched transactions are already
     * blocked here.
     */
    public void unassingTransaction(View view) {
        if(bankAccount != null) {
            if (bankAccount.total_matched_transactions.intValue() + 1 > 50 && !company.isPremium) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("name", "unmatch limit");
                    props.put("source", "banks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", props);
                final Dialog dialog = new DynamicPremiumDialog(this, "banks", "transactionlimit");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            } else {
                setTransactionStatus("unassigned");
            }
        } else {
                Toast.makeText(this, "There was a problem while trying to edit this transaction, check internet connection and try again", Toast.LENGTH_LONG).show();

        }


    }

    /**
     * Has no check of its own; setTransactionStatus applies the more-than-50 limit and the
     * null-account toast.
     */
    public void assingToOthers(View view) {
        setTransactionStatus("others");
    }

    /**
     * Success and failure both leave the screen, so after a status change the user returns to the
     * previous screen either way.
     */
    @Override
    public void editBankTransactionSuccess() {
        goBack(null);
    }

    @Override
    public void editBankTransactionFailure(Boolean nointernet) {
        goBack(null);
    }

    /**
     * Records the match in Mixpanel, stores the returned cost, and sets the status locally without
     * refetching the transaction. It then draws the matched panel.
     */
    @Override
    public void addTransactionSuccess(Cost cost) {
        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("matched to", "cost");
            String matchingMode = new String();
            if(adapter.not_suggested) {
                matchingMode = "item list";
            } else {
                matchingMode = "suggestion list";
            }
            props.put("via", matchingMode);
            props.put("is just created", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("Banks: transaction matched", props);
        matchedCost = cost;
        // The status must be set before setMatchingView, which needs matched_with_cost and a
        // non-null matchedCost to draw the cost panel.
        transaction.status = "matched_with_cost";
        setMatchingView();

    }

    @Override
    public void addTransactionFailure() {

    }

    /**
     * Requeries the window stored by showAllTransactions so costs fetched from the network replace
     * the local-only first result.
     */
    @Override
    public void getReceiptsSuccess() {
        ArrayList<Cost> newCosts = MySQLiteHelper.getInstance(this).getReceiptsForCompany(getSharedPreferences( "gekko", Context.MODE_PRIVATE).getString("selected_company", null), startDate, endDate);
        adapter.setData(newCosts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void getReceiptsFailure() {

    }

    /**
     * Reloads the cost by the transaction's first cost id and redraws.
     */
    @Override
    public void getReceiptSuccess() {
        matchedCost = MySQLiteHelper.getInstance(this).getReceipt(transaction.cost_set.get(0));
        setMatchingView();
    }

    @Override
    public void getReceiptFailure() {

    }

    /**
     * Upload and delete results belong to operations this screen never starts.
     */
    @Override
    public void uploadReceiptSuccess(Cost cost) {

    }

    @Override
    public void uploadReceiptFailure() {

    }

    @Override
    public void deleteReceiptSuccess() {

    }

    @Override
    public void deleteReceiptFailure() {

    }

    /**
     * Decodes the downloaded file as a PDF or an image. The redraw is then posted to the UI
     * thread, and setMatchingView runs its local-file checks again.
     */
    @Override
    public void downloadImageSuccess() {
        if(ArchiverUnarchiver.isPDF(matchedCost,this)) {
            costImage = ArchiverUnarchiver.unarchivePDF(matchedCost,1,this);
        } else {
            costImage = ArchiverUnarchiver.unarchiveImage(matchedCost,this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
                setMatchingView();
            }
        });

    }

    /**
     * Only hides the spinner; the preview stays empty.
     */
    @Override
    public void downloadImageFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rereads the fetched transaction and its account from the local database and refreshes the
     * header. The next step depends on why the fetch was made.
     */
    @Override
    public void getBankTransactionSuccess() {
        transaction = MySQLiteHelper.getInstance(this).getBankTransaction(transactionId);
        bankAccount = MySQLiteHelper.getInstance(this).getBankAccount(transaction.account);
        setTransaction();
        // A null listView means showTransaction never ran, because onResume found no local
        // transaction.
        if(listView == null) {
            // The screen opened on a transaction that was not stored locally yet
            showTransaction();
        } else if(matchingToInvoice) {
            // After an invoice payment was added, the invoice is fetched next, and
            // getInvoiceSuccess redraws with it.
            matchingToInvoice = false;
            InvoiceController.getInstance().getInvoice(BanksMatchingActivity.this,matchedInvoice.id);
        } else {
            // Covers the refetch in deleteInvoicePaymentSuccess: redraw with whatever status the
            // refreshed transaction now has.
            setMatchingView();
        }

    }

    /**
     * Only a toast is shown. If onResume was waiting on this fetch, showTransaction never runs.
     */
    @Override
    public void getBankTransactionFailure() {
        Toast.makeText(this, "There was a problem retriving the transaction, make sure you have internet connection", Toast.LENGTH_LONG).show();
    }

    /**
     * Controllers receive the activity itself as their Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * This and the remaining payment, sending and numbering callbacks are required by the invoice
     * delegate interfaces but are never triggered from this screen, so they do nothing.
     */
    @Override
    public void getMollieConnectionStatusSuccess(int statusCode) {

    }

    @Override
    public void getMollieConnectionStatusFailure(RetrofitError error) {

    }

    @Override
    public void markAsSentSuccess() {

    }

    @Override
    public void markAsSentFailure() {

    }

    @Override
    public void editInvoicePaymentSuccess() {

    }

    @Override
    public void editInvoicePaymentFailure() {

    }

    @Override
    public void getInvoiceNumberSuccess(String invoiceNumber) {

    }

    @Override
    public void getInvoiceNumberFailure() {

    }


    @Override
    public void sendInvoiceSuccess() {

    }

    @Override
    public void sendInvoiceFailure() {

    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject paymentsLeft) {

    }

    @Override
    public void getMolliePaymentsLeftFailure() {

    }

    @Override
    public void getMolliePaymentLinkSuccess(String paymentLink) {

    }

    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {

    }
}
