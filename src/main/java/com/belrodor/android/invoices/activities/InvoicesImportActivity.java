/*
 * Lets the user pick tracked hours for an invoice's customer and turn them into invoice lines.
 * onResume takes the invoice from the launching intent, loads company, customer and projects
 * through the SQLite helper, seeds the date and project filters from the invoice date, and binds
 * two list adapters. Filter changes are saved as JSON in the "gekko" preferences and start an
 * hours fetch. The fetch's success callback rebuilds lines in setUpInvoiceLines, which drops hours
 * already referenced by the invoice's lines and builds lines per hour, per project or one in
 * total. Importing hands the lines to the application object and closes the screen.
 */
package com.belrodor.android.invoices.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.api.CustomerController;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.invoices.adapters.ImportHoursListAdapter;
import com.belrodor.android.invoices.adapters.ImportInvoiceLineAdapter;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.ui.InvoicesImportFiltersView;
import com.belrodor.android.util.ErrorHandler;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: the customer fetch, filter changes from the filter view,
 * and the hours fetch. Each success path ends in setUpInvoiceLines.
 */
public class InvoicesImportActivity extends FragmentActivity implements CustomerController.GetCustomer, InvoicesImportFiltersView.ICustomImportInvoicesFilters, HoursController.GetHours {

    /**
     * Filter state shared with the filter view. initAppFilters and getAppFilters replace it from
     * preferences, and saveAppFilters writes it back.
     */
    private AppFilters appFilters;

    /**
     * Taken from the intent extra only while still null, so later resumes keep the same instance.
     */
    private Invoice invoice;
    private Customer customer;
    /**
     * Hours matching the current filters, minus those already on the invoice; this list backs the
     * hours adapter.
     */
    private ArrayList<Hour> importedHours;
    /**
     * Lines built by setUpInvoiceLines. The line adapter receives this same list, so it is cleared
     * and refilled rather than replaced.
     */
    private ArrayList<InvoiceLine> importedHoursInvoiceLines;
    /**
     * Hour ids (idi) collected from aggregatedHours of the invoice's existing lines; hours with
     * these ids are excluded from import.
     */
    private ArrayList<Integer> alreadyImportedHoursInvoiceLines;
    private Company company;

    private ArrayList<Project> customerProjects;

    /**
     * Short allows zero to two fraction digits, while full always shows exactly two; both are set
     * up in onCreate.
     */
    private NumberFormat decimalFormatterShort;
    private NumberFormat decimalFormatterFull;

    private InvoicesImportFiltersView invoicesImportFiltersView;

    private ListView listView;
    private ListView hoursListView;
    private ScrollView scrollView;
    /**
     * The cursor Y that last triggered a scroll in scrollPaddingY; starts at 0.
     */
    private int lastY;

    private ImportInvoiceLineAdapter adapter;
    private ImportHoursListAdapter hoursAdapter;

    /**
     * Number of decimal places for hour multipliers: 1 unless the company sets
     * hoursRoundingPrecision.
     */
    private Integer roundingPrecision;
    /**
     * When true, setUpInvoiceLines reloads hours from the database. It is false after the hours
     * list is opened, so later rebuilds reuse the in-memory hours.
     */
    private Boolean getHoursFromDB;
    private Boolean showHoursList;
    /**
     * Count of hours marked toBeImported that went into lines, shown in the button label.
     */
    private Integer hoursToImport;

