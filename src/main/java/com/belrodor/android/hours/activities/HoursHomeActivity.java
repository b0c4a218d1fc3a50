package com.belrodor.android.hours.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * The hours module's home screen.
 */
public class HoursHomeActivity extends FragmentActivity {
}
