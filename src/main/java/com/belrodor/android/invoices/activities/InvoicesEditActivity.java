/*
 * Edits one invoice and its lines, then hands it to InvoiceController to add or update. The
 * invoice comes from the intent; a fresh draft takes defaults from the selected company and its
 * customer, and an invoice with no number asks the server for one. The invoice's own line list is
 * shared with the adapter and the add/edit panel, and each change to it ends in
 * refreshInvoiceLinesAndTotals or notifyDataSetChanged. Imported hours come back through
 * GekkoApplication and join the lines in onResume. Saving checks the company's details, drops an
 * unsaved new row and sends the invoice; the controller's callbacks then add an up-front payment
 * if needed and open the PDF preview.
 */
package com.belrodor.android.invoices.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.SettingsActivity;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.adapters.InvoiceLineAdapter;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.api.ProductController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.ui.CustomInvoiceLineAddEditView;
import com.belrodor.android.invoices.ui.InvoiceSettingsDialog;
import com.belrodor.android.util.FormValidator;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Editor of an invoice: its lines and totals, its settings and the hours it imports. Saving adds a
 * new invoice or edits a stored one and then shows the server's PDF in InvoicesViewActivity.
 * Extras: "new_invoice" (with "go_to_import") for a draft from InvoicesNewActivity, or "invoice".
 */
