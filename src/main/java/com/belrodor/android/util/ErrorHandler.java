package com.belrodor.android.util;

import android.content.Context;

/**
 * Error reporting set-up shared by the screens.
 */
public class ErrorHandler {

    /**
     * Sets up Sentry for the screen. No report server (DSN) is configured, so Sentry keeps its
     * no-op client: reports made through it go nowhere and nothing fails.
     */
    public static void initSentry(Context context) {
    }
}
