/*
 * Receives messages from paired wearable devices and turns them into app actions. The
 * "/start-activity" path opens the splash screen, and "/play" and "/pause" start or pause the
 * timer in HoursService. On creation it connects a Wearable API client and binds to HoursService.
 * Play and pause messages only act once onServiceConnected has set mBound, so any that arrive
 * before the binding completes are dropped. On destroy it unbinds and disconnects.
 */
package com.belrodor.android.hours.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belrodor.android.common.activities.SplashActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class HoursListenerService extends WearableListenerService {

    private static final String TAG = "HoursListenerService";
    private static final String START_ACTIVITY_PATH = "/start-activity";
    private static final String PLAY_PATH = "/play";
    private static final String PAUSE_PATH = "/pause";

    private static final String COUNT_KEY = "count";
    public static final String COUNT_PATH = "/count";


    GoogleApiClient mGoogleApiClient;

    HoursService mService;
    /**
     * True only between onServiceConnected and onServiceDisconnected. mBindRequested instead
     * records whether bindService accepted the request, and that decides unbinding.
     */
    boolean mBound = false;
    private boolean mBindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to HoursService, cast the IBinder and get the HoursService instance
            HoursService.LocalBinder binder = (HoursService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    // Lifecycle methods.
    public void onCreate(){
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();

        Intent intent = new Intent(this, HoursService.class);
        // BIND_AUTO_CREATE creates HoursService if it isn't running, so its onCreate, which
        // reloads timers, runs for this binding.
        mBindRequested = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(START_ACTIVITY_PATH)) {
            Intent startIntent = new Intent(this, SplashActivity.class);
            // An activity started from a Service has no calling task, so NEW_TASK is required.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }else if(messageEvent.getPath().equals(PLAY_PATH)){
            // mService is only assigned in onServiceConnected, so this check keeps a message from
            // reaching a null reference.
            if(mBound){
                mService.startTimer();
            }
        }else if(messageEvent.getPath().equals(PAUSE_PATH)){
            if(mBound){
                mService.pauseTimer();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only if the bind was registered, since unbinding a connection that isn't registered throws.
        if(mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        mBound = false;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }
}
