/*
 * Handles push-service callbacks. A new token is stored in the "gekko" preferences and, if the
 * user is logged in, posted through sendToken, which other code can also call with any context.
 * Each message becomes a high-priority notification that opens SplashActivity when tapped.
 */
package com.belrodor.android.common.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belrodor.android.R;
import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.activities.SplashActivity;
import com.belrodor.android.common.models.FCMDevice;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Turns each incoming push message into a local notification on the "gekkonotify" channel, and
 * tells the server this device's push token, kept in the preferences for the next login too.
 */
public class FCMService extends FirebaseMessagingService {
    public FCMService() {
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        // Written before sendToken runs, because sendToken reads the token back from these
        // preferences instead of taking it as an argument; commit() writes synchronously.
        prefs.edit().putString("fcm_token", token).commit();
        // When not logged in nothing is sent here, and the stored token waits for a later
        // sendToken call.
        if (prefs.getBoolean("isLoggedIn", false)) sendToken(this);
    }

    /**
     * Sends the kept token as this device's FCMDevice; the server keeps one per device id.
     */
    public static void sendToken(Context context) {
        FCMDevice device = new FCMDevice();
        // With no stored token the default is an empty string, and that is what gets sent.
        device.registrationId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("fcm_token", "");
        // The request is asynchronous; the response is ignored on success and only logged on
        // failure, with no retry.
        CustomRestAdapter.createAdapter(ApiCalls.class, context, false, true).refreshGCMDevice(device, new Callback<FCMDevice>() {
            @Override
            public void success(FCMDevice fcmDevice, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("FCMService", "Could not send the push token", error);
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage s) {
        super.onMessageReceived(s);

        // The notification text is the notification body, or the "message" data entry of a
        // message that has no notification part.
        Log.d("msg", "onMessageReceived: " + s.getData().get("message"));

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this intent be fired only once, and every message uses the same
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The "service" channel id given here is replaced by setChannelId below. setOngoing(true)
        // keeps the notification from being swiped away, while setAutoCancel removes it once
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"service")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(s.getNotification() != null ? s.getNotification().getBody() : s.getData().get("message"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setChannelId("gekkonotify");


        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel whose id already exists leaves
        // that channel in place, so repeating this for each message adds no duplicates.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("gekkonotify",
                    "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }


        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        manager.notify(0, builder.build());
    }
}
