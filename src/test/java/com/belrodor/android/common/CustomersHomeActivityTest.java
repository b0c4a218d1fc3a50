/*
 * Robolectric tests of the contacts list screen. Each test gets a logged-in session from setUp,
 * and tearDown stops it. contact() seeds customer records for that session's company on the
 * session's server. names() flattens the list's adapter into a single string, and the tests
 * compare it after idleUntil waits for the sync to land. The first test goes from the dashboard
 * through search, the type and archived filters, clear-all, the row sheet's dial button and a row
 * tap. The second rebuilds the screen while a row's sheet is open.
 */
package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static com.belrodor.android.common.Screens.click;
import static com.belrodor.android.common.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.CustomerEditActivity;
import com.belrodor.android.common.activities.CustomersHomeActivity;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.models.Customer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The contacts list, reached from the dashboard: sync, search, filters, a row's sheet and a row.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersHomeActivityTest {

    /**
     * A fresh session per test, so records seeded in one test never show up in another.
     */
    private TestSession session;

    @Before
    public void setUp() throws Exception {
        session = Screens.loggedIn();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * JsonParser.parseString is lenient, so the literals below can use single quotes and unquoted
     * keys. owner_company is stamped with the session's company so that the record syncs into this
     * user's contacts.
     */
    private void contact(String json) {
        JsonObject fields = JsonParser.parseString(json).getAsJsonObject();
        fields.addProperty("owner_company", session.companyId);
        session.server.insert("customers", fields);
    }

    /**
     * Joins each adapter item's name with a trailing ";", so two rows give "Alpha Shop;Beta
     * Supplies;" and an empty list gives "". Every item is cast to Customer, so the adapter must
     * hold only Customer objects.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((Customer) list.getAdapter().getItem(i)).name).append(";");
        return names.toString();
    }

    @Test
    public void listsSearchesAndFiltersContacts() {
        contact("{name:'Alpha Shop',phone_number:'0612345678',email:'info@alpha.example'}");
        contact("{name:'Beta Supplies',is_supplier:true,is_customer:false}");
        contact("{name:'Gamma Old',is_archived:true}");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        click(dashboard, R.string.dashboard_contacts);
        CustomersHomeActivity contacts = next(CustomersHomeActivity.class);
        final ListView list = contacts.findViewById(R.id.customers_list);
        // The default filters show Beta Supplies, which is a supplier only, but hide the archived
        // Gamma Old.
        idleUntil(() -> names(list).equals("Alpha Shop;Beta Supplies;"));

        EditText search = contacts.findViewById(R.id.search_edit_text);
        search.setText("SUPP");
        // Checked without waiting, so the search narrows the list at once on each text change and
        // matches regardless of case ("SUPP" finds "Supplies").
        assertEquals("Beta Supplies;", names(list));
        // The search is cleared so it does not also narrow the filter results checked below.
        search.setText("");

        View panel = contacts.findViewById(R.id.customers_filters);
        openFilters(contacts);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The open panel pushes the content below it instead of drawing over it.
        assertTrue(contacts.findViewById(R.id.content_views).getY() >= panel.getBottom());
        Spinner type = contacts.findViewById(R.id.supplier_spinner);
        // On the type spinner, entry 2 leaves only the supplier and entry 1 only Alpha Shop. Gamma
        // Old stays hidden by the archived filter, which is still on its default.
        type.setSelection(2);
        idleUntil(() -> names(list).equals("Beta Supplies;"));
        type.setSelection(1);
        idleUntil(() -> names(list).equals("Alpha Shop;"));
        ((Spinner) contacts.findViewById(R.id.archived_spinner)).setSelection(2);
        // Archived entry 2 shows only archived contacts, and Gamma Old passes the type filter that
        // is still on entry 1.
        idleUntil(() -> names(list).equals("Gamma Old;"));
        // Clear all puts both spinners back on their first entry: every contact, archived ones too.
        openFilters(contacts);
        contacts.findViewById(R.id.clear_all_filters).performClick();
        idleUntil(() -> names(list).equals("Alpha Shop;Beta Supplies;Gamma Old;"));

        // A row's sheet hands the phone number to the dialer; the row itself opens the contact.
        list.getAdapter().getView(0, null, list).findViewById(R.id.customer_contact).performClick();
        // The sheet is a fragment added under this tag, so the wait polls the fragment manager
        // until it is attached.
        idleUntil(() -> contacts.getSupportFragmentManager().findFragmentByTag("Customer Bottom Sheet") != null);
        View sheet = contacts.getSupportFragmentManager().findFragmentByTag("Customer Bottom Sheet").getView();
        sheet.findViewById(R.id.button_bs_phone).performClick();
        // The dialer intent is read from the application's shadow, where the sheet's start lands.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0612345678", dial.getDataString());
        // Position 0 is Alpha Shop, because clear-all left the list in the order checked above.
        // The clicked view may be null for this call.
        list.performItemClick(null, 0, 0);
        // The edit screen opens with the tapped contact's name already filled in.
        assertEquals("Alpha Shop", ((EditText) next(CustomerEditActivity.class).findViewById(R.id.customer_name)).getText().toString());
    }

    @Test
    public void aRowsSheetKeepsItsContactWhenTheScreenIsRecreated() {
        contact("{name:'Alpha Shop',phone_number:'0612345678',email:'info@alpha.example'}");
        // Built directly rather than through the dashboard, so the controller can recreate this
        // exact activity.
        ActivityController<CustomersHomeActivity> controller = Robolectric.buildActivity(CustomersHomeActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.customers_list);
        idleUntil(() -> names(list).equals("Alpha Shop;"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.customer_contact).performClick();
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Customer Bottom Sheet") != null);
        // The device is turned with the sheet open
        controller.recreate();
        idleUntil(() -> true);
        View sheet = controller.get().getSupportFragmentManager().findFragmentByTag("Customer Bottom Sheet").getView();
        // The email can only show if the restored sheet still knows which contact it belongs to.
        assertEquals("info@alpha.example", ((TextView) sheet.findViewById(R.id.button_bs_email_text)).getText().toString());
    }

    /** Taps "Filters" in the header and lets the panel slide. */
    private static void openFilters(CustomersHomeActivity contacts) {
        TestSession.tap(contacts.findViewById(R.id.button_filters));
        // The main looper is paused under Robolectric, so the clock is advanced 500 ms to let the
        // slide finish before positions and visibility are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
