/*
 * Shows one month of trips from the local database and asks TripController to sync the same month
 * from the server. At creation it reads the selected company, user and saved filters from
 * preferences and checks the user's rights in the database. Every callback ends in reloadList,
 * which re-reads the month from the database. lastDate fixes the month for both the local query
 * and the sync, through monthBounds. While the activity is resumed, a local broadcast from
 * GPSService refreshes the list and the GPS button label after a recorded trip is stored.
 */
package com.belrodor.android.trips.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.adapters.TripsAdapter;
import com.belrodor.android.trips.api.TransportController;
import com.belrodor.android.trips.api.TripController;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.trips.services.GPSService;
import com.belrodor.android.trips.ui.CustomTripsHeader;
import com.belrodor.android.trips.ui.TripsFiltersView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The trips of one month: the header with its totals and month arrows, the filters panel (user,
 * transport), the list with upload and delete per row, pull to sync, and the ways to a new trip,
 * to the cars and to recording a trip by GPS. A row opens the trip editor.
 */
public class TripsHomeActivity extends Activity implements TripController.TripDelegate, CustomTripsHeader.ICustomTripsHeader,
        TripsFiltersView.ICustomTripsFilters, TransportController.TransportDelegate {

    /**
     * Selected company from preferences, "" when none is stored; every database query and sync is
     * scoped to it.
     */
    private String companyId;
    /**
     * Restored from JSON in onCreate and saved back in setFilters; its tripsFilters.userId may be
     * forced to the current user.
     */
    private AppFilters appFilters;
    // A day in the month shown
    private Date lastDate = new Date();
    /**
     * Set only by TripsFiltersView through filtersViewStatus and read back by the header through
     * getFiltersViewStatus.
     */
    private boolean filtersVisible = false;
    private CustomTripsHeader header;
    private TripsFiltersView filtersView;
    private TripsAdapter adapter;
    private SwipeRefreshLayout swipeRefresher;

    /**
     * Registered only between onResume and onPause; a trip stored while paused is still shown,
     * because onResume reloads the list.
     */
    private final BroadcastReceiver tripStored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
            showGPSState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_home);
        SharedPreferences settings = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        companyId = settings.getString("selected_company", "");
        String userId = settings.getString("user_web_id", "");
        // Nothing stored gives null
        appFilters = new Gson().fromJson(settings.getString("appFilters", ""), AppFilters.class);
        if (appFilters == null) appFilters = new AppFilters();
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights(userId, companyId);
        // Rights missing from the database count as not company-wide.
        boolean companyWide = userRights != null && userRights.access_company_wide_resources;
        // Without company-wide rights only the user's own trips are shown
        if (!companyWide) appFilters.tripsFilters.userId = userId;

        filtersView = findViewById(R.id.trips_filters);
        filtersView.init(findViewById(R.id.content_views), this, appFilters);
        filtersView.setUsersPermissions(companyWide);
        header = findViewById(R.id.trips_header_view);
        header.init(this);

        // Starts empty; reloadList fills it.
        adapter = new TripsAdapter(this, R.layout.adapter_trip_item, new ArrayList<Trip>());
        ListView listView = findViewById(R.id.trips_list);
        listView.setAdapter(adapter);
        // The tapped row's Trip goes to the editor as the "trip" extra.
        listView.setOnItemClickListener((parent, view, position, id) -> openTrip(adapter.getItem(position)));
        // The same content_views view is both this SwipeRefreshLayout and the content handed to
        // filtersView.init.
        swipeRefresher = findViewById(R.id.content_views);
        // The spinner started by the pull is cleared in getTripsSuccess or getTripsFailure.
        swipeRefresher.setOnRefreshListener(this::syncTrips);

        // Missing rights, or no rights record at all, hide the list and show a dialog that
        // finishes the activity when dismissed; the return skips loading transports and the sync.
        if (userRights == null || !userRights.trips) {
            swipeRefresher.setVisibility(View.GONE);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.permission_no_rights)
                    .setPositiveButton(R.string.ok, null).create();
            alertDialog.setOnDismissListener(dialog -> finish());
            alertDialog.show();
            return;
        }
        // The rows and the transport filter read the cars from the database
        TransportController.getInstance().getTransports(this);
        // Only the server sync starts here; the local list is first filled by onResume, which
        // follows onCreate.
        syncTrips();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tripStored, new IntentFilter(GPSService.TRIP_STORED));
        reloadList();
        showGPSState();
    }

    @Override
    protected void onPause() {
        // Unregistered before super so no broadcast reaches a paused activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripStored);
        super.onPause();
    }

    /**
     * The first and last second of the month shown, as CustomTripsHeader computes them.
     */
    private Date[] monthBounds() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastDate);
        // Moves to day 1 at 00:00:00 of the same month, e.g. 15 March 10:30 becomes 1 March
        // 00:00:00.000.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        // 1 April 00:00:00 minus one second gives 31 March 23:59:59, the inclusive end.
        calendar.add(Calendar.SECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }

    private void reloadList() {
        Date[] month = monthBounds();
        // The filters are applied in the database query, so changing them needs no server call.
        adapter.setData(MySQLiteHelper.getInstance(this).getTripsForCompany(companyId, month[0], month[1], appFilters));
        adapter.notifyDataSetChanged();
        header.refresh();
    }

    private void syncTrips() {
        Date[] month = monthBounds();
        // Asynchronous; the result comes back through getTripsSuccess, which reloads from the
        // database.
        TripController.getInstance().getTrips(this, companyId, month[0], month[1]);
    }

    private void openTrip(Trip trip) {
        Intent intent = new Intent(this, TripsEditActivity.class);
        // newTrip passes null, so no "trip" extra is sent.
        if (trip != null) intent.putExtra("trip", trip);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void newTrip(View view) {
        openTrip(null);
    }

    public void goToTransports(View view) {
        startActivity(new Intent(this, TransportActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    /**
     * Starts recording a trip, or ends the recording: the service then stores the trip and stops
     * itself.
     */
    public void gpsPressed(View view) {
        // Without the permission, the request is made with code 1 and nothing starts;
        // onRequestPermissionsResult calls this method again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        Intent intent = new Intent(this, GPSService.class);
        // Read before acting, so the label shows the new state: a running service gets the stop
        // and the label returns to trips_gps.
        boolean running = isGPSRunning();
        if (running) {
            // The extra reaches the running instance's onStartCommand, which stores the trip from
            // the fixes it holds.
            intent.putExtra("stop", true);
            startService(intent);
        } else {
            // Starting a foreground service obliges it to call startForeground soon; GPSService
            // does this on its first start.
            ContextCompat.startForegroundService(this, intent);
        }
        ((TextView) view).setText(running ? R.string.trips_gps : R.string.trips_gps_stop);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Retries the press on the GPS button itself, so its label is updated.
            gpsPressed(findViewById(R.id.trips_gps));
        }
    }

    private boolean isGPSRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system rather than keeping a flag, so the answer holds even after this activity
        // is recreated.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GPSService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    private void showGPSState() {
        ((TextView) findViewById(R.id.trips_gps)).setText(isGPSRunning() ? R.string.trips_gps_stop : R.string.trips_gps);
    }

    public void goBack(View view) {
        finish();
        // Slides to the right, the reverse of the left slide used when opening screens.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public Context getContext() {
        return this;
    }

    // TripDelegate
    @Override
    public void getTripsSuccess() {
        // Stops the pull spinner and shows the month as now stored locally.
        swipeRefresher.setRefreshing(false);
        reloadList();
    }

    @Override
    public void getTripsFailure() {
        // On failure the list keeps the rows already loaded.
        swipeRefresher.setRefreshing(false);
    }

    @Override
    public void uploadTripsuccess() {
        // Upload and delete both reload, on success and on failure, since the stored rows may have
        // changed either way.
        reloadList();
    }

    @Override
    public void uploadTripFailure() {
        reloadList();
    }

    @Override
    public void deleteTripsuccess() {
        reloadList();
    }

    @Override
    public void deleteTripFailure() {
        reloadList();
    }

    @Override
    public void getTripSuccess() {
    }

    @Override
    public void getTripFailure() {
    }

    // ICustomTripsHeader
    @Override
    public void showFilters() {
        // filtersVisible is not set here; the filters view reports its state back through
        // filtersViewStatus.
        filtersView.animateFilters(1);
    }

    @Override
    public void hideFilters() {
        filtersView.animateFilters(0);
    }

    @Override
    public Boolean getFiltersViewStatus() {
        return filtersVisible;
    }

    @Override
    public void nextPressed() {
        moveMonth(1);
    }

    @Override
    public void previousPressed() {
        moveMonth(-1);
    }

    private void moveMonth(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastDate);
        // Calendar.add clamps the day: 31 January + 1 gives 28 or 29 February, still inside the
        // wanted month for monthBounds.
        calendar.add(Calendar.MONTH, months);
        lastDate = calendar.getTime();
        // The local reload shows the new month at once; the sync then fetches it from the server.
        reloadList();
        syncTrips();
    }

    @Override
    public Date getLastDate() {
        // Lets the header read the month it displays.
        return lastDate;
    }

    // ICustomTripsFilters
    @Override
    public void filtersViewStatus(boolean isVisible) {
        filtersVisible = isVisible;
    }

    @Override
    public void setFilters(AppFilters filters) {
        appFilters = filters;
        // Saved under "appFilters", the key onCreate restores from.
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("appFilters", new Gson().toJson(appFilters)).apply();
        findViewById(R.id.filters_status).setBackgroundResource(appFilters.tripsFilters.areSet()
                ? R.drawable.filters_icon_status_set : R.drawable.filters_icon_status_empty);
        reloadList();
    }

    // TransportDelegate
    @Override
    public void getTransportsSuccess() {
        // Transports are now in the database, so the rows are redrawn without re-reading the
        // trips.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void getTransportsFailure() {
    }

    @Override
    public void addTransportSuccess() {
    }

    @Override
    public void addTransportFailure() {
    }

    @Override
    public void editTransportSuccess() {
    }

    @Override
    public void editTransportFailure() {
    }
}