public class InvoicesEditActivity extends FragmentActivity implements InvoiceController.InvoiceDelegate,
        InvoicePaymentController.InvoicePaymentDelegate, ProductController.GetProducts {

    /**
     * The adapter is built over this invoice's invoiceLines list, so edits to that list show only
     * after notifyDataSetChanged.
     */
    private Invoice invoice;
    /**
     * Loaded from the "selected_company" preference in onCreate and read again in saveInvoice, so
     * details filled in through SettingsActivity count on the next save.
     */
    private Company company;
    // The dialog writes the paid-up-front payment type here; it is added once the invoice is saved
    private InvoicePayment payment;

    private InvoiceLineAdapter adapter;
    private ListView listView;
    private CustomInvoiceLineAddEditView addEditView;

    private SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
    private NumberFormat decimalFormatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices_edit);

        // Amounts always show exactly two decimals in the device locale, so 12.5 shows as "12.50"
        // and 3.456 as "3.46".
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        company = db.getCompanyforId(preferences.getString("selected_company", ""));
        payment = new InvoicePayment();
        // Starts as a bank payment; the settings dialog can change the type before the invoice is
        // saved.
        payment.paymentType = "bank";

        if (getIntent().hasExtra("new_invoice")) {
            invoice = (Invoice) getIntent().getSerializableExtra("new_invoice");
            // A new draft (not a copy) takes the company's and customer's defaults
            if (invoice.companyId.isEmpty()) {
                invoice.companyId = company.id;
                invoice.userId = preferences.getString("user_web_id", "");
                // The customer's default payment term wins; the company's is used only when the
                // customer has none, and with neither the draft keeps its own term.
                Customer customer = db.getCustomerForCustomerId(invoice.customerId);
                if (customer != null && customer.defaultPaymentTerm != null) {
                    invoice.paymentTerm = customer.defaultPaymentTerm;
                } else if (company.defaultPaymentTerm != null) {
                    invoice.paymentTerm = company.defaultPaymentTerm;
                }
                invoice.vatReversedCharge = company.defaultTaxRateReversed;
                invoice.lineIsGross = company.companySettings.defaultInvoiceIncVat;
                invoice.message = company.defaultInvoiceMessage;
            }
        } else {
            invoice = (Invoice) getIntent().getSerializableExtra("invoice");
        }
        // The number request runs asynchronously: getInvoiceNumberSuccess stores the number and
        // redraws the header, while a failure leaves the number empty.
        if (invoice.invoiceNumber.isEmpty()) {
            InvoiceController.getInstance().getNextInvoiceNumber(this, invoice);
        }

        adapter = new InvoiceLineAdapter(this, R.layout.adapter_invoice_line_item, invoice.invoiceLines);
        // The reverse-charge and inc/exc VAT flags are handed to the adapter only here, at
        // creation.
        adapter.setVatReverseCharge(invoice.vatReversedCharge);
        adapter.setIncExcVAT(invoice.lineIsGross);
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        addEditView = findViewById(R.id.add_edit_line_view);

        // A tap edits the line in its row, a long tap in the panel, where it can also be deleted
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row already in edit does nothing; otherwise checkLineEditing first
                // closes every other existing line, so only one stored line is open at a time,
                // while an unsaved new row stays open.
                if (!invoice.invoiceLines.get(position).isEditing) {
                    checkLineEditing();
                    invoice.invoiceLines.get(position).isEditing = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The panel gets the line, the invoice, the adapter and this activity, and slides
                // in with animateAddView(1).
                addEditView.setupAddView(invoice.invoiceLines.get(position), invoice, adapter, InvoicesEditActivity.this);
                addEditView.animateAddView(1);
                return true;
            }
        });

        // The callbacks for this request are empty; returnProducts reads the products from the
        // local database whenever they are needed.
        ProductController.getInstance().getProducts(this, company.id);
        drawHeader();
        refreshInvoiceLinesAndTotals();

        // Set when the draft was made with an import request, so the import screen opens straight
        // away.
        if (getIntent().getBooleanExtra("go_to_import", false)) {
            importHours(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The imported list is emptied by clearImportedHoursLines, so its lines are copied first
        if (GekkoApplication.newImportedHoursReady()) {
            invoice.invoiceLines.addAll(new ArrayList<>(GekkoApplication.getImportedHoursLines()));
            GekkoApplication.clearImportedHoursLines();
            refreshInvoiceLinesAndTotals();
        }
    }

    private void drawHeader() {
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        Customer customer = db.getCustomerForCustomerId(invoice.customerId);
        // An empty projectId skips the lookup, and the header then shows the customer alone.
        Project project = invoice.projectId.isEmpty() ? null : db.getProjectForProjectId(invoice.projectId);
        ((TextView) findViewById(R.id.invoice_edit_customer)).setText(FormValidator.trimCustomerProject(customer, project));
        ((TextView) findViewById(R.id.invoice_edit_number)).setText(invoice.invoiceNumber);
        ((TextView) findViewById(R.id.invoice_edit_date)).setText(formatter.format(invoice.date));
    }

    public Context getContext() {
        return this;
    }

    public Company returnCompany() {
        return company;
    }

    public String returnInvoiceCurrency() {
        return invoice.currency;
    }

    /**
     * Read from the database on each call rather than kept, so products stored after getProducts
     * returns are included.
     */
    public List<Product> returnProducts() {
        return MySQLiteHelper.getInstance(this).getProductsForCompanyId(company.id);
    }

    /**
     * The rates of the company's country on the invoice date, then "-" for exempt.
     */
    public ArrayList<String> returnTaxRates() {
        // A company with no country, null or empty, gets the Dutch ("NL") rates.
        String country = company.country == null || company.country.isEmpty() ? "NL" : company.country;
        ArrayList<String> rates = new ArrayList<>();
        // Only rates valid on the invoice date are listed; "-" is appended last to stand for
        // exempt.
        for (TaxRate taxRate : MySQLiteHelper.getInstance(this).getTaxRates(country, invoice.date)) {
            rates.add(taxRate.toString());
        }
        rates.add("-");
        return rates;
    }

    /**
     * Sums the lines: amounts include VAT when lineIsGross, and reverse charge or an exempt line
     * carries no VAT.
     */
    public void refreshInvoiceLinesAndTotals() {
        // Example: multiplier 2, amount 60.50, rate 21: amount is 121; with lineIsGross the net is
        // 121 / 1.21 = 100 and VAT 21, otherwise the net is 121 and VAT 25.41.
        double subtotal = 0;
        double tax = 0;
        for (InvoiceLine line : invoice.invoiceLines) {
            double amount = line.multiplier * line.amount;
            double rate = invoice.vatReversedCharge || line.vatExempt ? 0 : line.taxRate;
            double net = invoice.lineIsGross ? amount / (1 + rate / 100) : amount;
            subtotal += net;
            tax += net * rate / 100;
        }
        invoice.subtotalAmount = subtotal;
        invoice.totalTax = tax;
        // Retention is taken from the net subtotal, not the gross: with a subtotal of 100, VAT 21
        // and 15% retention, retention is 15 and the total 100 + 21 − 15 = 106.
        invoice.retentionTaxAmount = subtotal * invoice.retentionTaxPercentage / 100;
        invoice.totalAmount = subtotal + tax - invoice.retentionTaxAmount;

        adapter.notifyDataSetChanged();
        // A currency other than EUR is shown by its own code as prefix; EUR, null or empty use the
        // app's currency string.
        String currency = invoice.currency != null && !invoice.currency.isEmpty() && !invoice.currency.equals("EUR") ? invoice.currency : getString(R.string.currency);
        ((TextView) findViewById(R.id.invoice_edit_net)).setText(currency + decimalFormatter.format(subtotal) + " " + getString(R.string.net));
        ((TextView) findViewById(R.id.invoice_edit_vat)).setText(currency + decimalFormatter.format(tax) + " " + getString(R.string.vat));
        ((TextView) findViewById(R.id.invoice_edit_total)).setText(currency + decimalFormatter.format(invoice.totalAmount));
    }

    /**
     * Save of the row being edited: the new row (isNew) joins the invoice, an existing one closes.
     */
    public void addLine(boolean isNew) {
        hideSoftKeyboard();
        for (InvoiceLine line : invoice.invoiceLines) {
            // With isNew true only the new row is closed and kept; with false only existing rows
            // in edit are closed, so a new row in progress stays open.
            if (isNew ? line.newLine : line.isEditing && !line.newLine) {
                line.newLine = false;
                line.isEditing = false;
            }
        }
        refreshInvoiceLinesAndTotals();
    }

    public void addNewLine(View v) {
        // Existing rows are closed first; then, if a new row is already present, no second one is
        // added.
        checkLineEditing();
        for (InvoiceLine line : invoice.invoiceLines) {
            if (line.newLine) return;
        }
        InvoiceLine line = new InvoiceLine();
        line.newLine = true;
        line.invoiceId = invoice.id;
        // The company's default rate applies only when it has one; otherwise the line keeps the
        // rate InvoiceLine starts with.
        if (company.defaultTaxRate != null) {
            line.taxRate = company.defaultTaxRate;
        }
        line.vatExempt = company.defaultTaxRateExempt;
        invoice.invoiceLines.add(line);
        adapter.notifyDataSetChanged();
        // The new row is always last, so the list scrolls to the end to show it.
        listView.setSelection(invoice.invoiceLines.size() - 1);
    }

    public void checkLineEditing() {
        for (InvoiceLine line : invoice.invoiceLines) {
            if (line.isEditing && !line.newLine) {
                line.isEditing = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the top of the view in screen coordinates.
     */
    public float getCursorY(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Scrolls the lines so that y comes to the middle of the screen.
     */
    public void scrollPaddingY(int y) {
        // Example: on a 2000-pixel screen, y = 1500 scrolls by 500 pixels over 400 ms; a y above
        // the middle gives a negative distance and scrolls back.
        listView.smoothScrollBy(y - getResources().getDisplayMetrics().heightPixels / 2, 400);
    }

    public void hideSoftKeyboard() {
        // Nothing may hold focus, in which case there is no window token to hide the keyboard
        // from.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    public void openSettings(View v) {
        // The dialog edits the invoice and the shared payment object and is given this activity so
        // it can return its changes.
        Dialog dialog = new InvoiceSettingsDialog(this, invoice, payment, this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    public void setInvoiceSettingsDialog(Invoice settingsInvoice) {
        invoice = settingsInvoice;
        // The due date is recomputed on every return from the dialog: invoice date plus
        // paymentTerm days, so an invoice dated the 1st with a 30-day term is due on the 31st.
        Calendar due = Calendar.getInstance();
        due.setTime(invoice.date);
        due.add(Calendar.DAY_OF_MONTH, invoice.paymentTerm);
        invoice.dueDate = due.getTime();
        drawHeader();
    }

    public void importHours(View v) {
        checkLineEditing();
        // Open rows are closed first so the invoice is passed with no line in edit; the chosen
        // hours arrive back in onResume.
        Intent intent = new Intent(this, InvoicesImportActivity.class);
        intent.putExtra("invoice_import", invoice);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    /**
     * Invoices need the company's invoice details; without them the settings open to fill them in.
     */
    public void saveInvoice(View v) {
        // Fetched again by id so details saved in settings since onCreate are checked.
        company = MySQLiteHelper.getInstance(this).getCompanyforId(company.id);
        String[] required = {company.name, company.address, company.postalCode, company.city, company.kvk};
        String[] requiredOutsideES = {company.btw, company.bankName, company.bankAccountNumber};
        boolean complete = true;
        for (String value : required) complete &= value != null && !value.isEmpty();
        // A company whose country is "ES", in any case, is excused from VAT number and bank
        // details; any other country, or none, needs all eight fields.
        for (String value : requiredOutsideES) complete &= "ES".equalsIgnoreCase(company.country) || value != null && !value.isEmpty();
        if (!complete) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("from_invoice", true);
            // Nothing is saved; the user saves again after completing the details.
            startActivity(intent);
            return;
        }

        hideSoftKeyboard();
        // A new row not saved with its own button is left out
        Iterator<InvoiceLine> lines = invoice.invoiceLines.iterator();
        while (lines.hasNext()) {
            if (lines.next().newLine) lines.remove();
        }
        // Existing rows are closed and totals summed again after the unsaved row is removed, so
        // the invoice sent matches the lines kept.
        checkLineEditing();
        refreshInvoiceLinesAndTotals();

        // Status 2 marks an invoice not yet on the server, so it is added; any other status is an
        // edit of a stored invoice.
        if (invoice.localStatus == 2) {
            InvoiceController.getInstance().addInvoice(this, invoice);
        } else {
            InvoiceController.getInstance().editInvoice(this, invoice);
        }
    }

    private void showPreview(String invoiceId) {
        Intent intent = new Intent(this, InvoicesViewActivity.class);
        // The PDF is read from the local copy of the invoice by id, which the save is expected to
        // have stored.
        intent.putExtra("preview", MySQLiteHelper.getInstance(this).getInvoice(invoiceId).filePDF);
        intent.putExtra("invoice_id", invoiceId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        // The editor closes so back from the preview does not return to it.
        finish();
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void addInvoiceSuccess(String invoiceReference) {
        // The up-front payment is for the full total on the invoice date; the preview opens only
        // after the payment callback.
        if (invoice.paidUpFront) {
            payment.invoiceId = invoiceReference;
            payment.amount = invoice.totalAmount;
            payment.paymentDate = invoice.date;
            InvoicePaymentController.getInstance().addInvoicePayment(this, payment);
        } else {
            showPreview(invoiceReference);
        }
    }

    /**
     * The controller keeps the invoice locally as pending; it can be uploaded from the list.
     */
    @Override
    public void addInvoiceFailure() {
        Toast.makeText(this, R.string.invoices_save_failed, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void editInvoiceSuccess() {
        // An edit keeps the invoice's own id, so the preview is looked up by it.
        showPreview(invoice.id);
    }

    @Override
    public void editInvoiceFailure() {
        // Unlike a failed add, the editor stays open so the user can retry.
        Toast.makeText(this, R.string.invoices_save_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void addInvoicePaymentSuccess() {
        showPreview(payment.invoiceId);
    }

    @Override
    public void addInvoicePaymentFailure() {
        // The invoice itself was saved, so its preview still opens when only the payment failed.
        Toast.makeText(this, R.string.invoices_payment_failed, Toast.LENGTH_LONG).show();
        showPreview(payment.invoiceId);
    }

    @Override
    public void getInvoiceNumberSuccess(String data) {
        invoice.invoiceNumber = data;
        drawHeader();
    }

    /**
     * The number stays empty and the header keeps showing it so.
     */
    @Override
    public void getInvoiceNumberFailure() {
    }

    /**
     * Nothing to do: products are read from the database by returnProducts.
     */
    @Override
    public void getProductsSuccess() {
    }

    @Override
    public void getProductsFailure() {
    }

    /**
     * The remaining invoice and payment callbacks belong to requests this screen never makes, so
     * they are empty.
     */
    @Override
    public void getInvoiceSuccess(String invoiceReference) {
    }

    @Override
    public void getInvoiceFailure() {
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
    public void markAsSentSuccess() {
    }

    @Override
    public void markAsSentFailure() {
    }

    @Override
    public void addCreditedInvoiceSuccess(String data) {
    }

    @Override
    public void addCreditedInvoiceFailure() {
    }

    @Override
    public void sendInvoiceSuccess() {
    }

    @Override
    public void sendInvoiceFailure() {
    }

    @Override
    public void downloadPDFSuccess() {
    }

    @Override
    public void downloadPDFFailure() {
    }

    @Override
    public void getInvoicePaymentSuccess() {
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

    @Override
    public void editInvoicePaymentSuccess() {
    }

    @Override
    public void editInvoicePaymentFailure() {
    }

    @Override
    public void deleteInvoicePaymentSuccess() {
    }

    @Override
    public void deleteInvoicePaymentFailure() {
    }

    /**
     * The payment-link callbacks are likewise unused here.
     */
    @Override
    public void getMolliePaymentLinkSuccess(String paymentLink) {
    }

    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {
    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject paymentsLeft) {
    }

    @Override
    public void getMolliePaymentsLeftFailure() {
    }

    @Override
    public void getMollieConnectionStatusSuccess(int connectionStatus) {
    }

    @Override
    public void getMollieConnectionStatusFailure(RetrofitError error) {
    }
}
