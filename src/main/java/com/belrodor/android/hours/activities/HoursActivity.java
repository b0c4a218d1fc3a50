/*
 * Shows and edits the tracked hours for one selected day, optionally for a single project passed
 * in the launching intent, and runs a work timer through a bound HoursService. The selected day
 * lives in the cal field, normalized to midnight and mirrored under "selected_date" in the "gekko"
 * preferences; the calendar header, calendar picker and timeline read it and call back through
 * setCalendar or setCalendarOnly to change it. onCreate wires up the views, and onResume reloads
 * the project, binds the service, registers two local broadcast receivers, and requests the day's
 * hours from the server; onPause undoes the binding and receivers. Results from HoursController
 * and CustomerController come back through the interface callbacks, and most of them redraw the
 * views or reload the whole day.
 */
package com.belrodor.android.hours.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.NewProjectActivity;
import com.belrodor.android.common.api.CustomerController;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.hours.ui.CustomAddEditView;
import com.belrodor.android.hours.ui.CustomCalendarHeader;
import com.belrodor.android.hours.ui.CustomCalendarView;
import com.belrodor.android.hours.ui.CustomTimeline;
import com.belrodor.android.util.ErrorHandler;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback hub for the hours controller (get, add, edit and delete), the calendar view, the
 * project controller and the contacts dialog; the custom views receive this activity in their init
 * calls and report back through these interfaces.
 */
