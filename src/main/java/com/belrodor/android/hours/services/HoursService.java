/*
 * Keeps the timers of the hours feature in timerArray and ties them to screens, storage and the
 * wearable. Clients bind through LocalBinder and call startTimer, pauseTimer, addTimer or
 * stopAndUploadTimer; each Timer calls refresh on every tick and saveTimers on alarm changes.
 * onCreate cancels the restart alarm and notification left by an earlier onDestroy, then reloads
 * timers from SQLite and restarts running ones. With no stored userId it instead posts a log-in
 * notification and stops. onDestroy halts every loop, posts one ongoing notification, schedules a
 * restart for a pending alarm and saves the list.
 */
package com.belrodor.android.hours.services;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.SplashActivity;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.util.ErrorHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class HoursService extends Service implements HoursController.AddHours {

    private static final String TAG = "HoursService";
    private static final String START_ACTIVITY_PATH = "/start-activity";
    private static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";
    private static final String PLAY_PATH = "/play";
    private static final String COUNT_KEY = "count";
    public static final String COUNT_PATH = "/count";
    private GoogleApiClient mGoogleApiClient;

    /**
     * Stays null unless onCreate finds a logged-in user. Index 0 is the timer that getTimer,
     * startTimer, pauseTimer and stopAndUploadTimer act on.
     */
    public ArrayList<Timer> timerArray;

    public HoursService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorHandler.initSentry(this);
        Intent startIntent = new Intent(this, HoursService.class);
        // Same intent, request code 0 and flags as the PendingIntent set in onDestroy, so it
        // matches that one and cancel removes the pending restart.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, startIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Id 2 is the ongoing "active timers" notification posted in onDestroy, which is no longer
        // needed once the service runs again.
        notificationManager.cancel(2);


        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                            }
                        }
                )
                .addApi(Wearable.API)
                .build();

        mGoogleApiClient.connect();

        // An empty userId means no one is logged in.
        String username = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");

        if(!username.equalsIgnoreCase("")) {
            timerArray = MySQLiteHelper.getInstance(this).getAllTimers();
            if(!timerArray.isEmpty()){
                for (Timer timer:timerArray) {
                    // The context must be set before restoreTimer, because the first tick calls
                    // context.refresh.
                    timer.setContext(this);

                    // Only timers saved as running restart their loop; paused ones keep their
                    // stored elapsed time.
                    if(timer.isRunning){
                        timer.restoreTimer();
                    }
                }
            }
        }else{
            Intent mainAlarm = new Intent(this, SplashActivity.class);
            mainAlarm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainAlarm.putExtra("ID", 0);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainAlarm, 0);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("gekkonotify", "Gekko", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Gekko notifications");
                NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager2 != null)
                    notificationManager2.createNotificationChannel(channel);
            }
            // The "alarm" channel named here is replaced by the setChannelId call below.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "alarm")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText("Log in to see the event")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(contentIntent)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setChannelId("gekkonotify");
            // Uses the compat manager obtained above; id 3 keeps this apart from the alarm (1) and
            // active-timer (2) notifications.
            notificationManager.notify(3, builder.build());
            // With no user there are no timers to keep, so the service ends itself.
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, whose getService hands back this object for
        // direct in-process calls.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void sendMessage() {
        // getNodes blocks on await, so the lookup and sends run in a background task.
        new StartWearableActivityTask().execute();
    }


    public class LocalBinder extends Binder {
        public HoursService getService() {
            // Return this instance of HoursService so clients can call public methods
            return HoursService.this;
        }
    }
    public final IBinder mBinder = new LocalBinder();

    /**
     * From the watch: carries on with the paused timer, or starts a new one when there is none.
     */
    public void startTimer(){
        // With an empty list, a new timer is created with createdBy from the "user_web_id"
        // preference; addTimer starts it, stores it and broadcasts. This needs timerArray to be
        // non-null.
        if(timerArray.isEmpty()){
            Timer timer = new Timer();
            timer.createdBy = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
            addTimer(timer);
        }else if(!getTimer().isRunning){
            // The start moves past the pause, so the elapsed time goes on from where it stopped.
            Timer timer = getTimer();
            // Example: paused at 125 s and resumed at time T, startTime becomes T minus 125,000
            // ms, so the next tick computes 125 again.
            timer.startTime = new Date(System.currentTimeMillis() - timer.timeElapsed * 1000);
            timer.startTimer();
            // Broadcasts "refreshall" and rewrites the stored timers with the running state.
            sendRefreshMessage();
        }
    }
    public void pauseTimer(){
        // The null check comes first, so an empty list makes this a no-op.
        if(getTimer() != null && getTimer().isRunning){
            getTimer().stopTimer();
            sendRefreshMessage();
        }
    }
    public int getSeconds(){
        return 0;
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();

        String username = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");

        if(!username.equalsIgnoreCase("")) {
            boolean isNotificationPosted = false;
            // Every loop is removed so that no runnable keeps calling into the destroyed service.
            // isRunning stays as it was, so the saved list still marks which timers were running.
            for (Timer timer : timerArray) {
                timer.invalidateTimer();
                // Only the first running timer gets the notification; isNotificationPosted stops
                // later running timers from posting again.
                if (timer.isRunning && !isNotificationPosted) {
                    Intent mainAlarm = new Intent(this, HoursHomeActivity.class);
                    mainAlarm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mainAlarm.putExtra("ID", 2);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainAlarm, 0);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("gekkonotify", "Gekko", NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("Gekko notifications");
                        NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if(notificationManager2 != null)
                            notificationManager2.createNotificationChannel(channel);
                    }
                    // The "service" channel named here is replaced by setChannelId below.
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this, "service")
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(timer.getCustomerProjectName())
                                    .setContentText(getString(R.string.active_timers))
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(contentIntent)
                                    .setColor(getResources().getColor(R.color.colorPrimary))
                                    .setOngoing(true)
                                    .setAutoCancel(true)
                                    .setChannelId("gekkonotify");
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    notificationManager.notify(2, builder.build());
                    isNotificationPosted = true;
                }
                // The delay is the countdown still left. Armed at 600 s for 900 s with 1200 s
                // elapsed, 300 s remain, so the device is woken 300,000 ms later on the
                // elapsed-realtime clock. Every timer uses the same PendingIntent, so each set
                // replaces the previous one and only the last armed running timer's alarm stays
                // scheduled.
                if (timer.hasAlarm && timer.isRunning) {
                    Intent startIntent = new Intent(this, HoursService.class);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, startIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                            (timer.alarmDurationInSeconds + timer.alarmTimeElapsed - timer.timeElapsed) * 1000, pendingIntent);
                }
            }
            // Saves with isRunning still true, so the next onCreate restarts these loops from
            // their stored start times.
            saveTimers();
        }
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        return super.onStartCommand(intent, flags, startID);
    }

    public ArrayList<Timer> getTimers(){
        return timerArray;
    }

    public Timer getTimer() {
        // Returns the first timer, or null when the list is empty.
        if(!timerArray.isEmpty()){
            return timerArray.get(0);
        }else{
            return null;
        }

    }

    /**
     * Local broadcast for one timer, sent every second per running timer; the extra "idi" names
     * the timer so receivers can update just that one.
     */
    public void refresh(String timerID){
        Intent intent = new Intent("timerrefresh");
        intent.putExtra("idi", timerID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void addTimer(Timer timer){
        // The context goes first because startTimer calls context.refresh. sendRefreshMessage runs
        // after the add, so the saved list includes the new timer.
        timer.setContext(this);
        timer.startTimer();
        timerArray.add(timer);
        sendRefreshMessage();
    }

    public void removeAllTimers(){
        if(!timerArray.isEmpty()){
            // Each loop is stopped and its context cleared before the list is emptied. The
            // sendRefreshMessage below then saves the empty list, erasing the stored timers.
            for(Timer timer : timerArray){
                timer.invalidateTimer();
                timer.setContext(null);
            }
            timerArray.clear();
        }

        sendRefreshMessage();
    }

    public void stopAndUploadTimer(Context context){

        if(!timerArray.isEmpty()){
            // Only the first timer is turned into an Hour.
            Hour hour = new Hour(timerArray.get(0));
            // 60 s is the threshold. At or above it the hour is stored as pending with status 3,
            // timers are cleared, analytics records the amount in hours (5400 s gives 1.5) and
            // HoursController uploads it with this service as the callback.
            if(hour.timeElapsed >= 60){
                hour.setStatus(3);
                ArrayList<Hour> hours = new ArrayList<>();
                hours.add(hour);
                MySQLiteHelper.getInstance(this).addPendingHours(hours);
                // The description is saved separately only when it isn't empty.
                if(!hour.description.equalsIgnoreCase("")){
                    MySQLiteHelper.getInstance(this).saveHoursDescription(hours);
                }
                removeAllTimers();
                sendRefreshMessage();
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try {
                    props.put("amount", (double) hour.timeElapsed/3600.0);
                    props.put("source", "timer");
                    props.put("has description", !hour.description.isEmpty());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Hours: create", props);
                HoursController.getInstance().addHour(this, hour);
            }else{
                // Below 60 s the timers are already removed before the user is asked. With a null
                // context no dialog is shown and the time is dropped.
                removeAllTimers();
                sendRefreshMessage();
                if(context != null){
                    final Hour myHour = hour;
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setMessage(getString(R.string.no_time))
                            .setPositiveButton(getString(R.string.do_not_save), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setNegativeButton(getString(R.string.save_minute), new DialogInterface.OnClickListener() {

                                // Saving rounds the hour up to 60 s and repeats the
                                // store-and-upload path. The cast requires the passed context to
                                // implement HoursController.AddHours, otherwise it throws
                                // ClassCastException.
                                public void onClick(DialogInterface dialog, int which) {
                                    myHour.setStatus(3);
                                    myHour.setTimeElapsed(60);
                                    ArrayList<Hour> hours2 = new ArrayList<>();
                                    hours2.add(myHour);
                                    MySQLiteHelper.getInstance(context).addPendingHours(hours2);
                                    if(!myHour.description.equalsIgnoreCase("")){
                                        MySQLiteHelper.getInstance(context).saveHoursDescription(hours2);
                                    }
                                    sendRefreshMessage();
                                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(HoursService.this, "YOUR_MIXPANEL_TOKEN");
                                    JSONObject props = new JSONObject();
                                    try {
                                        props.put("amount", (double) myHour.timeElapsed/3600.0);
                                        props.put("source", "timer");
                                        props.put("has description", !myHour.description.isEmpty());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mixpanel.track("Hours: create", props);
                                    HoursController.getInstance().addHour((HoursController.AddHours) context, myHour);
                                }
                            })
                            .show();
                }
            }

        }



    }

    /**
     * Every call also rewrites the stored timers, so callers need no separate save.
     */
    public void sendRefreshMessage(){
        Intent intent = new Intent("refreshall");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        saveTimers();
    }

    public void saveTimers(){
        // A full replace: the table is cleared, then the whole list is written back. This needs
        // timerArray to be non-null.
        MySQLiteHelper.getInstance(this).clearTimers();
        MySQLiteHelper.getInstance(this).addTimers(timerArray);
    }

    public void changeData(){
        // Writes a data item at "/count" with count 0.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(COUNT_PATH);
        final PutDataMapRequest finalPutDataMapRequest = putDataMapRequest;
        {
            // Save your data using the putDataMapRequest.getDataMap()
            finalPutDataMapRequest.getDataMap().putInt(COUNT_KEY, 0);
        }
        PutDataRequest request = finalPutDataMapRequest.asPutDataRequest();
        // The request is built first but dropped if the Wearable client isn't connected yet.
        if(!mGoogleApiClient.isConnected())
            return;

        Wearable.DataApi.putDataItem(mGoogleApiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        dataItemResult.getStatus().isSuccess();
                    }
                });
    }

    private Collection<String> getNodes() {
        HashSet<String> results = new HashSet<>();

        NodeApi.GetConnectedNodesResult nodes =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }

        return results;
    }

    @Override
    public void addHoursSuccess() {
        sendRefreshMessage();
    }

    @Override
    public void addHoursFailure() {
        sendRefreshMessage();
    }

    @Override
    public Context getContext() {
        return this;
    }

    private class StartWearableActivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            Collection<String> nodes = getNodes();
            for (String node : nodes) {
                sendStartActivityMessage(node);
            }
            return null;
        }
    }

    private void sendStartActivityMessage(String node) {
        // Sends an empty payload on "/start-activity"; HoursListenerService handles that path by
        // opening SplashActivity.
        Wearable.MessageApi.sendMessage(
                mGoogleApiClient, node, START_ACTIVITY_PATH, new byte[0]).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        sendMessageResult.getStatus().isSuccess();
                    }
                }
        );
    }

}
