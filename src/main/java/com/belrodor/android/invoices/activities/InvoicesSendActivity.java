/*
 * Prepares and sends the single invoice passed in the intent. onCreate reads the selected company
 * and the invoice's customer from the local database to fill in the recipients, the message and
 * the CC switch. It then reads and removes the "sending_via" preference. "apps" shares the stored
 * file straight away. Otherwise, when the company attaches payment links, it asks for the payment
 * connection status and then for a link, which is appended to the message. sendInvoice posts the
 * form as JSON, and the controllers answer through the delegate methods below. Delegate callbacks
 * not used by this screen have empty bodies.
 */
package com.belrodor.android.invoices.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.Invoice;
import com.google.gson.JsonObject;

import java.io.File;

import retrofit.RetrofitError;

/**
 * Sends an invoice: by e-mail through the server, or, when the "sending_via" preference says
 * "apps", by sharing its file with another app, after which it is marked as sent.
 */
public class InvoicesSendActivity extends FragmentActivity implements InvoiceController.InvoiceDelegate, InvoicePaymentController.InvoicePaymentDelegate {

    /**
     * Taken from the "invoice" extra and never null-checked: onCreate reads invoice.customerId at
     * once, so the extra is required.
     */
    private Invoice invoice;
    private Company company;
    private EditText recipients;
    private EditText message;
    private Switch copyToSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices_send);

        invoice = (Invoice) getIntent().getSerializableExtra("invoice");
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        // The id saved under "selected_company" must match a stored company, because
        // companySettings is read from the result without a null check.
        company = db.getCompanyforId(preferences.getString("selected_company", ""));

        recipients = findViewById(R.id.send_recipients);
        message = findViewById(R.id.send_message);
        copyToSender = findViewById(R.id.send_copy);

        Customer customer = db.getCustomerForCustomerId(invoice.customerId);
        // With no stored customer or no e-mail, the recipients field stays empty for the user to
        // fill in.
        if (customer != null && customer.email != null) {
            recipients.setText(customer.email);
        }
        message.setText(company.companySettings.defaultInvoiceEmailMessage);
        copyToSender.setChecked(company.companySettings.includeSenderInCC);

        // The share action asks for apps once; the next send is by e-mail again
        String sendingVia = preferences.getString("sending_via", "email");
        // apply() writes in the background, but the local sendingVia already holds the value that
        // was read.
        preferences.edit().remove("sending_via").apply();

        // sendingVia is never null here because of the "email" default. The share path skips the
        // payment-link lookup entirely.
        if (sendingVia.equals("apps")) {
            shareFile();
        } else if (company.companySettings.attachMolliePayment) {
            // This activity is the delegate: getMollieConnectionStatusSuccess requests the link,
            // and getMolliePaymentLinkSuccess appends it to the message.
            InvoicePaymentController.getInstance().getMollieConnectionStatus(this, company.id);
        }
    }

    /**
     * Offers the stored file to other apps, from where InvoicesViewActivity keeps it, and marks the
     * invoice as sent.
     */
    public void shareFile() {
        // Any file name without ".pdf" is treated as a JPEG image that lives in the IMG subfolder.
        boolean isPDF = invoice.getFilename(true).contains(".pdf");
        String folder = isPDF ? "/Gekko/INVOICES/" : "/Gekko/INVOICES/IMG/";
        String userId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");
        // The name is the user id, a plus sign and the file name, so user 42 with INV-7.pdf gives
        // 42+INV-7.pdf inside the chosen folder.
        File file = new File(getExternalFilesDir(null) + folder + userId + "+" + invoice.getFilename(true));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(isPDF ? "application/pdf" : "image/jpeg");
        // getUriForFile throws IllegalArgumentException unless the authority and the file's folder
        // are declared for FileProvider in the app's configuration.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.belrodor.gekkohoursandroid.fileprovider", file));
        // The chooser opens without waiting for a result, so the next line runs whether or not the
        // user picks an app.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.cost_share_to)));

        // markAsSentSuccess closes the screen; markAsSentFailure shows a toast and keeps it open.
        InvoiceController.getInstance().markAsSent(this, invoice);
    }

    public void sendInvoice(View v) {
        // The recipients are sent as the raw text of the field, and the property names are passed
        // exactly as written here.
        JsonObject email = new JsonObject();
        email.addProperty("invoiceId", invoice.id);
        email.addProperty("recipients", recipients.getText().toString());
        email.addProperty("message", message.getText().toString());
        email.addProperty("include_sender_in_cc", copyToSender.isChecked());
        email.addProperty("attatchUbl", company.companySettings.attachUblToInvoice);
        // The outcome arrives in sendInvoiceSuccess or sendInvoiceFailure.
        InvoiceController.getInstance().sendInvoice(this, email);
    }

    public void goBack(View v) {
        finish();
        // Applied after finish() so the closing screen slides out to the right.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public Context getContext() {
        // The controllers take their context from the delegate through this method.
        return this;
    }

    /**
     * The server has marked the invoice as sent; it is fetched so the local copy shows it.
     */
    @Override
    public void sendInvoiceSuccess() {
        // Both getInvoiceSuccess and getInvoiceFailure finish, so after a successful send the
        // screen closes whether or not the fetch works.
        InvoiceController.getInstance().getInvoice(this, invoice.id);
    }

    @Override
    public void sendInvoiceFailure() {
        // The screen stays open with the entered fields, so the user can try again.
        Toast.makeText(this, R.string.invoices_send_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getInvoiceSuccess(String invoiceReference) {
        finish();
    }

    @Override
    public void getInvoiceFailure() {
        finish();
    }

    @Override
    public void markAsSentSuccess() {
        finish();
    }

    @Override
    public void markAsSentFailure() {
        Toast.makeText(this, R.string.invoices_send_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getMollieConnectionStatusSuccess(int connectionStatus) {
        // The connectionStatus value is not inspected: any successful answer leads to a request
        // for the link.
        InvoicePaymentController.getInstance().getMolliePaymentLink(this, invoice.id);
    }

    /**
     * Without a status, no link is requested and the message stays as it was filled in.
     */
    @Override
    public void getMollieConnectionStatusFailure(RetrofitError error) {
    }

    @Override
    public void getMolliePaymentLinkSuccess(String paymentLink) {
        // Appended after two line breaks to whatever the field holds when the answer arrives,
        // including any text the user has typed.
        message.append("\n\n" + paymentLink);
    }

    /**
     * On failure the message keeps its current text.
     */
    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {
    }

    @Override
    public void getInvoicesSuccess() {
    }

    @Override
    public void getInvoicesFailure() {
    }

    @Override
    public void deleteInvoiceSuccess() {
    }

    @Override
    public void deleteInvoiceFailure() {
    }

    @Override
    public void editInvoiceSuccess() {
    }

    @Override
    public void editInvoiceFailure() {
    }

    @Override
    public void addInvoiceSuccess(String invoiceReference) {
    }

    @Override
    public void addInvoiceFailure() {
    }

    @Override
    public void getInvoiceNumberSuccess(String data) {
    }

    @Override
    public void getInvoiceNumberFailure() {
    }

    @Override
    public void addCreditedInvoiceSuccess(String data) {
    }

    @Override
    public void addCreditedInvoiceFailure() {
    }

    @Override
    public void downloadPDFSuccess() {
    }

    @Override
    public void downloadPDFFailure() {
    }

    @Override
    public void getInvoicePaymentsSuccess() {
    }

    @Override
    public void getInvoicePaymentsFailure() {
    }

    @Override
    public void addInvoicePaymentSuccess() {
    }

    @Override
    public void addInvoicePaymentFailure() {
    }

    @Override
    public void editInvoicePaymentSuccess() {
    }

    @Override
    public void editInvoicePaymentFailure() {
    }

    @Override
    public void getInvoicePaymentSuccess() {
    }

    @Override
    public void getInvoicePaymentFailure() {
    }

    @Override
    public void deleteInvoicePaymentSuccess() {
    }

    @Override
    public void deleteInvoicePaymentFailure() {
    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject paymentsLeft) {
    }

    @Override
    public void getMolliePaymentsLeftFailure() {
    }
}
