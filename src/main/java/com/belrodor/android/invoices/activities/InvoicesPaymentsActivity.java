/*
 * Lists an invoice's payments and shows the invoice total, amount paid, amount due and a paid,
 * unpaid or correction badge. It also lets the user add a manual payment or link a bank
 * transaction. The list and totals are read from the local database by reload. The controllers
 * refresh that database from the server and call back here, where most non-empty callbacks end in
 * reload. paymentsDue is computed by setupPaymentsTotals and becomes the amount handed to the
 * manual payment dialog. A bank transaction chosen on the banks screen comes back through an
 * application-wide holder and is turned into a payment in onResume.
 */
package com.belrodor.android.invoices.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.adapters.PaymentListAdapter;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.ui.InvoicePaymentDialog;
import com.belrodor.android.util.ErrorHandler;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Implements both the invoice and the payment controller callbacks. Many are empty; the rest
 * reload, some after first requesting a fresh copy of the invoice.
 */
public class InvoicesPaymentsActivity extends FragmentActivity implements InvoiceController.InvoiceDelegate, InvoicePaymentController.InvoicePaymentDelegate {

    /**
     * Payments of this invoice as last read from the database; setupPaymentsTotals sums them.
     */
    private ArrayList<InvoicePayment> payments;
    private Invoice invoice;

    private SwipeRefreshLayout swipeRefresher;
    private ListView listView;
    /**
     * US-style formatter with exactly two decimals and grouping, so 1234.5 renders as 1,234.50.
     */
    private NumberFormat decimalFormatter;
    private PaymentListAdapter adapter;

    /**
     * Invoice total minus the sum of payments, e.g. a 100.00 total with payments of 30 and 20
     * gives 50.00. It stays null until setupPaymentsTotals first runs.
     */
    private Double paymentsDue;
    /**
     * Static, so it outlives this instance; onDestroy clears it only while it still points at this
     * window's root view.
     */
    public static View mView;
    /**
     * Transaction picked up in onResume; it is used only to build the bank payment.
     */
    private BankTransaction matchedTransaction;



    /**
     * Walks the view tree recursively and gives every non-EditText view a touch listener that
     * hides the keyboard. The touch still continues to the view.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Acts only when a view has focus, hiding the keyboard with that view's window token and then
     * clearing its focus.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invoice_payments);

        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        ErrorHandler.initSentry(this);
        mView = getWindow().getDecorView().getRootView();
        setupUI(mView);

        // Requires an Invoice serialized under the invoice extra; its id drives every later query
        // on this screen.
        this.invoice =  (Invoice) getIntent().getSerializableExtra("invoice");
        // Cached payments show at once; onResume then asks the server for fresh ones.
        this.payments = MySQLiteHelper.getInstance(this).getInvoicePayments(this.invoice.id);
        this.matchedTransaction = null;

        ErrorHandler.initSentry(this);


        decimalFormatter = NumberFormat.getInstance(Locale.US);
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresher.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }
                }
        );

        // The adapter starts with this list, and reload later passes it each new list through
        // setData.
        this.adapter = new PaymentListAdapter(this, R.layout.adapter_invoice_payment_item, payments);
        this.listView = (ListView) findViewById(R.id.listview);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.content_views);
        // The empty-state layout is inflated into the content container so the ListView can switch
        // to it whenever the adapter has no rows.
        View emptyView = getLayoutInflater().inflate(R.layout.adapter_no_items_payments, rl, false);
        rl.addView(emptyView);
        this.listView.setEmptyView(emptyView);

        this.listView.setAdapter(adapter);




    }

    @Override
    protected void onResume() {
        super.onResume();
        // Totals from cached data appear right away. The payments request answers in
        // getInvoicePaymentsSuccess or getInvoicePaymentsFailure, and both of these reload.
        setupPaymentsTotals();
        InvoicePaymentController.getInstance().getInvoicePayments(this, this.invoice.id);

        //If came from match an existing transaction
        if(GekkoApplication.getTransactionForInvoice() != null){

            // The transaction is read and then cleared from the holder, so a later resume does not
            // add the same payment again.
            this.matchedTransaction = GekkoApplication.getTransactionForInvoice();
            GekkoApplication.clearAddTransactionToInvoice();

            // A bank payment copies the amount, date and description from the transaction and
            // links it by transaction id; the result arrives in addInvoicePaymentSuccess.
            InvoicePayment invoicePayment = new InvoicePayment();
            invoicePayment.amount = this.matchedTransaction.amount;
            invoicePayment.invoiceId = this.invoice.id;
            invoicePayment.transactionId = this.matchedTransaction.id;
            invoicePayment.paymentDate = this.matchedTransaction.date;
            invoicePayment.paymentType = "bank";
            invoicePayment.description = this.matchedTransaction.description;

            InvoicePaymentController.getInstance().addInvoicePayment(this, invoicePayment);

        }

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Another instance may have replaced the static view in the meantime, so only this
        // activity's own view is dropped.
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
        super.onDestroy();
    }

    /**
     * Re-reads the invoice and payments from the database, refreshes the list, stops the
     * pull-to-refresh spinner and recomputes totals. It makes no server call, so callers that need
     * fresh data request it first.
     */
    public void reload(){

        this.invoice = MySQLiteHelper.getInstance(this).getInvoice(this.invoice.id);
        this.payments = MySQLiteHelper.getInstance(this).getInvoicePayments(this.invoice.id);
        adapter.setData(this.payments);
        adapter.notifyDataSetChanged();
        swipeRefresher.setRefreshing(false);
        setupPaymentsTotals();

    }

