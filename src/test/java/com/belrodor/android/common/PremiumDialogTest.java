/*
 * One test follows the premium dialog from its content to the subscription page. It seeds a popup
 * record on the session's server, opens DynamicPremiumDialog over a dashboard, and waits until the
 * WebView holds exactly the record's content. It then feeds the subscription link to the WebView
 * client and follows the chain: the dialog closes, UpgradeActivity starts, and that starts the
 * in-app browser with an access-token login URL. Finally it fetches that URL over HTTP to check it
 * lands on the subscriptions page.
 */
package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static com.belrodor.android.common.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.activities.UpgradeActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The premium dialog a premium gate opens shows the server's content for its code; its
 * subscription link leads through the upgrade screen to the web subscription page.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

    private TestSession session;

    @Before
    public void setUp() throws Exception {
        session = Screens.loggedIn();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void showsTheServersContentAndLeadsToTheSubscriptionPage() throws Exception {
        JsonObject popup = new JsonObject();
        // The code is "mobile", the dialog's "invoices" and "copyinvoice" arguments joined by
        // underscores. The test depends on this match for the dialog to find the record.
        popup.addProperty("code", "mobile_invoices_copyinvoice");
        popup.addProperty("content", "<p>Copy invoices with Premium</p>");
        session.server.insert("popup", popup);
        DashboardActivity host = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        DynamicPremiumDialog dialog = new DynamicPremiumDialog(host, "invoices", "copyinvoice");
        dialog.show();
        final WebView web = dialog.findViewById(R.id.webview);
        // Right after show() the WebView holds something other than the server's text, so the
        // content is fetched after the dialog opens.
        assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Copy invoices with Premium"));
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.equals("<p>Copy invoices with Premium</p>"));

        // The link is built on the server address, which must end in "/" for this concatenation to
        // form a path.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.kServerAddress + "en/subscriptions/#/choose-period/");
        assertFalse(dialog.isShowing());
        next(UpgradeActivity.class);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("gekko", 0).getString("access_token", "");
        String url = browser.getStringExtra("url");
        // The browser gets the login path with the stored token, and the subscription path and
        // fragment go in the next parameter.
        assertEquals(Constants.kServerAddress + "en/accounts/login/access-token/" + token + "/?next=/en/subscriptions/#/choose-period/", url);

        // OkHttp follows redirects by default, so request() is the final request after the token
        // login. The "#/choose-period/" fragment is never sent, which is why only
        // "/en/subscriptions/" is compared.
        Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(200, page.code());
        assertEquals("/en/subscriptions/", page.request().url().encodedPath());
    }
}
