/*
 * Collects the customer, optional project and currency for a new invoice, then hands the draft
 * Invoice to InvoicesEditActivity. onCreate builds the draft from intent extras in a fixed order:
 * hours import data first, then a customer_id, then a whole serialized invoice, with each later
 * step overriding the earlier ones. The selected company is read from local storage at start and
 * read again when the company refresh started in onCreate reports success. Its premium flag
 * decides which currencies the spinner accepts. The contacts dialog reports its choice through
 * onContactProjectSelected, and goToInvoiceEdit only proceeds once a customer is set.
 */
package com.belrodor.android.invoices.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.api.CompanyController;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Currency;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.ErrorHandler;
import com.belrodor.android.util.FormValidator;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the invoice and company controller callbacks and the contacts dialog listener. None
 * of the invoice callbacks do anything here, so only getCompaniesSuccess and
 * onContactProjectSelected change state.
 */
public class InvoicesNewActivity  extends FragmentActivity implements InvoiceController.InvoiceDelegate, CompanyController.GetCompanies, ContactsDialog.IContactsDialog {

    private Spinner currencySpinner;
    /**
     * Draft being built. It is replaced wholesale when an invoice extra is present and is passed
     * serialized to the edit screen.
     */
    public Invoice invoice;
    /**
     * Company looked up from the selected_company preference; its isPremium flag decides whether
     * non-EUR currencies are allowed.
     */
    public Company company;
    private ArrayList<Currency> currencies;


    private InvoicesEditActivity editActivity;
    /**
     * Set to true as soon as hours import data is seen, even if the company check later fails;
     * forwarded to the edit screen as go_to_import.
     */
    private Boolean goToImport;
    /**
     * Root view of the window, walked by setupUI so that touches outside text fields dismiss the
     * keyboard.
     */
    public View mView;





