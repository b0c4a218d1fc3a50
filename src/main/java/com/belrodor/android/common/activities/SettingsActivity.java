/*
 * Lets a user view and edit one company's profile, invoice defaults and import defaults, either
 * for the company currently selected in shared preferences or for a new one. onCreate loads the
 * Company from the local database and setupSettings fills the form; checkbox-like TextViews write
 * their toggles straight into that Company object. saveSettings copies the text fields into the
 * Company, validates them and hands the Company to CompanyController to add or edit it. The
 * controller answers through the callback methods at the bottom, which reload the company from the
 * database and then either refresh the form or close the screen. A picked logo image is archived
 * locally first, then uploaded at once for an existing company or held until addCompanySuccess for
 * a new one.
 */
package com.belrodor.android.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.api.CompanyController;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Country;
import com.belrodor.android.common.models.GenericSpinnerStatus;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.belrodor.android.util.ErrorHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the controller's callback interfaces so that each asynchronous company, logo and
 * refresh request reports back here; the company field is the one object that the form, the
 * toggles and these callbacks all read and replace.
 */
public class SettingsActivity extends Activity implements CompanyController.GetCompanies, CompanyController.AddCompany, CompanyController.EditCompany, CompanyController.AddCompanyLogo, CompanyController.DeleteCompanyLogo {

    /**
     * Preview of the company logo; whether it holds a bitmap decides, in addCompanySuccess,
     * whether a new company's logo gets uploaded.
     */
    private ImageView logo;

    /**
     * Root of the window's view tree, stored in onCreate and walked by setupUI.
     */
    public View mView;

    /**
     * Display name of the last picked image, set in createLogoFile from the file URI or from the
     * content provider.
     */
    private String fileName;

    /**
     * Absolute path built in createLogoFile for the logo upload; kept so addCompanySuccess can
     * upload it once a new company exists, and cleared after a logo upload succeeds.
     */
    private String logoFilePath;

    /**
     * Spinner for the hours rounding precision; its positions match roundingOptionsList indexes
     * because its adapter is backed by that list.
     */
    private Spinner defaultRoundingSpinner;

    /**
     * Rounding choices whose statusId is the string form of a precision constant; setupSettings
     * and saveFieldsInSettings map between that id and Company.hoursRoundingPrecision.
     */
    private ArrayList<GenericSpinnerStatus> roundingOptionsList;
    private ArrayAdapter<GenericSpinnerStatus> roundingOptionsAdapter;

    /**
     * True when the screen creates a company; it decides add versus edit on save and whether logo
     * changes stay local, and it is reset once creation finishes.
     */
    private Boolean newCompany = false;
    /**
     * True when the activity was opened with a from_invoice extra; it switches validation to the
     * stricter invoice rules.
     */
    private Boolean fromInvoice = false;

    /**
     * Company being edited; null when no company matches the stored selection, in which case
     * onCreate skips setupSettings.
     */
    private Company company = null;

