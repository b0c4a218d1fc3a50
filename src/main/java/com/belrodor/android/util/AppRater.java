package com.belrodor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belrodor.android.R;

/**
 * Asks the user to rate the app once they have used it for a while. "launch_count" in the "gekko"
 * preferences counts the hours, costs, invoices and trips saved.
 */
public class AppRater {

    // Saves before the user is asked
    private static final long LAUNCHES_UNTIL_PROMPT = 10;

    public static void incrementLaunchCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        prefs.edit().putLong("launch_count", prefs.getLong("launch_count", 0) + 1).apply();
    }

    /**
     * Past the count, asks for a rating unless the user has rated or declined. "Not now" starts the
     * count again.
     */
    public static void checkForRating(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rater_dont_show_again", false) || prefs.getLong("launch_count", 0) < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rater_dont_show_again", true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                            } catch (ActivityNotFoundException noBrowser) {
                                // No installed app handles the store page either
                            }
                        }
                    }
                })
                .setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong("launch_count", 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_app_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rater_dont_show_again", true).apply();
                    }
                })
                .show();
    }
}
