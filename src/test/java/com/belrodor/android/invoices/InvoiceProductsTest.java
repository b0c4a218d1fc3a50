/*
 * Drives the products screen in Robolectric against a test server, so each check reads what the
 * app actually stored there. Every test gets a fresh TestSession whose company is made premium
 * before login. Each test then opens InvoicesProductsActivity and works its dialogs through
 * findViewById, setText and performClick. It waits with idleUntil until a dialog closes or the
 * list changes, then compares the server's "products" and "product-group" rows.
 */
package com.belrodor.android.invoices;

import static com.belrodor.android.TestSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.invoices.activities.InvoicesProductsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The products screen of a premium company (adding products is premium) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceProductsTest {

    /**
     * Created anew in setUp and stopped in tearDown, so no server data or login carries over
     * between tests.
     */
    private TestSession session;

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        // Runs before login(), so the premium flag is already stored on the server when the app
        // signs in.
        session.server.setPremium(session.companyId, true);
        session.login();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * Fills an EditText inside a dialog by id; the cast fails at once if the id names another kind
     * of view.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void productAndGroupAreAddedRenamedAndDeleted() {
        InvoicesProductsActivity products = Robolectric.buildActivity(InvoicesProductsActivity.class).setup().get();
        // The action button opens the add dialog, which is then fetched as the most recently shown
        // dialog.
        products.findViewById(R.id.action_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.add_product_description_text, "Consulting");
        type(add, R.id.add_product_amount_amount, "80");
        // This button lets a new group name be typed in the same dialog, so one save creates both
        // the group and the product.
        add.findViewById(R.id.add_new_product_add_new_group_button).performClick();
        type(add, R.id.add_product_group_edit_text, "Services");
        add.findViewById(R.id.save_product_button).performClick();
        // The dialog closing marks the end of the save; after it the product's "group" must equal
        // the id of the only group.
        idleUntil(() -> !add.isShowing());
        JsonArray groups = session.server.list("product-group", session.companyId);
        JsonObject product = session.server.list("products", session.companyId).get(0).getAsJsonObject();
        assertEquals("Consulting", product.get("description").getAsString());
        assertEquals(groups.get(0).getAsJsonObject().get("id"), product.get("group"));

        ExpandableListView list = products.findViewById(R.id.listview);
        // Group position 1 is the new group here; a header view is built from the adapter so its
        // edit icon can be clicked.
        View group = list.getExpandableListAdapter().getGroupView(1, true, null, list);
        group.findViewById(R.id.group_indicator_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        type(rename, R.id.product_group_name, "Advice");
        rename.findViewById(R.id.save_group_button).performClick();
        idleUntil(() -> !rename.isShowing());
        assertEquals("Advice", session.server.list("product-group", session.companyId).get(0).getAsJsonObject().get("name").getAsString());

        // The header is built again from the current adapter and the same editor is opened, this
        // time to delete the group.
        list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.group_indicator_edit).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.delete_group_button).performClick();
        idleUntil(() -> !delete.isShowing());
        assertEquals(0, session.server.list("product-group", session.companyId).size());

        // After the refresh the product is expected under group 0. That group reports two
        // children, and child 0 is the product's row.
        products.findViewById(R.id.products_refresh).performClick();
        idleUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.product_delete).performClick();
        // Accepts the delete confirmation, then waits until the server holds no products.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> session.server.list("products", session.companyId).size() == 0);
    }

    @Test
    public void aProductOfAThousandIsSavedUnchangedAndACommaTaxRateIsRefused() {
        // Seeds one product of 1500 at rate 21 straight on the server, before the activity loads
        // its list.
        session.server.insert("products", JsonParser.parseString("{company_profile:" + session.companyId
                + ",description:'Licence',amount:1500,tax_rate:21}").getAsJsonObject());
        InvoicesProductsActivity products = Robolectric.buildActivity(InvoicesProductsActivity.class).setup().get();
        ExpandableListView list = products.findViewById(R.id.listview);
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0 && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and position 1 is its first child,
        // the seeded product.
        list.performItemClick(null, 1, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.add_product_vat_ac, "21,5");
        edit.findViewById(R.id.save_product_button).performClick();
        // A rate written with a comma, "21,5", is refused, which shows as the dialog still being
        // open after save.
        assertTrue(edit.isShowing());

        type(edit, R.id.add_product_vat_ac, "21");
        edit.findViewById(R.id.save_product_button).performClick();
        idleUntil(() -> !edit.isShowing());
        // Once the rate is corrected to "21", the stored amount must still be 1500, within 0.001.
        assertEquals(1500.0, session.server.list("products", session.companyId).get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void theEmptyGroupEntryTakesAProductOutOfItsGroup() {
        // The group's id comes back from the insert and is written into the product's "group"
        // field.
        int group = session.server.insert("product-group", JsonParser.parseString("{company_profile:" + session.companyId
                + ",name:'Services'}").getAsJsonObject()).get("id").getAsInt();
        session.server.insert("products", JsonParser.parseString("{company_profile:" + session.companyId
                + ",description:'Consulting',amount:80,tax_rate:21,group:" + group + "}").getAsJsonObject());
        InvoicesProductsActivity products = Robolectric.buildActivity(InvoicesProductsActivity.class).setup().get();
        ExpandableListView list = products.findViewById(R.id.listview);
        // Two groups load; position 1 is "Services", whose product is child 0.
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2 && list.getExpandableListAdapter().getChildrenCount(1) == 2);
        list.expandGroup(1);
        // The packed child position (1, 0) is turned into the list's flat position, because
        // performItemClick takes flat positions.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.add_product_group_spinner)).setSelection(0);
        idleUntil(() -> true);
        edit.findViewById(R.id.save_product_button).performClick();
        idleUntil(() -> !edit.isShowing());
        // The stored product's "group" must be JSON null, not an id.
        assertTrue(session.server.list("products", session.companyId).get(0).getAsJsonObject().get("group").isJsonNull());
    }

}