    /**
     * Fills the three amount labels and the badge. Status 2 shows a brown correction badge when
     * detailed_status contains correction and a green paid badge otherwise. Any other status shows
     * a red unpaid badge, whatever the amounts.
     */
    public void setupPaymentsTotals(){

        TextView paidText = (TextView) findViewById(R.id.paid_sign_text);
        RelativeLayout paidSign = (RelativeLayout) findViewById(R.id.paid_sign_badge);

        TextView totalAmountText = (TextView) findViewById(R.id.invoice_total_amount);
        TextView totalPaidText = (TextView) findViewById(R.id.total_paid_amount);
        TextView totalDueText = (TextView) findViewById(R.id.unpaid_amount);


        totalAmountText.setText(this.getString(R.string.currency) + decimalFormatter.format(this.invoice.totalAmount));

        // Starts at zero, so an empty list shows 0.00 paid and the whole total as due.
        Double totalPaid = 0.00;

        for(InvoicePayment ip : this.payments){

            totalPaid += ip.amount;

        }

        totalPaidText.setText(this.getString(R.string.currency) + decimalFormatter.format(totalPaid));
        // Payments above the total give a negative due amount, e.g. 120 paid on 100 shows -20.00.
        this.paymentsDue = this.invoice.totalAmount - totalPaid;
        totalDueText.setText(this.getString(R.string.currency) + decimalFormatter.format(this.paymentsDue));


        if(this.invoice.status == 2){

            if(this.invoice.detailed_status.contains("correction")) {

                paidText.setText(getResources().getString(R.string.invoices_correction).toLowerCase());
                paidSign.setBackgroundResource(R.drawable.invoice_list_main_badge_brown);





            } else {

                paidText.setText(getResources().getString(R.string.invoices_payments_paid).toLowerCase());
                paidSign.setBackgroundResource(R.drawable.invoice_list_main_badge_green);

            }



        }else{
            paidText.setText(getResources().getString(R.string.invoices_payments_unpaid).toLowerCase());
            paidSign.setBackgroundResource(R.drawable.invoice_list_main_badge_red);
        }

    }

