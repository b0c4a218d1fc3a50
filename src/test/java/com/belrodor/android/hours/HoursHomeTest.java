package com.belrodor.android.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.services.HoursService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The hours home against the server stand-in: a customer "Acme" with project "Website" and a
 * customer "Blue" with project "Logo"; HoursService is the real service, handed to the screens'
 * bindService as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class HoursHomeTest {
    TestSession session;
    HoursService service;
    String customer, project;

    @Before
    public void setUp() throws IOException {
        session = new TestSession();
        customer = insert("customers", "owner_company", session.companyId, "name", "Acme", "email", "a@acme.example");
        project = insert("projects", "customerId", customer, "name", "Website", "lastUsed", utc(today(12)));
        String blue = insert("customers", "owner_company", session.companyId, "name", "Blue", "email", "b@blue.example");
        insert("projects", "customerId", blue, "name", "Logo", "lastUsed", utc(today(12)));
        session.login();
        // Frames (layout, the pulsing cards) run only when a test lets time pass.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(HoursService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HoursService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /** Stores a record on the stand-in; returns its id. */
    String insert(String table, Object... fields) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Number) o.addProperty((String) fields[i], (Number) fields[i + 1]);
            else if (fields[i + 1] instanceof Boolean) o.addProperty((String) fields[i], (Boolean) fields[i + 1]);
            else o.addProperty((String) fields[i], (String) fields[i + 1]);
        }
        return session.server.insert(table, o).get("id").getAsString();
    }

    /** An hour of the company on the stand-in. */
    void serverHour(Calendar start, double amount, String projectId, boolean invoiced) {
        insert("hours", "company_profile", session.companyId, "project", projectId, "amount", amount,
                "date", utc(start).replace("Z", ""), "is_invoiced", invoiced, "created_by", session.userId);
    }

    static Calendar today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String utc(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    JsonArray serverHours() {
        return session.server.list("hours", session.companyId);
    }

    /** Opens the home and waits for the service and the day's hours. */
    HoursHomeActivity home() {
        HoursHomeActivity home = Robolectric.buildActivity(HoursHomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** Lets replies, layout and the panels' slides run. */
    static void settle() {
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper, frames included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The timeline card of the hour with this description. */
    static View card(View view, String description) {
        if (view.getTag() instanceof Hour && ((Hour) view.getTag()).description.equals(description)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the add/edit panel and taps its save button. */
    static void save(HoursHomeActivity home, String description) {
        View panel = home.findViewById(R.id.add_edit_view);
        ((EditText) panel.findViewById(R.id.hour_description_text)).setText(description);
        panel.findViewById(R.id.hour_add_button).performClick();
    }

    @Test
    public void addHourFromPanel() {
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_add).performClick();
        home.onContactProjectSelected(customer, project, false);
        save(home, "Design");
        waitFor(() -> serverHours().size() == 1 && MySQLiteHelper.getInstance(home).getNumberPendingHours() == 0);
        settle();
        JsonObject hour = serverHours().get(0).getAsJsonObject();
        assertEquals(1.0, hour.get("amount").getAsDouble(), 0);
        assertEquals(project, hour.get("project").getAsString());
        assertEquals("Design", hour.get("description").getAsString());
        assertEquals("1:00", text(home, R.id.total_hours));
    }

    @Test
    public void editHour() {
        serverHour(today(10), 2, project, false);
        HoursHomeActivity home = home();
        card(home.findViewById(R.id.timeline), "").performClick();
        save(home, "Meeting");
        waitFor(() -> serverHours().get(0).getAsJsonObject().get("description").getAsString().equals("Meeting"));
        assertEquals(2.0, serverHours().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
    }

    @Test
    public void deleteHour() {
        serverHour(today(10), 2, project, false);
        HoursHomeActivity home = home();
        assertEquals("2:00", text(home, R.id.total_hours));
        card(home.findViewById(R.id.timeline), "").performClick();
        home.findViewById(R.id.hour_delete).performClick();
        waitFor(() -> serverHours().size() == 0);
        settle();
        assertEquals("0:00", text(home, R.id.total_hours));
    }

    @Test
    public void failedUploadSentAgain() {
        HoursHomeActivity home = home();
        String address = Constants.kServerAddress;
        Constants.kServerAddress = "http://127.0.0.1:1/";
        home.findViewById(R.id.menu_item_add).performClick();
        save(home, "Offline");
        waitFor(() -> MySQLiteHelper.getInstance(home).getAllPendingHours().get(0).status == 4);
        Constants.kServerAddress = address;
        settle();
        // The failed hour is opened from the timeline and saved again.
        card(home.findViewById(R.id.timeline), "Offline").performClick();
        save(home, "Offline");
        waitFor(() -> serverHours().size() == 1 && MySQLiteHelper.getInstance(home).getNumberPendingHours() == 0);
        assertTrue(serverHours().get(0).getAsJsonObject().get("project").isJsonNull());
    }
}
