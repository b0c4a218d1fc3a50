/*
 * Edits the Trip held in the trip field, which every handler reads and writes. onCreate builds the
 * type grid, the address fields and the description suggestions. onResume rebuilds the transport
 * grid, so it is current again after returning from NewTransportActivity. readTrip copies the form
 * into trip before each save, copy or return, and showTrip copies trip back to the views.
 * TripController answers through the delegate methods: an upload closes the screen, and a refresh
 * result re-enables the refresh button on the UI thread.
 */
package com.belrodor.android.trips.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.adapters.PlaceAutocompleteAdapter;
import com.belrodor.android.trips.adapters.TransportAdapter;
import com.belrodor.android.trips.adapters.TripTypeAdapter;
import com.belrodor.android.trips.api.TripController;
import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.trips.models.TripType;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The trip editor: type, transport (with the "add car" tile), start and end address with
 * autocomplete, date, distance and description. Saving uploads a new or pending trip and edits a
 * synced one; a synced trip can also be copied, turned into its return trip or refreshed from the
 * server. Extra "trip" (Serializable Trip) opens that trip; without it a new trip starts.
 */
public class TripsEditActivity extends Activity implements TripController.TripDelegate {

    /**
     * Never null after onCreate: either the trip from the extra or a new one.
     */
    private Trip trip;
    private String companyId;
    private PlacesClient placesClient;
    private TripTypeAdapter typeAdapter;
    private TransportAdapter transportAdapter;
    private ArrayList<Transport> transports;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_edit);
        SharedPreferences settings = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        companyId = settings.getString("selected_company", "");
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        trip = (Trip) getIntent().getSerializableExtra("trip");
        if (trip == null) {
            // A new trip belongs to the selected company and to the user stored under
            // "user_web_id".
            trip = new Trip(companyId, settings.getString("user_web_id", ""));
            // The transport used last in this company: a car id, or "train" or "bike"
            Transport last = db.getTransport(settings.getString("last_transport_used" + companyId, ""));
            // transportAdapter does not exist yet at this point (it is made in onResume), so only
            // the trip's fields are set. That is why selectTransport checks for null.
            if (last != null) selectTransport(last);
        } else {
            // Copy, return and refresh are shown only for a trip that was passed in.
            findViewById(R.id.trip_actions).setVisibility(View.VISIBLE);
        }

        ArrayList<TripType> types = new ArrayList<>();
        types.add(new TripType("business", getString(R.string.icon_suitcase), getString(R.string.trips_business)));
        types.add(new TripType("private", getString(R.string.icon_heart), getString(R.string.map_private)));
        // trip.type is passed as the initial selection of the type grid.
        typeAdapter = new TripTypeAdapter(this, R.layout.adapter_trip_type_item, types, trip.type, true);
        GridView typesView = findViewById(R.id.trip_types);
        typesView.setAdapter(typeAdapter);
        typesView.setOnItemClickListener((parent, view, position, id) -> {
            trip.type = typeAdapter.getItem(position).id;
            typeAdapter.setTripType(trip.type);
            typeAdapter.notifyDataSetChanged();
        });
        ((GridView) findViewById(R.id.trip_transports)).setOnItemClickListener((parent, view, position, id) -> {
            // The tile after the transports adds a car; it has no item
            if (position == transports.size()) {
                startActivity(new Intent(this, NewTransportActivity.class));
            } else {
                selectTransport(transportAdapter.getItem(position));
            }
        });

        placesClient = new PlacesClient(this);
        // The selected company must exist in the local database, because isPremium is read without
        // a null check.
        boolean isPremium = db.getCompanyforId(companyId).isPremium;
        setupAddress(R.id.trip_start, isPremium);
        setupAddress(R.id.trip_end, isPremium);
        ((AutoCompleteTextView) findViewById(R.id.trip_description)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, db.getTripsDescriptions(companyId)));
        // The first time this runs, transportAdapter is still null. onResume then passes the
        // trip's transport to the new adapter instead.
        showTrip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cars added meanwhile join the tiles: three a row, the "add car" tile last
        transports = MySQLiteHelper.getInstance(this).getTransports(companyId, false);
        transportAdapter = new TransportAdapter(this, R.layout.adapter_transport_item, transports, trip.transportType, trip.carId, true, true);
        GridView transportsView = findViewById(R.id.trip_transports);
        ViewGroup.LayoutParams params = transportsView.getLayoutParams();
        // The rows are (size + 3) / 3 in integer division, counting the add tile. For example,
        // four transports give five tiles and 2 rows, so 184 dp, and six give 3 rows.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92 * ((transports.size() + 3) / 3), getResources().getDisplayMetrics());
        transportsView.setLayoutParams(params);
        transportsView.setAdapter(transportAdapter);
    }

    private void setupAddress(int fieldId, boolean isPremium) {
        AutoCompleteTextView field = findViewById(fieldId);
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(this, android.R.layout.simple_dropdown_item_1line,
                placesClient, null, null, isPremium);
        field.setAdapter(adapter);
        field.setOnItemClickListener((parent, view, position, id) -> {
            // The row without a place offers the suggestions of premium
            if (adapter.getItem(position).placeId.length() == 0) {
                field.setText("");
                new DynamicPremiumDialog(this, "hours", "autocomplete").show();
            }
        });
    }

    private void selectTransport(Transport transport) {
        trip.transportType = transport.category;
        // Only a category equal to "car", in any letter case, keeps its id as carId; every other
        // transport clears it.
        trip.carId = transport.category.equalsIgnoreCase("car") ? transport.id : "";
        if (transportAdapter != null) {
            transportAdapter.setTransportType(trip.transportType, trip.carId);
            transportAdapter.notifyDataSetChanged();
        }
    }

    private void showTrip() {
        typeAdapter.setTripType(trip.type);
        typeAdapter.notifyDataSetChanged();
        if (transportAdapter != null) {
            transportAdapter.setTransportType(trip.transportType, trip.carId);
            transportAdapter.notifyDataSetChanged();
        }
        ((AutoCompleteTextView) findViewById(R.id.trip_start)).setText(trip.startLocation.getLongAddress(), false);
        ((AutoCompleteTextView) findViewById(R.id.trip_end)).setText(trip.endLocation.getLongAddress(), false);
        ((TextView) findViewById(R.id.trip_date)).setText(dateFormat.format(trip.date));
        ((EditText) findViewById(R.id.trip_distance)).setText(trip.totalDistance == 0 ? "" : String.valueOf(trip.totalDistance));
        ((AutoCompleteTextView) findViewById(R.id.trip_description)).setText(trip.description, false);
    }

    private void readTrip() {
        trip.startLocation = readLocation(R.id.trip_start, trip.startLocation);
        trip.endLocation = readLocation(R.id.trip_end, trip.endLocation);
        try {
            // An empty or non-numeric field throws NumberFormatException, so clearing the field
            // does not reset the distance to zero.
            trip.totalDistance = Double.parseDouble(((EditText) findViewById(R.id.trip_distance)).getText().toString());
        } catch (NumberFormatException e) {
            // Keeps the distance it had
        }
        trip.description = ((TextView) findViewById(R.id.trip_description)).getText().toString();
    }

    /**
     * An address changed by typing or by a suggestion becomes a new place of that name.
     */
    private Location readLocation(int fieldId, Location location) {
        String text = ((TextView) findViewById(fieldId)).getText().toString();
        // An unchanged field keeps the existing Location object with all its other data.
        if (text.equals(location.getLongAddress())) return location;
        Location typed = new Location();
        typed.name = text;
        return typed;
    }

    public void saveTrip(View view) {
        readTrip();
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        // The descriptions are stored locally first, so they appear in the suggestions on later
        // visits.
        db.saveTripsDescriptions(trips);
        // A trip with status 1 goes to editTrip without any local odometer or status change. Every
        // other status takes the upload path below.
        if (trip.status == 1) {
            TripController.getInstance().editTrip(this, trip);
        } else {
            Transport car = db.getTransport(trip.carId);
            // For example, a stored odometer of 12000 with a distance of 35.5 gives an end
            // odometer of 12035.5. When carId finds no transport, endOdometer keeps its value.
            if (car != null) trip.endOdometer = car.odometer + trip.totalDistance;
            // Busy while it uploads; a failed upload keeps it as a pending trip
            trip.status = 2;
            // The trip is written locally before the upload, so it exists even if the request
            // fails.
            db.addTrips(trips);
            TripController.getInstance().uploadTrip(this, trip);
        }
    }

    /**
     * The copy and the return trip are new trips: saving uploads them.
     */
    public void copyTrip(View view) {
        // Any unsaved edits in the form are carried into the copy.
        readTrip();
        trip = trip.copyTrip();
        // The new trip is not on the server yet, so copy, return and refresh are hidden.
        findViewById(R.id.trip_actions).setVisibility(View.GONE);
        showTrip();
    }

    public void returnTrip(View view) {
        readTrip();
        trip = trip.returnTrip();
        findViewById(R.id.trip_actions).setVisibility(View.GONE);
        showTrip();
    }

    public void refreshTrip(View view) {
        // Disabled until getTripSuccess or getTripFailure re-enables the view with the id
        // trip_refresh.
        view.setEnabled(false);
        TripController.getInstance().getTrip(this, trip);
    }

    public void datePressed(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trip.date);
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // Only year, month and day change; the time of day of the earlier date is kept.
            calendar.set(year, month, day);
            trip.date = calendar.getTime();
            ((TextView) view).setText(dateFormat.format(trip.date));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void goBack(View view) {
        finish();
        // The view argument is not used, which is why the callbacks can pass null.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back button gets the same slide-out animation as goBack.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void uploadTripsuccess() {
        // Called after the trip has been saved on the server; the screen simply closes.
        goBack(null);
    }

    @Override
    public void uploadTripFailure() {
        // The screen closes after the toast as well, leaving the locally stored trip behind.
        Toast.makeText(this, R.string.trip_failed, Toast.LENGTH_LONG).show();
        goBack(null);
    }

    /**
     * May arrive on a network thread. The stored copy, with its route, replaces the trip shown.
     */
    @Override
    public void getTripSuccess() {
        runOnUiThread(() -> {
            // The trip is looked up by its id. If the local database has no copy, the trip shown
            // stays as it was.
            Trip stored = MySQLiteHelper.getInstance(this).getTrip(trip.id);
            if (stored != null) trip = stored;
            showTrip();
            findViewById(R.id.trip_refresh).setEnabled(true);
        });
    }

    @Override
    public void getTripFailure() {
        // Only the button is re-enabled; the trip and the form stay as they were.
        runOnUiThread(() -> findViewById(R.id.trip_refresh).setEnabled(true));
    }

    @Override
    public void getTripsSuccess() {
    }

    @Override
    public void getTripsFailure() {
    }

    @Override
    public void deleteTripsuccess() {
    }

    @Override
    public void deleteTripFailure() {
    }
}
