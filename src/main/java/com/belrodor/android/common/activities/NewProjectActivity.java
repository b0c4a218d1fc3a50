/*
 * Runs a form that either creates a project or edits an existing one, and can create a new
 * customer first when no customer was supplied. onCreate picks the mode from the launching intent:
 * a serialized project means edit, a customerId extra means a new project for that customer, and
 * neither shows the customer section. Submitting goes through addProjectAndCustomer, which may
 * call CustomerController.addCustomer; its success callback stores the new id and then runs
 * addProject, which calls addProject or editProject on the controller. addProjectSuccess closes
 * the screen, returning the id when the screen was opened from the contacts dialog.
 */
package com.belrodor.android.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.common.api.CustomerController;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ErrorHandler;
import com.belrodor.android.util.FormValidator;
import com.belrodor.android.util.MoneyValueFilter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Locale;

/**
 * The controller reports results through the AddProject and AddCustomer callbacks below, and
 * ContactsDialog reports the picked customer through onContactProjectSelected.
 */
public class NewProjectActivity extends Activity implements CustomerController.AddProject, CustomerController.AddCustomer, ContactsDialog.IContactsDialog {

    /**
     * Customer the saved project is attached to: it comes from the intent or the edited project,
     * and is replaced by a customer picked in the dialog or newly created on the server.
     */
    private String customerId;
    /**
     * Non-null only in edit mode; addProject uses it to choose editProject over addProject.
     */
    private String projectId;
    private Customer mCustomer;
    /**
     * Never null after onCreate: in create mode it is a blank Project that only carries the
     * favourite flag until addProject copies it into a new object.
     */
    private Project mProject;
    private Company mSelectedCompany;
    /**
     * True only when the screen was opened with neither a project nor a customerId, so the user
     * must pick or create a customer.
     */
    private Boolean showCustomerSection;
    /**
     * Toggled by hideShowCustomerCreation; while true, a customer picked earlier is ignored and a
     * new one is created from the name field.
     */
    private Boolean createNewCustomer;
    /**
     * Set from the "contact_dialog" intent extra; decides whether addProjectSuccess returns the
     * new project id as a result.
     */
    private Boolean fromContactDialog = false;
    private View mView;

