/*
 * Drives the company settings screen under Robolectric the way a user reaches it. Each test logs
 * in, builds the dashboard, taps its settings or new-company entry and takes the activity that
 * started. Values are typed into the EditText fields and saved with the action button. The test
 * then waits for the activity to finish and reads the company back from the session's server,
 * finding a new company's id in the local database first. One test rewrites the local rights
 * tables before opening the screen, and one starts the screen directly with the from_invoice
 * extra.
 */
package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static com.belrodor.android.common.Screens.click;
import static com.belrodor.android.common.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.activities.SettingsActivity;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanyOwners;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The company settings, opened from the dashboard: editing the selected company, the rights check
 * and a new company.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Session for one test; its server holds the company profiles the assertions read, and
     * tearDown stops it.
     */
    private TestSession session;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        // loggedIn returns only once the user's rights are in the local database, so screens
        // opened later can read them.
        session = Screens.loggedIn();
        // setup() runs create, start and resume, so the dashboard's views exist for Screens.click
        // to search.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, a failed one included, so no session outlives its test.
        session.stop();
    }

    /**
     * Replaces the field's whole text; the cast fails if the id belongs to a view that is not an
     * EditText.
     */
    private static void type(SettingsActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void savesTheSelectedCompany() {
        // The dashboard only records the start; next checks that it targets SettingsActivity and
        // builds that activity from the intent.
        click(dashboard, R.string.dashboard_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // The form opens already filled with the selected company's data.
        assertEquals("Ann's company", ((EditText) settings.findViewById(R.id.settings_name_invoice)).getText().toString());
        type(settings, R.id.settings_address_company, "Main street 1");
        type(settings, R.id.settings_city_company, "Utrecht");
        type(settings, R.id.settings_defaulthourlyrate_import, "60");
        settings.findViewById(R.id.action_button).performClick();
        // Saving is asynchronous and the activity finishes after it, so the server is read only
        // from here on.
        idleUntil(settings::isFinishing);

        JsonObject company = session.server.get("company-profiles", session.companyId);
        assertEquals("Main street 1", company.get("address").getAsString());
        assertEquals("Utrecht", company.get("city").getAsString());
        // The typed text 60 reaches the server as a number, and delta 0 demands exactly 60.
        assertEquals(60, company.get("hourly_rate").getAsDouble(), 0);
    }

    /**
     * Native graphics make Bitmap.compress below produce real PNG bytes for the picked logo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadsAndRemovesTheLogo() {
        click(dashboard, R.string.dashboard_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        settings.findViewById(R.id.settings_company_logo_button).performClick();
        // The logo button asks for an image through ACTION_GET_CONTENT, and the test answers that
        // request itself.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/1");
        // A 20 by 10 pixel PNG is registered under a content URI so the activity can open it
        // through its ContentResolver.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The remove button appears once the upload is done, and only then is the server's logo
        // non-null.
        idleUntil(() -> settings.findViewById(R.id.settings_company_logo_button_remove).getVisibility() == View.VISIBLE);
        assertFalse(session.server.get("company-profiles", session.companyId).get("logo").isJsonNull());

        settings.findViewById(R.id.settings_company_logo_button_remove).performClick();
        idleUntil(() -> settings.findViewById(R.id.settings_company_logo_button).getVisibility() == View.VISIBLE);
        JsonElement logo = session.server.get("company-profiles", session.companyId).get("logo");
        // After removal the server may hold null or an empty string; both count as no logo.
        assertTrue(logo.isJsonNull() || logo.getAsString().isEmpty());
    }

    @Test
    public void refusedWithoutTheRight() {
        // A single owner entry for the session's user and company whose rights deny editing the
        // company profile.
        CompanyOwners owner = new CompanyOwners();
        owner.id = "1";
        owner.user = String.valueOf(session.userId);
        owner.company_profile = String.valueOf(session.companyId);
        owner.is_active = true;
        owner.rights.id = "1";
        owner.rights.edit_company_profile = false;
        ArrayList<CompanyOwners> owners = new ArrayList<>();
        owners.add(owner);
        MySQLiteHelper db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        // Clearing both tables first leaves this entry as the only owner and rights data,
        // replacing what the login's sync stored.
        db.deleteCompanyOwners();
        db.deleteUserRights();
        db.addCompanyOwners(owners);

        click(dashboard, R.string.dashboard_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // Without the right, the form and save button stay hidden; only the no-rights alert shows,
        // and dismissing it closes the screen.
        assertEquals(View.GONE, settings.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.action_button).getVisibility());
        assertEquals(settings.getString(R.string.permission_no_rights), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(settings::isFinishing);
    }

    @Test
    public void fromAnInvoiceEveryRequiredFieldIsAskedFor() {
        // Started directly with from_invoice set to true, as when the screen is opened from an
        // invoice rather than from the dashboard.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("from_invoice", true)).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_invoice_settings).getVisibility());
        // Required fields are marked with an orange_normal_transparent ColorDrawable background,
        // and the address field is one of them.
        assertEquals(settings.getColor(R.color.orange_normal_transparent),
                ((ColorDrawable) settings.findViewById(R.id.settings_address_company).getBackground()).getColor());
        settings.findViewById(R.id.action_button).performClick();
        // While required fields are empty, saving shows the validation toast and the screen stays
        // open.
        assertEquals(settings.getString(R.string.settings_validation_message), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void createsANewCompany() {
        // The new-company entry opens the same SettingsActivity, this time for a company not yet
        // stored.
        click(dashboard, R.string.dashboard_new_company);
        SettingsActivity settings = next(SettingsActivity.class);
        type(settings, R.id.settings_name_invoice, "Bob BV");
        type(settings, R.id.settings_defaultpaymentterm_invoice, "14");
        settings.findViewById(R.id.action_button).performClick();
        idleUntil(settings::isFinishing);

        // The new company's id exists only after saving, so it is looked up by name in the local
        // list; if two companies match, the last one wins.
        Company created = null;
        for (Company c : MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getCompanies())
            if (c.name.equals("Bob BV"))
                created = c;
        JsonObject company = session.server.get("company-profiles", Integer.parseInt(created.id));
        assertEquals("Bob BV", company.get("name").getAsString());
        assertEquals(14, company.get("default_payment_term").getAsInt());
        // The country was never typed, yet the server record holds NL, and the new company starts
        // without premium.
        assertEquals("NL", company.get("country").getAsString());
        assertEquals(false, created.isPremium);
    }
}
