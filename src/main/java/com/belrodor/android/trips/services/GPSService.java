/*
 * Records one trip from GPS fixes in a started service. The first start shows a foreground
 * notification and subscribes to GPS updates. Each fix is kept, and its distance from the previous
 * fix is added to a running total. A later start with "stop" turns the kept fixes into one Trip,
 * writes it through MySQLiteHelper and sends the TRIP_STORED local broadcast that
 * TripsHomeActivity listens for. The fixes, total and flag live only in this instance, so a
 * recording lasts only as long as the service.
 */
package com.belrodor.android.trips.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrodor.android.R;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.activities.TripsHomeActivity;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;

import java.util.ArrayList;
import java.util.Date;

/**
 * Records a trip from the device's GPS fixes while it runs, in the foreground with an ongoing
 * notification. A start with extra "stop" = true ends the recording: the trip is stored as a
 * pending trip (status 0) of the selected company and user, with the transport used last, the
 * first and last fix as start and end, the route as [[lat,lng,epochMs],...], the distance in km,
 * the time in hours and, for a car, the end odometer. Then the service stops itself.
 */
public class GPSService extends Service implements LocationListener {

    /** Local broadcast sent when a recorded trip has been stored. */
    public static final String TRIP_STORED = "com.belrodor.android.trips.TRIP_STORED";

    /**
     * In arrival order; the first and last become the trip's start and end.
     */
    private final ArrayList<android.location.Location> points = new ArrayList<>();
    /**
     * Sum along the path between consecutive fixes, not the straight line from first to last.
     */
    private float meters = 0;
    /**
     * Makes a second plain start while recording do nothing, so updates are not requested twice.
     */
    private boolean recording = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop sent to a service that was not running reaches a fresh instance with no fixes, so
        // nothing is stored and it just stops.
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            storeTrip();
            stopSelf();
        } else if (!recording) {
            recording = true;
            // Called first, as required after startForegroundService, before location updates
            // begin.
            startForeground(4, notification());
            // Updates come at most every 5000 ms and only after 10 m of movement.
            try {
                ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
            } catch (SecurityException e) {
                // No location permission: nothing to record
                stopSelf();
            }
        }
        // If the system kills the service it is not restarted, and the fixes held in memory are
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Fixes A, B, C with A-B 120 m and B-C 80 m give meters = 200.
        if (!points.isEmpty()) meters += points.get(points.size() - 1).distanceTo(location);
        points.add(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void storeTrip() {
        // A trip needs two fixes at least
        if (points.size() < 2) return;
        SharedPreferences settings = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String companyId = settings.getString("selected_company", "");
        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        // Company and user come from the same preferences TripsHomeActivity reads.
        Trip trip = new Trip(companyId, settings.getString("user_web_id", ""));
        android.location.Location first = points.get(0);
        android.location.Location last = points.get(points.size() - 1);
        trip.date = new Date(first.getTime());
        trip.startLocation.latitude = String.valueOf(first.getLatitude());
        trip.startLocation.longitude = String.valueOf(first.getLongitude());
        trip.endLocation.latitude = String.valueOf(last.getLatitude());
        trip.endLocation.longitude = String.valueOf(last.getLongitude());
        StringBuilder route = new StringBuilder("[");
        for (android.location.Location point : points) {
            // A length above 1 means an entry follows "[", so two fixes give
            // "[[lat1,lng1,t1],[lat2,lng2,t2]]".
            if (route.length() > 1) route.append(',');
            route.append('[').append(point.getLatitude()).append(',').append(point.getLongitude()).append(',').append(point.getTime()).append(']');
        }
        trip.route = route.append(']').toString();
        // E.g. 2500 m gives 2.5 km.
        trip.totalDistance = meters / 1000.0;
        // E.g. 5,400,000 ms between first and last fix gives 1.5 h.
        trip.totalTime = (last.getTime() - first.getTime()) / 3600000.0;
        // The key is per company; when nothing is stored or the transport is not found, the trip
        // gets no transport fields.
        Transport transport = db.getTransport(settings.getString("last_transport_used" + companyId, ""));
        if (transport != null) {
            trip.transportType = transport.category;
            if (transport.category.equalsIgnoreCase("car")) {
                trip.carId = transport.id;
                // E.g. odometer 12000 plus 2.5 km gives 12002.5; the transport record itself is
                // not changed here.
                trip.endOdometer = transport.odometer + trip.totalDistance;
            }
        }
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);
        db.addTrips(trips);
        // Sent after the write, so receivers that reload read the new trip.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TRIP_STORED));
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it, so this runs on
            // every start.
            NotificationChannel channel = new NotificationChannel("gekkonotify", "Gekko", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Gekko notifications");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent home = new Intent(this, TripsHomeActivity.class);
        // A tap brings back an existing TripsHomeActivity at the top of the task instead of
        // stacking a new one.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "gekkonotify")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.trips_gps_recording))
                .setContentIntent(PendingIntent.getActivity(this, 0, home, PendingIntent.FLAG_IMMUTABLE))
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
