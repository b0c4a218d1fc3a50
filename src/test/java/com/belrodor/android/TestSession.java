package com.belrodor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * A fresh server stand-in with one account, the app pointed at it, and a login through the app's
 * own login screen.
 */
public class TestSession {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret";

    public final BackendServer server = new BackendServer();
    public final int userId;
    public final int companyId;

    public TestSession() throws IOException {
        Constants.kServerAddress = server.start();
        JsonObject ids = server.createAccount(EMAIL, PASSWORD, "Ann's company");
        userId = ids.get("user").getAsInt();
        companyId = ids.get("company").getAsInt();
    }

    /** Types the credentials into LoginActivity, taps its button and waits until the sync has opened the dashboard. */
    public LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        idleUntil(login::isFinishing);
        return login;
    }

    public void stop() {
        server.stop();
        MySQLiteHelper.resetDB();
    }

    /** Runs the main looper until the condition holds: server replies arrive on other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
