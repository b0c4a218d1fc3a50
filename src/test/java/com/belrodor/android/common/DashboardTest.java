/*
 * Robolectric tests of the app's start screen, the dashboard's timeline, cards and invites, and
 * push messages. Each test makes its own TestSession, because some must seed server data before
 * logging in and others need no login at all. tearDown stops it. The helpers seed notifications,
 * find the timeline list, answer an invite through its dialog and read a card's text. Two tests
 * hold the session server's lock so that a UI step happens before the server can answer, as their
 * inline comments say.
 */
package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.common.activities.SplashActivity;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.fragments.BanksWidget;
import com.belrodor.android.common.fragments.CostsWidget;
import com.belrodor.android.common.fragments.HoursWidget;
import com.belrodor.android.common.fragments.InvoicesWidget;
import com.belrodor.android.common.fragments.TripsWidget;
import com.belrodor.android.common.services.FCMService;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, the dashboard's timeline and cards, its notifications and invites, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Set inside every test rather than in setup. tearDown depends on each test assigning it.
     */
    private TestSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    private ListView timeline(DashboardActivity dashboard) {
        return (ListView) dashboard.findViewById(R.id.listview);
    }

    /**
     * Inserts a notification for the session's company. Its body links to a pricing page, which
     * the notification test taps. Returns the record as the server stored it.
     */
    private JsonObject note(String code, String title) {
        JsonObject note = new JsonObject();
        note.addProperty("code", code);
        note.addProperty("title", title);
        note.addProperty("body", "<p>See <a href='https://www.belrodor.com/en/pricing/'>prices</a></p>");
        note.addProperty("company_profile", session.companyId);
        return session.server.insert("gekko-notifications", note);
    }

    @Test
    public void startOpensLoginWithoutASessionAndTheDashboardWithOne() throws Exception {
        session = new TestSession();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no stored login, the splash screen hands off to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        session.login();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Once it has handed off to the dashboard, the splash screen finishes so it is not left on
        // the back stack.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheAppBeforeTheFirstLoginMarksItAsInTheBackground() throws Exception {
        session = new TestSession();
        // The splash screen is taken through pause and stop before the app-level background
        // callback runs, as leaving the app would do.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();

        ((GekkoApplication) RuntimeEnvironment.getApplication()).onMoveToBackground();

        // The default is false, so the check fails if the flag was never written.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gekko", Context.MODE_PRIVATE).getBoolean("was_in_background", false));
    }

    @Test
    public void timelineListsTheNotificationsPageByPage() throws Exception {
        session = new TestSession();
        // Thirty notes are more than one page. The timeline first shows 25 rows, and the expected
        // total comes from the timeline entries the server holds, not from 30.
        for (int i = 0; i < 30; i++) note("n" + i, "News " + i);
        int stored = session.server.list("timeline-entries", session.companyId).size();
        session.login();
        DashboardActivity dashboard = Screens.next(DashboardActivity.class);
        ListView list = timeline(dashboard);
        idleUntil(() -> list.getCount() == 25);

        // Selecting the last loaded row, index 24, makes the timeline fetch the next page.
        list.setSelection(24);
        idleUntil(() -> list.getCount() == stored);
    }

    @Test
    public void aNotificationShowsItsContentIsMarkedSeenAndItsLinkOpensTheBrowser() throws Exception {
        session = new TestSession();
        note("welcome", "Welcome");
        session.login();
        DashboardActivity dashboard = Screens.next(DashboardActivity.class);
        ListView list = timeline(dashboard);
        idleUntil(() -> list.getCount() == 1);

        // Row 0 is the only entry, the Welcome note seeded above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is filled after the content arrives, so the test waits on it instead of
        // asserting at once.
        idleUntil(() -> "Welcome".equals(((TextView) dialog.findViewById(R.id.notification_title)).getText().toString()));
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        // Calls the dialog's WebViewClient directly with the body's link, the same call a tap on
        // the link would make.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.belrodor.com/en/pricing/");
        Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The link is not opened as is. It goes to the in-app browser wrapped in the server's
        // access-token login path, and only the prefix is checked because the token varies.
        assertTrue(browser.getStringExtra("url").startsWith(session.server.baseUrl() + "en/accounts/login/access-token/"));

        // The server holds a single entry, so index 0 is the notification just opened.
        JsonObject entry = session.server.list("timeline-entries", session.companyId).get(0).getAsJsonObject();
        idleUntil(() -> "seen".equals(session.server.get("timeline-entries", entry.get("id").getAsInt()).get("status").getAsString()));
    }

    @Test
    public void theTimelineIsScrolledWhileTheNextPeriodLoads() throws Exception {
        session = new TestSession();
        for (int i = 0; i < 30; i++) note("n" + i, "News " + i);
        session.login();
        DashboardActivity dashboard = Screens.next(DashboardActivity.class);
        ListView list = timeline(dashboard);
        idleUntil(() -> list.getCount() == 25);

        synchronized (session.server) {
            // The server answers once the finger has dragged the list up
            dashboard.findViewById(R.id.previous_period).performClick();
            long now = SystemClock.uptimeMillis();
            // Down near the bottom, a move to 10 px from the top and an up, 100 ms in all: a drag
            // across nearly the whole list height while the previous period is loading.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, list.getHeight() - 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() / 2f, 10, 0));
        }
        // Once the lock is released and the answer arrives, the list is back to one full page of
        // 25 rows despite the scroll.
        idleUntil(() -> list.getCount() == 25);
    }

    /**
     * Scans the adapter in order and answers the first notification whose objectType equals kind.
     * The row is clicked with a null view, and the given button is pressed on the dialog that
     * opens. Throws AssertionError when no such entry is listed.
     */
    private void answer(ListView list, String kind, int button) {
        for (int i = 0; i < list.getCount(); i++) {
            com.belrodor.android.common.models.Notification n = (com.belrodor.android.common.models.Notification) list.getAdapter().getItem(i);
            if (n.objectType.equals(kind)) {
                list.performItemClick(null, i, 0);
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                return;
            }
        }
        throw new AssertionError("no " + kind);
    }

    @Test
    public void invitesAreAcceptedAndRejectedOnTheServer() throws Exception {
        session = new TestSession();
        // createAccount returns ids under "user" and "company". One account supplies a user to
        // invite as accountant, the other a company that invites the session's user.
        int accountant = session.server.createAccount("acc@example.com", "books", "Books Ltd").get("user").getAsInt();
        int inviter = session.server.createAccount("boss@example.com", "boss", "Boss BV").get("company").getAsInt();
        JsonObject invite = new JsonObject();
        invite.addProperty("company_profile", session.companyId);
        invite.addProperty("user", accountant);
        int accountantInvite = session.server.insert("freelancer-invites", invite).get("id").getAsInt();
        // The same object is reused. Both fields are overwritten, so the second invite comes from
        // the inviter's company to the session's user.
        invite.addProperty("company_profile", inviter);
        invite.addProperty("user", session.userId);
        int teamInvite = session.server.insert("user-invites", invite).get("id").getAsInt();
        session.login();
        DashboardActivity dashboard = Screens.next(DashboardActivity.class);
        ListView list = timeline(dashboard);
        idleUntil(() -> list.getCount() == 2);

        answer(list, "accountant_invite", AlertDialog.BUTTON_POSITIVE);
        // Accepting removes the invite on the server, drops it from the timeline and makes the
        // accountant the company's newest owner.
        idleUntil(() -> session.server.get("freelancer-invites", accountantInvite) == null && list.getCount() == 1);
        JsonArray owners = session.server.list("company-owners", session.companyId);
        assertEquals(accountant, owners.get(owners.size() - 1).getAsJsonObject().get("user").getAsInt());

        answer(list, "team_invite", AlertDialog.BUTTON_NEGATIVE);
        idleUntil(() -> session.server.get("user-invites", teamInvite) == null && list.getCount() == 0);
        // Rejecting removes the invite without adding the session's user to the inviter's owners,
        // which stay at one.
        assertEquals(1, session.server.list("company-owners", inviter).size());
    }

    private String text(DashboardActivity dashboard, int card, int field) {
        return ((TextView) dashboard.findViewById(card).findViewById(field)).getText().toString();
    }

    @Test
    public void theCardsShowPlaceholdersWhenTheServerRefusesTheirTotals() throws Exception {
        session = new TestSession();
        session.login();
        DashboardActivity dashboard = Screens.next(DashboardActivity.class);
        // Each pair is a card's fragment id and the text field holding its total. The bank card is
        // checked on two fields.
        int[][] totals = {{R.id.hours_widget, R.id.first_data_data}, {R.id.costs_widget, R.id.first_data_data},
                {R.id.invoices_widget, R.id.first_data_data}, {R.id.trips_widget, R.id.first_data_data},
                {R.id.banks_widget, R.id.second_data_data}, {R.id.banks_widget, R.id.third_data_data}};
        // The first wait makes sure every total has loaded and left its "---" placeholder.
        // Otherwise the final check could pass without any refusal happening.
        idleUntil(() -> {
            for (int[] total : totals) if (text(dashboard, total[0], total[1]).equals("---")) return false;
            return true;
        });

        // The cards call the server without renewing the token, so each total is refused
        session.server.expireAccessTokens();
        FragmentManager cards = dashboard.getSupportFragmentManager();
        // The hours card's arguments are passed to every card as the period to reload.
        Bundle period = cards.findFragmentById(R.id.hours_widget).getArguments();
        ((HoursWidget) cards.findFragmentById(R.id.hours_widget)).refreshDates(period);
        ((CostsWidget) cards.findFragmentById(R.id.costs_widget)).refreshDates(period);
        ((InvoicesWidget) cards.findFragmentById(R.id.invoices_widget)).refreshDates(period);
        ((TripsWidget) cards.findFragmentById(R.id.trips_widget)).refreshDates(period);
        ((BanksWidget) cards.findFragmentById(R.id.banks_widget)).refreshWidget(period, false);
        // Each refused total falls back to "---".
        idleUntil(() -> {
            for (int[] total : totals) if (!text(dashboard, total[0], total[1]).equals("---")) return false;
            return true;
        });
    }

    @Test
    public void bankAccountsArrivingAfterTheDashboardClosesAreStoredWithoutACrash() throws Exception {
        session = new TestSession();
        session.login();
        JsonObject account = new JsonObject();
        account.addProperty("company_profile", session.companyId);
        account.addProperty("iban", "NL00STUB0000000001");
        session.server.insert("bank-accounts", account);
        // The intent the login started is reused so that the dashboard gets the same extras the
        // app gives it.
        Intent toDashboard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        synchronized (session.server) {
            // The server answers once the dashboard is closed
            Robolectric.buildActivity(DashboardActivity.class, toDashboard).setup().pause().stop().destroy();
        }

        // The account still reaches the local database, which is looked up by the company id as a
        // string, although the dashboard was destroyed before the answer came.
        idleUntil(() -> MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getBankAccounts(String.valueOf(session.companyId)).size() == 1);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
        session = new TestSession();
        FCMService service = Robolectric.setupService(FCMService.class);
        // The push text arrives in the data payload under "message".
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message", "Your invoice was paid").build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your invoice was paid", shadowOf(notification).getContentText().toString());
        // The notification's tap intent opens the splash screen, so the app goes through its
        // normal start logic.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }
}
