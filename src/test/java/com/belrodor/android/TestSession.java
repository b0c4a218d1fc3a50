package com.belrodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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

    /** Calls the server as the logged-in user does from elsewhere (e.g. the web app); returns its answer. */
    public JsonElement api(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.kServerAddress + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + RuntimeEnvironment.getApplication()
                .getSharedPreferences("gekko", 0).getString("access_token", ""));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Builds and shows the activity an intent names (e.g. the one an activity has just started). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A finger's tap in the middle of the view, for views that take touches rather than clicks (the swipe headers). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** Where the BrowserActivity started last lands: the server takes the token in its address and sends it on. */
    public static String browserLandsOn() throws IOException {
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        URL url = new URL(browser.getStringExtra("url"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location") + "#" + url.getRef();
    }

    public void stop() {
        server.stop();
        MySQLiteHelper.resetDB();
        // The FileProvider keeps its roots for the process, and each test has other folders
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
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
