/*
 * Exercises the contact edit screen and the new-project screen against a logged-in session from
 * Screens.loggedIn, checking results on session.server and in the local database. setUp gives each
 * test its own session and tearDown stops it. One test carries a single contact through create,
 * edit and delete, using the id the create screen returns. The other creates a contact first so
 * the contacts dialog has it to pick for a new project.
 */
package com.belrodor.android.common;

import static com.belrodor.android.TestSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.activities.CustomerEditActivity;
import com.belrodor.android.common.activities.NewProjectActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Contacts: the edit screen with its result for the contacts dialog, and a new project for a
 * contact picked in that dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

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
     * Sets the target class on the given intent, so callers pass only extras.
     */
    private CustomerEditActivity edit(Intent intent) {
        return Robolectric.buildActivity(CustomerEditActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), CustomerEditActivity.class)).setup().get();
    }

    @Test
    public void createsEditsAndDeletesAContact() {
        // With contact_dialog set, the screen returns the new contact's id under "result" in its
        // result intent.
        CustomerEditActivity create = edit(new Intent().putExtra("contact_dialog", true));
        // Saving with an empty name shows the name-empty alert and keeps the screen open.
        create.findViewById(R.id.customer_save).performClick();
        assertEquals(create.getString(R.string.customer_name_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.customer_name)).setText("Cleo BV");
        ((EditText) create.findViewById(R.id.customer_phone)).setText("0611111111");
        create.findViewById(R.id.customer_save).performClick();
        idleUntil(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The returned id is a string; server lookups take it as an int.
        String id = shadowOf(create).getResultIntent().getStringExtra("result");
        assertEquals("Cleo BV", session.server.get("customers", Integer.parseInt(id)).get("name").getAsString());

        // customer_id opens the existing contact with its fields filled in, as the phone check
        // shows.
        CustomerEditActivity change = edit(new Intent().putExtra("customer_id", id));
        assertEquals("0611111111", ((EditText) change.findViewById(R.id.customer_phone)).getText().toString());
        ((EditText) change.findViewById(R.id.customer_name)).setText("Cleo Ltd");
        ((CheckBox) change.findViewById(R.id.customer_is_supplier)).setChecked(true);
        change.findViewById(R.id.customer_save).performClick();
        idleUntil(change::isFinishing);
        JsonObject stored = session.server.get("customers", Integer.parseInt(id));
        assertEquals("Cleo Ltd", stored.get("name").getAsString());
        assertTrue(stored.get("is_supplier").getAsBoolean());

        CustomerEditActivity delete = edit(new Intent().putExtra("customer_id", id));
        delete.findViewById(R.id.customer_delete).performClick();
        // The delete needs the positive button of the confirmation alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(delete::isFinishing);
        // Deletion must remove the contact from the server and from the local database alike.
        assertNull(session.server.get("customers", Integer.parseInt(id)));
        assertNull(MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getCustomerForCustomerId(id));
    }

    @Test
    public void aRateThatIsNoNumberIsNotSavedAsIfItWere() {
        // The count is taken before saving, to show afterwards that nothing was created.
        int contacts = session.server.list("customers", session.companyId).size();
        CustomerEditActivity create = edit(new Intent());
        ((EditText) create.findViewById(R.id.customer_name)).setText("Dora BV");
        ((EditText) create.findViewById(R.id.customer_hourly_rate)).setText("45,50");
        create.findViewById(R.id.customer_save).performClick();

        assertEquals(create.getString(R.string.customer_save_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(create.isFinishing());
        assertEquals(contacts, session.server.list("customers", session.companyId).size());
    }

    @Test
    public void addsAProjectForAContactPickedInTheContactsDialog() {
        CustomerEditActivity create = edit(new Intent().putExtra("contact_dialog", true));
        ((EditText) create.findViewById(R.id.customer_name)).setText("Alpha Shop");
        create.findViewById(R.id.customer_save).performClick();
        idleUntil(create::isFinishing);
        String alpha = shadowOf(create).getResultIntent().getStringExtra("result");

        NewProjectActivity project = Robolectric.buildActivity(NewProjectActivity.class).setup().get();

        project.findViewById(R.id.customer_field).performClick();
        // Tapping the customer field adds a DialogFragment tagged "Contacts Dialog"; this waits
        // until it is attached.
        idleUntil(() -> project.getFragmentManager().findFragmentByTag("Contacts Dialog") != null);
        DialogFragment dialog = (DialogFragment) project.getFragmentManager().findFragmentByTag("Contacts Dialog");
        ExpandableListView contactsList = dialog.getView().findViewById(R.id.project_listview);
        // The contact sits at flat position 1 of the expandable list, and picking it puts its name
        // in the customer field.
        contactsList.performItemClick(null, 1, 1);
        assertEquals("Alpha Shop", ((EditText) project.findViewById(R.id.customer_field)).getText().toString());

        ((EditText) project.findViewById(R.id.new_project_name)).setText("Website");
        project.findViewById(R.id.add_project).performClick();
        idleUntil(project::isFinishing);
        JsonObject created = null;
        // Finds the new project by its name among the company's projects; its customerId must
        // equal the id the edit screen returned.
        for (JsonElement p : session.server.list("projects", session.companyId))
            if (p.getAsJsonObject().get("name").getAsString().equals("Website"))
                created = p.getAsJsonObject();
        assertEquals(alpha, created.get("customerId").getAsString());
    }
}
