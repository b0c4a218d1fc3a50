/*
 * Fetches, creates, edits, deletes and refreshes single trips through the REST API and keeps the
 * local database in step with the server. Each call records its delegate through setDelegate,
 * builds an ApiCalls adapter from the delegate's context and hands Retrofit a callback that
 * captures that delegate. Success paths write to MySQLiteHelper first and notify the delegate
 * last. Uploading or editing a car trip can also advance the stored car's odometer, upload
 * remembers the last transport used per company in SharedPreferences, and both log analytics
 * events. A failed upload or edit keeps the trip stored with a status value instead of dropping
 * it. getTrip may follow up with a separate OkHttp download of the route.
 */
package com.belrodor.android.trips.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.util.AppRater;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton that syncs trips with the API and keeps the local database, route data and per-company
 * last-used transport in step. Callbacks report to the delegate passed to the call that started
 * them.
 */
public class TripController {
    private TripDelegate delegate;

    /**
     * Edits report through uploadTripsuccess and uploadTripFailure too; there are no separate edit
     * callbacks.
     */
    public interface TripDelegate {
        Context getContext();
        void getTripsFailure();
        void getTripsSuccess();
        void uploadTripFailure();
        void uploadTripsuccess();
        void deleteTripFailure();
        void deleteTripsuccess();
        void getTripSuccess();
        void getTripFailure();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static TripController getInstance() {
        if (TripController.instance == null) {
            TripController.instance = new TripController();
        }
        return TripController.instance;
    }

    public void setDelegate(TripDelegate del) {
        this.delegate = del;
    }