    /**
     * Walks the view tree depth-first and gives every view except EditText a touch listener that
     * hides the keyboard, so tapping outside a text field dismisses it.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if ( !(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's own clicks and
                    // scrolling still work.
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
     * Does nothing when no view has focus. Otherwise it hides the input method for the focused
     * view's window and clears that focus.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Scrolls only when y has moved more than 30dp since the last scroll, by y minus half the
     * screen height plus 90dp. Example at density 3 on a 1920px-tall screen: y=1500 against
     * lastY=0 differs by more than 90px, so it scrolls by 1500-960+270=810px and stores 1500.
     */
    public void scrollPaddingY(int y){
        // Get the y position of the cursor
        // compute the y delta w.r.t. to last scroll position
        // pad with difference between screen height and keyboard height
        //Check if current position - last position is greather than 30
        //Run scrollTo with padding
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int paddingWeight = 90;

        int buffer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 30, getContext().getResources().getDisplayMetrics());
        if (Math.abs(this.lastY-y)>buffer) {
            scrollView.scrollBy(0, y - (screenHeight/2)+(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingWeight, getContext().getResources().getDisplayMetrics()));
            this.lastY = y;
        }
    }

    /**
     * Returns the view's top edge in screen coordinates. If getLocationOnScreen throws, the array
     * stays zero and 0 is returned.
     */
    public float getCursorY(View v){
        //This is in response to the scrollPadding to get the Y location of the cursor
        int[] location = new int[2];
        try {
            v.getLocationOnScreen(location);
        } catch (Exception e) {

        }
        return location[1];
    }

    /**
     * Sets a fixed list height from constant dp sizes instead of measuring rows: 145dp for the
     * header, 75dp for each item after the first, and 74dp more when hasFooter. Example: 3 items
     * with a footer give 145+150+74=369dp. Returns early when there is no adapter.
     */
    public void listViewHeightBasedOnChildren(ListView listView, Boolean hasFooter) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int hieghtOfItem = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 75, getContext().getResources().getDisplayMetrics());
        int totalHeight = 0;

        int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 145, getContext().getResources().getDisplayMetrics());
        totalHeight = totalHeight + headerHeight;

        totalHeight = totalHeight + (listAdapter.getCount() - 1) * hieghtOfItem;

        if (hasFooter) {
            int footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 74, getContext().getResources().getDisplayMetrics());
            totalHeight = totalHeight + footerHeight;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filters are read from preferences before the layout is set. The three lists are created
        // here once, and onResume hands them to new adapters.
        super.onCreate(savedInstanceState);

        // NumberFormat.getInstance uses the default locale, so the separators follow the device
        // settings.
        decimalFormatterFull = NumberFormat.getInstance();
        decimalFormatterFull.setMaximumFractionDigits(2);
        decimalFormatterFull.setMinimumFractionDigits(2);

        decimalFormatterShort = NumberFormat.getInstance();
        decimalFormatterShort.setMaximumFractionDigits(2);
        decimalFormatterShort.setMinimumFractionDigits(0);

        lastY = 0;
        // Defaults until onResume reads the company: one decimal place, hours read from the
        // database, invoice lines shown.
        roundingPrecision = 1;
        getHoursFromDB = true;
        showHoursList = false;
        hoursToImport = 0;

        initAppFilters();

        setContentView(R.layout.activity_invoices_import);

        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        ErrorHandler.initSentry(this);

        this.invoicesImportFiltersView = (InvoicesImportFiltersView) findViewById(R.id.import_filters_view);

        // mView is static and outlives this instance; onDestroy clears it only while it still
        // points at this window's root view.
        mView = this.getWindow().getDecorView().getRootView();
        // Set up an OnTouchListener on the layout to dismiss the input on touching outside the EditText fields.
        setupUI(mView);

        this.importedHours = new ArrayList<Hour>();
        this.importedHoursInvoiceLines = new ArrayList<InvoiceLine>();
        this.alreadyImportedHoursInvoiceLines = new ArrayList<Integer>();
    }

    @Override
    protected void onResume() {
        // Runs on every resume. The company is reloaded from the selected company id in
        // preferences, and the adapters and listeners are recreated.
        super.onResume();
        this.company = MySQLiteHelper.getInstance(this).getCompanyforId((getSharedPreferences("gekko", Context.MODE_PRIVATE)).getString("selected_company", ""));

        // Collects ids from every existing line's aggregatedHours and skips lines where that list
        // is null. This runs only the first time, when the invoice comes from the intent.
        if (this.invoice==null && this.getIntent().hasExtra("invoice_import")) {
            this.invoice = (Invoice) this.getIntent().getSerializableExtra("invoice_import");

            if (this.invoice.invoiceLines.size()>0) {
                this.alreadyImportedHoursInvoiceLines.clear();
                for (InvoiceLine il: this.invoice.invoiceLines) {
                    if (il.aggregatedHours!=null) {
                        this.alreadyImportedHoursInvoiceLines.addAll(il.aggregatedHours);
                    }
                }
            }
        }

        // If the customer is stored locally, its projects are read too. Otherwise a remote fetch
        // starts, and getCustomersSuccess fills in both later.
        if (!invoice.customerId.isEmpty()) {
            this.customer = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(this.invoice.customerId);
            if (this.customer!=null) {
                this.customerProjects = MySQLiteHelper.getInstance(this).getProjectsForCustomer(this.customer);
            } else {
                CustomerController.getInstance().getCustomerAndProjects(this, ( getSharedPreferences("gekko", Context.MODE_PRIVATE)).getString("selected_company", ""));
            }
        }

        // hoursRoundingPrecision is a string; Integer.valueOf throws NumberFormatException when it
        // is not a whole number.
        if (this.company!=null && !company.hoursRoundingPrecision.isEmpty()) {
            roundingPrecision = Integer.valueOf(company.hoursRoundingPrecision);
        }

        // Overwrites the date, project and grouping filters from the invoice and saves them before
        // the filter view is initialized.
        this.setFiltersForInvoice();

        // The line adapter shares importedHoursInvoiceLines. The hours adapter receives later hour
        // lists through setData.
        this.adapter = new ImportInvoiceLineAdapter(this, R.layout.adapter_import_invoice_line_item, this.importedHoursInvoiceLines);
        this.hoursAdapter = new ImportHoursListAdapter(this, R.layout.adapter_import_hour_item, this.importedHours, this.roundingPrecision);

        this.scrollView = (ScrollView) findViewById(R.id.scrollview);

        this.listView = (ListView) findViewById(R.id.listview);
        this.listView.setAdapter(adapter);

        this.hoursListView = (ListView) findViewById(R.id.listviewhours);
        this.hoursListView.setAdapter(hoursAdapter);

        final LinearLayout allContentView = (LinearLayout) findViewById(R.id.content_views);
        LayoutInflater inflater = getLayoutInflater();
        // The empty view is inflated and attached only when the list has none yet, so repeated
        // resumes do not add copies.
        if (this.listView.getEmptyView() == null) {
            View emptyView = inflater.inflate(R.layout.adapter_no_items_import_hours, allContentView, false);
            allContentView.addView(emptyView);
            this.listView.setEmptyView(emptyView);
        }

        // Tapping an existing line first ends editing on the other non-new lines, then puts the
        // tapped one in edit mode. Taps on new lines are ignored.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                if (!adapter.data.get(position).newLine) {

                    checkLineEditing();

                    adapter.data.get(position).isEditing = true;
                    adapter.notifyDataSetChanged();
                    // Height is recomputed with the footer space, since a line in edit mode is
                    // shown with its footer.
                    listViewHeightBasedOnChildren(listView, true);

                    listView.refreshDrawableState();
                }
            }
        });

        // Passes the invoice's reverse-charge and gross-line settings to the line adapter.
        adapter.setVatReverseCharge(this.invoice.vatReversedCharge);
        adapter.setIncExcVAT(this.invoice.lineIsGross);

        // init runs before getAppFilters. getAppFilters reloads the saved filters, including those
        // just written by setFiltersForInvoice, into the view.
        this.invoicesImportFiltersView.init(findViewById(R.id.content_views), this, this.invoice.customerId, this.appFilters);
        getAppFilters();

        // May call setFilters, which saves the filters and starts an hours fetch.
        checkPermissions();

    }

    /**
     * Requests hours for the current start and end dates; getHoursSuccess then rebuilds the lines.
     */
    public void reload() {
        HoursController.getInstance().getHours(this, null, this.appFilters.invoicesFilters.importFilters.startDate, this.appFilters.invoicesFilters.importFilters.endDate);
    }

    /**
     * Users without access_company_wide_resources are limited to their own hours: the user filter
     * is forced to their id, which also triggers a reload. The project selector is locked when the
     * invoice already has a project.
     */
    public void checkPermissions() {
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights((getSharedPreferences("gekko", Context.MODE_PRIVATE)).getString("user_web_id", ""), (getSharedPreferences("gekko", Context.MODE_PRIVATE)).getString("selected_company", ""));

        if (!userRights.access_company_wide_resources) {
            this.appFilters.invoicesFilters.importFilters.userId = (getSharedPreferences("gekko", Context.MODE_PRIVATE)).getString("user_web_id", "");
            setFilters(this.appFilters);
        }
        this.invoicesImportFiltersView.setUsersPermissions(userRights.access_company_wide_resources);

        if (!this.invoice.projectId.isEmpty()) {
            this.invoicesImportFiltersView.setProjectEditable(false);
        } else {
            this.invoicesImportFiltersView.setProjectEditable(true);
        }
    }

    /**
     * After the hours list has been opened, getHoursFromDB is false, so lines are rebuilt from the
     * in-memory hours before they are handed to the application object and the screen closes.
     */
    public void importHoursToInvoice(View view) {

        if (!getHoursFromDB) {
            setUpInvoiceLines();
        }

        GekkoApplication.importedInvoiceLInes(this.importedHoursInvoiceLines);
        finish();
    }

    public String returnInvoiceCurrency() {
        return this.invoice.currency;
    }

    public Company returnCompany() {
        return this.company;
    }

    /**
     * Sets the import window from one calendar month before the invoice date through the end of
     * that day. Example: an invoice on the 15th gives a start of the 15th of the previous month at
     * 00:00 and an end of the 15th at 23:59:59. The filter Date objects are changed in place with
     * setTime.
     */
    public void setFiltersForInvoice() {
        Calendar end = Calendar.getInstance();
        end.setTime(this.invoice.date);

        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 59);

        this.appFilters.invoicesFilters.importFilters.endDate.setTime(end.getTimeInMillis());

        Calendar start = Calendar.getInstance();
        start.setTime(this.invoice.date);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.clear(Calendar.MINUTE);
        start.clear(Calendar.SECOND);
        start.clear(Calendar.MILLISECOND);

        // Calendar.add clamps the day to the shorter month, so a date on the 31st can move to the
        // 28th, 29th or 30th of the previous month.
        start.add(Calendar.MONTH, -1);

        this.appFilters.invoicesFilters.importFilters.startDate.setTime(start.getTimeInMillis());

        if (!invoice.projectId.isEmpty()) {
            this.appFilters.invoicesFilters.importFilters.projectId = this.invoice.projectId;
        } else {
            this.appFilters.invoicesFilters.importFilters.projectId = "";
        }

        // Empty grouping selects one line per hour in setUpInvoiceLines.
        this.appFilters.invoicesFilters.importFilters.grouping = "";

        saveAppFilters();
    }

    /**
     * Gson returns null for an empty string, so appFilters is null when nothing has been saved
     * under "appFilters".
     */
    public void initAppFilters() {
        SharedPreferences userData = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String appFiltersString = userData.getString("appFilters", "");

        Gson gson = new Gson();
        this.appFilters = gson.fromJson(appFiltersString, AppFilters.class);
    }

    /**
     * Replaces appFilters with a fresh copy from preferences, dropping any unsaved in-memory
     * changes, and pushes it to the filter view.
     */
    public void getAppFilters() {
        SharedPreferences userData = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String appFiltersString = userData.getString("appFilters", "");

        Gson gson = new Gson();
        this.appFilters = gson.fromJson(appFiltersString, AppFilters.class);
        this.invoicesImportFiltersView.reloadFilters(this.appFilters);
    }

    /**
     * commit writes synchronously, so the next read of "appFilters" sees this JSON.
     */
    public void saveAppFilters() {
        SharedPreferences userData = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userData.edit();

        Gson gson = new Gson();
        String appFiltersString = gson.toJson(this.appFilters);

        editor.putString("appFilters", appFiltersString);
        editor.commit();
    }

    @Override
    public void setFilters(AppFilters appFilters) {
        this.getHoursFromDB = true;
        this.appFilters = appFilters;

        saveAppFilters();

        reload();
    }

    /**
     * Returns early until the customer is known; getCustomersSuccess calls it again. The tax rate
     * is 21 unless the company sets defaultTaxRate. The hourly rate comes from the company, is
     * overridden by the customer and then by the project, and any rate equal to -562345 is
     * skipped.
     */
    public void setUpInvoiceLines() {

        if (this.customer == null) {
            return;
        }

        if (this.getHoursFromDB) {
            // Fresh rows are read only when getHoursFromDB is true; otherwise the current
            // in-memory list is kept.
            this.importedHours = MySQLiteHelper.getInstance(this).getImportHours(this.invoice.customerId, this.appFilters);
        }

        Double defaultTaxRate = 21.0;
        if (this.company.defaultTaxRate!=null) {
            defaultTaxRate = this.company.defaultTaxRate;
        }

        Double defaultCustomerHourlyRate = 0.0;

        if (this.company.hourlyRate!=null) {
            defaultCustomerHourlyRate = this.company.hourlyRate;
        }

        if (this.customer.hourlyRate!=-562345){
            defaultCustomerHourlyRate = this.customer.hourlyRate;
        }

        // Clearing instead of reassigning keeps the list the line adapter holds.
        this.importedHoursInvoiceLines.clear();
        this.hoursToImport = 0;

        // Iterating over a copy allows removing from importedHours without a
        // ConcurrentModificationException.
        ArrayList<Hour> hoursWithoutAlreadyImported = new ArrayList<Hour>();
        hoursWithoutAlreadyImported.addAll(this.importedHours);

        for (Hour hour: hoursWithoutAlreadyImported) {
            if (checkAlreadyImportedHour(hour)) {
                this.importedHours.remove(hour);
            }
        }

        // No grouping: one line per hour marked toBeImported, priced at the project rate when the
        // hour's project has one.
        if (this.appFilters.invoicesFilters.importFilters.grouping.isEmpty()) {

            for (Hour hour: this.importedHours) {

                if (hour.toBeImported) {
                    InvoiceLine line = new InvoiceLine();
                    line.aggregatedHours = new ArrayList<Integer>();
                    line.amount = defaultCustomerHourlyRate;
                    for(Project project: this.customerProjects){
                        if (hour.projectId.equals(project.id)) {
                            if (project.hourlyRate != -562345) {
                                line.amount = project.hourlyRate;
                            }
                        }
                    }

                    line.description = getResources().getString(R.string.invoices_import_hours_for_day) + this.formatter.format(hour.date);
                    line.taxRate = defaultTaxRate;
                    line.aggregatedHours.add(Integer.valueOf(hour.idi));

                    // Converts seconds to hours, rounded half-up. Example: 5400 s is 1.5 h, which
                    // becomes 2.0 at precision 0 and stays 1.5 at precision 1.
                    line.multiplier = new BigDecimal(Double.valueOf(hour.timeElapsed)/3600).setScale(this.roundingPrecision, RoundingMode.HALF_UP).doubleValue();

                    this.hoursToImport = this.hoursToImport+1;
                    this.importedHoursInvoiceLines.add(line);
                }
            }

        } else if (this.appFilters.invoicesFilters.importFilters.grouping.equals("fl_import_grouping_all")) {
            // Grouping all: a single line spanning the filter dates at the default customer rate,
            // ignoring project rates. It is added even when no hour is selected, with multiplier
            // 0.
            InvoiceLine line = new InvoiceLine();

            line.aggregatedHours = new ArrayList<Integer>();
            line.amount = defaultCustomerHourlyRate;

            line.description = getResources().getString(R.string.invoices_import_hours_from) + this.formatter.format(this.appFilters.invoicesFilters.importFilters.startDate) + getResources().getString(R.string.invoices_import_hours_to) + this.formatter.format(this.appFilters.invoicesFilters.importFilters.endDate);
            line.taxRate = defaultTaxRate;
            line.multiplier = 0.0;

            for (Hour hour: this.importedHours) {
                if (hour.toBeImported) {
                    line.aggregatedHours.add(Integer.valueOf(hour.idi));
                    // Each hour is rounded before summing. Example at precision 1: 1.24 h and 1.24
                    // h each round to 1.2, for a total of 2.4.
                    line.multiplier += new BigDecimal(Double.valueOf(hour.timeElapsed)/3600).setScale(this.roundingPrecision, RoundingMode.HALF_UP).doubleValue();
                    this.hoursToImport = this.hoursToImport+1;
                }
            }

            this.importedHoursInvoiceLines.add(line);

        } else if (this.appFilters.invoicesFilters.importFilters.grouping.equals("fl_import_grouping_project")) {

            // Grouping by project: one line per customer project that has at least one selected
            // hour. Hours whose project is not among customerProjects end up on no line.
            for (Project project: this.customerProjects) {
                InvoiceLine line = new InvoiceLine();

                line.aggregatedHours = new ArrayList<Integer>();

                if (project.hourlyRate!=-562345) {
                    line.amount = project.hourlyRate;
                } else {
                    line.amount = defaultCustomerHourlyRate;
                }

                line.description = getResources().getString(R.string.invoices_import_hours_for_project) + project.name;
                line.taxRate = defaultTaxRate;
                line.multiplier = 0.0;

                for (Hour hour: this.importedHours) {
                    if (hour.toBeImported && hour.projectId.equals(project.id)) {
                        line.aggregatedHours.add(Integer.valueOf(hour.idi));
                        line.multiplier += new BigDecimal(Double.valueOf(hour.timeElapsed)/3600).setScale(this.roundingPrecision, RoundingMode.HALF_UP).doubleValue();
                        this.hoursToImport = this.hoursToImport+1;
                    }
                }

                if (line.aggregatedHours.size()>0) {
                    this.importedHoursInvoiceLines.add(line);
                }
            }

        }

        // Only the adapter of the visible list is notified.
        this.hoursAdapter.setData(this.importedHours);
        if (this.showHoursList) {
            this.hoursAdapter.notifyDataSetChanged();
        } else {
            this.adapter.notifyDataSetChanged();
        }

        TextView showText = (TextView) findViewById(R.id.show_hours_list);

        // Label shows selected over remaining hours, for example "(3/5)" when 3 of 5 hours are
        // marked toBeImported.
        showText.setText(getResources().getString(R.string.fl_import_hours_label_show_hours_button) + " ("+this.hoursToImport+"/"+this.importedHours.size()+")");
    }

    /**
     * Switches to the raw hours list and wires the header click to hide it again. Clearing
     * getHoursFromDB keeps the in-memory hours for rebuilds until setFilters runs.
     */
    public void showHoursList(View v) {
        this.getHoursFromDB = false;
        this.showHoursList = true;

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.hours_il_layout);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHoursList(null);
            }
        });

        TextView previewText = (TextView) findViewById(R.id.il_preview_text);
        TextView showText = (TextView) findViewById(R.id.show_hours_list);
        TextView hideText = (TextView) findViewById(R.id.hide_hours_list);

        previewText.setText(getResources().getString(R.string.fl_import_hours_label_show_lines));

        showText.setVisibility(View.GONE);
        hideText.setVisibility(View.VISIBLE);

        this.listView.setVisibility(View.GONE);
        this.hoursListView.setVisibility(View.VISIBLE);
        this.invoicesImportFiltersView.showGrouping(false);

        this.hoursAdapter.notifyDataSetChanged();

    }

    /**
     * Returns to the lines view and rebuilds the lines. getHoursFromDB stays as it is, so after
     * showHoursList the in-memory hours are used.
     */
    public void hideHoursList(View v) {
        this.showHoursList = false;

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.hours_il_layout);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoursList(null);
            }
        });

        TextView previewText = (TextView) findViewById(R.id.il_preview_text);
        TextView showText = (TextView) findViewById(R.id.show_hours_list);
        TextView hideText = (TextView) findViewById(R.id.hide_hours_list);

        previewText.setText(getResources().getString(R.string.fl_import_hours_label_show_hours));

        showText.setVisibility(View.VISIBLE);
        hideText.setVisibility(View.GONE);

        this.listView.setVisibility(View.VISIBLE);
        this.hoursListView.setVisibility(View.GONE);
        this.invoicesImportFiltersView.showGrouping(true);

        this.adapter.notifyDataSetChanged();

        setUpInvoiceLines();

    }

    /**
     * Linear scan over every collected id that compares it with Integer.valueOf(hour.idi); the
     * cost grows with the number of existing ids times the number of hours.
     */
    public Boolean checkAlreadyImportedHour(Hour hour) {
        Boolean alreadyImported = false;

        for (Integer idi: this.alreadyImportedHoursInvoiceLines) {
            if (idi.equals(Integer.valueOf(hour.idi))) {
                alreadyImported = true;
            }
        }

        return alreadyImported;
    }

    /**
     * Ends edit mode on existing lines only; new lines keep their editing state.
     */
    public void checkLineEditing() {
        for (InvoiceLine line: this.importedHoursInvoiceLines) {
            if (line.isEditing && !line.newLine) {
                line.isEditing = false;
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Opens the hours app when its launch intent exists, otherwise its store page through a
     * market: link. If nothing handles the link, the exception is swallowed. The event records
     * whether the store path was taken, and then this screen closes.
     */
    public void goToHoursApp(View view) {
        Intent i = getPackageManager()
                .getLaunchIntentForPackage("com.belrodor.gekkohoursandroid");
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.belrodor.gekkohoursandroid"));
        }
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the store link
        }
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

            JSONObject props = new JSONObject();

            props.put("target", "hours");
            props.put("appstore", getPackageManager()
                    .getLaunchIntentForPackage("com.belrodor.gekkohoursandroid") == null);

            mixpanel.track("Invoices import screen: Tap", props);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
        super.onDestroy();
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; goBack then calls finish again and applies
        // the slide-out animation.
        super.onBackPressed();
        goBack(null);
    }

    @Override
    public void getCustomersSuccess() {
        this.customer = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(this.invoice.customerId);
        this.customerProjects = MySQLiteHelper.getInstance(this).getProjectsForCustomer(this.customer);
        setUpInvoiceLines();
    }

    @Override
    public void getCustomersFailure() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void getHoursSuccess(Date lastLuDate) {
        setUpInvoiceLines();
    }

    @Override
    public void getHoursFailure() {

    }

    /**
     * Uses day, short month name and year in the default locale for line descriptions.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
    public static View mView;
}
