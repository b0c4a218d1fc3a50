/*
 * Shows a form for adding a new vehicle or editing an existing one, and sends the result through
 * TransportController, whose success callbacks close the screen. onCreate picks the Transport
 * (saved instance state first, then the launch extra, then a fresh object), keeps it and the
 * window's root view in static fields, and fills the fields from it. The nested static
 * DatePickerFragment writes picked dates into that same static Transport and view, and picks the
 * target field from the static isUsedToField flag that usedFromPressed and usedToPressed set just
 * before showing it. addTransport copies the text fields back, then either edits the vehicle, adds
 * it within a vehicle limit, or shows an upgrade dialog.
 */
package com.belrodor.android.trips.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.api.TransportController;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.util.ErrorHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTransportActivity extends FragmentActivity implements TransportController.TransportDelegate {

    /**
     * Root view of the current screen, static so the nested static DatePickerFragment can reach
     * the date labels; set in onCreate and cleared in onDestroy only while it still belongs to
     * this instance.
     */
    private static View mView;
    /**
     * The vehicle being added or edited, shared with DatePickerFragment; replaced on each onCreate
     * and written to the instance state so it survives recreation.
     */
    private static Transport transport;

    /**
     * Date picker dialog that opens on today's date and, once a date is set, writes the chosen day
     * to both a label and the shared transport.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Same pattern onCreate uses for stored dates, so picked and loaded dates look the same.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The month is zero-based as DatePicker reports it, which is also what Calendar.set
         * expects; only year, month and day are set, so the stored Date keeps the current time of
         * day.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            String dateString = formatter.format(cal.getTime());

            // The flag must be set by usedToPressed or usedFromPressed before the dialog is shown;
            // true fills the end date, false the start date.
            if(isUsedToField){
                TextView usedTo = (TextView) mView.findViewById(R.id.used_to);
                usedTo.setText(dateString);
                NewTransportActivity.transport.usedTo = cal.getTime();
            }else{
                TextView usedFrom = (TextView) mView.findViewById(R.id.used_from);
                usedFrom.setText(dateString);
                NewTransportActivity.transport.usedFrom = cal.getTime();
            }
        }
    }
    /**
     * Chooses which date field the next picker result fills; static because the static fragment
     * holds no reference to this activity.
     */
    public static boolean isUsedToField;
    /**
     * Walks the view tree depth-first from the given view and gives every view that is not an
     * EditText a touch listener that hides the keyboard; EditTexts are skipped so tapping one can
     * still open it.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and scrolling still
                    // react after the keyboard is hidden.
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
     * Acts only when some view has focus, because the window token is taken from the focused view;
     * that view's focus is then cleared.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This slide-left entry is reversed by the slide-right animation that each exit path below
        // uses.
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        setContentView(R.layout.activity_new_transport);


        // Called only to create the analytics instance for this token; the returned object is not
        // kept.
        MixpanelAPI.getInstance(this, "MIXPANEL_TOKEN_PLACEHOLDER");
        ErrorHandler.initSentry(this);

        // SET UP HIDE KEYBOARD
        mView = getWindow().getDecorView().getRootView();
        // Covers the whole window, so a tap anywhere outside a text field hides the keyboard.
        setupUI(mView);


        //GET EXTRA FROM INTENT
        Intent intent = getIntent();
        // With no "transport" extra, the screen starts with a new Transport and acts as an add
        // form. With an extra, it edits the passed one.
        // After a recreation, the transport saved in the instance state is restored instead.
        transport = savedInstanceState != null ? (Transport)savedInstanceState.getSerializable("transport") : null;
        if(transport == null){
            transport = (Transport)intent.getSerializableExtra("transport");
        }
        if(transport == null){
            transport = new Transport();
        }

        //UI FIELDS

        EditText licensePlate = (EditText) findViewById(R.id.license_plate);
        EditText make = (EditText) findViewById(R.id.make);
        EditText model = (EditText) findViewById(R.id.model);
        EditText type = (EditText) findViewById(R.id.transport_type);
        EditText odometer = (EditText) findViewById(R.id.odometer);
        TextView usedFrom = (TextView) findViewById(R.id.used_from);
        TextView usedTo = (TextView) findViewById(R.id.used_to);
        TextView isCompanyCheckbox = (TextView) findViewById(R.id.is_company_checkbox);

        licensePlate.setText(transport.plateNumber);
        make.setText(transport.brand);
        model.setText(transport.model);
        type.setText(transport.type);
        // The odometer is truncated to an int and zero-padded to six digits, so 1234.7 shows as
        // 001234.
        odometer.setText(String.format("%06d",(int)transport.odometer));

        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
        // A missing date shows as an empty label.
        if(transport.usedFrom != null){
            usedFrom.setText(formatter.format(transport.usedFrom));
        }else{
            usedFrom.setText("");
        }
        if(transport.usedTo != null){
            usedTo.setText(formatter.format(transport.usedTo));
        }else{
            usedTo.setText("");
        }

        // The checkbox is a text icon: a green check for a company vehicle, an empty grey box for
        // a private one, matching what isCompanyCheckboxPressed sets.
        if(transport.isPrivate()) {
            isCompanyCheckbox.setText(getString(R.string.icon_check_empty));
            isCompanyCheckbox.setTextColor(getResources().getColor(R.color.grey));
        }else {
            isCompanyCheckbox.setText(getString(R.string.icon_check));
            isCompanyCheckbox.setTextColor(getResources().getColor(R.color.green_normal));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the start of onCreate, so picked dates and the company choice
        // survive recreation.
        outState.putSerializable("transport", transport);
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Rights are checked on each resume, not only once at creation.
        checkPermissions();

    }

    @Override
    protected void onDestroy() {
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
        super.onDestroy();
    }

    /**
     * Looks up stored rights for the saved user and selected company; without trips rights it
     * hides the form and action button and shows a dialog whose dismissal closes the screen.
     */
    public void checkPermissions(){
        SharedPreferences settings = getSharedPreferences(
                "gekko", 0);
        MySQLiteHelper dbHelper = MySQLiteHelper.getInstance(this);
        UserRights userRights = dbHelper.getUserRights(settings.getString("user_web_id",""),settings.getString("selected_company", ""));
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        Button actionButton = (Button) findViewById(R.id.button_action);
        if(userRights.trips){
            scrollView.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }else{
            scrollView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_no_rights);
            // With a null listener the OK button only dismisses the dialog, which then fires the
            // dismiss listener below.
            builder.setPositiveButton(R.string.ok,null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            alertDialog.show();
        }

    }
    /**
     * Click handler for the back control; the slide-right animation reverses the entry animation.
     */
    public void goBack(View view) {
        this.finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }
    /**
     * Copies the form into the shared transport, then edits it if it already has an id, or
     * otherwise adds it when the vehicle limit allows and shows an upgrade dialog when it does
     * not.
     */
    public void addTransport(View view) {
        SharedPreferences settings = getSharedPreferences(
                "gekko", 0);

        // The owner is filled in only when it is empty, so an edited vehicle keeps its user id.
        if(NewTransportActivity.transport.userId.isEmpty()){
            NewTransportActivity.transport.userId = settings.getString("user_web_id", "");
        }
        //UI FIELDS
        EditText licensePlate = (EditText) findViewById(R.id.license_plate);
        EditText make = (EditText) findViewById(R.id.make);
        EditText model = (EditText) findViewById(R.id.model);
        EditText type = (EditText) findViewById(R.id.transport_type);
        EditText odometer = (EditText) findViewById(R.id.odometer);
        //SET VALUES
        NewTransportActivity.transport.plateNumber = licensePlate.getText().toString();
        NewTransportActivity.transport.brand =  make.getText().toString();
        NewTransportActivity.transport.model =  model.getText().toString();
        NewTransportActivity.transport.type =  type.getText().toString();

        // An odometer text that does not parse, such as an empty field, leaves the previous value
        // unchanged.
        try {
            NewTransportActivity.transport.odometer = Double.parseDouble(odometer.getText().toString());
        }catch (NumberFormatException nfe){
            //Do nothing
        }
        // An empty id means the vehicle has not been stored yet, so this is an add.
        if(NewTransportActivity.transport.id.isEmpty()) {
            MySQLiteHelper dbHelper = MySQLiteHelper.getInstance(this);
            Company company = dbHelper.getCompanyforId(settings.getString("selected_company", ""));
            ArrayList<Transport> transports = dbHelper.getTransports(company.id, true);

            // The premium flag is stored as a string, and any value other than "true" (ignoring
            // case) counts as not premium.
            boolean isUserPremium = settings.getString("is_premium", "").equalsIgnoreCase("true");
            int numprivateTrips = 0;
            int numNotPrivateTrips = 0;

            // The loop variable shadows the static field, so isPrivate here checks each stored
            // vehicle; the one being added is reached through the class name.
            for (Transport transport : transports) {
                if (transport.isPrivate()) {
                    numprivateTrips++;
                } else {
                    numNotPrivateTrips++;
                }

            }
            // A private vehicle needs a premium user and a company vehicle a premium company,
            // unless the free allowance remains: one vehicle of the same kind for a non-owner, or
            // one vehicle of any kind for an owner. For example, an owner with one private vehicle
            // and no premium cannot add a company one, because the total is already 1.
            if (
                    (NewTransportActivity.transport.isPrivate() && !company.isOwner && (isUserPremium || numprivateTrips < 1)) ||
                            (NewTransportActivity.transport.isPrivate() && company.isOwner && (isUserPremium || numprivateTrips + numNotPrivateTrips < 1)) ||
                            (!NewTransportActivity.transport.isPrivate() && !company.isOwner && (company.isPremium || numNotPrivateTrips < 1)) ||
                            (!NewTransportActivity.transport.isPrivate() && company.isOwner && (company.isPremium || numprivateTrips + numNotPrivateTrips < 1))
                    ) {
                // A plate number is required; the dialog's OK only closes it, and the form stays
                // open for correction.
                if (NewTransportActivity.transport.plateNumber.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.no_license_plate))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();

                }else{
                    // The result comes back through addTransportSuccess or addTransportFailure on
                    // this delegate.
                    TransportController.getInstance().addTransport(this, NewTransportActivity.transport);
                }
            } else {

                // Records the upgrade prompt in analytics before the dialog is shown.
                MixpanelAPI mixpanel =  MixpanelAPI.getInstance(this, "MIXPANEL_TOKEN_PLACEHOLDER");
                JSONObject upgradeTriggerMap = new JSONObject();
                try {
                    upgradeTriggerMap.put("name","add transport button");
                    upgradeTriggerMap.put("source","add transport screen");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Premium: upgrade trigger", upgradeTriggerMap);



                final DynamicPremiumDialog premiumBenefit = new DynamicPremiumDialog(this,"hours","vehiclelimit");
                // A transparent window background lets only the dialog's own layout show.
                premiumBenefit.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The dismiss listener is empty, so the form stays open after the dialog closes.
                premiumBenefit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                premiumBenefit.show();

            }
        }else{
            // The result comes back through editTransportSuccess or editTransportFailure.
            TransportController.getInstance().editTransport(this, NewTransportActivity.transport);

        }

    }
    /**
     * The flag must be set before the fragment is shown, because onDateSet reads it only later.
     */
    public void usedFromPressed(View view) {
        isUsedToField = false;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    public void usedToPressed(View view) {
        isUsedToField = true;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    /**
     * Switches between company and private use by giving the vehicle the selected company's id or
     * an empty id, and swaps the icon to match.
     */
    public void isCompanyCheckboxPressed(View view) {
        TextView isPrivateCheckbox = (TextView) view;
        if(transport.isPrivate()) {
            isPrivateCheckbox.setText(getString(R.string.icon_check));
            isPrivateCheckbox.setTextColor(getResources().getColor(R.color.green_normal));
            SharedPreferences settings = getSharedPreferences(
                    "gekko", 0);
            transport.companyId = settings.getString("selected_company", "");
        }else {
            isPrivateCheckbox.setText(getString(R.string.icon_check_empty));
            isPrivateCheckbox.setTextColor(getResources().getColor(R.color.grey));
            transport.companyId = "";
        }
    }
    /**
     * Closes the form once the controller reports a saved vehicle, using the same exit animation
     * as goBack.
     */
    @Override
    public void addTransportSuccess() {
        this.finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void editTransportSuccess() {
        this.finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * On failure the screen stays open and shows no message.
     */
    @Override
    public void addTransportFailure() {
    }

    @Override
    public void editTransportFailure() {
    }

    /**
     * Gives the controller a Context through the delegate interface.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * This screen does not use the list callbacks.
     */
    @Override
    public void getTransportsSuccess() {

    }

    @Override
    public void getTransportsFailure() {

    }
}