    public void deleteTrips(final TripDelegate delegate, final Trip trip) {
        setDelegate(delegate);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                true,
                true);
        // The local row is removed only after the server confirms the delete; on failure the
        // stored trip is left as it was.
        client.deleteTrip(trip.id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject object, Response response) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Trips: delete" );
                MySQLiteHelper.getInstance(delegate.getContext()).deleteTrip(trip.id);
                delegate.deleteTripsuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.deleteTripFailure();
            }
        });

    }

    /**
     * The request carries only the day part of each Date, in Locale.US. For example, a startDate
     * at half past three in the afternoon is sent as just that day, while the local delete below
     * receives the full Date values.
     */
    public void getTrips(final TripDelegate delegate, final String companyId, final Date startDate, final Date endDate) {
        setDelegate(delegate);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                false,
                true);
        client.getTrips(companyId, format.format(startDate), format.format(endDate), new Callback<ArrayList<Trip>>() {
            @Override
            public void success(ArrayList<Trip> trips, Response response) {
                // deleteTripsForCompany gets the same company and dates as the request and runs
                // before addTrips, so the server list is written after that range is cleared.
                MySQLiteHelper.getInstance(delegate.getContext()).deleteTripsForCompany(companyId, startDate, endDate);
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                delegate.getTripsSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.getTripsFailure();
            }
        });
    }

    public void uploadTrip(final TripDelegate delegate, final Trip trip) {
        setDelegate(delegate);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                true,
                true);
        client.uploadTrip(trip, new Callback<Trip>() {
            @Override
            public void success(Trip remoteTrip, Response response) {
                // The server's copy is stored, and then the row under the id the trip had before
                // upload is deleted. This way the pending local entry gives way to the server one.
                ArrayList<Trip> trips = new ArrayList<>();
                trips.add(remoteTrip);
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                MySQLiteHelper.getInstance(delegate.getContext()).deleteTrip(trip.id);
                // The route held by the local trip is attached to the server's id, since the
                // server copy is what now sits in the database.
                MySQLiteHelper.getInstance(delegate.getContext()).addRoute(trip.route, remoteTrip.id);
                AppRater.incrementLaunchCount(delegate.getContext());
                // For a car, two things happen only if the car is known locally and the trip's end
                // reading is not below its stored odometer: the car becomes the company's last
                // used transport, and its odometer is raised. For example, stored 10000 with an
                // end reading of 10250 updates to 10250, while an end reading of 9900 changes
                // nothing, not even the last-used entry.
                if (trip.transportType.equalsIgnoreCase("car")) {
                    Transport foundTransport = MySQLiteHelper.getInstance(delegate.getContext()).getTransport(trip.carId);
                    if (foundTransport != null && trip.endOdometer >= foundTransport.odometer) {
                        SharedPreferences preferences = delegate.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The key is a fixed prefix plus the company id, so each company keeps its
                        // own last choice. For a car the value is the car id; for other transports
                        // it is the transport type string itself.
                        editor.putString("last_transport_used" + trip.companyId, trip.carId);
                        // commit writes synchronously on the callback's thread before the delegate
                        // is told.
                        editor.commit();
                        foundTransport.odometer = trip.endOdometer;
                        ArrayList<Transport> transportsDB = new ArrayList<>();
                        transportsDB.add(foundTransport);
                        MySQLiteHelper.getInstance(delegate.getContext()).addTransports(transportsDB);
                    }
                } else {
                    // Non-car trips always update the last-used entry, with no odometer check.
                    SharedPreferences preferences = delegate.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last_transport_used" + trip.companyId, trip.transportType);
                    editor.commit();
                }
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject properties = new JSONObject();
                try {
                    properties.put("transport type", remoteTrip.transportType);
                    // These flags test for empty strings. TripSerializer turns a JSON null project
                    // or customer into an empty string, so such trips count as having none.
                    properties.put("has description", !remoteTrip.description.isEmpty());
                    properties.put("company", remoteTrip.companyId);
                    properties.put("type", remoteTrip.type);
                    properties.put("has project", !remoteTrip.projectId.isEmpty());
                    properties.put("has customer", !remoteTrip.customerId.isEmpty());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Trips: create", properties );
                delegate.uploadTripsuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // Status 0 marks this kept copy, unlike the 1 that TripSerializer gives every trip
                // read from the server, so the failed upload is saved locally rather than lost.
                trip.status = 0;
                ArrayList<Trip> trips = new ArrayList<>();
                trips.add(trip);
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                delegate.uploadTripFailure();
            }
        });
    }

    public void editTrip(final TripDelegate delegate, final Trip trip) {
        setDelegate(delegate);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                true,
                true);
        client.editTrip(trip.id, trip, new Callback<Trip>() {
            @Override
            public void success(Trip remoteTrip, Response response) {
                // Unlike upload, the edited local trip is stored here instead of the server's
                // response, and no row is deleted.
                ArrayList<Trip> trips = new ArrayList<>();
                trips.add(trip);
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                MySQLiteHelper.getInstance(delegate.getContext()).addRoute(trip.route, remoteTrip.id);
                if (trip.transportType.equalsIgnoreCase("car")) {
                    Transport foundTransport = MySQLiteHelper.getInstance(delegate.getContext()).getTransport(trip.carId);
                    // Here the odometer moves only when the end reading is strictly greater, so
                    // equal readings leave the car untouched; an edit never changes the last-used
                    // preference.
                    if (foundTransport != null && trip.endOdometer > foundTransport.odometer) {
                        foundTransport.odometer = trip.endOdometer;
                        ArrayList<Transport> transportsDB = new ArrayList<>();
                        transportsDB.add(foundTransport);
                        MySQLiteHelper.getInstance(delegate.getContext()).addTransports(transportsDB);

                    }
                }
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject properties = new JSONObject();
                try {
                    properties.put("transport type", remoteTrip.transportType);
                    properties.put("has description", !remoteTrip.description.isEmpty());
                    properties.put("company", remoteTrip.companyId);
                    properties.put("type", remoteTrip.type);
                    properties.put("has project", !remoteTrip.projectId.isEmpty());
                    properties.put("has customer", !remoteTrip.customerId.isEmpty());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Trips: edit", properties );
                delegate.uploadTripsuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // The stored copy is read back and re-saved with status 1, so the local row keeps
                // its previous contents rather than the failed edit.
                Trip copyTrip = MySQLiteHelper.getInstance(delegate.getContext()).getTrip(trip.id);
                copyTrip.status = 1;
                ArrayList<Trip> trips = new ArrayList<>();
                trips.add(copyTrip);
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                delegate.uploadTripFailure();
            }
        });
    }

    public void getTrip(final TripDelegate delegate, final Trip trip) {
        setDelegate(delegate);

        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                false,
                true);
        client.getTrip(trip.id, new Callback<Trip>() {
            @Override
            public void success(final Trip responseTrip, Response response) {
                ArrayList<Trip> trips = new ArrayList<>();
                trips.add(responseTrip);
                // The server copy is stored whether or not the route is downloaded afterwards.
                MySQLiteHelper.getInstance(delegate.getContext()).addTrips(trips);
                // && binds tighter than ||. If neither condition holds, the stored copy is
                // reported as it is.
                if (responseTrip.modified.after(trip.modified) || trip.route.isEmpty() && !responseTrip.route.isEmpty()) {
                    // This is reached when the server copy is newer, or when the local trip has no
                    // route but the server's has one. For example, an empty local route with equal
                    // modified times still triggers the download. The route value is used as a URL
                    // and fetched with a plain OkHttp client, outside the Retrofit adapter.
                    if (!responseTrip.route.isEmpty()) {
                        OkHttpClient httpClient = new OkHttpClient();
                        Request httpRequest = new Request.Builder().url(responseTrip.route).build();
                        Call call = httpClient.newCall(httpRequest);
                        // OkHttp runs these callbacks on its own background threads, so the
                        // delegate is notified off the main thread on this path.
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A failed download reports getTripFailure even though the trip
                                // row was already stored above.
                                delegate.getTripFailure();
                            }

                            @Override
                            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                // Only status 200 counts as success; any other code, including
                                // other 2xx codes, reports failure. The body text is stored
                                // unchanged as the route under the server's id.
                                if (response.code() == 200) {
                                    String rawRoute = response.body().string();
                                    MySQLiteHelper.getInstance(delegate.getContext()).addRoute(rawRoute, responseTrip.id);
                                    delegate.getTripSuccess();
                                } else {
                                    response.close();
                                    delegate.getTripFailure();
                                }
                            }

                        });
                    } else {
                        // The server copy is newer but has no route to fetch, so success is
                        // reported right away.
                        delegate.getTripSuccess();
                    }
                } else {
                    delegate.getTripSuccess();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.getTripFailure();
            }
        });
    }

    public static TripController instance;
}