public class HoursActivity extends FragmentActivity implements
        HoursController.GetHours, HoursController.AddHours,
        HoursController.EditHours, HoursController.DeleteHours,
        CustomCalendarView.ICustomCalendar, CustomerController.AddProject, ContactsDialog.IContactsDialog {

    private static final String TAG = "HoursHomeActivity";

    /**
     * Selected day at midnight; the header and picker receive it in init and read it again through
     * getCalendar, and every change that goes through setCalendar also writes it to preferences.
     */
    private Calendar cal;
    private CustomTimeline customTimeline;
    /**
     * Stays null when the activity starts without extras, and many branches below check for that
     * before using project or customer.
     */
    private Project project;
    private Customer customer;
    private CustomCalendarView customCalendarPicker;
    private CustomCalendarHeader customCalendarHeader;
    private CustomAddEditView customAddEditView;
    private AppFilters appFilters;
    /**
     * Updated only by the filtersViewStatus callback; openFilters reads it to decide whether to
     * open or close the picker.
     */
    private Boolean filtersOpen;
    private FloatingActionMenu floatingActionMenuButton;

    /**
     * Loaded from the "selected_company" preference in onCreate, then replaced in onResume by the
     * project's own company when a project is shown; startTimer copies its id into each new timer.
     */
    private Company mSelectedCompany;

    /**
     * Set by mConnection once the service binds; mBound gates every timer action, so the timer
     * button does nothing until the binding completes.
     */
    HoursService mService;
    boolean mBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours_project);
        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        ErrorHandler.initSentry(this);
        filtersOpen = false;

        // Must run before the picker is initialized, because the picker receives appFilters; it
        // also touches the filters icon, which exists only after setContentView.
        getAppFilters();
        if (getIntent().getExtras() != null) {
            // The serialized project is used only for its id; the fresh copy from the local
            // database replaces it, and the customer is looked up by that same project id.
            this.project = (Project) getIntent().getSerializableExtra("project");

            this.project = MySQLiteHelper.getInstance(this).getProjectForProjectId(this.project.id);
            this.customer = MySQLiteHelper.getInstance(this).getCustomerForProjectId(this.project.id);

        } else {
            // Without a project there is nothing to refresh or mark as favourite, so both controls
            // are hidden.
            findViewById(R.id.button_refresh).setVisibility(View.GONE);
            findViewById(R.id.project_favourite).setVisibility(View.GONE);
        }
        String selectedCompanyId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        this.mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(selectedCompanyId);

        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        // A stored value of 0 means no day was saved yet, so the calendar stays at the current
        // moment.
        long lastSelectedDate = prefs.getLong("selected_date", 0);
        cal = Calendar.getInstance(Locale.getDefault());
        if (!(lastSelectedDate == 0)) {
            cal.setTime(new Date(lastSelectedDate));
        }

        // Truncates to the start of the day; getDailyHoursFromAPI sends this one instant as both
        // ends of its range.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        customTimeline = (CustomTimeline) findViewById(R.id.timeline);
        customTimeline.init(this);

        // The picker is set up before the header because the header receives the picker instance
        // in its init.
        customCalendarPicker = (CustomCalendarView) findViewById(R.id.custom_calendar_picker);
        customCalendarPicker.init(cal, project, findViewById(R.id.content_views), this, appFilters);
        customCalendarHeader = (CustomCalendarHeader) findViewById(R.id.custom_calendar_header);
        customCalendarHeader.init(cal, project, customCalendarPicker, this);

        customAddEditView = (CustomAddEditView) findViewById(R.id.add_edit_view);
        customAddEditView.init(this);

        floatingActionMenuButton = (FloatingActionMenu) findViewById(R.id.menu_button);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Collapses the picker and the add/edit view, unregisters both receivers and unbinds the
        // service; Android does not call onServiceDisconnected on a normal unbind, so mBound is
        // reset here and the timeline is told it has no service.
        customCalendarPicker.animateCalendar(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverRefreshAll);
        unbindService(mConnection);
        if (mBound) {
            mBound = false;
            customTimeline.setServiceConnection(null, false);
        }

        customAddEditView.animateAddView(0);

    }


    /**
     * Handles "timerrefresh" broadcasts by redrawing only the running timer on the timeline.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                refreshTimer();
        }
    };


    /**
     * Handles "refreshall" broadcasts by updating the timer button and redrawing header, picker
     * and timeline.
     */
    private BroadcastReceiver mMessageReceiverRefreshAll = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupTimerButton(true);
            refreshHoursList();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences mSharedPreferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);

        if (getIntent().getExtras() != null) {
            // Reloads project, customer and company by project id on every resume, so changes
            // saved in NewProjectActivity show up when the user returns.
            this.project = MySQLiteHelper.getInstance(this).getProjectForProjectId(this.project.id);
            this.customer = MySQLiteHelper.getInstance(this).getCustomerForProjectId(this.project.id);
            this.mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforProjectId(this.project.id);
        }
        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        long lastSelectedDate = prefs.getLong("selected_date", 0);
        cal = Calendar.getInstance(Locale.getDefault());
        if (!(lastSelectedDate == 0)) {
            cal.setTime(new Date(lastSelectedDate));
        }

        // The "was_in_background" flag is set outside this activity; only a true value resets the
        // day to today, and the flag is removed so the reset happens once.
        if (mSharedPreferences.contains("was_in_background")) {
            if (mSharedPreferences.getBoolean("was_in_background", true)) {
                mSharedPreferences.edit().remove("was_in_background").commit();
                cal = Calendar.getInstance(Locale.getDefault());
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // Writes the normalized day back so the preference holds the midnight value the views will
        // read.
        SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
        mSharedPreferenceseditor.putLong("selected_date", cal.getTime().getTime());
        mSharedPreferenceseditor.commit();

        TextView customer_text = (TextView) findViewById(R.id.customer_hour_text);
        if (this.customer != null)
            customer_text.setText(this.customer.name);

        TextView project_text = (TextView) findViewById(R.id.project_hour_text);
        if (this.project != null)
            project_text.setText(this.project.name);

        if (this.project != null) {
            TextView favourite = (TextView) findViewById(R.id.project_favourite);
            if (!this.project.isFavourite)
                favourite.setText(R.string.icon_star_empty);
            else
                favourite.setText(R.string.icon_star);
        }

        // Toggles the favourite flag, updates the star at once and sends the project through
        // editProject; addProjectSuccess then shows a toast that matches the new flag. The
        // listener is set again on each resume, replacing the previous one.
        findViewById(R.id.project_favourite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext();
                TextView favourite = (TextView) findViewById(R.id.project_favourite);
                if (!project.isFavourite) {
                    favourite.setText(R.string.icon_star);
                    project.isFavourite = true;
                    CustomerController.getInstance().editProject(HoursActivity.this, project);
                } else {
                    favourite.setText(R.string.icon_star_empty);
                    project.isFavourite = false;
                    CustomerController.getInstance().editProject(HoursActivity.this, project);
                }
            }
        });

        // BIND_AUTO_CREATE starts the service if needed; mService is available only after
        // mConnection.onServiceConnected runs, so the timer button stays a no-op until then.
        Intent intentTimer = new Intent(this, HoursService.class);
        bindService(intentTimer, mConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("timerrefresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverRefreshAll, new IntentFilter("refreshall"));

        // Redraws from what is already available, then asks the server for the selected day and
        // resubmits hours still waiting to be sent.
        refreshHoursList();
        getDailyHoursFromAPI();
        checkPendingHours();
        // The hint toast shows on each resume while the "numberOfTimelinePresses" preference is
        // below 5; a missing value counts as 0.
        if (mSharedPreferences.getInt("numberOfTimelinePresses", 0) < 5)
            Toast.makeText(this, getString(R.string.press_timeline), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open add/edit view, and only leaves the activity when that view is
        // hidden.
        if (customAddEditView.getVisibility() == View.VISIBLE) {
            customAddEditView.animateAddView(0);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        }
    }

    /**
     * Layout click handler that leaves the screen with the same slide animation as the back
     * button.
     */
    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    public void getDailyHoursFromAPI() {
        // Passes a clone so the controller cannot change the activity's calendar; start and end
        // are the same midnight instant, which asks for that one day, and getHoursSuccess redraws
        // when it answers.
        Calendar calClone = (Calendar) cal.clone();
        HoursController.getInstance().getHours(this, this.project, calClone.getTime(), calClone.getTime());
    }

    /**
     * Opens the add/edit view for a new one-hour entry on the selected day, prefilled with
     * project, customer and the "user_web_id" preference as creator.
     */
    public void addHour(View v) {
        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);
        CustomAddEditView addEditView = (CustomAddEditView) findViewById(R.id.add_edit_view);
        Hour hour = new Hour();
        if (this.project != null) {
            hour.setProjectId(this.project.id);
            hour.setCustomerId(this.customer.id);
        }
        hour.createdBy = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");

        Hour lastHour = customTimeline.getLastHour();
        // The new entry starts where the timeline's last entry ends: a last entry at 10:00 with
        // timeElapsed 5400 seconds gives 10:00 plus 5,400,000 ms, i.e. 11:30. With no entries it
        // starts at 09:00 on the selected day.
        if (lastHour != null) {
            // timeElapsed is in seconds; multiplying by 1000L converts to milliseconds in long
            // arithmetic.
            hour.setDate(new Date(lastHour.getDate().getTime() + lastHour.getTimeElapsed() * 1000L));
        } else {
            Calendar calClone = (Calendar) cal.clone();
            calClone.set(Calendar.HOUR_OF_DAY, 9);
            calClone.set(Calendar.MINUTE, 0);
            hour.setDate(calClone.getTime());
        }
        hour.setTimeElapsed(3600);


        addEditView.setupAddView(hour, false, customTimeline, this);
        addEditView.animateAddView(1);
    }

    /**
     * Acts as a start/stop toggle that depends on whether the service holds timers; after either
     * branch the view jumps to today and scrolls to the timer's start.
     */
    public void startTimer(View v) {
        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);
        if (!mBound) {
            return;
        }

        Timer timer;
        // No timer yet: a new one is filled from the current project and customer when present,
        // and always gets the company id and creator before the service stores it.
        if (mService.getTimers().isEmpty()) {
            timer = new Timer();
            if (project != null) {
                timer.projectId = this.project.id;
                timer.customerId = this.customer.id;
                timer.projectName = this.project.name;
                timer.customerName = this.customer.name;
            }
            timer.companyId = this.mSelectedCompany.id;
            timer.createdBy = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");

            mService.addTimer(timer);

            hideCalendar();

        } else {

            timer = mService.getTimer();
            // An empty projectId means the running timer has no project, so it is not uploaded;
            // instead the add/edit view opens on the timer so the user can pick a project, with a
            // warning dialog on top.
            if (!timer.projectId.isEmpty()) {
                mService.stopAndUploadTimer(this);
            } else {
                CustomAddEditView addEditView = (CustomAddEditView) findViewById(R.id.add_edit_view);

                addEditView.setupAddView(timer, mService, mBound, customTimeline, this);

                addEditView.animateAddView(1);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.no_project_warning))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            // The OK button only closes the dialog; the add/edit view opened above
                            // stays visible.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).show();

            }
        }
        // Resets to today at midnight; setCalendar then stores the day, redraws and fetches that
        // day's hours from the server.
        cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        setCalendar(cal);

        customTimeline.scrollToDate(timer.startTime);

    }

    /**
     * Redraws header, picker and timeline; onServiceConnected calls the timeline refresh with
     * false instead.
     */
    public void refreshHoursList() {
        customCalendarHeader.refresh();
        customCalendarPicker.refresh();
        customTimeline.refresh(true);
    }

    @Override
    public void setupTimerButton(boolean animation) {
        // Shows a green start button when the service holds no timers and a wine-coloured stop
        // button otherwise; while unbound the button keeps its previous look.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.menu_item_timer);
        if (mBound) {
            if (mService.getTimers().isEmpty()) {
                fab.setColorNormal(ResourcesCompat.getColor(getResources(), R.color.green_normal, null));
                fab.setColorPressed(ResourcesCompat.getColor(getResources(), R.color.green_dark, null));
                fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_timer_start, null));
                fab.setLabelText(getString(R.string.start_timer));
            } else {
                fab.setColorNormal(ResourcesCompat.getColor(getResources(), R.color.wine_normal, null));
                fab.setColorPressed(ResourcesCompat.getColor(getResources(), R.color.wine_dark, null));
                fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_stop, null));
                fab.setLabelText(getString(R.string.stop_timer));
            }
        }
    }

    public void refreshTimer() {
        customTimeline.refreshTimer();

    }

    /* Callback calendar cliccato */
    @Override
    public void setCalendar(Calendar cal) {
        // Stores the new day, persists it as "selected_date", redraws and requests the day from
        // the server; the add and edit callbacks call it with the current day to reload after a
        // change.
        this.cal = cal;
        SharedPreferences.Editor mSharedPreferenceseditor = getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
        mSharedPreferenceseditor.putLong("selected_date", this.cal.getTime().getTime());
        mSharedPreferenceseditor.commit();
        refreshHoursList();
        getDailyHoursFromAPI();
    }

    /* Callback calendar cliccato */
    @Override
    public void setCalendarOnly(Calendar cal) {
        // Changes only the field: the preference and the views keep the previous day until
        // setCalendar runs.
        this.cal = cal;
    }


    @Override
    public void hideCalendar() {

        // Collapses the calendar picker; startTimer also calls this after creating a timer.
        customCalendarPicker.animateCalendar(0);
    }

    /**
     * Opens the picker when filtersOpen is false and closes it otherwise; the flag itself changes
     * only when the picker reports back through filtersViewStatus.
     */
    public void openFilters(View v) {
        if (!filtersOpen) {
            customCalendarPicker.animateCalendar(1);
        } else if (filtersOpen) {
            customCalendarPicker.animateCalendar(0);
        }
    }

    /**
     * Deserializes the filters stored as JSON under "appFilters"; checkFiltersStatus then reads
     * hoursFilters, so the preference is expected to hold filters with that member set.
     */
    public void getAppFilters() {
        SharedPreferences mSharedPreferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String temp = mSharedPreferences.getString("appFilters", "");
        Gson gson = new Gson();
        appFilters = gson.fromJson(temp, AppFilters.class);
        checkFiltersStatus();
    }

    /**
     * Updates the filters indicator first, then writes the filters back as JSON so the next
     * getAppFilters call reads the same values.
     */
    public void saveAppFilters() {
        checkFiltersStatus();
        SharedPreferences mSharedPreferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        SharedPreferences.Editor mSharedPreferenceseditor = mSharedPreferences.edit();
        Gson gson = new Gson();
        String jsonAppFilters = gson.toJson(appFilters);
        mSharedPreferenceseditor.putString("appFilters", jsonAppFilters);
        mSharedPreferenceseditor.commit();
    }

    public void checkFiltersStatus() {
        View tempView = findViewById(R.id.filters_icon_status);
        // The indicator uses the "set" drawable when any hours filter is active and the "empty"
        // drawable otherwise.
        if (appFilters.hoursFilters.areSet()) {
            tempView.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_set));
        } else {
            tempView.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_empty));
        }
    }

    @Override
    public void setFilters(AppFilters appFilters) {
        // Called by the picker when filters change: stores, persists and redraws with the new
        // filters.
        this.appFilters = appFilters;
        saveAppFilters();
        refreshHoursList();
    }

    @Override
    public void filtersViewStatus(boolean open) {
        this.filtersOpen = open;
    }

    @Override
    public AppFilters appFilters() {
        // Reloads from preferences on every call, so callers get the last persisted filters rather
        // than only the field's current value.
        getAppFilters();
        return this.appFilters;
    }

    @Override
    public Calendar getCalendar() {
        // Returns the live instance, not a copy, so a caller that changes it changes the
        // activity's selected day without persisting it.
        return cal;
    }

    @Override
    public Project getProject() {
        return project;
    }


    /* ------------------------------------------------------------------------------------------
     * ---------------------------------- GETHOURS INTERFACE -------------------------------------
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void getHoursSuccess(Date day) {
        // The day argument is not used; all views are redrawn for the current selection.
        refreshHoursList();

    }

    @Override
    public void getHoursFailure() {

    }

    @Override
    public void addHoursSuccess() {
        // Reloads the selected day and refetches it from the server, the same as after an edit;
        // failures do the same so the views match what was actually stored.
        setCalendar(cal);
    }

    @Override
    public void addHoursFailure() {
        setCalendar(cal);
    }

    @Override
    public void deleteHoursSuccess() {
        // Delete outcomes only redraw; unlike add and edit, they do not refetch the day from the
        // server.
        refreshHoursList();
    }

    @Override
    public void deleteHoursFailure() {
        refreshHoursList();
    }

    @Override
    public void editHoursSuccess() {
        setCalendar(cal);
    }

    @Override
    public void editHoursFailure() {
        setCalendar(cal);
    }

    /* ------------------------------------------------------------------------------------------
     * ---------------------------------- EDIT PROJECT INTERFACE -------------------------------------
     * ------------------------------------------------------------------------------------------ */

    public void editProject(View v) {
        // Opens the project editor only when a project is shown; onResume reloads the project
        // afterwards, so edits appear on return.
        if (project != null) {
            Intent intent = new Intent(this, NewProjectActivity.class);
            intent.putExtra("project", this.project);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        }
    }

    @Override
    public void addProjectSuccess(String projectId) {
        // Reached after the favourite star toggles; the toast follows the flag already set in the
        // click listener, and projectId is not used.
        if (project.isFavourite) {
            Toast.makeText(getContext(), R.string.project_add_favorites, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getContext(), R.string.project_removed_favorites, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void addProjectFailure() {
        // On failure the views redraw, but the star text and project.isFavourite keep the toggled
        // value.
        refreshHoursList();
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the context the controllers' callbacks request.
        return this;
    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus; otherwise it clears the focus and hides the
        // keyboard using that view's window token.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }


    public void checkPendingHours() {
        // Resends each pending hour whose status is not 3: it is saved back with status 3 and the
        // list redrawn before the upload starts, so a call on a later resume skips hours that are
        // already being resent.
        if(MySQLiteHelper.getInstance(this).getNumberPendingHours() != 0){
            for(Hour h : MySQLiteHelper.getInstance(this).getAllPendingHours()){
                if(h.status != 3) {
                    h.setStatus(3);
                    ArrayList<Hour> listHours = new ArrayList<>();
                    listHours.add(h);
                    MySQLiteHelper.getInstance(this).addPendingHours(listHours);
                    refreshHoursList();
                    HoursController.getInstance().addHour(this, h);
                }
            }

        }
    }

    @Override
    public void onContactProjectSelected(String istanceId, String requestId, Boolean refresh) {
        // Shows the add/edit view if it is hidden, then forwards the chosen contact project to it.
        if (!customAddEditView.isShown()){
            customAddEditView.animateAddView(1);
        }
        customAddEditView.onContactProjectSelected(istanceId, requestId, refresh);
    }


    public void showLoadingSpinner(Boolean show) {
        // Shows or hides the full-screen spinner that invoiceHours uses while it waits.
        RelativeLayout loadingSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
        if (show) {
            loadingSpinner.setVisibility(View.VISIBLE);
        } else {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    public void invoiceHours(View v) {
        // Closes the menu, records an analytics event whose "appstore" property is true when the
        // invoices package has no launch intent, shows the spinner, and after 3000 ms hands the
        // day's hours to the invoices app.
        floatingActionMenuButton.close(true);
        final PackageManager pm = getPackageManager();
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
            JSONObject props = new JSONObject();
            props.put("name", "hours");
            props.put("source", "hours project screen");
            props.put("appstore", getPackageManager().getLaunchIntentForPackage("com.belrodor.invoices") == null);
            mixpanel.track("Invoices: import", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoadingSpinner(true);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoadingSpinner(false);
                Intent intent = new Intent();
                intent.setAction("com.belrodor.android.invoices.action.GEKKO_IMPORT");
                // The import payload is the customer id, or the literal no-customer marker, then
                // "@@" plus the project id if there is one, then "##" plus the selected company
                // id: customer "c1", project "p9", company "k2" gives "c1@@p9##k2", and without a
                // project "c1##k2".
                String invoiceAppData = "";
                if (customer != null)
                    invoiceAppData = customer.id;
                else
                    invoiceAppData = "$NO@CUSTOMER$";
                if (project != null) {
                    invoiceAppData += ("@@" + project.id);
                }
                invoiceAppData += "##" + getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
                intent.putExtra("hours_import_data", invoiceAppData);

                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                // The import action is started only if some installed activity resolves it;
                // otherwise the invoices package itself is looked up to tell an installed app that
                // lacks the action from a missing app.
                boolean packageExists = list.size() > 0;
                boolean packageOldVersionExists = false;
                try {
                    pm.getPackageInfo("com.belrodor.invoices", 0);
                    packageOldVersionExists = true;
                } catch (PackageManager.NameNotFoundException e) {
                    packageOldVersionExists = false;
                }
                if (packageExists) {
                    startActivity(intent);

                } else {
                    if (packageOldVersionExists) {
                        // The package is installed but no activity handles the import action, so a
                        // dialog offers to open its store page; OK tries the store and Cancel
                        // dismisses.
                        AlertDialog.Builder builder = new AlertDialog.Builder(HoursActivity.this);
                        builder.setMessage(R.string.hours_import_error_update_invoices_app);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse("market://details?id=com.belrodor.invoices"));
                                try {
                                    startActivity(marketIntent);
                                } catch (ActivityNotFoundException e) {
                                    // No installed app handles the store link
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        });

// Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();


                    } else {
                        // The package is not installed, so its store page opens directly; the
                        // catch covers devices with no app that handles the store link.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=com.belrodor.invoices"));
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles the store link
                        }
                    }


                }
            }
        }, 3000);


    }

    /**
     * Receives the service binding: the binder is cast to HoursService.LocalBinder, and the
     * service is stored, passed to the timeline and used to update the timer button.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            HoursService.LocalBinder binder = (HoursService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            customTimeline.setServiceConnection(mService, mBound);
            customTimeline.refresh(false);
            setupTimerButton(true);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only mBound; mService keeps its last reference, but every timer path checks
            // mBound first.
            mBound = false;
        }
    };
}
