/*
 * Runs the hours home screen around one Calendar, cal, for the selected day. setCalendar stores
 * that day as "selected_date", redraws every view through refreshHoursList and asks the server for
 * that day's hours. Timers live in HoursService, which is bound in onResume and unbound in
 * onPause. Until onServiceConnected runs, mBound is false, the timeline and both adapters hold no
 * service, and startTimer returns at once. While the screen is resumed, "timerrefresh" broadcasts
 * update the timer views and "refreshall" broadcasts redraw everything. Answers to adding or
 * editing hours go through setCalendar and so fetch the day again; answers to fetching or deleting
 * only redraw. Filters are kept as JSON under "appFilters".
 */
package com.belrodor.android.hours.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.NewProjectActivity;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.adapters.ExpandableListAdapter;
import com.belrodor.android.hours.adapters.RecentlyUsedListAdapter;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.dialogs.CalendarProviderDialog;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.hours.ui.CustomAddEditView;
import com.belrodor.android.hours.ui.CustomCalendarHeader;
import com.belrodor.android.hours.ui.CustomCalendarView;
import com.belrodor.android.hours.ui.CustomTimeline;
import com.belrodor.android.hours.ui.CustomTimerView;
import com.belrodor.android.util.ErrorHandler;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The hours module's home: the selected day of the whole company, its active projects, the
 * customers with their projects (searchable), the day's timeline, the running timer as a bar, and
 * a menu to start or stop a timer, add an hour or import hours from the device's calendars.
 */
