/*
 * Tests of logging in, signing up, password reset, push token registration and access-token
 * refresh. setUp makes a session that is not logged in, and tests that need a login call
 * session.login() themselves. prefs is the same "gekko" preferences file the app writes, read
 * directly to check what was stored or cleared. The refresh tests expire tokens on the server,
 * then make a currencies call with a LoginActivity as the caller. They take that caller finishing,
 * the next started activity and the stored token as the outcome.
 */
package com.belrodor.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.common.api.CompanyController;
import com.belrodor.android.common.services.FCMService;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Logging in, signing up and the session's token refresh against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TestSession session;
    /**
     * Under the Robolectric runner the application already exists when test fields are
     * initialised, so this can be a field.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gekko", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void loginStoresTheSessionAndSyncs() {
        JsonObject customer = new JsonObject();
        customer.addProperty("owner_company", session.companyId);
        customer.addProperty("name", "Bakery");
        // The insert's returned id links the project to the customer. The sync must then store
        // both and keep the link.
        int customerId = session.server.insert("customers", customer).get("id").getAsInt();
        JsonObject project = new JsonObject();
        project.addProperty("customerId", customerId);
        project.addProperty("name", "Shop window");
        session.server.insert("projects", project);

        LoginActivity login = session.login();

        // A successful login ends by starting the dashboard.
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String user = String.valueOf(session.userId);
        // The empty defaults here and below make a key the login never wrote fail the check.
        assertEquals(user, prefs.getString("userId", ""));
        assertEquals(user, prefs.getString("user_web_id", ""));
        assertTrue(prefs.getBoolean("isLoggedIn", false));
        assertFalse(prefs.getString("access_token", "").isEmpty());
        assertNotNull(prefs.getString("appFilters", null));
        assertEquals(String.valueOf(session.companyId), prefs.getString("selected_company", ""));

        MySQLiteHelper db = MySQLiteHelper.getInstance(login);
        assertEquals(TestSession.EMAIL, db.getUser(user).email);
        assertEquals("Ann's company", db.getCompanyforId(String.valueOf(session.companyId)).name);
        assertEquals("Bakery", db.getCustomerForCustomerId(String.valueOf(customerId)).name);
        assertEquals("Shop window", db.getProjectsForCustomer(db.getCustomerForCustomerId(String.valueOf(customerId))).get(0).name);
        assertFalse(db.getCurrencies().isEmpty());
        // The login sync also pulled reference data: currencies and Dutch tax rates valid today.
        assertFalse(db.getTaxRates("NL", new Date()).isEmpty());
    }

    @Test
    public void thePushTokenReachesTheServerAfterLoginAndWhenItChanges() {
        FCMService service = Robolectric.setupService(FCMService.class);
        // The token arrives before any login. The wait below shows it is sent only once a session
        // exists, as one device record tied to the user.
        service.onNewToken("token-1");
        session.login();
        TestSession.idleUntil(() -> session.server.list("gcm-device").size() == 1);
        JsonObject device = session.server.list("gcm-device").get(0).getAsJsonObject();
        assertEquals("token-1", device.get("registration_id").getAsString());
        assertEquals(session.userId, device.get("user").getAsInt());

        service.onNewToken("token-2");
        TestSession.idleUntil(() -> "token-2".equals(session.server.list("gcm-device").get(0).getAsJsonObject().get("registration_id").getAsString()));
        // A changed token updates the existing device record rather than adding a second one.
        assertEquals(1, session.server.list("gcm-device").size());
    }

    @Test
    public void wrongPasswordOrEmptyFieldGivesAMessageAndNoSession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(TestSession.EMAIL);
        login.findViewById(R.id.login_button).performClick();
        // With the password empty, the message appears at once and no server call is made, so no
        // wait is needed.
        assertEquals(login.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // The wrong-password reply comes back from the server asynchronously, so the toast is
        // awaited.
        TestSession.idleUntil(() -> login.getString(R.string.login_wrong_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs.getString("access_token", ""));
        assertFalse(prefs.getBoolean("isLoggedIn", false));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button is tapped twice: once before the sign-up fields are filled and once
        // after. The wait below follows the second tap.
        login.findViewById(R.id.register_button).performClick();
        ((EditText) login.findViewById(R.id.register_company_name)).setText("Bo's bikes");
        ((EditText) login.findViewById(R.id.register_full_name)).setText("Bo Smit");
        ((EditText) login.findViewById(R.id.login_email)).setText("bo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("pedals");
        login.findViewById(R.id.register_button).performClick();
        // The activity finishing is the sign that the sign-up and the login after it completed.
        TestSession.idleUntil(login::isFinishing);

        String company = prefs.getString("selected_company", "");
        // selected_company holds the new company's server id as a string, and the server stored it
        // under the name typed in.
        assertEquals("Bo's bikes", session.server.get("company-profiles", Integer.parseInt(company)).get("name").getAsString());
        assertEquals("bo@example.com", MySQLiteHelper.getInstance(login).getUser(prefs.getString("userId", "")).email);
    }

    @Test
    public void passwordResetIsAsked() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(TestSession.EMAIL);
        login.findViewById(R.id.remember_password_button).performClick();
        TestSession.idleUntil(() -> login.getString(R.string.password_reset_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallGoesThrough() {
        session.login();
        String oldToken = prefs.getString("access_token", "");
        session.server.expireAccessTokens();
        // The activity only serves as the caller. The checks below read success from it finishing
        // and starting the dashboard.
        LoginActivity caller = Robolectric.buildActivity(LoginActivity.class).setup().get();

        CompanyController.getInstance().getCurrencies(caller);
        TestSession.idleUntil(caller::isFinishing);

        // A different stored token shows that the refresh ran before the call was retried.
        assertNotEquals(oldToken, prefs.getString("access_token", ""));
        assertEquals(DashboardActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callsAtTheSameTimeWithAnExpiredTokenAllGoThrough() {
        session.login();
        session.server.expireAccessTokens();
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Both calls hit the expired token together. No alert dialog and a kept login mean neither
        // refresh failure path was taken.
        CompanyController.getInstance().getCurrencies(first);
        CompanyController.getInstance().getCurrencies(second);
        TestSession.idleUntil(() -> first.isFinishing() && second.isFinishing());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("isLoggedIn", false));
    }

    @Test
    public void refusedRefreshEndsTheSessionAfterTheDialog() {
        session.login();
        session.server.expireAccessTokens();
        // commit() writes synchronously, so the refresh attempt is certain to send a refresh token
        // the server refuses.
        prefs.edit().putString("refresh_token", "forged").commit();
        LoginActivity caller = Robolectric.buildActivity(LoginActivity.class).setup().get();

        CompanyController.getInstance().getCurrencies(caller);
        TestSession.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The session ends only after the dialog's positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.idleUntil(() -> !prefs.getBoolean("isLoggedIn", true));

        // The non-empty defaults show the keys were set to empty strings rather than removed.
        assertEquals("", prefs.getString("userId", "x"));
        assertEquals("", prefs.getString("access_token", "x"));
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK makes the login screen replace the whole back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