    public void goBack(View v){
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right,R.anim.activity_slide_out_right);
    }

    /**
     * Stores this invoice in the application-wide holder and opens the banks screen in
     * add-from-invoice mode. onResume checks that holder for a chosen transaction when this screen
     * comes back.
     */
    public void addPaymentFromTransaction(View v){

        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);

        GekkoApplication.setInvoiceForTransaction(this.invoice);
        Intent intent= new Intent(this, BanksHomeActivity.class);
        intent.putExtra("add_transaction_from_invoice", true);
        startActivity(intent);

        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void addPayment(View v){

        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);

        // The dialog receives the current due amount and the invoice id.
        Dialog dialog = new InvoicePaymentDialog(this, this.paymentsDue, this.invoice.id);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // On close the invoice is re-fetched from the server, and the success or failure
                // callback reloads again. Meanwhile the reload here shows local data immediately.
                InvoiceController.getInstance().getInvoice(InvoicesPaymentsActivity.this, InvoicesPaymentsActivity.this.invoice.id);
                reload();
                setupPaymentsTotals();


            }
        });

        dialog.show();

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right,R.anim.activity_slide_out_right);
    }

    @Override
    public void getInvoicesSuccess() {
        reload();
    }

    @Override
    public void getInvoicesFailure() {
        // Failures also reload, so the refresh spinner stops and cached data stays on screen.
        reload();
    }

    @Override
    public void getInvoiceSuccess(String invoiceId) {
        reload();
    }

    @Override
    public void getInvoiceFailure() {
        reload();
    }

    @Override
    public void getInvoiceNumberSuccess(String number) {

    }

    @Override
    public void getInvoiceNumberFailure() {

    }

    @Override
    public void addInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void addCreditedInvoiceSuccess(String invoiceNumber) {

    }

    @Override
    public void addInvoiceFailure() {

    }

    @Override
    public void addCreditedInvoiceFailure() {

    }

    @Override
    public void editInvoiceSuccess() {

    }

    @Override
    public void editInvoiceFailure() {

    }

    @Override
    public void sendInvoiceSuccess() {
        reload();
    }

    @Override
    public void sendInvoiceFailure() {


    }

    @Override
    public void markAsSentSuccess() {

    }

    @Override
    public void markAsSentFailure() {

    }

    @Override
    public void deleteInvoiceSuccess() {

    }

    @Override
    public void deleteInvoiceFailure() {

    }

    @Override
    public void downloadPDFSuccess() {

    }

    @Override
    public void downloadPDFFailure() {

    }

    /**
     * A payment was stored. This logs the transaction-matched event, re-fetches the invoice so its
     * status and total reflect the new payment, and reloads.
     */
    @Override
    public void addInvoicePaymentSuccess() {

        //Mixpanel tracking
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(InvoicesPaymentsActivity.this, "YOUR_MIXPANEL_TOKEN");
        JSONObject properties = new JSONObject();
        try {
            properties.put("matched to", "invoice");
            properties.put("via", "invoice payments");
            properties.put("is just created", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("Banks: transaction matched", properties);

        InvoiceController.getInstance().getInvoice(this, InvoicesPaymentsActivity.this.invoice.id);
        reload();
    }

    @Override
    public void addInvoicePaymentFailure() {

    }

    @Override
    public void getInvoicePaymentsSuccess() {
        reload();
    }

    @Override
    public void getInvoicePaymentsFailure() {
        // Failure reloads too, which stops the refresh spinner and keeps cached payments on
        // screen.
        reload();
    }

    @Override
    public void getInvoicePaymentSuccess() {

    }

    @Override
    public void getInvoicePaymentFailure() {

    }

    @Override
    public void editInvoicePaymentSuccess() {

    }

    @Override
    public void editInvoicePaymentFailure() {

    }

    @Override
    public void deleteInvoicePaymentSuccess() {

        // After a deletion the invoice is re-fetched, just as after adding a payment.
        InvoiceController.getInstance().getInvoice(this, InvoicesPaymentsActivity.this.invoice.id);
        reload();

    }

    @Override
    public void deleteInvoicePaymentFailure() {

    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject response) {


    }

    @Override
    public void getMolliePaymentsLeftFailure() {

    }

    @Override
    public void getMolliePaymentLinkSuccess(String link) {

    }

    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {

    }

    @Override
    public void getMollieConnectionStatusSuccess(int status) {

    }

    @Override
    public void getMollieConnectionStatusFailure(RetrofitError error) {

    }

    /**
     * Returns this activity as the Context the controllers ask for.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