public class HoursHomeActivity extends FragmentActivity implements
        HoursController.GetHours, HoursController.AddHours,
        HoursController.EditHours, HoursController.DeleteHours,
        CustomCalendarView.ICustomCalendar, ContactsDialog.IContactsDialog,
        CalendarProviderDialog.ICalendarProviderDialog {

    private static final String TAG = "HoursHomeActivity";
    /**
     * The request code matched in onRequestPermissionsResult.
     */
    private static final int READ_CALENDAR_REQUEST = 1;

    /**
     * The instance handed to the picker and header in onCreate. onResume changes it in place, but
     * setCalendar and startTimer replace the reference.
     */
    private Calendar cal;
    private CustomTimeline customTimeline;
    private CustomCalendarView customCalendarPicker;
    private CustomCalendarHeader customCalendarHeader;
    private CustomAddEditView customAddEditView;
    private CustomTimerView customTimerView;
    private RecentlyUsedListAdapter recentlyUsedListAdapter;
    private ExpandableListAdapter expandableListAdapter;
    private ListView activeProjectsList;
    private View activeProjectsSection;
    private EditText searchField;
    private AppFilters appFilters;
    /**
     * Mirrors the picker's open state as it reports it through filtersViewStatus. openFilters
     * reads it to toggle.
     */
    private Boolean filtersOpen;

    /**
     * Loaded from the database for "selected_company" in onCreate and again in each onResume.
     * startTimer takes the new timer's company id from it.
     */
    private Company mSelectedCompany;

    /**
     * Null until the service connects. It is read only while mBound is true.
     */
    HoursService mService;
    boolean mBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours_home);
        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        ErrorHandler.initSentry(this);
        filtersOpen = false;

        // Filters must be loaded before the picker's init, which receives appFilters. This also
        // sets the filters icon, which needs the content view.
        getAppFilters();
        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        this.mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(prefs.getString("selected_company", ""));
        // Normalised to midnight of the saved day, or of today.
        cal = selectedDay(prefs);

        customTimeline = (CustomTimeline) findViewById(R.id.timeline);
        customTimeline.init(this);

        customCalendarPicker = (CustomCalendarView) findViewById(R.id.custom_calendar_picker);
        customCalendarPicker.init(cal, null, findViewById(R.id.content_views), this, appFilters);
        // Only users with the hours right may look at other users' hours.
        customCalendarPicker.setUsersPermissions(MySQLiteHelper.getInstance(this).getUserRights(
                prefs.getString("user_web_id", ""), prefs.getString("selected_company", "")).hours);
        customCalendarHeader = (CustomCalendarHeader) findViewById(R.id.custom_calendar_header);
        customCalendarHeader.init(cal, null, customCalendarPicker, this);

        customAddEditView = (CustomAddEditView) findViewById(R.id.add_edit_view);
        customAddEditView.init(this);
        customTimerView = (CustomTimerView) findViewById(R.id.timer_view);
        customTimerView.init(this);

        // The active projects sit at the top of the customers list and scroll with it.
        ExpandableListView projectsList = (ExpandableListView) findViewById(R.id.projects_list);
        // Inflated against projectsList for its layout params but not attached; addHeaderView
        // attaches it.
        View header = getLayoutInflater().inflate(R.layout.hours_active_projects, projectsList, false);
        activeProjectsSection = header.findViewById(R.id.active_projects_section);
        activeProjectsList = (ListView) header.findViewById(R.id.active_projects_list);
        // false makes the header row unselectable as a list item, so only the rows inside it
        // respond.
        projectsList.addHeaderView(header, null, false);

        // The service is still null and unbound here. The real one arrives through setService in
        // onServiceConnected.
        recentlyUsedListAdapter = new RecentlyUsedListAdapter(this, R.layout.hours_recent_item, mService, this, mBound);
        activeProjectsList.setAdapter(recentlyUsedListAdapter);
        activeProjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps its rows in projectsList only.
                Project project = recentlyUsedListAdapter.projectsList.get(position);
                Intent intent;
                // A placeholder row with this id leads to creating a project instead of opening
                // one.
                if (project.id.equalsIgnoreCase("@@FakeProjectId@@")) {
                    intent = new Intent(HoursHomeActivity.this, NewProjectActivity.class);
                } else {
                    intent = new Intent(HoursHomeActivity.this, HoursActivity.class);
                    intent.putExtra("project", project);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });
        expandableListAdapter = new ExpandableListAdapter(this, projectsList, mService, this, mBound);
        projectsList.setAdapter(expandableListAdapter);
        // The section is sized from the adapter's row count at this moment.
        refreshActiveProjectsListDrawState();

        searchField = (EditText) findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the customers list. android.widget.Filter runs the
                // filtering asynchronously.
                expandableListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // With calendars connected and automatic import on (the default), the import opens by
        // itself.
        if (savedInstanceState == null && prefs.getBoolean("calendar_auto_import", true)
                && MySQLiteHelper.getInstance(this).getCalendars(prefs.getString("selected_company", "")) != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            showCalendarProviderDialog();
        }
    }

    /**
     * The saved day at local midnight, or today when none is saved.
     */
    private Calendar selectedDay(SharedPreferences prefs) {
        Calendar day = Calendar.getInstance(Locale.getDefault());
        // 0 means no day was saved.
        long lastSelectedDate = prefs.getLong("selected_date", 0);
        if (lastSelectedDate != 0) {
            day.setTime(new Date(lastSelectedDate));
        }
        // After the app has been in the background, the view jumps to today.
        if (prefs.getBoolean("was_in_background", false)) {
            // The flag is removed, so only the first call after it was set returns today. A later
            // call returns the saved day again.
            prefs.edit().remove("was_in_background").commit();
            day = Calendar.getInstance(Locale.getDefault());
        }
        // Any time of day becomes midnight. For example, 14:35:10.200 becomes 00:00:00.000 on the
        // same date.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.clear(Calendar.MINUTE);
        day.clear(Calendar.SECOND);
        day.clear(Calendar.MILLISECOND);
        return day;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        super.onNewIntent(intent);
        // Opened again from a timer notification ("ID" 0 alarm, 2 running timer).
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        this.mSelectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(prefs.getString("selected_company", ""));
        Calendar day = selectedDay(prefs);
        // The same instance is kept, since the calendar views share it.
        cal.setTime(day.getTime());
        // The normalised day is stored, so the next selectedDay call finds it.
        prefs.edit().putLong("selected_date", cal.getTime().getTime()).commit();

        // The connection arrives asynchronously. The refresh below therefore runs without the
        // service, and onServiceConnected refreshes again once it is bound.
        bindService(new Intent(this, HoursService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Registered here and removed in onPause, so broadcasts sent while paused are missed. The
        // refresh below covers them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("timerrefresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverRefreshAll, new IntentFilter("refreshall"));

        refreshHoursList();
        getDailyHoursFromAPI();
        // Pending hours are resent on every resume.
        checkPendingHours();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The picker and the add/edit panel are closed on pause, so the screen reopens without
        // them.
        customCalendarPicker.animateCalendar(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverRefreshAll);
        // onServiceDisconnected is not called for an explicit unbind, so the views are cut off
        // from the service here.
        unbindService(mConnection);
        if (mBound) {
            mBound = false;
            customTimeline.setServiceConnection(null, false);
            recentlyUsedListAdapter.setService(null, false);
            expandableListAdapter.setService(null, false);
        }
        customAddEditView.animateAddView(0);
    }

    /**
     * Handles "timerrefresh" broadcasts: the running timer ticked.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tick touches only the three timer displays, not the lists.
            customTimeline.refreshTimer();
            customTimerView.refresh();
            customAddEditView.refreshTimer();
        }
    };

    /**
     * Handles "refreshall" broadcasts: timers were added, stopped or saved.
     */
    private BroadcastReceiver mMessageReceiverRefreshAll = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHoursList();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder hands over the HoursService object itself, so its timers can be
            // read directly.
            HoursService.LocalBinder binder = (HoursService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            customTimeline.setServiceConnection(mService, mBound);
            recentlyUsedListAdapter.setService(mService, mBound);
            expandableListAdapter.setService(mService, mBound);
            // Now that timers can be read, the timer bar and the timer-dependent views are drawn.
            refreshHoursList();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. The views keep their service reference until onPause.
            mBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes an open add/edit panel first.
        if (customAddEditView.getVisibility() == View.VISIBLE) {
            customAddEditView.animateAddView(0);
        } else {
            // Without an open panel, back behaves as usual and adds the slide-right transition.
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        }
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * The selected day of the whole company as a timeline screen.
     */
    public void openDay(View v) {
        startActivity(new Intent(this, HoursActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void getDailyHoursFromAPI() {
        // A copy is passed, so cal itself is not handed to the controller. Start and end are the
        // same instant: the selected day's midnight.
        Calendar calClone = (Calendar) cal.clone();
        HoursController.getInstance().getHours(this, null, calClone.getTime(), calClone.getTime());
    }

    public void refreshHoursList() {
        // Every view is redrawn from local data. The search and the timer bar are handled after.
        customCalendarHeader.refresh();
        customCalendarPicker.refresh();
        customTimeline.refresh(true);
        recentlyUsedListAdapter.refresh();
        expandableListAdapter.refresh();
        // The customers list refresh drops the search, so it is applied again.
        if (searchField.getText().length() > 0) {
            expandableListAdapter.getFilter().filter(searchField.getText());
        }
        refreshTimerBar();
    }

    /**
     * The running timer shows as a bar at the bottom; it slides away when there is none.
     */
    private void refreshTimerBar() {
        // mBound is tested first, so mService is not touched while it may be null.
        if (mBound && mService.getTimer() != null) {
            customTimerView.init(mService.getTimer(), mService, mBound, false, this);
            customTimerView.animateTimerView(1);
        } else {
            customTimerView.animateTimerView(0);
        }
    }

    /**
     * The active projects list is as tall as its rows, since it scrolls with the customers list,
     * and hidden when the day has none.
     */
    public void refreshActiveProjectsListDrawState() {
        int height = 0;
        // Each row is built with no recycled view and measured without limits. The heights are
        // summed, plus one divider each; three 60 px rows with 1 px dividers give 183 px.
        for (int i = 0; i < recentlyUsedListAdapter.getCount(); i++) {
            View row = recentlyUsedListAdapter.getView(i, null, activeProjectsList);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight() + activeProjectsList.getDividerHeight();
        }
        ViewGroup.LayoutParams params = activeProjectsList.getLayoutParams();
        params.height = height;
        activeProjectsList.setLayoutParams(params);
        // With no rows, the whole section, heading included, is hidden.
        activeProjectsSection.setVisibility(recentlyUsedListAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void addHour(View v) {
        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);
        Hour hour = new Hour();
        hour.createdBy = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");

        // A new entry starts where the day's last entry ends, or at 09:00, and lasts an hour.
        Hour lastHour = customTimeline.getLastHour();
        if (lastHour != null) {
            // Elapsed time is in seconds, and 1000L keeps the product a long. For example, a last
            // entry at 10:00 lasting 5400 s gives a start of 11:30.
            hour.setDate(new Date(lastHour.getDate().getTime() + lastHour.getTimeElapsed() * 1000L));
        } else {
            Calendar calClone = (Calendar) cal.clone();
            // cal is at midnight, so this sets 09:00 on the selected day.
            calClone.set(Calendar.HOUR_OF_DAY, 9);
            calClone.set(Calendar.MINUTE, 0);
            hour.setDate(calClone.getTime());
        }
        // 3600 s is one hour.
        hour.setTimeElapsed(3600);

        customAddEditView.setupAddView(hour, false, customTimeline, this);
        customAddEditView.animateAddView(1);
    }

    public void startTimer(View v) {
        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);
        // Without the bound service there are no timers to read, so the tap only closes the menu.
        if (!mBound) {
            return;
        }

        Timer timer;
        // With no timer a new one starts without a project. A running timer with a project is
        // stopped and uploaded; without one, the panel opens so a project can be chosen.
        if (mService.getTimers().isEmpty()) {
            timer = new Timer();
            timer.companyId = this.mSelectedCompany.id;
            timer.createdBy = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
            // The new timer is registered with the service, which keeps the timers.
            mService.addTimer(timer);
            hideCalendar();
        } else {
            timer = mService.getTimer();
            if (!timer.projectId.isEmpty()) {
                // stopAndUploadTimer receives this activity.
                mService.stopAndUploadTimer(this);
            } else {
                customAddEditView.setupAddView(timer, mService, mBound, customTimeline, this);
                customAddEditView.animateAddView(1);
                // The OK button only closes the warning. The panel stays open so a project can be
                // chosen.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.no_project_warning))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        }
        // After any timer action the view moves to today.
        cal = Calendar.getInstance(Locale.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        // setCalendar stores the day, redraws and fetches it from the server.
        setCalendar(cal);
        // The timeline scrolls to the timer's start time.
        customTimeline.scrollToDate(timer.startTime);
    }

    /**
     * Imports hours from the device's calendars, once reading them is allowed.
     */
    public void importCalendar(View v) {
        ((FloatingActionMenu) findViewById(R.id.menu_button)).close(true);
        // Without the permission, the dialog is shown from onRequestPermissionsResult once it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            showCalendarProviderDialog();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, READ_CALENDAR_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled. Only one permission is asked, so
        // only the first result is checked.
        if (requestCode == READ_CALENDAR_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCalendarProviderDialog();
        }
    }

    private void showCalendarProviderDialog() {
        String company = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        Bundle bundle = new Bundle();
        // A non-null calendar list means calendars are already connected.
        bundle.putBoolean("calendar_connected", MySQLiteHelper.getInstance(this).getCalendars(company) != null);
        // The dialog gets the selected day as milliseconds.
        bundle.putLong("selected_date", cal.getTimeInMillis());
        CalendarProviderDialog dialog = new CalendarProviderDialog();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "Calendar Provider Dialog");
    }

    @Override
    public void onCalendarConnectionSuccess() {
        // The same day is set again, so it is redrawn and fetched anew.
        setCalendar(cal);
    }

    @Override
    public void onCalendarHoursImportSuccess() {
        setCalendar(cal);
    }

    @Override
    public void setupTimerButton(boolean animation) {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.menu_item_timer);
        // Green starts a timer, wine stops it; the timers come from the bound service.
        if (mBound) {
            // With no timers the button offers starting one. Otherwise it offers stopping,
            // matching the branches in startTimer.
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

    @Override
    public void setCalendar(Calendar cal) {
        // The new day is saved, then reloaded locally and from the server.
        this.cal = cal;
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putLong("selected_date", this.cal.getTime().getTime()).commit();
        refreshHoursList();
        getDailyHoursFromAPI();
    }

    @Override
    public void setCalendarOnly(Calendar cal) {
        // Unlike setCalendar, this neither saves nor redraws.
        this.cal = cal;
    }

    @Override
    public Calendar getCalendar() {
        return cal;
    }

    @Override
    public Project getProject() {
        // The home shows the whole company.
        return null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void hideCalendar() {
        customCalendarPicker.animateCalendar(0);
    }

    public void openFilters(View v) {
        // It opens if the picker last reported closed, and closes otherwise.
        if (!filtersOpen) {
            customCalendarPicker.animateCalendar(1);
        } else {
            customCalendarPicker.animateCalendar(0);
        }
    }

    public void getAppFilters() {
        String temp = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("appFilters", "");
        appFilters = new Gson().fromJson(temp, AppFilters.class);
        checkFiltersStatus();
    }

    public void saveAppFilters() {
        // The icon reflects the field already set by the caller, before it is written to
        // preferences.
        checkFiltersStatus();
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("appFilters", new Gson().toJson(appFilters)).commit();
    }

    public void checkFiltersStatus() {
        View tempView = findViewById(R.id.filters_icon_status);
        // The icon is set from hoursFilters.areSet().
        if (appFilters.hoursFilters.areSet()) {
            tempView.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_set));
        } else {
            tempView.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_empty));
        }
    }

    @Override
    public void setFilters(AppFilters appFilters) {
        this.appFilters = appFilters;
        saveAppFilters();
        // Filters shape only the local lists, so no server request follows.
        refreshHoursList();
    }

    @Override
    public void filtersViewStatus(boolean open) {
        this.filtersOpen = open;
    }

    @Override
    public AppFilters appFilters() {
        // Re-read on every call, so callers get the last saved filters.
        getAppFilters();
        return this.appFilters;
    }

    public void showLoadingSpinner(Boolean show) {
        RelativeLayout loadingSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
        // true shows the spinner; false removes it from the layout.
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends again every pending hour that is not being sent now (status 3).
     */
    public void checkPendingHours() {
        // The count check avoids loading the list when nothing is pending.
        if (MySQLiteHelper.getInstance(this).getNumberPendingHours() != 0) {
            for (Hour h : MySQLiteHelper.getInstance(this).getAllPendingHours()) {
                if (h.status != 3) {
                    // The new status is stored before the request is sent. A resume while the
                    // request is still out therefore skips this hour.
                    h.setStatus(3);
                    ArrayList<Hour> listHours = new ArrayList<>();
                    listHours.add(h);
                    MySQLiteHelper.getInstance(this).addPendingHours(listHours);
                    // The answer arrives in addHoursSuccess or addHoursFailure, and both reset the
                    // day through setCalendar.
                    HoursController.getInstance().addHour(this, h);
                }
            }
            refreshHoursList();
        }
    }

    @Override
    public void onContactProjectSelected(String istanceId, String requestId, Boolean refresh) {
        // The panel is opened first if hidden, then given the chosen project.
        if (!customAddEditView.isShown()) {
            customAddEditView.animateAddView(1);
        }
        customAddEditView.onContactProjectSelected(istanceId, requestId, refresh);
    }

    /* ------------------------------------------------------------------------------------------
     * ---------------------------------- HOURS INTERFACES --------------------------------------
     * ------------------------------------------------------------------------------------------ */

    @Override
    public void getHoursSuccess(Date day) {
        // The day argument is not used; the selected day is redrawn from the database.
        refreshHoursList();
    }

    @Override
    public void getHoursFailure() {
    }

    @Override
    public void addHoursSuccess() {
        // Success and failure alike save the day, redraw it and fetch it again.
        setCalendar(cal);
    }

    @Override
    public void addHoursFailure() {
        setCalendar(cal);
    }

    @Override
    public void editHoursSuccess() {
        setCalendar(cal);
    }

    @Override
    public void editHoursFailure() {
        // A failed edit also refetches the day.
        setCalendar(cal);
    }

    @Override
    public void deleteHoursSuccess() {
        refreshHoursList();
    }

    @Override
    public void deleteHoursFailure() {
        // A delete, successful or not, only redraws from local data.
        refreshHoursList();
    }
}
