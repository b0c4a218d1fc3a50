/*
 * Picks the first screen from the stored session, starts it and closes itself.
 */
package com.belrodor.android.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belrodor.android.common.application.GekkoApplication;

/**
 * The launcher: a stored session opens the dashboard (the running one, when there is one),
 * otherwise the login screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("gekko", MODE_PRIVATE);
        Intent intent;
        // Both userId and access_token must be non-empty; if either is missing, the login screen
        // opens.
        if (!prefs.getString("userId", "").isEmpty() && !prefs.getString("access_token", "").isEmpty()) {
            intent = new Intent(this, DashboardActivity.class);
            // When a dashboard is already running, CLEAR_TOP with SINGLE_TOP reuses it and drops
            // any activities above it, instead of creating a second one.
            if (GekkoApplication.isDashboardRunning)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // finish keeps the splash screen out of the back stack.
        finish();
    }
}