    /**
     * Attaches a keyboard-hiding touch listener to every non-EditText view in the tree, recursing
     * into each ViewGroup, so a tap anywhere outside a text box closes the keyboard while a tap
     * inside one leaves it open. Any touch listener already set on those views is replaced.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and scrolling still
                    // receive it.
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
     * Hides the keyboard for the focused view and clears focus; without a focused view there is no
     * window token to pass, so it does nothing.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Order matters here: the layout must be set before any findViewById, createSpinnerLists must
     * fill roundingOptionsList before setupSettings selects from it, and the company must be
     * resolved before setupSettings reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialises analytics for this context; the returned instance is not kept.
        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        ErrorHandler.initSentry(this);


        // Starting from the decor view's root covers the whole window, so setupUI reaches every
        // view in the layout.
        mView = this.getWindow().getDecorView().getRootView();
        setupUI(mView);

        logo = (ImageView) findViewById(R.id.settings_company_logo);

        // equals(true) compares against an autoboxed Boolean, so only a boolean extra set to true
        // counts; an extra holding the string "true" leaves fromInvoice false.
        if(this.getIntent().hasExtra("from_invoice") && (this.getIntent().getExtras()).get("from_invoice").equals(true)) {
            fromInvoice = true;
        }

        CompanyController companyController = CompanyController.getInstance();
        // Asks for a refresh of the company list; when it succeeds, getCompaniesSuccess reloads
        // the selected company and refills the form.
        companyController.updateCompanies(this);


        // A new company starts from a fresh Company but inherits the country of the currently
        // selected company, so the country spinner and the country-dependent rules start from that
        // country.
        if(this.getIntent().hasExtra("new_company") && (this.getIntent().getExtras()).get("new_company").equals(true)) {
            newCompany = true;
            company = new Company();
            MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);

            SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
            // The empty-string default is used when no company id was ever stored; the lookup
            // result is null-checked below.
            Company selectedCompany = dataSource.getCompanyforId(prefs.getString("selected_company",""));

            if(selectedCompany != null){
                company.country = selectedCompany.country;
            }

        } else {
            MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);

            SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
            // Editing loads the selected company by the id kept in shared preferences.
            company = dataSource.getCompanyforId(prefs.getString("selected_company",""));
        }

        createSpinnerLists();

        if(company != null) {
            setupSettings();
        }

        // Opened from an invoice, the form is validated at once, so every missing required field
        // is highlighted before the user edits anything.
        if(fromInvoice){
            hideShowInvoiceSettings(null);
            hideShowImportSettings(null);

            validateSettings();
        }

        // Each hideShow call toggles visibility. Together with the two calls above, the invoice
        // and import sections are flipped twice when fromInvoice is set, ending in their layout
        // state, and once otherwise.
        hideShowInvoiceSettings(null);
        hideShowImportSettings(null);

    }

    /**
     * The rights check runs on every resume, including the first one right after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPermissions();
    }

    /**
     * Builds three rounding options (no decimals, one decimal, two decimals, in that order) and
     * binds them to the spinner; this must run before setupSettings, which looks options up by
     * statusId.
     */
    public void createSpinnerLists(){
        this.defaultRoundingSpinner = (Spinner)findViewById(R.id.settings_default_rounding);
        this.roundingOptionsList = new ArrayList<>();
        GenericSpinnerStatus roundingOption1 = new GenericSpinnerStatus();
        roundingOption1.statusId = String.valueOf(Constants.kRoundingPrecisionNoDecimal);
        roundingOption1.statusName = this.getResources().getString(R.string.settings_company_rounding_no_decimal);
        this.roundingOptionsList.add(roundingOption1);
        GenericSpinnerStatus roundingOption2 = new GenericSpinnerStatus();
        roundingOption2.statusId = String.valueOf(Constants.kRoundingPrecisionOneDecimal);
        roundingOption2.statusName = this.getResources().getString(R.string.settings_company_rounding_one_decimal);
        this.roundingOptionsList.add(roundingOption2);
        GenericSpinnerStatus roundingOption3 = new GenericSpinnerStatus();
        roundingOption3.statusId = String.valueOf(Constants.kRoundingPrecisionTwoDecimal);
        roundingOption3.statusName = this.getResources().getString(R.string.settings_company_rounding_two_decimal);
        this.roundingOptionsList.add(roundingOption3);
        this.roundingOptionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, this.roundingOptionsList);
        this.defaultRoundingSpinner.setAdapter(this.roundingOptionsAdapter);
    }

    /**
     * Reads the rights for the user id and company id stored in shared preferences. With
     * edit_company_profile the form and action button are shown; without it both are hidden and a
     * dialog explains why, and dismissing that dialog by any means finishes the activity.
     */
    public void checkPermissions(){
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights(this.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id",""),this.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company",""));

        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        Button actionButton = (Button)findViewById(R.id.action_button);

        if(userRights.edit_company_profile){
            scrollView.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }else{
            scrollView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_no_rights);
            // A null listener still lets the OK button dismiss the dialog, which fires the dismiss
            // listener below.
            builder.setPositiveButton(R.string.ok, null);
            final AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SettingsActivity.this.finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Checks the fields an invoice needs, marking each empty one with an orange background and
     * clearing the mark on filled ones. Every field is checked, not just those up to the first
     * failure, so all gaps show at once. For company country ES, the VAT number, bank name and
     * bank account number may be empty; the other six fields are always required. It reads
     * company.country, so company must be set.
     */
    public boolean validateSettingsFromInvoice(){

        boolean validated = true;

        EditText nameInvoice = (EditText)findViewById(R.id.settings_name_invoice);
        EditText defaultPaymentTermInvoice = (EditText)findViewById(R.id.settings_defaultpaymentterm_invoice);

        EditText addressCompany = (EditText)findViewById(R.id.settings_address_company);
        EditText zipcodeCompany = (EditText)findViewById(R.id.settings_postalcode_company);
        EditText cityCompany = (EditText)findViewById(R.id.settings_city_company);

        EditText bankNameCompany = (EditText)findViewById(R.id.settings_bankname_company);
        EditText bankAccountNumberCompany = (EditText)findViewById(R.id.settings_bankaccountnumber_company);

        EditText vatNumberCompany = (EditText)findViewById(R.id.settings_vatnumber_company);
        EditText chamberNumberCompany = (EditText)findViewById(R.id.settings_chambernumber_company);


        if(nameInvoice.getText().toString().isEmpty()){
            nameInvoice.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            // validated &= false makes validated false and keeps it false through the remaining
            // checks.
            validated &= false;
        }else{
            nameInvoice.setBackgroundColor(Color.TRANSPARENT);
        }

        if(defaultPaymentTermInvoice.getText().toString().isEmpty()){
            defaultPaymentTermInvoice.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            defaultPaymentTermInvoice.setBackgroundColor(Color.TRANSPARENT);
        }

        if(addressCompany.getText().toString().isEmpty()){
            addressCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            addressCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        if(cityCompany.getText().toString().isEmpty()){
            cityCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            cityCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        if(zipcodeCompany.getText().toString().isEmpty()){
            zipcodeCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            zipcodeCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        // Example: with country "es" and an empty VAT field, equalsIgnoreCase matches, so the
        // field is not flagged; with "NL" the same empty field is flagged.
        if(vatNumberCompany.getText().toString().isEmpty() && !company.country.equalsIgnoreCase("ES")){
            vatNumberCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            vatNumberCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        if(bankNameCompany.getText().toString().isEmpty() && !company.country.equalsIgnoreCase("ES")){
            bankNameCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            bankNameCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        if(bankAccountNumberCompany.getText().toString().isEmpty() && !company.country.equalsIgnoreCase("ES")){
            bankAccountNumberCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            bankAccountNumberCompany.setBackgroundColor(Color.TRANSPARENT);
        }

        if(chamberNumberCompany.getText().toString().isEmpty()){
            chamberNumberCompany.setBackgroundColor(getResources().getColor(R.color.orange_normal_transparent));
            validated &= false;
        }else{
            chamberNumberCompany.setBackgroundColor(Color.TRANSPARENT);
        }


        if(validated){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Looser check used from the settings screen: only the invoice name and the default payment
     * term are required, each highlighted in a red color when empty.
     */
    public boolean validateSettingsFromSettings(){

        boolean validated = true;

        EditText nameInvoice = (EditText)findViewById(R.id.settings_name_invoice);
        EditText defaultPaymentTermInvoice = (EditText)findViewById(R.id.settings_defaultpaymentterm_invoice);


        if(nameInvoice.getText().toString().isEmpty()){
            nameInvoice.setBackgroundColor(getResources().getColor(R.color.red_validation));
            validated &= false;
        }else{
            nameInvoice.setBackgroundColor(Color.TRANSPARENT);
        }

        if(defaultPaymentTermInvoice.getText().toString().isEmpty()){
            defaultPaymentTermInvoice.setBackgroundColor(getResources().getColor(R.color.red_alpha));
            validated &= false;
        }else{
            defaultPaymentTermInvoice.setBackgroundColor(Color.TRANSPARENT);
        }

        if(validated){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Picks the rule set by how the screen was opened; both saveSettings and onCreate go through
     * here.
     */
    public boolean validateSettings(){
        if(fromInvoice){
            return validateSettingsFromInvoice();
        } else {
            return validateSettingsFromSettings();
        }
    }


    /**
     * Switches the logo area to the has-logo state: hides the picker, shows the remove button and
     * loads the image archived under company.getCompanyLogo(). Removing calls the API for an
     * existing company, whose result arrives in deleteCompanyLogoSuccess; for a new company
     * nothing exists on the server, so only the view is reset.
     */
    public void setupFileSelector(){
        RelativeLayout selectFileBtn = (RelativeLayout) findViewById(R.id.settings_company_logo_button);
        RelativeLayout deleteFileBtn = (RelativeLayout) findViewById(R.id.settings_company_logo_button_remove);
        TextView nologo_text = (TextView) findViewById(R.id.settings_no_logo);

        selectFileBtn.setVisibility(View.GONE);
        deleteFileBtn.setVisibility(View.VISIBLE);
        deleteFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!newCompany) {
                    CompanyController.getInstance().deleteCompanyLogo(SettingsActivity.this, company);
                } else {
                    //Make here the visual changes locally without calling DELETE and GET from the API about the logo
                    setupFileSelectorNoLogo();
                }
            }
        });
        nologo_text.setVisibility(View.GONE);
        // Reads the image archived under the company's logo key; for a new company, createLogoFile
        // writes it there before calling this method.
        logo.setImageBitmap(ArchiverUnarchiver.unarchiveImage(this.company.getCompanyLogo(), this));
    }

    /**
     * No-logo state: shows the picker, hides the remove button and clears the preview. Clearing
     * the bitmap makes hasImage false, so a new company saved afterwards does not upload the
     * earlier pick even though logoFilePath still holds its path.
     */
    public void setupFileSelectorNoLogo(){
        RelativeLayout deleteFileBtn = (RelativeLayout) findViewById(R.id.settings_company_logo_button_remove);
        RelativeLayout selectFileBtn = (RelativeLayout) findViewById(R.id.settings_company_logo_button);
        TextView nologo_text = (TextView) findViewById(R.id.settings_no_logo);

        selectFileBtn.setVisibility(View.VISIBLE);
        deleteFileBtn.setVisibility(View.GONE);
        selectFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile(null);
            }
        });
        logo.setImageBitmap(null);
        nologo_text.setVisibility(View.VISIBLE);
    }

    /**
     * Fills every form field from company and wires the toggle icons. Fields are only set when the
     * stored value is non-empty or non-null, so calling this again, as the callbacks do, keeps
     * typed text in fields whose stored value is empty and overwrites the rest. String fields are
     * read with isEmpty and companySettings is dereferenced, so these must be non-null.
     */
    public void setupSettings(){
        //Company logo
        if(this.company.logoURL.isEmpty()) {
            setupFileSelectorNoLogo();
        } else {
            setupFileSelector();
        }

        EditText emailInvoice = (EditText)findViewById(R.id.settings_email_invoice);
        if(!company.email.isEmpty()){
            emailInvoice.setText(company.email);
        }

        EditText nameInvoice = (EditText)findViewById(R.id.settings_name_invoice);
        if(!company.name.isEmpty()){
            nameInvoice.setText(company.name);
        }

        // Toggles are TextViews showing a checked or an empty check icon; each click flips the
        // Company flag in memory and the icon together, and the flag reaches the server only when
        // the company is saved. The toggles below follow the same pattern.
        final TextView sendMeCopyEmail = (TextView)findViewById(R.id.settings_sendmeemailcopy_invoice);
        if(company.companySettings.includeSenderInCC){
            sendMeCopyEmail.setText(R.string.icon_check);
        }else{
            sendMeCopyEmail.setText(R.string.icon_check_empty);
        }
        sendMeCopyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.companySettings.includeSenderInCC){
                    sendMeCopyEmail.setText(R.string.icon_check_empty);
                    company.companySettings.includeSenderInCC = false;
                }else{
                    sendMeCopyEmail.setText(R.string.icon_check);
                    company.companySettings.includeSenderInCC = true;
                }
            }
        });

        final TextView atachUBL = (TextView)findViewById(R.id.settings_atachubl_invoice);
        if(company.companySettings.attachUblToInvoice){
            atachUBL.setText(R.string.icon_check);
        }else{
            atachUBL.setText(R.string.icon_check_empty);
        }
        atachUBL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.companySettings.attachUblToInvoice){
                    atachUBL.setText(R.string.icon_check_empty);
                    company.companySettings.attachUblToInvoice = false;
                }else{
                    atachUBL.setText(R.string.icon_check);
                    company.companySettings.attachUblToInvoice = true;
                }
            }
        });

        final TextView attachMollie = (TextView)findViewById(R.id.settings_attachMollie_invoice);
        if(company.companySettings.attachMolliePayment){
            attachMollie.setText(R.string.icon_check);
        }else{
            attachMollie.setText(R.string.icon_check_empty);
        }
        attachMollie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.companySettings.attachMolliePayment){
                    attachMollie.setText(R.string.icon_check_empty);
                    company.companySettings.attachMolliePayment = false;
                }else{
                    attachMollie.setText(R.string.icon_check);
                    company.companySettings.attachMolliePayment = true;
                }
            }
        });

        EditText vatDefaultInvoice = (EditText)findViewById(R.id.settings_defaultvat_invoice);
        // Digits-only keyboard; saveFieldsInSettings parses this text with Double.valueOf.
        vatDefaultInvoice.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(company.defaultTaxRate != null){
            vatDefaultInvoice.setText(String.valueOf(company.defaultTaxRate));
        }

        final TextView vatExmpt = (TextView)findViewById(R.id.settings_vatexempt_invoice);
        if(company.defaultTaxRateExempt){
            vatExmpt.setText(R.string.icon_check);
        }else{
            vatExmpt.setText(R.string.icon_check_empty);
        }
        vatExmpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.defaultTaxRateExempt){
                    vatExmpt.setText(R.string.icon_check_empty);
                    company.defaultTaxRateExempt = false;
                }else{
                    vatExmpt.setText(R.string.icon_check);
                    company.defaultTaxRateExempt = true;
                }
            }
        });

        final TextView vatReversed = (TextView)findViewById(R.id.settings_vatreversed_invoice);
        if(company.defaultTaxRateReversed){
            vatReversed.setText(R.string.icon_check);
        }else{
            vatReversed.setText(R.string.icon_check_empty);
        }
        vatReversed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.defaultTaxRateReversed){
                    vatReversed.setText(R.string.icon_check_empty);
                    company.defaultTaxRateReversed = false;
                }else{
                    vatReversed.setText(R.string.icon_check);
                    company.defaultTaxRateReversed = true;
                }
            }
        });

        final TextView incExcVAT = (TextView)findViewById(R.id.settings_incexcvat_invoice);
        if(company.companySettings.defaultInvoiceIncVat){
            incExcVAT.setText(R.string.icon_check);
        }else{
            incExcVAT.setText(R.string.icon_check_empty);
        }
        incExcVAT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.companySettings.defaultInvoiceIncVat){
                    incExcVAT.setText(R.string.icon_check_empty);
                    company.companySettings.defaultInvoiceIncVat = false;
                }else{
                    incExcVAT.setText(R.string.icon_check);
                    company.companySettings.defaultInvoiceIncVat = true;
                }
            }
        });

        EditText defaultPaymentTermInvoice = (EditText)findViewById(R.id.settings_defaultpaymentterm_invoice);
        // Digits-only input, parsed with Integer.parseInt on save, so a value above
        // Integer.MAX_VALUE would throw there.
        defaultPaymentTermInvoice.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(company.defaultPaymentTerm != null){
            defaultPaymentTermInvoice.setText(String.valueOf(company.defaultPaymentTerm));
        }

        EditText defaultEmailMessageInvoice = (EditText)findViewById(R.id.settings_default_email_message);
        if(!company.companySettings.defaultInvoiceEmailMessage.isEmpty()){
            defaultEmailMessageInvoice.setText(company.companySettings.defaultInvoiceEmailMessage);
        }

        EditText defaultInvoiceMessageInvoice = (EditText)findViewById(R.id.settings_default_invoice_message);
        if(!company.defaultInvoiceMessage.isEmpty()){
            defaultInvoiceMessageInvoice.setText(company.defaultInvoiceMessage);
        }

        EditText addressCompany = (EditText)findViewById(R.id.settings_address_company);
        if(!company.address.isEmpty()){
            addressCompany.setText(company.address);
        }

        EditText cityCompany = (EditText)findViewById(R.id.settings_city_company);
        if(!company.city.isEmpty()){
            cityCompany.setText(company.city);
        }

        EditText zipCodeCompany = (EditText)findViewById(R.id.settings_postalcode_company);
        if(!company.postalCode.isEmpty()){
            zipCodeCompany.setText(company.postalCode);
        }

        // Builds the country choices from the installed locales. Locales without a country, such
        // as language-only ones, have an empty display name and are skipped. When several locales
        // share one display name, only the first one seen is kept, together with its code.
        Locale[] loc = Locale.getAvailableLocales();
        ArrayList<Country> countryList = new ArrayList<>();
        ArrayList<String> countryNameList = new ArrayList<>();
        String country = new String();
        String countryCode;
        for (Locale locale : loc) {
            country = locale.getDisplayCountry();
            countryCode = locale.getCountry();

            if (country.length() > 0 && !countryNameList.contains(country)) {
                Country newItemCountry = new Country();
                newItemCountry.name = country;
                newItemCountry.code = countryCode;
                countryList.add(newItemCountry);
                countryNameList.add(country);
            }
        }

        // Sorted by display name so the spinner is alphabetical in the device language;
        // String.compareTo is case-sensitive and not locale-aware.
        Collections.sort(countryList, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });

        Spinner countrySpinner = (Spinner)findViewById(R.id.settings_country_company);
        ArrayAdapter<Country> countryAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_currency, countryList);
        countrySpinner.setAdapter(countryAdapter);

        Country selectedCountry = new Country();
        String countryCodeStatusCreated = new String();
        // Finds the entry whose code equals company.country exactly; with no break the last match
        // wins, and if none matches, selectedCountry stays a new Country that is not in the list.
        for(Country c : countryList){
            if(c.code.equals(company.country)){
                selectedCountry = c;
            }
        }
        countrySpinner.setSelection(countryAdapter.getPosition(selectedCountry));

        EditText bankNameCompany = (EditText)findViewById(R.id.settings_bankname_company);
        if(!company.bankName.isEmpty()){
            bankNameCompany.setText(company.bankName);
        }

        EditText bankaccountNumberCompany = (EditText)findViewById(R.id.settings_bankaccountnumber_company);
        if(!company.bankAccountNumber.isEmpty()){
            bankaccountNumberCompany.setText(company.bankAccountNumber);
        }

        final TextView showSwift = (TextView)findViewById(R.id.settings_showswift_company);
        if(company.companySettings.showSwiftOnInvoice){
            showSwift.setText(R.string.icon_check);
        }else{
            showSwift.setText(R.string.icon_check_empty);
        }
        showSwift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.companySettings.showSwiftOnInvoice){
                    showSwift.setText(R.string.icon_check_empty);
                    company.companySettings.showSwiftOnInvoice = false;
                }else{
                    showSwift.setText(R.string.icon_check);
                    company.companySettings.showSwiftOnInvoice = true;
                }
            }
        });

        EditText vatNumberCompany = (EditText)findViewById(R.id.settings_vatnumber_company);
        if(!company.btw.isEmpty()){
            vatNumberCompany.setText(company.btw);
        }

        // For country ES the VAT and chamber number labels switch to Spanish tax id names; other
        // countries keep the layout's labels.
        if(company.country.equalsIgnoreCase("ES")){
            TextView vatNumberCompanyTitle = (TextView)findViewById(R.id.settings_title_vatnumber_company);
            vatNumberCompanyTitle.setText("NIF-IVA");
        }

        EditText chamberNumberCompany = (EditText)findViewById(R.id.settings_chambernumber_company);
        if(!company.kvk.isEmpty()){
            chamberNumberCompany.setText(company.kvk);
        }

        if(company.country.equalsIgnoreCase("ES")){
            TextView chamberNumberCompanyTitle = (TextView)findViewById(R.id.settings_title_chambernumber_company);
            chamberNumberCompanyTitle.setText("NIF");
        }

        final TextView showVAT = (TextView)findViewById(R.id.settings_showvatnumber_company);
        if(company.btwShowOnInvoice){
            showVAT.setText(R.string.icon_check);
        }else{
            showVAT.setText(R.string.icon_check_empty);
        }
        showVAT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(company.btwShowOnInvoice){
                    showVAT.setText(R.string.icon_check_empty);
                    company.btwShowOnInvoice = false;
                }else{
                    showVAT.setText(R.string.icon_check);
                    company.btwShowOnInvoice = true;
                }
            }
        });

        EditText defaultHourlyRateImport = (EditText)findViewById(R.id.settings_defaulthourlyrate_import);
        if(company.hourlyRate != null){
            defaultHourlyRateImport.setText(String.valueOf(company.hourlyRate));
        }

        EditText defaultKmRateImport = (EditText)findViewById(R.id.settings_defaultkmcomp_import);
        if(company.defaultKmRate != null){
            defaultKmRateImport.setText(String.valueOf(company.defaultKmRate));
        }

        // Selects the option whose statusId equals the stored precision string; if none matches,
        // or the value is null, the spinner keeps its current selection, which is the first option
        // on a fresh adapter.
        if(this.company.hoursRoundingPrecision != null) {
            for (GenericSpinnerStatus statusIt : this.roundingOptionsList) {
                if (statusIt.statusId.equals(this.company.hoursRoundingPrecision)) {
                    this.defaultRoundingSpinner.setSelection(this.roundingOptionsList.indexOf(statusIt));
                }
            }
        }

    }

    /**
     * Save handler: copies the form into company first, then validates, so the in-memory company
     * holds the edits even when validation fails. A new company is added and an existing one is
     * edited; the controller reports back through addCompanySuccess or editCompanySuccess.
     */
    public void saveSettings(View view){

        saveFieldsInSettings(this.company);

        if(validateSettings()){
            if(newCompany) {
                CompanyController.getInstance().addCompany(this, company);
            } else {
                CompanyController.getInstance().editCompany(this, company);
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.settings_validation_message), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes every text field, the country and the rounding choice into the given Company. Empty
     * numeric fields become null rather than zero; non-empty ones are parsed, so text that is not
     * a number throws NumberFormatException out of this method. Toggles are not read here because
     * their clicks already wrote the flags.
     */
    public void saveFieldsInSettings(Company company){

        EditText emailInvoice = (EditText)findViewById(R.id.settings_email_invoice);
        company.email = emailInvoice.getText().toString();

        EditText nameInvoice = (EditText)findViewById(R.id.settings_name_invoice);
        company.name = nameInvoice.getText().toString();

        EditText vatDefaultInvoice = (EditText)findViewById(R.id.settings_defaultvat_invoice);
        if(vatDefaultInvoice.getText().toString().isEmpty()) {
            company.defaultTaxRate = null;
        } else {
            // Example: "21" becomes 21.0; an empty field stores null, which setupSettings later
            // shows as an empty field.
            company.defaultTaxRate = Double.valueOf(vatDefaultInvoice.getText().toString());
        }

        EditText defaultPaymentTermInvoice = (EditText)findViewById(R.id.settings_defaultpaymentterm_invoice);
        if(defaultPaymentTermInvoice.getText().toString().isEmpty()) {
            company.defaultPaymentTerm = null;
        } else {
            company.defaultPaymentTerm = Integer.parseInt(defaultPaymentTermInvoice.getText().toString());
        }

        EditText defaultEmailMessageInvoice = (EditText)findViewById(R.id.settings_default_email_message);
        company.companySettings.defaultInvoiceEmailMessage = defaultEmailMessageInvoice.getText().toString();

        EditText defaultInvoiceMessage = (EditText)findViewById(R.id.settings_default_invoice_message);
        company.defaultInvoiceMessage = defaultInvoiceMessage.getText().toString();

        EditText addressCompany = (EditText)findViewById(R.id.settings_address_company);
        company.address = addressCompany.getText().toString();

        EditText cityCompany = (EditText)findViewById(R.id.settings_city_company);
        company.city = cityCompany.getText().toString();

        EditText zipcodeCompany = (EditText)findViewById(R.id.settings_postalcode_company);
        company.postalCode = zipcodeCompany.getText().toString();

        Spinner countryCompany = (Spinner)findViewById(R.id.settings_country_company);
        Country c = new Country();
        c = (Country) countryCompany.getSelectedItem();
        // Stores the locale's country code, not the display name, since setupSettings and the ES
        // checks compare against the code.
        company.country = c.code;

        EditText bankNameCompany = (EditText)findViewById(R.id.settings_bankname_company);
        company.bankName = bankNameCompany.getText().toString();

        EditText bankaccountnumberCompany = (EditText)findViewById(R.id.settings_bankaccountnumber_company);
        company.bankAccountNumber = bankaccountnumberCompany.getText().toString();

        EditText vatNumberCompany = (EditText)findViewById(R.id.settings_vatnumber_company);
        company.btw = vatNumberCompany.getText().toString();

        EditText chamberNumberCompany = (EditText)findViewById(R.id.settings_chambernumber_company);
        company.kvk = chamberNumberCompany.getText().toString();

        EditText defaultHourlyRateImport = (EditText)findViewById(R.id.settings_defaulthourlyrate_import);
        if(defaultHourlyRateImport.getText().toString().isEmpty()) {
            company.hourlyRate = null;
        } else {
            company.hourlyRate = Double.valueOf(defaultHourlyRateImport.getText().toString());
        }

        EditText defaultKmRateImport = (EditText)findViewById(R.id.settings_defaultkmcomp_import);
        if(defaultKmRateImport.getText().toString().isEmpty()) {
            company.defaultKmRate = null;
        } else {
            company.defaultKmRate = Double.valueOf(defaultKmRateImport.getText().toString());
        }

        // Stores the statusId string of the chosen option, for example the string form of
        // Constants.kRoundingPrecisionOneDecimal when the second entry is picked.
        company.hoursRoundingPrecision = ((GenericSpinnerStatus)this.defaultRoundingSpinner.getSelectedItem()).statusId;

    }


    /**
     * Opens a system picker for any openable image; the result comes back to onActivityResult with
     * request code 1. If no app can handle the intent, a toast is shown instead.
     */
    public void selectFile(View v) {

        Intent chooseFile;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("image/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(chooseFile, 1);
        } catch(ActivityNotFoundException ex) { // if no app to support this interaction exists
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_LONG).show();
        }

    }




    /**
     * Only request code 1, from selectFile, is handled. Result code 0 is RESULT_CANCELED, so a
     * cancelled pick is ignored silently, while a non-cancelled result without data shows an
     * error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1:
                if(resultCode != 0){
                    if(data != null){
                        createLogoFile(data);
                    }else{
                        Toast.makeText(this,"Error getting data from file", Toast.LENGTH_LONG).show();
                    }
                }
        }

    }


    /**
     * Archives the picked image under the company's logo key, rejects it if the archive is not an
     * image, records its display name and builds the upload path. An existing company's logo is
     * uploaded right away, finishing in addCompanyLogoSuccess; a new company only shows the
     * preview, and addCompanySuccess uploads it later using logoFilePath.
     */
    public void createLogoFile(Intent data){
        Uri uri = data.getData();

        if (uri != null) {
            InputStream in = null;
            try {

                in = getContentResolver().openInputStream(uri);

                try {

                    // isImage is given the logo key rather than the stream, so the archive has to
                    // be written before the check.
                    ArchiverUnarchiver.archiveImage(in, this.company.getCompanyLogo(), this);

                    if(!ArchiverUnarchiver.isImage(this.company.getCompanyLogo(), this)){
                        //The archived file is not an image
                        Toast.makeText(this, R.string.shareto_error_attachImage, Toast.LENGTH_LONG).show();
                        // Returning here leaves logoFilePath and the logo view as they were.
                        return;
                    }


                    fileName = new String();
                    // A file URI carries the name in its path; other schemes, such as content, are
                    // queried for the DISPLAY_NAME column. If the query yields no row, fileName
                    // stays empty.
                    if(uri.getScheme().equals("file")) {
                        fileName = uri.getLastPathSegment();
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri,new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {

                                fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            }
                        } finally {
                            // Closing in finally releases the cursor whether or not the read
                            // succeeds.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                    }

                    File dir = this.getExternalFilesDir(null);
                    // Without external storage this throws with the given message. The inner catch
                    // prints it and shows a toast.
                    Objects.requireNonNull(dir, this.getResources().getString(R.string.fh_error_file_path));
                    File logoDir = new File(dir.toString(), "Gekko");
                    // The result of mkdir is not checked; a folder that already exists is fine.
                    logoDir.mkdir();

                    SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
                    String userId = prefs.getString("userId","");
                    // The name is the stored userId, a plus sign, the logo key and .jpg; for
                    // userId u1 and key k9 that is u1+k9.jpg, inside a subfolder of the app's
                    // external files directory.
                    String filenamelogo =  userId  + "+" + this.company.getCompanyLogo() + ".jpg";
                    File logoFile = new File(logoDir, filenamelogo);
                    logoFilePath = logoFile.getAbsolutePath();

                    if(!newCompany) {
                        CompanyController.getInstance().addCompanyLogo(this, company, logoFilePath);
                    } else {
                        //Make here the visual changes locally without calling POST from the API about the logo
                        setupFileSelector();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.fh_error_file_path, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Reached when the URI cannot be opened. Failures after that go to the inner
                // handler, which shows its own toast.
                e.printStackTrace();
                Toast.makeText(this, R.string.shareto_error_attachPDF, Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Toggles the invoice section. Like the two toggles below, it takes a View to fit Android's
     * XML onClick signature; the parameter is never read, and onCreate passes null.
     */
    public void hideShowInvoiceSettings(View view){
        LinearLayout invoiceSettings = (LinearLayout)findViewById(R.id.settings_invoice_settings);
        if(invoiceSettings.getVisibility() == View.VISIBLE){
            invoiceSettings.setVisibility(View.GONE);
        }else{
            invoiceSettings.setVisibility(View.VISIBLE);
        }
    }

    public void hideShowCompanySettings(View view){
        LinearLayout invoiceSettings = (LinearLayout)findViewById(R.id.settings_company_settings);
        if(invoiceSettings.getVisibility() == View.VISIBLE){
            invoiceSettings.setVisibility(View.GONE);
        }else{
            invoiceSettings.setVisibility(View.VISIBLE);
        }
    }

    public void hideShowImportSettings(View view){
        LinearLayout invoiceSettings = (LinearLayout)findViewById(R.id.settings_import_settings);
        if(invoiceSettings.getVisibility() == View.VISIBLE){
            invoiceSettings.setVisibility(View.GONE);
        }else{
            invoiceSettings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the view shows a drawable, except that a BitmapDrawable without a bitmap counts as
     * empty; ImageView.setImageBitmap(null), as used in setupFileSelectorNoLogo, leaves exactly
     * that.
     */
    private boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);
        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Finishes with a slide-out-right transition; calling overridePendingTransition right after
     * finish sets the exit animation.
     */
    public void goBack(View v){
        this.finish();
        this.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * Gives the system back button the same exit animation as goBack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * Result of the refresh started in onCreate. For an existing company the fresh record replaces
     * company and the form is refilled; for a new company the blank form is kept.
     */
    @Override
    public void getCompaniesSuccess() {
        if(!newCompany){
            MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);
            SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
            company = dataSource.getCompanyforId(prefs.getString("selected_company",""));
            setupSettings();
        }
    }

    /**
     * Nothing happens; the form keeps what onCreate loaded.
     */
    @Override
    public void getCompaniesFailure() {

    }

    /**
     * The controller interfaces ask for a Context, and the activity supplies itself.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * response is the id of the created company, used to reload it from the database. If a logo is
     * previewed, it is uploaded with logoFilePath and the screen closes in addCompanyLogoSuccess;
     * otherwise creation is done and the screen closes now.
     */
    @Override
    public void addCompanySuccess(String response) {

        MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);
        company = dataSource.getCompanyforId(response);

        if(hasImage(logo)){
            CompanyController.getInstance().addCompanyLogo(this, company, logoFilePath);
        }else {
            newCompany = false;
            finish();
        }
    }

    /**
     * Does nothing; newCompany stays true, so a later save tries to add the company again.
     */
    @Override
    public void addCompanyFailure() {

    }

    /**
     * For a new company this ends creation and finishes the activity. finish does not return, so
     * the reload and form refresh below still run, and for an existing company they show the
     * uploaded logo. logoFilePath is cleared because the upload is done.
     */
    @Override
    public void addCompanyLogoSuccess() {
        if(newCompany) {
            newCompany = false;
            finish();
        }

        logoFilePath = null;
        MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);
        company = dataSource.getCompanyforId(company.id);
        setupSettings();
    }

    @Override
    public void addCompanyLogoFailure() {

    }

    /**
     * Closes with the same slide-out animation as goBack.
     */
    @Override
    public void editCompanySuccess() {
        finish();
        this.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void editCompanyFailure() {

    }

    /**
     * No action is taken when a logo fetch reports back.
     */
    @Override
    public void getLogoSuccess() {

    }

    @Override
    public void getLogoFailure() {

    }

    /**
     * Reloads the company and clears logoURL in memory so setupSettings takes the no-logo branch,
     * whatever the reloaded record holds.
     */
    @Override
    public void deleteCompanyLogoSuccess() {
        MySQLiteHelper dataSource = MySQLiteHelper.getInstance(this);
        company = dataSource.getCompanyforId(company.id);
        company.logoURL = "";
        setupSettings();
    }

    @Override
    public void deleteCompanyLogoFailure() {

    }

}
