/*
 * Drives the trips screens end to end under Robolectric against the test session's server, then
 * checks what the server and the local database hold. Each test gets a fresh TestSession from
 * setUp, which tearDown stops, and most tests log in before opening any screen. Activities are
 * never started for real: next() takes the intent an earlier click queued on the application and
 * builds that activity from it. Trips are seeded either over HTTP with serverTrip, as another
 * device would, or straight into the local database with localTrip. running() sets the system's
 * running-service list, which the dashboard card's GPS warning is checked against.
 */
package com.belrodor.android.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.activities.NewTransportActivity;
import com.belrodor.android.trips.activities.TransportActivity;
import com.belrodor.android.trips.activities.TripsEditActivity;
import com.belrodor.android.trips.activities.TripsHomeActivity;
import com.belrodor.android.trips.adapters.PlaceAutocompleteAdapter;
import com.belrodor.android.trips.adapters.TripsAdapter;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.trips.services.GPSService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The trips module from the dashboard card on, against the server stand-in: the editor with
 * autocomplete, edit, copy and return trip, the home's rows, months and filters, GPS recording,
 * the cars and the card's totals.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * Gives access to the session's server, company id and user id; replaced before every test.
     */
    private TestSession session;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // A new session per test keeps server data and login state from leaking between tests.
        session = new TestSession();
    }

    @After
    public void tearDown() {
        // Stopped after each test, including failed ones, so the next setUp starts clean.
        session.stop();
    }

    @Test
    public void newTripWithAutocompletedAddressesIsStoredOnTheServer() throws Exception {
        // Premium is switched on for the company on the server before login.
        session.server.setPremium(session.companyId, true);
        session.login();
        TripsHomeActivity home = home();
        home.findViewById(R.id.trips_new).performClick();
        TripsEditActivity editor = next(home, TripsEditActivity.class).get();
        // Reaches the editor's private placesClient and then its geocoder by reflection, so pick()
        // can feed it addresses; renaming either field breaks this test.
        Geocoder geocoder = (Geocoder) field(field(editor, "placesClient"), "geocoder");
        pick(editor, geocoder, R.id.trip_start, "Damrak 1, Amsterdam");
        pick(editor, geocoder, R.id.trip_end, "Coolsingel 40, Rotterdam");
        // Position 1 of the type grid and of the transport grid are what the server later reports
        // as "private" and "train".
        click(editor.findViewById(R.id.trip_types), 1);
        click(editor.findViewById(R.id.trip_transports), 1);
        ((EditText) editor.findViewById(R.id.trip_distance)).setText("57.5");
        ((EditText) editor.findViewById(R.id.trip_description)).setText("Client visit");
        editor.findViewById(R.id.trip_save).performClick();
        // Saving is asynchronous; the editor finishes only once the save is done.
        TestSession.idleUntil(editor::isFinishing);

        // onlyTrip also asserts the server holds exactly one trip.
        JsonObject trip = onlyTrip();
        assertEquals("Damrak 1, Amsterdam", trip.getAsJsonObject("start").get("name").getAsString());
        assertEquals("Coolsingel 40, Rotterdam", trip.getAsJsonObject("end").get("name").getAsString());
        assertEquals(57.5, trip.get("total_distance").getAsDouble(), 0);
        assertEquals("private", trip.get("type").getAsString());
        assertEquals("train", trip.get("transport_type").getAsString());
        assertEquals("Client visit", trip.get("description").getAsString());
    }

    @Test
    public void tripRefreshedAndEdited() throws Exception {
        // The opened trip runs from Home to Office with 12 km, as seeded by openFirstTrip.
        TripsEditActivity editor = openFirstTrip();
        View refresh = editor.findViewById(R.id.trip_refresh);
        refresh.performClick();
        // The server's copy is not newer: the refresh still ends
        TestSession.idleUntil(refresh::isEnabled);
        ((EditText) editor.findViewById(R.id.trip_distance)).setText("20");
        ((EditText) editor.findViewById(R.id.trip_description)).setText("Edited");
        editor.findViewById(R.id.trip_save).performClick();
        TestSession.idleUntil(editor::isFinishing);
        // Each onlyTrip call asserts a single trip, so the save updated the existing trip instead
        // of adding one.
        assertEquals("Edited", onlyTrip().get("description").getAsString());
        assertEquals(20, onlyTrip().get("total_distance").getAsDouble(), 0);
    }

    @Test
    public void copyAndReturnTrip() throws Exception {
        TripsEditActivity editor = openFirstTrip();
        // Kept so the original trip can be reopened after the first editor has finished.
        Intent opened = editor.getIntent();
        editor.findViewById(R.id.trip_copy).performClick();
        editor.findViewById(R.id.trip_save).performClick();
        TestSession.idleUntil(editor::isFinishing);
        // Reopens the original trip from the same intent to make its return trip.
        editor = Robolectric.buildActivity(TripsEditActivity.class, opened).setup().get();
        editor.findViewById(R.id.trip_return).performClick();
        editor.findViewById(R.id.trip_save).performClick();
        TestSession.idleUntil(editor::isFinishing);

        JsonArray trips = session.server.list("trips", session.companyId);
        // The original, its copy and its return trip.
        assertEquals(3, trips.size());
        // Relies on the server listing trips in creation order: original at 0, copy at 1, return
        // at 2.
        JsonObject copy = trips.get(1).getAsJsonObject(), back = trips.get(2).getAsJsonObject();
        // The copy keeps the direction of the original.
        assertEquals("Home", copy.getAsJsonObject("start").get("name").getAsString());
        assertEquals("Office", copy.getAsJsonObject("end").get("name").getAsString());
        // The return trip swaps start and end.
        assertEquals("Office", back.getAsJsonObject("start").get("name").getAsString());
        assertEquals("Home", back.getAsJsonObject("end").get("name").getAsString());
    }

    @Test
    public void tripDeletedFromItsRow() throws Exception {
        session.login();
        serverTrip("Visit", 12, "business", 0);
        TripsHomeActivity home = home();
        TripsAdapter adapter = adapter(home);
        // The server trip appears only after the list has loaded.
        TestSession.idleUntil(() -> adapter.getCount() == 1);
        row(home, 0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.idleUntil(() -> adapter.getCount() == 0);
        // The row is gone and the trip is deleted on the server too.
        assertEquals(0, session.server.list("trips", session.companyId).size());
    }

    @Test
    public void pendingTripUploadedFromItsRow() throws Exception {
        session.login();
        // Stored for the logged-in user, so it shows on the home list.
        Trip pending = localTrip(String.valueOf(session.userId), "train");
        TripsHomeActivity home = home();
        TripsAdapter adapter = adapter(home);
        // Status 0 marks a trip not yet uploaded; the local row is already at position 0 without
        // waiting.
        assertEquals(0, adapter.getItem(0).status);
        row(home, 0).findViewById(R.id.action_button).performClick();
        // After the upload the row is updated in place: still one row, now with status 1.
        TestSession.idleUntil(() -> adapter.getCount() == 1 && adapter.getItem(0).status == 1);
        assertEquals(pending.description, onlyTrip().get("description").getAsString());
    }

    @Test
    public void monthsAndFilters() throws Exception {
        session.login();
        // One trip in the current month and one a month back, both from the server.
        serverTrip("This month", 12, "business", 0);
        serverTrip("Last month", 30, "business", 1);
        // A local trip owned by user "999", not the session's user, and with a bike.
        localTrip("999", "bike");
        TripsHomeActivity home = home();
        TripsAdapter adapter = adapter(home);
        // The current month shows this month's server trip and the local trip.
        TestSession.idleUntil(() -> adapter.getCount() == 2);
        // Going back one period shows only the trip from a month ago.
        home.findViewById(R.id.button_previous_quarter).performClick();
        TestSession.idleUntil(() -> adapter.getCount() == 1 && adapter.getItem(0).description.equals("Last month"));
        // The header sums the shown trips with two decimals: the single 30 km trip gives "30.00
        // km".
        assertEquals("30.00 km", ((TextView) home.findViewById(R.id.trips_header_km)).getText().toString());
        home.findViewById(R.id.button_next_quarter).performClick();
        TestSession.idleUntil(() -> adapter.getCount() == 2);

        // The user filter: the owner's trips only; then the transport filter: bikes only
        select(home.findViewById(R.id.user_spinner), 1);
        assertEquals(1, adapter.getCount());
        assertEquals("This month", adapter.getItem(0).description);
        home.findViewById(R.id.clear_all_filters).performClick();
        assertEquals(2, adapter.getCount());
        // Position 1 of the transport spinner keeps only bike trips.
        select(home.findViewById(R.id.transport_spinner), 1);
        assertEquals(1, adapter.getCount());
        assertEquals("bike", adapter.getItem(0).transportType);
    }

    @Test
    @Config(qualifiers = "ja")
    public void shortMonthNameInTheHeader() throws Exception {
        session.login();
        TripsHomeActivity home = home();
        // Steps forward month by month until January; for example, in October it clicks three
        // times (9, 10, 11, then 0), and in January not at all.
        for (int month = Calendar.getInstance().get(Calendar.MONTH); month != Calendar.JANUARY; month = (month + 1) % 12)
            home.findViewById(R.id.button_next_quarter).performClick();
        // Under the Japanese locale the short month name for January is "1月".
        assertEquals("1月", ((TextView) home.findViewById(R.id.trips_header_month)).getText().toString());
    }

    @Test
    public void addUserOpensTheInvitePage() throws Exception {
        session.login();
        TripsHomeActivity home = home();
        // Empties the queue of started activities so the next one is the one this selection
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TestSession.tap(home.findViewById(R.id.trips_header));
        Spinner users = home.findViewById(R.id.user_spinner);
        // The last entry of the user spinner is the one that opens the invite page.
        select(users, users.getCount() - 1);
        assertEquals(session.server.baseUrl() + "accounts/users/#/invite/", TestSession.browserLandsOn());
    }

    @Test
    public void gpsRecordingStoredUploadedAndWarnedOnTheCard() throws Exception {
        session.login();
        // Login started the dashboard; its intent is the next started activity.
        ActivityController<DashboardActivity> dashboard = next(app, DashboardActivity.class);
        View warning = dashboard.get().findViewById(R.id.trips_widget).findViewById(R.id.widget_warning);
        // Location permission is granted before the GPS button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TripsHomeActivity home = home();
        home.findViewById(R.id.trips_gps).performClick();
        // Robolectric does not run services an activity starts, so the service is built from the
        // intent the home queued and given start id 1.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class,
                shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        running(true);
        // Cycling the dashboard through stop and resume, then waiting, lets its card show the
        // warning while GPSService is listed as running.
        dashboard.pause().stop().restart().resume();
        TestSession.idleUntil(() -> warning.getVisibility() == View.VISIBLE);

        // Three fixes a minute apart, 1 km north each time
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            // 0.009 degrees of latitude is about 1 km, so the fixes sit at 0, 1 and 2 km north.
            fix.setLatitude(52 + i * 0.009);
            fix.setLongitude(4.9);
            fix.setTime(start + i * 60000);
            // Elapsed time matches the wall clock steps: 60 s apart in nanoseconds.
            fix.setElapsedRealtimeNanos(i * 60_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            // Lets the main looper handle each fix before the next one arrives.
            TestSession.idleUntil(() -> true);
        }
        home.findViewById(R.id.trips_gps).performClick();
        // The second press sends another start command, id 2, which must make the service stop
        // itself.
        service.withIntent(shadowOf(home).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        running(false);
        TripsAdapter adapter = adapter(home);
        TestSession.idleUntil(() -> adapter.getCount() == 1);
        Trip recorded = adapter.getItem(0);
        // Two 1 km legs between three fixes give 2 km.
        assertEquals(2.0, recorded.totalDistance, 0.01);
        // Two minutes in hours: 2 / 60 ≈ 0.0333.
        assertEquals(2 / 60.0, recorded.totalTime, 0.001);
        // The route starts with the first fix as latitude, longitude and time in milliseconds.
        assertTrue(recorded.route.startsWith("[[52.0,4.9," + start + "],"));

        // Uploads the recorded trip from its row, as a pending trip would be.
        row(home, 0).findViewById(R.id.action_button).performClick();
        TestSession.idleUntil(() -> adapter.getItem(0).status == 1);
        JsonObject uploaded = onlyTrip();
        assertEquals(2.0, uploaded.get("total_distance").getAsDouble(), 0.01);
        // The route is sent along with the trip.
        assertFalse(uploaded.get("route").isJsonNull());
        dashboard.pause().stop().restart().resume();
        // With no service listed as running, the warning is hidden after the next resume.
        TestSession.idleUntil(() -> warning.getVisibility() == View.GONE);
    }

    @Test
    public void carAddedAndSecondVehicleRefusedWithoutPremium() throws Exception {
        session.login();
        TripsHomeActivity home = home();
        home.findViewById(R.id.trips_cars).performClick();
        TransportActivity cars = next(home, TransportActivity.class).get();
        // The first car is saved; the second is refused because this company has no premium.
        for (String plate : new String[]{"AB-12-CD", "XY-99-ZZ"}) {
            cars.findViewById(R.id.button_action).performClick();
            NewTransportActivity form = next(cars, NewTransportActivity.class).get();
            ((EditText) form.findViewById(R.id.license_plate)).setText(plate);
            ((EditText) form.findViewById(R.id.odometer)).setText("1000");
            form.findViewById(R.id.button_action).performClick();
            // Only the first plate finishes its form; the second shows the premium dialog instead.
            if (plate.startsWith("AB")) TestSession.idleUntil(form::isFinishing);
            else assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicPremiumDialog);
        }
        // The second form was not sent: only the first car came back from the server
        List<Transport> stored = MySQLiteHelper.getInstance(app).getTransports(String.valueOf(session.companyId), true);
        assertEquals(1, stored.size());
        // The stored id is the server's numeric car id.
        assertEquals("AB-12-CD", session.server.get("cars", Integer.parseInt(stored.get(0).id)).get("plate_number").getAsString());
    }

    @Test
    public void newCarKeepsItsCompanyChoiceWhenTheFormIsRecreated() throws Exception {
        session.login();
        TripsHomeActivity home = home();
        home.findViewById(R.id.trips_cars).performClick();
        TransportActivity cars = next(home, TransportActivity.class).get();
        cars.findViewById(R.id.button_action).performClick();
        ActivityController<NewTransportActivity> form = next(cars, NewTransportActivity.class);
        // Marks the car as a company car before the form is recreated.
        form.get().findViewById(R.id.is_company_checkbox).performClick();
        // The device is turned
        form.recreate();
        ((EditText) form.get().findViewById(R.id.license_plate)).setText("AB-12-CD");
        form.get().findViewById(R.id.button_action).performClick();
        // The odometer is left empty here; saving still has to finish.
        TestSession.idleUntil(form.get()::isFinishing);
        Transport stored = MySQLiteHelper.getInstance(app).getTransports(String.valueOf(session.companyId), true).get(0);
        // toString of a JSON number prints bare digits, so this only matches if the server holds
        // the company as a number, not a quoted string.
        assertEquals(String.valueOf(session.companyId), session.server.get("cars", Integer.parseInt(stored.id)).get("company_profile").toString());
    }

    @Test
    public void cardTotalsFromStoredTrips() throws Exception {
        session.login();
        serverTrip("Work", 40, "business", 0);
        serverTrip("Beach", 10, "private", 0);
        DashboardActivity dashboard = next(app, DashboardActivity.class).get();
        View card = dashboard.findViewById(R.id.trips_widget);
        TextView business = card.findViewById(R.id.first_data_data);
        // The card shows business kilometres with one decimal, unlike the home header's two.
        TestSession.idleUntil(() -> business.getText().toString().equals("40.0 km"));
        assertEquals("10.0 km", ((TextView) card.findViewById(R.id.second_data_data)).getText().toString());
        // The circle counts both stored trips.
        assertEquals("2", ((TextView) card.findViewById(R.id.circleText)).getText().toString());
        card.findViewById(R.id.widget_container).performClick();
        // Tapping the card must start the trips home; next() asserts that.
        next(dashboard, TripsHomeActivity.class);
    }

    // ---------------------------------------------------------------- helpers

    private static TripsHomeActivity home() {
        // Built without an intent and taken through create, start and resume.
        return Robolectric.buildActivity(TripsHomeActivity.class).setup().get();
    }

    /** A trip from Home to Office on the server, opened from the home's list. */
    private TripsEditActivity openFirstTrip() throws IOException {
        // Logs in first because serverTrip needs the stored access token.
        session.login();
        serverTrip("Visit", 12, "business", 0);
        TripsHomeActivity home = home();
        TestSession.idleUntil(() -> adapter(home).getCount() == 1);
        ((ListView) home.findViewById(R.id.trips_list)).performItemClick(null, 0, 0);
        return next(home, TripsEditActivity.class).get();
    }

    /**
     * All activities share the application's queue of started intents, so from only serves to
     * reach the application; if nothing was started, the intent is null and this throws.
     */
    private static <T extends Activity> ActivityController<T> next(Context from, Class<T> type) {
        Intent intent = shadowOf((android.app.Application) from.getApplicationContext()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the queued intent keeps its extras, such as the trip to open.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static TripsAdapter adapter(TripsHomeActivity home) {
        return (TripsAdapter) ((ListView) home.findViewById(R.id.trips_list)).getAdapter();
    }

    private static View row(TripsHomeActivity home, int position) {
        ListView list = home.findViewById(R.id.trips_list);
        // With no view to reuse, the adapter builds a fresh row; clicks on it reach the same
        // listeners as a row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(AdapterView<?> grid, int position) {
        // Uses the position as the item id too.
        grid.performItemClick(null, position, position);
    }

    /** Picks a row as a user does: the spinner reports it when it is laid out. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling runs the selection callback the spinner posts.
        TestSession.idleUntil(() -> true);
    }

    /** Types the start of an address; the geocoder finds it and the suggestion is picked. */
    private static void pick(Activity editor, Geocoder geocoder, int fieldId, String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        // Sets this single address as the geocoder's answer before any text is typed.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        AutoCompleteTextView field = editor.findViewById(fieldId);
        PlaceAutocompleteAdapter suggestions = (PlaceAutocompleteAdapter) field.getAdapter();
        // Types only the first five characters, for example "Damra", so the suggestion has to come
        // from the geocoder.
        field.setText(line.substring(0, 5));
        // Filtering runs in the background; waits until the only suggestion is the full address.
        TestSession.idleUntil(() -> suggestions.getCount() == 1 && suggestions.getItem(0).toString().equals(line));
        // Passing false sets the text without starting another round of filtering.
        field.setText(suggestions.getItem(0).toString(), false);
        // Calls the listener directly with position 0 and no views, as choosing the first
        // suggestion would.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the object's own class, not inherited ones; a missing
        // name throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private JsonObject onlyTrip() {
        JsonArray trips = session.server.list("trips", session.companyId);
        assertEquals(1, trips.size());
        return trips.get(0).getAsJsonObject();
    }

    /** Stores a trip from Home to Office on the server as another device of the user would. */
    private void serverTrip(String description, double km, String type, int monthsBack) throws IOException {
        // Calendar.add rolls the year as needed: in January, one month back is December of the
        // year before.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -monthsBack);
        JsonObject trip = new JsonObject();
        trip.addProperty("company_profile", session.companyId);
        trip.addProperty("description", description);
        trip.addProperty("total_distance", km);
        trip.addProperty("type", type);
        trip.addProperty("transport_type", "train");
        // The date carries the device's time zone offset, for example "+0100".
        trip.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date.getTime()));
        JsonObject start = new JsonObject(), end = new JsonObject();
        start.addProperty("name", "Home");
        end.addProperty("name", "Office");
        trip.add("start", start);
        trip.add("end", end);
        // Sent with its own OkHttp client, bypassing the app, so the app learns of the trip only
        // when it loads from the server.
        Request request = new Request.Builder().url(Constants.kServerAddress + "api/v2/trips/")
                .addHeader("Authorization", "Bearer " + app.getSharedPreferences("gekko", 0).getString("access_token", ""))
                .post(RequestBody.create(MediaType.get("application/json"), trip.toString())).build();
        // Runs synchronously on the test thread and fails the test on any non-success status.
        assertTrue(new OkHttpClient().newCall(request).execute().isSuccessful());
    }

    /** A trip kept on this device only, not yet uploaded. */
    private Trip localTrip(String userId, String transport) {
        Trip trip = new Trip(String.valueOf(session.companyId), userId);
        trip.description = "Pending";
        trip.transportType = transport;
        // 3 km, so the trip has a distance of its own.
        trip.totalDistance = 3;
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);
        // Written to the local database only; nothing is sent to the server.
        MySQLiteHelper.getInstance(app).addTrips(trips);
        return trip;
    }

    /** The host's list of running services: GPSService while it runs. */
    private void running(boolean gps) {
        // An empty list means no service is running.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (gps) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, GPSService.class);
            services.add(info);
        }
        // Replaces the running-service list the activity manager reports.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }
}
