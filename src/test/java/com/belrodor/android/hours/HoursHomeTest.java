/*
 * Drives the hours screens under Robolectric against session.server, then checks the records the
 * server holds, the local pending queue and the text the views show. setUp creates two customers
 * and their projects on the server before session.login(), and registers the binder of one real
 * HoursService, so that every bindService from the screens reaches the instance the tests read
 * timers from. Each test opens a screen and clicks views directly, then uses waitFor to run the
 * main looper until a reply or a background upload is visible; settle runs it a fixed while longer
 * for layout and slides. Hours seeded with serverHour carry no description, so their timeline
 * cards are found by the empty text.
 */
package com.belrodor.android.hours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.SplashActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.activities.HoursActivity;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursListenerService;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.ui.CircleView;
import com.google.android.gms.wearable.MessageEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The hours home against the server stand-in: a customer "Acme" with project "Website" (at 120 an
 * hour) and a customer "Blue" with project "Logo" (no rate); HoursService is the real service, handed to the screens'
 * bindService as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class HoursHomeTest {
    /**
     * customer, project and logo hold the server ids that insert returned; logo is the project of
     * customer "Blue".
     */
    TestSession session;
    HoursService service;
    String customer, project, logo;

    @Before
    public void setUp() throws IOException {
        session = new TestSession();
        customer = insert("customers", "owner_company", session.companyId, "name", "Acme", "email", "a@acme.example");
        // lastUsed is today at noon sent as UTC text; hourlyRate goes as a number, while Logo gets
        // none.
        project = insert("projects", "customerId", customer, "name", "Website", "lastUsed", utc(today(12)), "hourlyRate", 120);
        String blue = insert("customers", "owner_company", session.companyId, "name", "Blue", "email", "b@blue.example");
        logo = insert("projects", "customerId", blue, "name", "Logo", "lastUsed", utc(today(12)));
        session.login();
        // Frames (layout, the pulsing cards) run only when a test lets time pass.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by the test and its binder registered for the HoursService
        // component, so the activities' bindService connects to this same instance and getTimer()
        // here sees the timer they start.
        service = Robolectric.buildService(HoursService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HoursService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /** Stores a record on the stand-in; returns its id. */
    String insert(String table, Object... fields) {
        // fields alternate name and value; Numbers and Booleans keep their JSON type and any other
        // value is cast to String, so a null value becomes JSON null, which serverHour relies on
        // for an hour without a project.
        JsonObject o = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Number) o.addProperty((String) fields[i], (Number) fields[i + 1]);
            else if (fields[i + 1] instanceof Boolean) o.addProperty((String) fields[i], (Boolean) fields[i + 1]);
            else o.addProperty((String) fields[i], (String) fields[i + 1]);
        }
        // The stored record comes back from the server, and its "id" is read as text.
        return session.server.insert(table, o).get("id").getAsString();
    }

    /** An hour of the company on the stand-in. */
    void serverHour(Calendar start, double amount, String projectId, boolean invoiced) {
        // The date is the local time rendered in UTC with the trailing Z removed, so 09:00 local
        // in a UTC+1 zone is sent as 08:00:00; no description is sent.
        insert("hours", "company_profile", session.companyId, "project", projectId, "amount", amount,
                "date", utc(start).replace("Z", ""), "is_invoiced", invoiced, "created_by", session.userId);
    }

    static Calendar today(int hour) {
        // Today's date at the given local hour, with minutes, seconds and milliseconds zeroed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String utc(Calendar c) {
        // The Z is literal text, not a zone pattern; the UTC zone set below is what makes it true.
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
        // A condition that already holds makes waitFor run one 50 ms step; the extra 500 ms covers
        // the slides and any work posted with a delay.
        waitFor(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper, frames included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each step advances the looper's clock by 50 ms,
        // so a condition that waits on a reply from another thread gets up to ten real seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // The 10 ms real sleep gives background threads time between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The timeline card of the hour with this description. */
    static View card(View view, String description) {
        // Depth-first search of the view tree for a view tagged with an Hour of that description;
        // returns the first match or null.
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
        // Adding and editing use the same panel, so save() serves both flows.
        View panel = home.findViewById(R.id.add_edit_view);
        ((EditText) panel.findViewById(R.id.hour_description_text)).setText(description);
        panel.findViewById(R.id.hour_add_button).performClick();
    }

    @Test
    public void addHourFromPanel() {
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_add).performClick();
        // Calls the activity's project pick callback directly instead of going through the picker.
        home.onContactProjectSelected(customer, project, false);
        save(home, "Design");
        // Waits until the upload has arrived and the local pending queue is empty; no times are
        // entered, so the 1.0 amount and the "1:00" total come from the panel's starting duration.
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
        // Two hours on Website at 10:00 today.
        serverHour(today(10), 2, project, false);
        HoursHomeActivity home = home();
        waitFor(() -> card(home.findViewById(R.id.timeline), "") != null);
        card(home.findViewById(R.id.timeline), "").performClick();
        save(home, "Meeting");
        waitFor(() -> serverHours().get(0).getAsJsonObject().get("description").getAsString().equals("Meeting"));
        // Only the description was changed, so the amount must stay 2.0.
        assertEquals(2.0, serverHours().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
    }

    @Test
    public void deleteHour() {
        serverHour(today(10), 2, project, false);
        HoursHomeActivity home = home();
        waitFor(() -> text(home, R.id.total_hours).equals("2:00"));
        card(home.findViewById(R.id.timeline), "").performClick();
        // Deleting from the open panel removes the hour on the server and brings the day total
        // back to zero.
        home.findViewById(R.id.hour_delete).performClick();
        waitFor(() -> text(home, R.id.total_hours).equals("0:00"));
        assertEquals(0, serverHours().size());
    }

    @Test
    public void failedUploadSentAgain() {
        HoursHomeActivity home = home();
        String address = Constants.kServerAddress;
        // kServerAddress is static; pointing it at port 1 on loopback makes the upload fail, and
        // it is set back before the retry so the second save reaches session.server.
        Constants.kServerAddress = "http://127.0.0.1:1/";
        home.findViewById(R.id.menu_item_add).performClick();
        save(home, "Offline");
        // Waits until the queued hour's status is 4 before going on.
        waitFor(() -> MySQLiteHelper.getInstance(home).getAllPendingHours().get(0).status == 4);
        Constants.kServerAddress = address;
        settle();
        // The failed hour is opened from the timeline and saved again.
        card(home.findViewById(R.id.timeline), "Offline").performClick();
        save(home, "Offline");
        waitFor(() -> serverHours().size() == 1 && MySQLiteHelper.getInstance(home).getNumberPendingHours() == 0);
        // No project was chosen in this test, so the stored hour's project is JSON null.
        assertTrue(serverHours().get(0).getAsJsonObject().get("project").isJsonNull());
    }

    /** The play button of the first project of a customer in the customers list. */
    static View playButton(HoursHomeActivity home, String customerName) {
        ExpandableListView list = home.findViewById(R.id.projects_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // getChildView is called with no view to reuse, so this is a fresh row built by the
        // adapter rather than one shown in the list; the test clicks its play button directly.
        return adapter.getChildView(group(list, customerName), 0, false, null, list).findViewById(R.id.project_play_button);
    }

    static int group(ExpandableListView list, String customerName) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            if (((Customer) list.getExpandableListAdapter().getGroup(g)).name.equals(customerName)) return g;
        // Fails the test with the customer name when no group matches.
        throw new AssertionError(customerName);
    }

    double amount(int i) {
        return serverHours().get(i).getAsJsonObject().get("amount").getAsDouble();
    }

    @Test
    public void timerStartStop() {
        HoursHomeActivity home = home();
        playButton(home, "Acme").performClick();
        // Tapping play on Acme's first project starts the service timer for Website.
        Timer timer = service.getTimer();
        assertEquals(project, timer.projectId);
        // An hour and a half passes.
        timer.setStartTime(new Date(System.currentTimeMillis() - 5400 * 1000L));
        settle();
        home.findViewById(R.id.timer_view).findViewById(R.id.timeline_hour_edit_add_button).performClick();
        waitFor(() -> serverHours().size() == 1);
        assertEquals(1.5, amount(0), 0);
        // Stopping also removes the timer from the service.
        assertTrue(service.getTimers().isEmpty());
    }

    @Test
    public void panelSwitchesBetweenHourAndTimer() {
        HoursHomeActivity home = home();
        playButton(home, "Acme").performClick();
        settle();
        View panel = home.findViewById(R.id.add_edit_view);
        home.findViewById(R.id.menu_item_add).performClick();
        // With a timer running, tapping the timer view opens the panel for the timer, which shows
        // the seconds header; tapping add again switches it to an hour with an end time.
        home.findViewById(R.id.timer_view).findViewById(R.id.timer_main_container).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.seconds_header).getVisibility());
        home.findViewById(R.id.menu_item_add).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.hour_end_time).getVisibility());
    }

    @Test
    public void shortTimerSavesOneMinute() {
        HoursHomeActivity home = home();
        playButton(home, "Acme").performClick();
        // The second tap stops the timer almost at once; the dialog it opens is answered with its
        // negative button, and the saved amount is one minute, 1/60 of an hour rounded to 0.02.
        playButton(home, "Acme").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> serverHours().size() == 1);
        assertEquals(0.02, amount(0), 0);
    }

    @Test
    public void alarmNotificationOpensHome() {
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_timer).performClick();
        settle();
        home.findViewById(R.id.timer_view).findViewById(R.id.timer_main_container).performClick();
        // The timer menu, the timer view and then the alarm container are tapped in turn to set
        // the alarm.
        home.findViewById(R.id.alarm_timer_container).performClick();
        // Sixteen minutes pass: the 15 minute alarm is due at the next tick.
        service.getTimer().setStartTime(new Date(System.currentTimeMillis() - 16 * 60 * 1000L));
        // Two seconds of looper time let the timer tick and post notification 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(HoursHomeActivity.class.getName(), intent.getComponent().getClassName());
        HoursHomeActivity opened = Robolectric.buildActivity(HoursHomeActivity.class, intent).setup().get();
        // The notification's intent opens the home with the extra "ID" set to 0.
        assertEquals(0, opened.getIntent().getIntExtra("ID", -1));
    }

    /** The ring of a day of the month the calendar shows: invoiced, not invoiced, unassigned. */
    static float[] ring(HoursHomeActivity home, int day) {
        GridView grid = home.findViewById(R.id.calendar_gridview);
        View circle = grid.getAdapter().getView(cell(grid, day), null, grid).findViewById(R.id.circle);
        try {
            // parts is private in CircleView, so it is read by reflection.
            Field parts = CircleView.class.getDeclaredField("parts");
            parts.setAccessible(true);
            return (float[]) parts.get(circle);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The grid position of a day of the month the calendar shows. */
    static int cell(GridView grid, int day) {
        ListAdapter adapter = grid.getAdapter();
        // The adapter's last item is the Calendar of the shown month's last day, so position =
        // count - lastDay + day - 1; with 35 cells and a 31 day month, day 1 is cell 4 and day 10
        // is cell 13.
        Calendar month = (Calendar) adapter.getItem(adapter.getCount() - 1);
        return adapter.getCount() - month.get(Calendar.DAY_OF_MONTH) + day - 1;
    }

    /** Taps "Filters" in the top bar. */
    static void filters(HoursHomeActivity home) {
        ((View) home.findViewById(R.id.filters_icon_status).getParent()).performClick();
        settle();
    }

    @Test
    public void addUserOpensTheInvitePage() throws IOException {
        HoursHomeActivity home = home();
        // Earlier launches are cleared so only what the spinner opens is seen; the last entry of
        // the user spinner is the one that leads to the invite page.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        filters(home);
        Spinner users = home.findViewById(R.id.user_spinner);
        users.setSelection(users.getCount() - 1);
        settle();
        assertEquals(session.server.baseUrl() + "accounts/users/#/invite/", TestSession.browserLandsOn());
    }

    @Test
    public void dayAndMonthNavigation() {
        serverHour(today(12), 4, project, false);
        Calendar next = today(12);
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.DAY_OF_MONTH, 10);
        // Next month's hour is invoiced and falls on the 10th, so it shows only after month_right.
        serverHour(next, 8, project, true);
        HoursHomeActivity home = home();
        waitFor(() -> text(home, R.id.total_hours).equals("4:00"));
        Calendar tomorrow = today(0);
        tomorrow.add(Calendar.DATE, 1);
        home.findViewById(R.id.button_next_day).performClick();
        // The header shows the day with two digits, for example "06".
        assertEquals(String.format("%02d", tomorrow.get(Calendar.DAY_OF_MONTH)), text(home, R.id.calendar_header_day));
        assertEquals("0:00", text(home, R.id.total_hours));
        home.findViewById(R.id.button_previous_day).performClick();
        assertEquals("4:00", text(home, R.id.total_hours));

        filters(home);
        View calendar = home.findViewById(R.id.custom_calendar_picker);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // With the filters open the calendar picker is visible and the content views start below
        // its bottom edge.
        assertTrue(home.findViewById(R.id.content_views).getY() >= calendar.getBottom());
        int today = today(0).get(Calendar.DAY_OF_MONTH);
        waitFor(() -> ring(home, today).length == 3 && ring(home, today)[1] > 0);
        // Today's 4 uninvoiced hours fill the middle part to 0.5, and next month's 8 invoiced
        // hours fill the first part to 1.
        assertArrayEquals(new float[]{0, 0.5f, 0}, ring(home, today), 0.001f);
        home.findViewById(R.id.month_right).performClick();
        waitFor(() -> ring(home, 10)[0] > 0);
        assertArrayEquals(new float[]{1, 0, 0}, ring(home, 10), 0.001f);
        // Only the year is checked, which also holds when the next month falls in the next year.
        assertTrue(text(home, R.id.calendar_month).endsWith(" " + next.get(Calendar.YEAR)));
        GridView grid = home.findViewById(R.id.calendar_gridview);
        // Clicking the 10th's cell selects that day, whose header and total then show the invoiced
        // hour.
        grid.performItemClick(null, cell(grid, 10), 0);
        assertEquals("10", text(home, R.id.calendar_header_day));
        waitFor(() -> text(home, R.id.total_hours).equals("8:00"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void shortMonthNames() {
        Calendar january = today(0);
        january.set(Calendar.MONTH, Calendar.JANUARY);
        // selected_date is stored before the home opens, so the home starts in January of this
        // year; with the "ja" qualifier the short month name is "1月".
        RuntimeEnvironment.getApplication().getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putLong("selected_date", january.getTimeInMillis()).commit();
        HoursHomeActivity home = home();
        assertEquals("1月", text(home, R.id.calendar_header_month));
        assertEquals("1月 " + january.get(Calendar.YEAR), text(home, R.id.calendar_month));
    }

    @Test
    public void userAndStatusFilters() {
        serverHour(today(9), 2, project, true);
        serverHour(today(11), 1, project, false);
        // This hour has no is_invoiced and a created_by 100 above the session user, so it belongs
        // to another user.
        insert("hours", "company_profile", session.companyId, "project", project, "amount", 1,
                "date", utc(today(13)).replace("Z", ""), "created_by", session.userId + 100);
        HoursHomeActivity home = home();
        waitFor(() -> text(home, R.id.total_hours).equals("4:00"));
        filters(home);
        ((Spinner) home.findViewById(R.id.status_spinner)).setSelection(1);
        settle();
        // Status entry 1 leaves only the invoiced 2 hour record.
        assertEquals("2:00", text(home, R.id.total_hours));
        ((Spinner) home.findViewById(R.id.status_spinner)).setSelection(0);
        ((Spinner) home.findViewById(R.id.user_spinner)).setSelection(1);
        settle();
        // User entry 1 keeps the session user's 2 and 1 hours and drops the other user's hour,
        // giving 3:00.
        assertEquals("3:00", text(home, R.id.total_hours));
    }

    @Test
    public void activeProjectWithoutRateShowsNoOtherRowsAmount() {
        serverHour(today(9), 2, project, false);
        serverHour(today(12), 1.5, logo, false);
        HoursHomeActivity home = home();
        waitFor(() -> text(home, R.id.total_hours).equals("3:30"));
        ListView active = home.findViewById(R.id.active_projects_list);
        // The list reuses the row of "Website" for "Logo"
        View row = active.getAdapter().getView(0, null, active);
        // Website's 2 hours at 120 an hour make 240.00.
        assertEquals(home.getString(R.string.currency) + "240.00", ((TextView) row.findViewById(R.id.child_totalmoney)).getText().toString());
        // Passing the Website row as the view to reuse makes the adapter refill it for Logo, whose
        // missing rate must clear the amount text rather than leave 240.00.
        active.getAdapter().getView(1, row, active);
        assertEquals("1:30 | ", ((TextView) row.findViewById(R.id.child_totalhours)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.child_totalmoney)).getText().toString());
    }

    @Test
    public void minutesRoundedUpToAnHourCarryIntoTheHour() {
        // 0.9999 h is 3599 s, 59.98 minutes, which round to a whole hour.
        serverHour(today(10), 0.9999, project, false);
        // This hour has no project, so it is counted in the unassigned header.
        serverHour(today(14), 0.9999, null, false);
        HoursHomeActivity home = home();
        waitFor(() -> text(home, R.id.total_hours).equals("1:00"));
        assertEquals(home.getString(R.string.calendar_provider_unassigned_header) + " 1:00", text(home, R.id.header_unassigned_hours));
        assertEquals("1:00", ((TextView) card(home.findViewById(R.id.timeline), "").findViewById(R.id.hours)).getText().toString());
        ListView active = home.findViewById(R.id.active_projects_list);
        assertEquals("1:00 | ", ((TextView) active.getAdapter().getView(0, null, active).findViewById(R.id.child_totalhours)).getText().toString());
        ExpandableListView list = home.findViewById(R.id.projects_list);
        int g = group(list, "Acme");
        assertEquals("1:00 | ", ((TextView) list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.group_totalhours)).getText().toString());
        assertEquals("1:00 | ", ((TextView) list.getExpandableListAdapter().getChildView(g, 0, false, null, list).findViewById(R.id.child_totalhours)).getText().toString());
        card(home.findViewById(R.id.timeline), "").performClick();
        // The panel's hours and minutes fields show the carried value too, 01 and 00.
        assertEquals("01", text(home, R.id.hours_field));
        assertEquals("00", text(home, R.id.minutes_field));
    }

    @Test
    public void timerActionBeforeTheServiceConnects() {
        Application app = RuntimeEnvironment.getApplication();
        // The component is made unbindable, so the screens never get the service connection;
        // tapping the timer menu on both screens must not start a timer.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, HoursService.class));
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_timer).performClick();
        Intent intent = new Intent(app, HoursActivity.class);
        // HoursActivity gets the project object read from the local database as its "project"
        // extra.
        intent.putExtra("project", MySQLiteHelper.getInstance(app).getProjectForProjectId(project));
        HoursActivity day = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
        day.findViewById(R.id.menu_item_timer).performClick();
        assertTrue(service.getTimers().isEmpty());
    }

    @Test
    public void favouriteProject() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HoursActivity.class);
        intent.putExtra("project", MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getProjectForProjectId(project));
        HoursActivity day = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
        settle();
        day.findViewById(R.id.project_favourite).performClick();
        // The toast confirms the favourite, and the server's project record then has isFavourite
        // true.
        waitFor(() -> day.getString(R.string.project_add_favorites).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(session.server.get("projects", Integer.parseInt(project)).get("isFavourite").getAsBoolean());
    }

    @Test
    public void projectDayScreen() {
        serverHour(today(10), 2, project, false);
        HoursHomeActivity home = home();
        ExpandableListView list = home.findViewById(R.id.projects_list);
        int g = group(list, "Acme");
        list.expandGroup(g);
        // Clicking the project row of the expanded Acme group starts HoursActivity; that intent is
        // used to build the day screen.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        HoursActivity day = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
        waitFor(() -> card(day.findViewById(R.id.timeline), "") != null);
        assertEquals("Website", text(day, R.id.project_hour_text));
        assertEquals("Acme", text(day, R.id.customer_hour_text));
        assertEquals("2:00", text(day, R.id.total_hours));
        assertTrue(card(day.findViewById(R.id.timeline), "") != null);
    }

    @Test
    public void searchCustomers() {
        HoursHomeActivity home = home();
        ExpandableListAdapter adapter = ((ExpandableListView) home.findViewById(R.id.projects_list)).getExpandableListAdapter();
        ((EditText) home.findViewById(R.id.search_field)).setText("acm");
        // "acm" finds "Acme", so the search ignores case.
        waitFor(() -> adapter.getGroupCount() == 1);
        assertEquals("Acme", ((Customer) adapter.getGroup(0)).name);
        // Customers are found by their projects' names too.
        ((EditText) home.findViewById(R.id.search_field)).setText("logo");
        waitFor(() -> adapter.getGroupCount() == 1 && ((Customer) adapter.getGroup(0)).name.equals("Blue"));
    }

    @Test
    public void watchMessages() {
        HoursListenerService watch = Robolectric.buildService(HoursListenerService.class).create().get();
        settle();
        // Messages go to the listener service directly: "/start-activity" launches the splash
        // screen, while "/play" and "/pause" start and pause the timer of the bound service.
        watch.onMessageReceived(message("/start-activity"));
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        watch.onMessageReceived(message("/play"));
        assertTrue(service.getTimer().isRunning);
        watch.onMessageReceived(message("/pause"));
        assertFalse(service.getTimer().isRunning);
    }

    static MessageEvent message(String path) {
        // Only the path varies; the event carries empty data, request id 1 and node "watch".
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    /**
     * The device's calendar: one calendar "Work" with two events today, 10:00-11:00 and
     * 14:00-15:30, answered for the instances range asked.
     */
    public static class DeviceCalendar extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query on /calendars gets one calendar row with five values; any other URI is
            // answered as an instances query.
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[]{"1", "Work", TestSession.EMAIL, TestSession.EMAIL, null});
            } else {
                // In an instances URI the third and fourth path segments are the begin and end of
                // the range in milliseconds.
                long from = Long.parseLong(uri.getPathSegments().get(2)), to = Long.parseLong(uri.getPathSegments().get(3));
                // Each event is id, start in minutes after local midnight and length in minutes:
                // 100 at 10:00 for 60, 101 at 14:00 for 90.
                for (long[] event : new long[][]{{100, 10 * 60, 60}, {101, 14 * 60, 90}}) {
                    long begin = today(0).getTimeInMillis() + event[1] * 60000;
                    // Only events starting inside the range are returned, as id, title, begin and
                    // end.
                    if (begin >= from && begin <= to)
                        cursor.addRow(new Object[]{event[0], "Event " + event[0], begin, begin + event[2] * 60000});
                }
            }
            return cursor;
        }

        /**
         * The provider only answers queries; insert, delete and update change nothing.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void disconnectedCalendarIsDrawnOff() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The company is made premium and the session logs in again, with frames running during
        // that login.
        session.server.setPremium(session.companyId, true);
        ShadowChoreographer.setPaused(false);
        session.login();
        ShadowChoreographer.setPaused(true);
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_calendar).performClick();
        settle();
        View dialog = home.getFragmentManager().findFragmentByTag("Calendar Provider Dialog").getView();
        ListView calendars = dialog.findViewById(R.id.listview_calendars);
        // Switching the calendar on opens an alert, answered with the negative button, and then a
        // date picker whose confirm sets the start of the import; action_button then connects the
        // calendar.
        calendars.getAdapter().getView(0, null, calendars).findViewById(R.id.child_connect_calendar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        dialog.findViewById(R.id.action_button).performClick();
        settle();

        dialog.findViewById(R.id.manage_calendars).performClick();
        calendars.getAdapter().getView(0, null, calendars).findViewById(R.id.child_connect_calendar).performClick();
        // Switching it off under manage_calendars and confirming with the positive button
        // disconnects it: no calendar is left stored and the switch shows off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(MySQLiteHelper.getInstance(home).getCalendars(String.valueOf(session.companyId)));
        assertFalse(((Switch) calendars.getAdapter().getView(0, null, calendars).findViewById(R.id.child_connect_calendar)).isChecked());
    }

    @Test
    public void calendarImport() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        HoursHomeActivity home = home();
        home.findViewById(R.id.menu_item_calendar).performClick();
        settle();
        View dialog = home.getFragmentManager().findFragmentByTag("Calendar Provider Dialog").getView();
        // Switch the device calendar on and pick today as the start of its import.
        ListView calendars = dialog.findViewById(R.id.listview_calendars);
        calendars.getAdapter().getView(0, null, calendars).findViewById(R.id.child_connect_calendar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String company = String.valueOf(session.companyId);

        dialog.findViewById(R.id.action_button).performClick();
        // Without premium the action button shows the premium dialog and stores no calendar.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicPremiumDialog);
        assertNull(MySQLiteHelper.getInstance(home).getCalendars(company));

        session.server.setPremium(session.companyId, true);
        ShadowChoreographer.setPaused(false);
        settle();
        session.login();
        ShadowChoreographer.setPaused(true);
        // After premium and a new login, the first tap stores the calendar and the second imports
        // its events.
        dialog.findViewById(R.id.action_button).performClick();
        settle();
        assertEquals(1, MySQLiteHelper.getInstance(home).getCalendars(company).size());
        dialog.findViewById(R.id.action_button).performClick();
        waitFor(() -> MySQLiteHelper.getInstance(home).getCalendars(company).get(0).hasBeenImported);
        // The 60 and 90 minute events become hours of 1.0 and 1.5, and the second hour keeps event
        // id 101 as its external_id.
        assertEquals(1.0, amount(0), 0);
        assertEquals(1.5, amount(1), 0);
        assertEquals("101", serverHours().get(1).getAsJsonObject().get("external_id").getAsString());
    }
}