    /**
     * Walks the view tree depth-first and gives every view except an EditText a touch listener
     * that hides the keyboard. The listener returns false, so the touch still reaches the view's
     * own click handling. Containers get the listener and also have their children visited.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Uses the focused view's window token; with nothing focused there is no token, so the call is
     * skipped.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are reset here because the branches below only ever set them to true.
        showCustomerSection = createNewCustomer = false;
        setContentView(R.layout.activity_new_project);


        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        ErrorHandler.initSentry(this);

        //Set up touch listener for non-text box views to hide keyboard.
        mView = getWindow().getDecorView().getRootView();
        // Must run after setContentView so the decor view already holds the inflated layout.
        setupUI(mView);

        // Only a stored value equal to Boolean true turns this on; a missing extra or any other
        // value leaves the default false.
        if (getIntent().hasExtra("contact_dialog") && getIntent().getExtras().get("contact_dialog").equals(true))
            fromContactDialog = true;

        mProject = (Project) getIntent().getSerializableExtra("project");

        if (mProject != null) {
            customerId = mProject.customerId;
            projectId = mProject.id;
        } else {
            if (getIntent().hasExtra("customerId")) {
                customerId = getIntent().getExtras().getString("customerId");
            } else {
                customerId = null;
                showCustomerSection = true;
            }
            projectId = null;
            mProject = new Project();
        }

        // In edit mode both ids are set, so the project-based lookup below runs second and its
        // customer is the one kept.
        if (customerId != null) {
            mCustomer = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(customerId);
        }
        if (projectId != null) {
            mCustomer = MySQLiteHelper.getInstance(this).getCustomerForProjectId(projectId);
        }

        // Shown only when no customer was passed in, so the user can pick or create one.
        final LinearLayout customerSection = (LinearLayout) findViewById(R.id.new_customer_layout);

        if (showCustomerSection)
            customerSection.setVisibility(View.VISIBLE);
        else
            customerSection.setVisibility(View.GONE);

        final EditText customerField = (EditText) findViewById(R.id.customer_field);
        // Tapping the field opens ContactsDialog limited to customers, with projects hidden; the
        // choice comes back through onContactProjectSelected.
        customerField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                ContactsDialog contactsDialog = new ContactsDialog();
                Bundle args = new Bundle();
                args.putBoolean("onlyCustomers", true);
                args.putBoolean("showProjects", false);
                contactsDialog.setArguments(args);
                contactsDialog.show(fragmentManager, "Contacts Dialog");
            }
        });

        // The selected company supplies the fallback hourly rate hint and, when a customer is
        // created, its country and company id.
        SharedPreferences shared = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String companyId = shared.getString("selected_company", "");
        mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(companyId);

        final EditText hourlyRateTxt = (EditText) findViewById(R.id.hourly_rate_field);
        TextView favouriteTxt = (TextView) findViewById(R.id.isfavourite_checkbox);

        //set up limit input
        hourlyRateTxt.setFilters(new InputFilter[] {new MoneyValueFilter()});

        // Hint priority: the customer's own rate, then the company rate, then "0.0". The customer
        // rate is used only if it differs from the value addProject and addProjectAndCustomer
        // store for an empty rate field. Locale.US keeps a dot as separator, so a rate of 45.5
        // shows as "45.50".
        if (mCustomer != null && (mCustomer.hourlyRate != -562345.0)) {
            //if customer already has hourly rate set
            hourlyRateTxt.setHint(String.format(Locale.US, "%.2f", mCustomer.hourlyRate));
        } else if (mSelectedCompany.hourlyRate != null && !mSelectedCompany.hourlyRate.toString().isEmpty()) {
            //else use company hourly rate
            hourlyRateTxt.setHint(String.format(Locale.US, "%.2f", mSelectedCompany.hourlyRate));
        } else {
            //company hr doesn't exist.
            hourlyRateTxt.setHint("0.0");
        }
        //Set up live update of project hr
        EditText clientHourlyRateTxt = (EditText) findViewById(R.id.new_customer_hr);

        // While a new customer's rate is typed, the project rate hint mirrors it; typing "30"
        // makes the hint "30". Only the hint changes, so an empty project rate field still saves
        // as empty.
        clientHourlyRateTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hourlyRateTxt.setHint(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        //Existing project.
        if (!mProject.id.isEmpty()) {
            TextView title = (TextView) findViewById(R.id.page_title);
            title.setText(R.string.edit_project);

            if (mProject.isFavourite) {
                favouriteTxt.setText(R.string.icon_star);
            } else {
                favouriteTxt.setText(R.string.icon_star_empty);
            }

            // A stored rate equal to the empty-field value leaves the field blank, so the hint
            // shows the inherited rate.
            if (mProject.hourlyRate != -562345.0) {
                hourlyRateTxt.setText(String.format(Locale.US, "%.2f", mProject.hourlyRate));
            }

            EditText mProjectName = (EditText) findViewById(R.id.new_project_name);
            mProjectName.setText(mProject.name);
        } else {
            // Archiving needs a saved project, so the button is hidden when creating.
            findViewById(R.id.archive_button).setVisibility(View.GONE);
        }

        // When the customer's id equals the selected company's id, the rate field is cleared,
        // locked and shows 0.00. This runs last so it overrides the text and hint set above.
        if (mCustomer != null && mCustomer.id.equals(mSelectedCompany.id)) {
            hourlyRateTxt.setText("");
            hourlyRateTxt.setHint(String.format(Locale.US, "%.2f", 0f));
            hourlyRateTxt.setEnabled(false);
        }
    }

    /**
     * Rights are checked on every resume, not just at creation, so a change to the stored user or
     * company is picked up when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPermissions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the slide-out animation to the transition away from this screen.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * Switches between picking an existing customer and typing a new one, swapping the button
     * icon, label and colour and which layout is visible. createNewCustomer records the mode that
     * addProjectAndCustomer reads.
     */
    public void hideShowCustomerCreation(View v) {

        LinearLayout customerCreation = (LinearLayout) findViewById(R.id.new_customer_creation_layout);
        TextView createCustomerIcon = (TextView) findViewById(R.id.button_icon);
        TextView createCustomerText = (TextView) findViewById(R.id.button_text);
        LinearLayout customerSelection = (LinearLayout) findViewById(R.id.customer_selection_layout);

        if (createNewCustomer) {
            createNewCustomer = false;
            customerSelection.setVisibility(View.VISIBLE);

            createCustomerIcon.setText(getResources().getString(R.string.icon_plus));
            createCustomerIcon.setTextColor(getResources().getColor(R.color.blue_normal));

            createCustomerText.setText(getResources().getString(R.string.new_customer));
            createCustomerText.setTextColor(getResources().getColor(R.color.blue_normal));

            customerCreation.setVisibility(View.GONE);

        } else {

            //SHOW TO CREATE NEW CUSTOMER
            createNewCustomer = true;
            customerSelection.setVisibility(View.GONE);

            createCustomerIcon.setText(getResources().getString(R.string.icon_remove));
            createCustomerIcon.setTextColor(getResources().getColor(R.color.red_normal));

            createCustomerText.setText(getResources().getString(R.string.cancel));
            createCustomerText.setTextColor(getResources().getColor(R.color.red_normal));

            customerCreation.setVisibility(View.VISIBLE);

        }
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Looks up rights for the stored user and selected company. Without change_customers the form
     * and add button are hidden and an alert is shown; dismissing it by OK or otherwise finishes
     * the activity.
     */
    public void checkPermissions() {
        SharedPreferences shared = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights(shared.getString("user_web_id", ""), shared.getString("selected_company", ""));

        LinearLayout mContentViews = (LinearLayout) findViewById(R.id.content_views);
        Button addBtn = (Button) findViewById(R.id.add_project);

        if (userRights.change_customers) {
            mContentViews.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.VISIBLE);
        } else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            mContentViews.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
            alert.setMessage(R.string.permission_no_rights);
            alert.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = alert.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * On confirmation the project is flagged archived and saved through addProject. Because the
     * button only shows in edit mode, projectId is set and that save goes through editProject.
     */
    public void archive(View v) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.archive_warning))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProject.isArchived = true;
                        addProject();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Only the in-memory mProject flag changes here; it is saved when addProject runs.
     */
    public void isFavourite(View v) {
        TextView mFavouriteCheckbox = (TextView) findViewById(R.id.isfavourite_checkbox);

        if (!mProject.isFavourite) {
            mProject.isFavourite = true;
            mFavouriteCheckbox.setText(R.string.icon_star);
        } else {
            mProject.isFavourite = false;
            mFavouriteCheckbox.setText(R.string.icon_star_empty);
        }
    }

    /**
     * Without a customer section the chosen customer is already known and the project is saved
     * directly. With it, a customer picked in the dialog is used unless the create-new mode is on.
     * In create-new mode, both the customer name and project name are required before the customer
     * is sent to the server. The project is then saved from addCustomerSuccess, not here.
     */
    public void addProjectAndCustomer(View v) {
        final EditText customerNameField = (EditText) findViewById(R.id.new_customer_name);

        if (showCustomerSection) {
            //CUSTOMER SECTION ACTIVE

            if (!createNewCustomer && customerId != null && !customerId.isEmpty()) {
                //CUSTOMER IS ALREADY CHOSEN
                //JUST ADD THE PROJECT AND FINNISH


                addProject();

            } else {
                //MAKE SURE THAT WE HAVE NAME AND ADD CUSTOMER AND/OR PROJECT
                if (createNewCustomer && !customerNameField.getText().toString().isEmpty()) {

                    String mProjectName = ((TextView) findViewById(R.id.new_project_name)).getText().toString();
                    String customerHRate = ((EditText) findViewById(R.id.new_customer_hr)).getText().toString();

                    if (!mProjectName.isEmpty()) {
                        Customer customer = new Customer();
                        SharedPreferences shared = getSharedPreferences("gekko", Context.MODE_PRIVATE);
                        String companyId = shared.getString("selected_company", "");
                        // Reloads the selected company so the new customer takes its country and
                        // company id.
                        Company mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(companyId);
                        customer.country = mSelectedCompany.country;
                        customer.companyId = mSelectedCompany.id;
                        customer.name = customerNameField.getText().toString();
                        // An empty rate field is stored as the value used elsewhere for no rate
                        // set; text that fails validateDecimal leaves the customer's rate
                        // unassigned here.
                        if (customerHRate.isEmpty()) {
                            customer.hourlyRate = -562345.0;
                        } else if (FormValidator.validateDecimal(customerHRate)) {
                            customer.hourlyRate = Double.parseDouble(customerHRate);
                        }
                        // Asynchronous; the result arrives in addCustomerSuccess or
                        // addCustomerFailure.
                        CustomerController.getInstance().addCustomer(this, customer);
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.add_project_empty))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }

                } else {
                    new AlertDialog.Builder(this)
                            .setMessage("You must select o create a new customer")
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        } else {
            addProject();
            //SHOW ONLY PROJECT NAME AND ADD
            // WITH ALREADY CHOSEN CUSTOMER
        }

    }


    /**
     * Reads the project name and rate field and requires a non-empty name. In edit mode it updates
     * mProject in place, so flags set earlier (favourite, archived) are saved with it. Otherwise
     * it builds a new Project with the current customerId and favourite flag.
     */
    public void addProject() {
        String mProjectName = ((TextView) findViewById(R.id.new_project_name)).getText().toString();
        EditText hRateText = (EditText) findViewById(R.id.hourly_rate_field);
        String hourlyRate = hRateText.getText().toString();

        if (!mProjectName.equals("")) {

            if (projectId != null) {
                mProject.name = mProjectName;

                // Empty text stores the no-rate value; a rate that fails validation keeps the
                // project's previous rate.
                if (hourlyRate.isEmpty()) {
                    mProject.hourlyRate = -562345.0;
                } else if (FormValidator.validateDecimal(hourlyRate)) {
                    mProject.hourlyRate = Double.parseDouble(hourlyRate);
                }
                CustomerController.getInstance().editProject(this, mProject);
            } else {
                Project newProject = new Project();
                newProject.name = mProjectName;
                // May be the id set by the dialog, by addCustomerSuccess, or passed in the intent.
                newProject.customerId = customerId;
                newProject.isFavourite = mProject.isFavourite;

                if (hourlyRate.isEmpty()) {
                    newProject.hourlyRate = -562345.0;
                } else if (FormValidator.validateDecimal(hourlyRate)) {
                    newProject.hourlyRate = Double.parseDouble(hourlyRate);
                }
                CustomerController.getInstance().addProject(this, newProject);
            }

        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.add_project_empty))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

    }

    @Override
    public void addProjectSuccess(String id) {

        // When opened from the contacts dialog, the caller receives the new id under "result" with
        // RESULT_OK; otherwise the screen just closes.
        if (fromContactDialog) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", id);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void addProjectFailure() {
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Stores the server's id for the new customer before addProject so the project is attached to
     * it.
     */
    @Override
    public void addCustomerSuccess(String customerId) {
        this.customerId = customerId;
        addProject();
    }

    /**
     * The form stays open with its contents, so the user can submit again.
     */
    @Override
    public void addCustomerFailure() {
        CharSequence text = getResources().getString(R.string.projects_create_customer_error);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * Ignores an empty or null id. Otherwise it stores the id for the next save and shows the
     * customer's name, loaded from the local database, in the field. parent and isProject are not
     * used.
     */
    @Override
    public void onContactProjectSelected(String id, String parent, Boolean isProject) {
        if (id != null && !id.isEmpty()) {
            EditText customerField = (EditText) findViewById(R.id.customer_field);
            Customer selected = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(id);
            this.customerId = id;
            customerField.setText(selected.name);
        }
    }
}