    /**
     * Recursively gives every view below the given one a keyboard-hiding touch listener, except
     * EditText instances, which keep the keyboard when tapped. Containers get the listener too and
     * then recurse into each child.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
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
     * Acts only when some view holds focus, because the window token comes from the focused view;
     * after hiding the keyboard it drops focus from that view.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }








    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invoices_new);

        goToImport = false;

        // We will check if is going from imports and if is already logged in Gekko
        if (getIntent().hasExtra("hours_import_data")) {


            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("gekko", MODE_PRIVATE);
            Boolean loggedIn = sharedPreferences.getBoolean("isLoggedIn", false);

            // Import requires a logged-in session. Without one the screen shows a toast, finishes
            // and returns, so none of the setup below runs.
            if (!loggedIn) {

                Toast.makeText(this, getResources().getString(R.string.hours_import_error_not_logged_in), Toast.LENGTH_LONG).show();
                finish();
                return;

            }

        }

        //Mixpanel
        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // Starts a company refresh. getCompaniesSuccess re-reads the selected company when it
        // completes, while the lookup below uses whatever is stored locally right now.
        CompanyController.getInstance().updateCompanies(this);

        //Error Handling
        ErrorHandler.initSentry(this);
        mView = getWindow().getDecorView().getRootView();

        // Must run after setContentView so the layout's views are already in the tree being
        // walked.
        setupUI(mView);

        //Selected company

        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(this);
        SharedPreferences sharedPref = getSharedPreferences("gekko",  MODE_PRIVATE);
        this.company = mySQLiteHelper.getCompanyforId(sharedPref.getString("selected_company", ""));

        currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
        // Fresh draft; the import data and intent extras below only fill in its customer and
        // project when they supply non-empty ids.
        this.invoice = new Invoice();

        // We will check if is going from imports

        if (getIntent().hasExtra("hours_import_data")) {

            goToImport = true;

             String entriesIds = getIntent().getExtras().get("hours_import_data").toString();

             String customerId = new String();
             String projectId = new String();
             String companyId = new String();


            // The import data has one of these formats:
            // [CUSTOMERID]@@[PROJECTID]##[COMPANYID] with a project
            // [CUSTOMERID]##[COMPANYID] without a project
            // $NO@CUSTOMER$##[COMPANYID] without a customer

            if (entriesIds.contains("@@")) {

                // For example c1@@p2##k3 splits on @@ into c1 and p2##k3, and the second half
                // splits on ## into project p2 and company k3.
                customerId = entriesIds.split("@@")[0];
                String projectEntry = entriesIds.split("@@")[1];

                companyId = projectEntry.split("##")[1];

                projectId = projectEntry.split("##")[0];

            } else {

                // Without @@ the company follows ##: c1##k3 gives customer c1 and company k3,
                // while the no-customer marker leaves customerId empty.
                companyId = entriesIds.split("##")[1];


                if (!entriesIds.contains("$NO@CUSTOMER$")) {

                    customerId = entriesIds.split("##")[0];

                }


            }



            // We check if the company is ok

            if (!sharedPref.getString("selected_company", "").equals(companyId)) {


                // If it's other company we show an error

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A mismatch only informs the user. The imported customer and project are not
                // applied, though goToImport stays true.
                builder.setMessage(R.string.hours_import_error_diferent_company);

                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();


            } else {


                // Else it's OK we set up customer and project


                if (!customerId.isEmpty()) {

                    this.invoice.customerId = customerId;

                }


                if (!projectId.isEmpty()) {

                    this.invoice.projectId = projectId;

                }

            }


        }


        // Runs after the import block, so an explicit customer_id extra overrides an imported
        // customer but keeps the imported project.
        if (getIntent().hasExtra("customer_id")) {
            this.invoice.customerId = getIntent().getExtras().get("customer_id").toString();
        }
        // A passed invoice replaces the whole draft, discarding anything the import or customer_id
        // set above; the currency loop below then preselects that invoice's currency.
        if (getIntent().hasExtra("invoice")) {
            this.invoice = (Invoice) getIntent().getExtras().get("invoice");
        }

        // Tapping the project_field EditText opens the picker.
        final EditText projectField = (EditText) findViewById(R.id.project_field);

        // The field acts as a button: a tap opens the contacts dialog, whose selection arrives in
        // onContactProjectSelected.
        projectField.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Show the contacts dialog to pick a customer and project.
                    FragmentManager fm = getFragmentManager();

                    ContactsDialog dfragment = new ContactsDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ownContact", false);
                    dfragment.setArguments(bundle);
                    dfragment.show(fm, "Contacts Dialog");
                }

            }
        );

        // Prefills the field when the draft already has a customer, adding the project name only
        // when a project id is set.
        if (!this.invoice.customerId.equalsIgnoreCase("")) {

            Customer customer = mySQLiteHelper.getCustomerForCustomerId(this.invoice.customerId);
            Project project = null;
            if(!this.invoice.projectId.equalsIgnoreCase("")) {
                project = mySQLiteHelper.getProjectForProjectId(this.invoice.projectId);
            }

            projectField.setText(FormValidator.trimCustomerProject(customer, project));

        } else {
            projectField.setText("");
        }



        this.currencies = mySQLiteHelper.getCurrencies();

        // Spinner items are Currency objects, so each row shows whatever their toString returns.
        ArrayAdapter currencyAdapter = new ArrayAdapter(this, R.layout.spinner_item_currency, this.currencies);

        currencySpinner.setAdapter(currencyAdapter);
        // A copied invoice keeps its currency
        for (int i = 0; i < this.currencies.size(); i++) {
            if (this.currencies.get(i).code.equals(this.invoice.currency)) {
                // There is no break, so if several entries share the code the last one wins. With
                // no match the spinner stays on its first item.
                currencySpinner.setSelection(i);
            }
        }
        this.currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {


                // Premium companies may pick any currency; for other companies only EUR is written
                // into the draft.
                if (company.isPremium) {
                    invoice.currency = currencies.get(position).code;

                } else {


                    // A non-EUR pick by a non-premium company is rejected: it logs an
                    // upgrade-trigger event, shows the upgrade dialog and moves the spinner back
                    // to position 0. This call leaves invoice.currency as it was.
                    if (!((Currency) currencies.get(position)).code.equals("EUR")) {

                        //Mixpanel tracking
                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), "YOUR_MIXPANEL_TOKEN");
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("name", "select invoice currency");
                            properties.put("source", "new invoice page");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String eventName = "Premium: upgrade trigger";
                        mixpanel.track(eventName, properties);

                        Dialog dialog = new DynamicPremiumDialog(InvoicesNewActivity.this,"hours", "selectcurrency");
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        dialog.show();


                        // When the position actually changes, this reset fires the listener again
                        // for position 0, which goes through the same checks.
                        InvoicesNewActivity.this.currencySpinner.setSelection(0);

                    } else {
                        invoice.currency = currencies.get(position).code;
                    }

                }



            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // With nothing selected, for example when the currency list is empty, the draft
                // falls back to EUR.
                invoice.currency = "EUR";
            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Continues only when a customer is set. The draft goes serialized as new_invoice together
     * with the import flag, and this screen finishes so it is no longer on the back stack.
     */
    public void goToInvoiceEdit(View v){

        if(!this.invoice.customerId.isEmpty()) {
            Intent intent = new Intent(this, InvoicesEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("new_invoice",invoice);
            bundle.putBoolean("go_to_import", goToImport);
            intent.putExtras(bundle);

            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            finish();
        }else{
            EditText projectField = (EditText) findViewById(R.id.project_field);
            // Without a customer, the project field is tinted red and a toast asks the user to
            // pick one.
            projectField.setBackgroundColor(getResources().getColor(R.color.red_validation));
            Toast.makeText(this, getResources().getString(R.string.invoices_customer_select_text), Toast.LENGTH_LONG).show();
        }
    }





    public void goBack(View v){
        finish();
        // Right-slide animations mirror the left-slide used when moving forward to the editor.
        overridePendingTransition(R.anim.activity_slide_in_right,R.anim.activity_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right,R.anim.activity_slide_out_right);
    }






    @Override
    public void getInvoicesSuccess() {

    }

    @Override
    public void getInvoicesFailure() {

    }

    @Override
    public void getInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void getInvoiceFailure() {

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

    @Override
    public void getLogoSuccess() {

    }

    @Override
    public void getLogoFailure() {

    }

    @Override
    public void getCompaniesSuccess() {

        // The refresh finished, so the selected company is re-read and the currency listener's
        // premium check uses current data.
        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(this);
        SharedPreferences sharedPref = getSharedPreferences("gekko",  MODE_PRIVATE);
        this.company = mySQLiteHelper.getCompanyforId(sharedPref.getString("selected_company", ""));

    }

    @Override
    public void getCompaniesFailure() {

    }

    /**
     * Returns this activity as the Context for the controllers and for the Mixpanel call in the
     * currency listener.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Applies the contacts dialog choice. A null id resets that draft field to an empty string,
     * and the project field then shows customer and project, the customer alone, or nothing.
     */
    @Override
    public void onContactProjectSelected(String customerId, String projectId, Boolean closeDialog) {

        MySQLiteHelper mySQLiteHelper = MySQLiteHelper.getInstance(this);

        EditText projectField = (EditText) findViewById(R.id.project_field);

        Customer customer = null;
        if(customerId != null) {
            invoice.customerId = customerId;
            customer = mySQLiteHelper.getCustomerForCustomerId(invoice.customerId);
        } else {
            invoice.customerId = "";
        }
        Project project = null;
        if(projectId != null) {
            invoice.projectId = projectId;
            project = mySQLiteHelper.getProjectForProjectId(invoice.projectId);
        } else {
            invoice.projectId = "";
        }

        if(customerId != null && projectId != null) {
            projectField.setText(FormValidator.trimCustomerProject(customer.name, project.name));
        } else {

            if(customerId != null) {
                projectField.setText(customer.name);
            } else {
                // A project chosen without a customer still leaves the field text cleared.
                projectField.setText(null);
            }

        }

    }
}
