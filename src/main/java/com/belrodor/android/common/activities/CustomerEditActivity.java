/*
 * Edits one contact in a form and saves it through CustomerController. onCreate loads the contact
 * by id, or builds a new one for the selected company, and copies its fields into the views.
 * saveCustomer copies them back after checking the name and rate, and picks add or edit by whether
 * the contact has an id yet. Projects appear only for a contact with an id and are read again on
 * each resume. A contact opened from the contact dialog hands its id back as the activity result.
 */
package com.belrodor.android.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.common.api.CustomerController;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.FormValidator;

import java.util.Locale;

/**
 * Creates, edits or deletes a contact. Extras: "customer_id" (edit), "new_supplier" (a new
 * contact starts as a supplier) and "contact_dialog" (the new or edited contact's id is returned
 * as "result").
 */
public class CustomerEditActivity extends Activity implements CustomerController.AddCustomer, CustomerController.DeleteCustomer {

    /**
     * For a new contact this stays a fresh Customer, whose empty id sends the save to addCustomer
     * instead of editCustomer.
     */
    private Customer mCustomer;
    private Boolean fromContactDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_edit);

        // hasExtra is checked first so getExtras is read only once the extra exists, and the value
        // must equal Boolean true.
        if (getIntent().hasExtra("contact_dialog") && getIntent().getExtras().get("contact_dialog").equals(true))
            fromContactDialog = true;

        String customerId = getIntent().getStringExtra("customer_id");
        if (customerId != null)
            mCustomer = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(customerId);

        // An unknown id falls through here too, so a contact missing from the database opens as a
        // new one.
        if (mCustomer == null) {
            mCustomer = new Customer();
            Company company = MySQLiteHelper.getInstance(this).getCompanyforId(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
            // New contacts belong to the selected company and start in its country.
            mCustomer.companyId = company.id;
            mCustomer.country = company.country;
            if (getIntent().getBooleanExtra("new_supplier", false)) {
                mCustomer.isSupplier = true;
                mCustomer.isCustomer = false;
            }
            // A contact without an id has no projects yet, so the section is hidden.
            findViewById(R.id.customer_projects_layout).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.page_title)).setText(R.string.customer_edit);
        }

        ((EditText) findViewById(R.id.customer_name)).setText(mCustomer.name);
        ((EditText) findViewById(R.id.customer_contact_name)).setText(mCustomer.contactName);
        ((EditText) findViewById(R.id.customer_email)).setText(mCustomer.email);
        ((EditText) findViewById(R.id.customer_phone)).setText(mCustomer.phoneNumber);
        ((EditText) findViewById(R.id.customer_address)).setText(mCustomer.address);
        ((EditText) findViewById(R.id.customer_postalcode)).setText(mCustomer.postalCode);
        ((EditText) findViewById(R.id.customer_city)).setText(mCustomer.city);
        ((EditText) findViewById(R.id.customer_vatnumber)).setText(mCustomer.btw);
        ((EditText) findViewById(R.id.customer_chambernumber)).setText(mCustomer.kvk);
        // The marker value means no rate and leaves the field empty. A set rate is written with
        // two decimals and a dot, e.g. 45.5 as "45.50", which Double.parseDouble reads back on
        // save.
        if (mCustomer.hourlyRate != -562345.0)
            ((EditText) findViewById(R.id.customer_hourly_rate)).setText(String.format(Locale.US, "%.2f", mCustomer.hourlyRate));
        ((CheckBox) findViewById(R.id.customer_is_customer)).setChecked(mCustomer.isCustomer);
        ((CheckBox) findViewById(R.id.customer_is_supplier)).setChecked(mCustomer.isSupplier);
        ((CheckBox) findViewById(R.id.customer_is_archived)).setChecked(mCustomer.isArchived);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return, so a project added or changed in NewProjectActivity shows up.
        if (!mCustomer.id.isEmpty())
            showProjects();
    }

    /**
     * Lists the contact's projects; a tap edits one in NewProjectActivity.
     */
    private void showProjects() {
        LinearLayout projectsList = (LinearLayout) findViewById(R.id.customer_projects);
        // Cleared first, or every resume would append the list again.
        projectsList.removeAllViews();
        for (final Project project : MySQLiteHelper.getInstance(this).getProjectsForCustomer(mCustomer)) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.project_selector_child_item, projectsList, false);
            row.setText(project.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CustomerEditActivity.this, NewProjectActivity.class);
                    intent.putExtra("project", project);
                    startActivity(intent);
                }
            });
            projectsList.addView(row);
        }
    }

    public void addProject(View v) {
        Intent intent = new Intent(this, NewProjectActivity.class);
        intent.putExtra("customerId", mCustomer.id);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void saveCustomer(View v) {
        // Only the name is trimmed. A blank or space-only name is refused before anything in
        // mCustomer changes.
        String name = ((EditText) findViewById(R.id.customer_name)).getText().toString().trim();
        if (name.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.customer_name_empty)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        mCustomer.name = name;
        mCustomer.contactName = ((EditText) findViewById(R.id.customer_contact_name)).getText().toString();
        mCustomer.email = ((EditText) findViewById(R.id.customer_email)).getText().toString();
        mCustomer.phoneNumber = ((EditText) findViewById(R.id.customer_phone)).getText().toString();
        mCustomer.address = ((EditText) findViewById(R.id.customer_address)).getText().toString();
        mCustomer.postalCode = ((EditText) findViewById(R.id.customer_postalcode)).getText().toString();
        mCustomer.city = ((EditText) findViewById(R.id.customer_city)).getText().toString();
        mCustomer.btw = ((EditText) findViewById(R.id.customer_vatnumber)).getText().toString();
        mCustomer.kvk = ((EditText) findViewById(R.id.customer_chambernumber)).getText().toString();
        String hourlyRate = ((EditText) findViewById(R.id.customer_hourly_rate)).getText().toString();
        // An empty rate is stored as -562345.0, the marker of an unset rate
        if (hourlyRate.isEmpty()) {
            mCustomer.hourlyRate = -562345.0;
        } else if (FormValidator.validateDecimal(hourlyRate)) {
            mCustomer.hourlyRate = Double.parseDouble(hourlyRate);
        } else {
            // An invalid rate stops the save. Fields copied above stay changed in mCustomer, but
            // nothing is sent.
            findViewById(R.id.customer_hourly_rate).requestFocus();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.customer_save_error)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        mCustomer.isCustomer = ((CheckBox) findViewById(R.id.customer_is_customer)).isChecked();
        mCustomer.isSupplier = ((CheckBox) findViewById(R.id.customer_is_supplier)).isChecked();
        mCustomer.isArchived = ((CheckBox) findViewById(R.id.customer_is_archived)).isChecked();

        // The id decides the call: an empty id means a new contact to add, otherwise the stored
        // one is edited.
        if (mCustomer.id.isEmpty())
            CustomerController.getInstance().addCustomer(this, mCustomer);
        else
            CustomerController.getInstance().editCustomer(this, mCustomer);
    }

    public void deleteCustomer(View v) {
        // Nothing happens unless the user confirms, and the outcome arrives in
        // deleteCustomerSuccess or deleteCustomerFailure.
        new AlertDialog.Builder(this)
                .setMessage(R.string.customer_delete_warning)
                .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CustomerController.getInstance().deleteCustomer(CustomerEditActivity.this, mCustomer);
                    }
                })
                .setNegativeButton(R.string.delete_no, null)
                .show();
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void addCustomerSuccess(String customerId) {
        // Only a caller from the contact dialog gets the id back. Otherwise the screen just
        // closes, without the slide animation that goBack uses.
        if (fromContactDialog) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", customerId);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    public void addCustomerFailure() {
        // The form stays open with its input, so the user can retry.
        Toast.makeText(this, R.string.customer_save_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deleteCustomerSuccess() {
        finish();
    }

    @Override
    public void deleteCustomerFailure() {
        Toast.makeText(this, R.string.customer_delete_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
