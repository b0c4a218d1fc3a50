/*
 * Runs the invoices module end to end in Robolectric, checking results on the test server and in
 * the local database. setUp gives the company its invoice details and stores customer Acme with
 * project Site. Tests seed invoices, hours or products with server inserts, log in and drive the
 * activities. next() follows each activity started by the one before, reusing its Intent.
 * idleUntil waits for asynchronous work, and the assertions read the stored JSON, the visible
 * texts, toasts and the started intents.
 */
package com.belrodor.android.invoices;

import static com.belrodor.android.TestSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.activities.InvoicesEditActivity;
import com.belrodor.android.invoices.activities.InvoicesHomeActivity;
import com.belrodor.android.invoices.activities.InvoicesImportActivity;
import com.belrodor.android.invoices.activities.InvoicesNewActivity;
import com.belrodor.android.invoices.activities.InvoicesPaymentsActivity;
import com.belrodor.android.invoices.activities.InvoicesSendActivity;
import com.belrodor.android.invoices.activities.InvoicesViewActivity;
import com.belrodor.android.invoices.adapters.InvoiceListAdapter;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.ui.InvoicesBottomSheetDialogFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The invoices module against the server stand-in: a company with its invoice details, a customer
 * "Acme" with project "Site", logged in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

    /**
     * Ids the server assigns to Acme and Site in setUp; tests pass them on as strings in drafts,
     * extras and JSON.
     */
    private TestSession session;
    private int customer;
    private int project;

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        // Fills the company profile with address, chamber and VAT numbers and bank details before
        // any invoice is made.
        session.server.update("company-profiles", session.companyId, json("{address:'Main 1',postal_code:'1011AA',city:'Amsterdam',"
                + "kvk:'123',btw:'NL001',bank_name:'Bank',bank_account_number:'NL00BANK0001'}"));
        // The email given here is what the send screen must show as its recipient.
        customer = session.server.insert("customers", json("{owner_company:" + session.companyId + ",name:'Acme',email:'pay@acme.test'}")).get("id").getAsInt();
        // The project belongs to Acme through customerId, which is why choosing it gives the "Acme
        // | Site" label.
        project = session.server.insert("projects", json("{customerId:" + customer + ",name:'Site',lastUsed:'2024-01-01T00:00:00Z'}")).get("id").getAsInt();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * Clears the activities queued by the login flow, so the next next() call sees only what the
     * test itself starts.
     */
    private void login() {
        session.login();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static JsonObject json(String s) {
        // Gson's JsonParser.parseString reads leniently, which lets these literals use unquoted
        // keys and single-quoted strings.
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * Local calendar date shifted by whole days, as yyyy-MM-dd; day(0) is today and day(-1) would
     * be yesterday.
     */
    private static String day(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** A stored invoice of Acme with one line of 100 at 21% VAT (total 121). */
    private int invoice(String status, String date, String number) {
        // Status, date and number vary per test; the id the server assigns is returned for later
        // stored() lookups.
        return session.server.insert("invoices", json("{sender_company:" + session.companyId + ",recipient_customer:" + customer
                + ",number:'" + number + "',status:'" + status + "',invoice_date:'" + date + "',created_by:" + session.userId
                + ",line_amount_is_gross:false,correction:null,credited_invoice:null,invoice_lines:[{id:1,amount:100,multiplier:1,tax_rate:21,"
                + "description:'Work',vat_exempt:false,product:null,aggregated_hours:[]}]}")).get("id").getAsInt();
    }

    /**
     * Reads the invoice as the server currently holds it, so assertions see what the app wrote.
     */
    private JsonObject stored(int invoiceId) {
        return session.server.get("invoices", invoiceId);
    }

    /** Builds the activity the given one started last. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the Intent that was queued last; the assertion fails if it targets any class other
        // than cls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building the activity with that same Intent hands over its extras, as a real start
        // would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private InvoicesHomeActivity home(int rows) {
        InvoicesHomeActivity home = Robolectric.buildActivity(InvoicesHomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listview);
        // Waits until the list holds exactly rows entries, so a test never starts working on a
        // list that is still loading.
        idleUntil(() -> list.getAdapter().getCount() == rows);
        return home;
    }

    private static void click(ListView list, int position) {
        // Passes a freshly built row view, with the position also used as the id, as a real tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the only invoice from the list, as a tap on its row does. */
    private InvoicesViewActivity view() {
        InvoicesHomeActivity home = home(1);
        click(home.findViewById(R.id.listview), 0);
        return next(home, InvoicesViewActivity.class);
    }

    private static void bottomSheet(InvoicesViewActivity view, int button) {
        view.findViewById(R.id.bottom_sheet).performClick();
        // The sheet is shown as a fragment, so the queued work must run before it can be found by
        // its "invoices_bs" tag.
        idleUntil(() -> true);
        InvoicesBottomSheetDialogFragment sheet = (InvoicesBottomSheetDialogFragment) view.getSupportFragmentManager().findFragmentByTag("invoices_bs");
        sheet.getView().findViewById(button).performClick();
        idleUntil(() -> true);
    }

    private static void confirm() {
        // Presses the positive button of the most recent AlertDialog, which is how each delete
        // here is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** The editor of a new invoice of Acme with one line of 100, as the new-invoice screen opens it. */
    private InvoicesEditActivity newInvoiceWithALineOf100() {
        Invoice draft = new Invoice();
        // customerId is a String on the model, so the int id is turned into one by concatenation.
        draft.customerId = "" + customer;
        InvoiceLine line = new InvoiceLine();
        line.amount = 100;
        draft.invoiceLines.add(line);
        // The draft travels as the "new_invoice" extra, the way the new-invoice screen hands its
        // draft over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesEditActivity.class).putExtra("new_invoice", draft);
        return Robolectric.buildActivity(InvoicesEditActivity.class, intent).setup().get();
    }

    @Test
    public void newInvoiceIsNumberedStoredAndPreviewed() {
        login();
        InvoicesNewActivity create = Robolectric.buildActivity(InvoicesNewActivity.class).setup().get();
        // Selects Acme and Site as the contact picker would. The wait for currency EUR makes sure
        // the loaded draft is complete before moving on.
        create.onContactProjectSelected("" + customer, "" + project, true);
        idleUntil(() -> "EUR".equals(create.invoice.currency));
        create.findViewById(R.id.invoices_next).performClick();
        InvoicesEditActivity edit = next(create, InvoicesEditActivity.class);
        // The first invoice of the current year is expected to be numbered like 2025-0001.
        String number = Calendar.getInstance().get(Calendar.YEAR) + "-0001";
        idleUntil(() -> number.equals(((TextView) edit.findViewById(R.id.invoice_edit_number)).getText().toString()));

        edit.findViewById(R.id.invoice_edit_add_line).performClick();
        ListView lines = edit.findViewById(R.id.listview);
        View row = lines.getAdapter().getView(0, null, lines);
        type(row, R.id.invoice_line_adapter_description, "Design");
        type(row, R.id.invoice_line_adapter_quantity, "2");
        type(row, R.id.invoice_line_adapter_amount, "50");
        row.findViewById(R.id.invoice_line_adapter_save).performClick();
        // The line is 2 × 50 = 100 and the shown total is €121.00, so 21% VAT is added.
        assertEquals("€121.00", ((TextView) edit.findViewById(R.id.invoice_edit_total)).getText().toString());

        edit.findViewById(R.id.invoice_edit_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The fields are looked up under the dialog's content view; "PO-7" is saved as the
        // project_reference.
        type(settings.findViewById(android.R.id.content), R.id.payment_description_text, "PO-7");
        settings.findViewById(R.id.save_settings_button).performClick();
        edit.findViewById(R.id.invoice_edit_save).performClick();
        // The editor finishing marks the end of the save; only then is the server's invoice
        // checked.
        idleUntil(edit::isFinishing);

        JsonObject saved = session.server.list("invoices", session.companyId).get(0).getAsJsonObject();
        assertEquals(number, saved.get("number").getAsString());
        assertEquals("PO-7", saved.get("project_reference").getAsString());
        assertEquals(project, saved.get("project").getAsInt());
        assertEquals(121.0, saved.get("total_amount").getAsDouble(), 0.001);
        InvoicesViewActivity preview = next(edit, InvoicesViewActivity.class);
        // The preview's total is read only after its loading spinner has gone.
        idleUntil(() -> preview.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals("€121.00", ((TextView) preview.findViewById(R.id.invoice_total_amount)).getText().toString());
    }

    @Test
    public void previewEditsTheInvoiceInTheLinePanel() {
        int id = invoice("d", day(0), "7");
        login();
        // Loads the home list and waits for its one row before the preview is built by hand from
        // the stored pdf_file and the invoice id.
        home(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesViewActivity.class)
                .putExtra("preview", stored(id).get("pdf_file").getAsString()).putExtra("invoice_id", "" + id);
        InvoicesViewActivity preview = Robolectric.buildActivity(InvoicesViewActivity.class, intent).setup().get();
        preview.findViewById(R.id.fab_edit).performClick();
        InvoicesEditActivity edit = next(preview, InvoicesEditActivity.class);

        ListView lines = edit.findViewById(R.id.listview);
        // A long press on row 0 opens the line panel add_edit_line_view for that line.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        View panel = edit.findViewById(R.id.add_edit_line_view);
        type(panel, R.id.invoice_line_amount, "200");
        panel.findViewById(R.id.hour_add_button).performClick();
        edit.findViewById(R.id.invoice_edit_save).performClick();
        idleUntil(edit::isFinishing);
        // The line goes from 100 to 200, and 200 plus 21% gives the 242 that must be stored.
        assertEquals(242.0, stored(id).get("total_amount").getAsDouble(), 0.001);
        assertEquals(InvoicesViewActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLinePanelRefusesTextKeepsDecimalsAndDeletesFromTheTotals() {
        login();
        InvoicesEditActivity edit = newInvoiceWithALineOf100();
        ListView lines = edit.findViewById(R.id.listview);
        View panel = edit.findViewById(R.id.add_edit_line_view);
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        type(panel, R.id.invoice_line_amount, ".");
        panel.findViewById(R.id.hour_add_button).performClick();
        // A lone "." is not a number, so the line keeps its 100.
        assertEquals(100.0, ((InvoiceLine) lines.getAdapter().getItem(0)).amount, 0);

        type(panel, R.id.invoice_line_amount, "0.1");
        panel.findViewById(R.id.hour_add_button).performClick();
        // "0.1" must come through as exactly 0.1, with no rounding of the decimals.
        assertEquals(0.1, ((InvoiceLine) lines.getAdapter().getItem(0)).amount, 0);

        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        panel.findViewById(R.id.hour_delete).performClick();
        // Deleting the only line brings the shown total to €0.00.
        assertEquals("€0.00", ((TextView) edit.findViewById(R.id.invoice_edit_total)).getText().toString());
    }

    @Test
    public void aPaidUpFrontPaymentThatFailsIsReported() {
        login();
        InvoicesEditActivity edit = newInvoiceWithALineOf100();
        idleUntil(() -> !((TextView) edit.findViewById(R.id.invoice_edit_number)).getText().toString().isEmpty());
        edit.findViewById(R.id.invoice_edit_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.already_paid_switch)).setChecked(true);
        settings.findViewById(R.id.save_settings_button).performClick();
        edit.findViewById(R.id.invoice_edit_save).performClick();
        // The connection is lost once the invoice is on its way
        Constants.kServerAddress = session.server.baseUrl() + "offline/";
        idleUntil(edit::isFinishing);
        assertEquals(1, session.server.list("invoices", session.companyId).size());
        // The failure appears as the invoices_payment_failed toast, while the single invoice stays
        // on the server.
        assertEquals(edit.getString(R.string.invoices_payment_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDollarLineOfAThousandIsTotalledInDollarsAndMadeAProduct() {
        login();
        Invoice draft = new Invoice();
        draft.customerId = "" + customer;
        draft.currency = "USD";
        InvoiceLine line = new InvoiceLine();
        line.description = "Design";
        line.amount = 1000;
        draft.invoiceLines.add(line);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesEditActivity.class).putExtra("new_invoice", draft);
        InvoicesEditActivity edit = Robolectric.buildActivity(InvoicesEditActivity.class, intent).setup().get();
        // 1000 plus 21% is 1210, shown with the currency code and a thousands separator as
        // "USD1,210.00".
        assertEquals("USD1,210.00", ((TextView) edit.findViewById(R.id.invoice_edit_total)).getText().toString());

        ListView lines = edit.findViewById(R.id.listview);
        click(lines, 0);
        // After the row is selected, its add-product button opens the product dialog with the
        // line's amount, formatted "1,000.00".
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.invoice_line_add_product).performClick();
        assertEquals("1,000.00", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_product_amount_amount)).getText().toString());
    }

    @Test
    public void hoursAreImportedOnce() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Hours are dated a day back in UTC, in the server's timestamp format without a zone.
        String yesterday = utc.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        for (double amount : new double[]{1.5, 2}) {
            session.server.insert("hours", json("{company_profile:" + session.companyId + ",project:" + project + ",amount:" + amount
                    + ",created_by:" + session.userId + ",date:'" + yesterday + "'}"));
        }
        login();
        Invoice draft = new Invoice();
        draft.customerId = "" + customer;
        draft.currency = "EUR";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesEditActivity.class).putExtra("new_invoice", draft);
        ActivityController<InvoicesEditActivity> controller = Robolectric.buildActivity(InvoicesEditActivity.class, intent).setup();
        InvoicesEditActivity edit = controller.get();

        // The first import finds both hours, "(2/2)". The second finds none, "(0/0)", because
        // imported hours are not offered again.
        for (int lines : new int[]{2, 0}) {
            edit.findViewById(R.id.invoice_edit_import).performClick();
            InvoicesImportActivity importer = next(edit, InvoicesImportActivity.class);
            TextView count = importer.findViewById(R.id.show_hours_list);
            idleUntil(() -> count.getText().toString().endsWith("(" + lines + "/" + lines + ")"));
            importer.findViewById(R.id.import_button).performClick();
            // Pausing and resuming the editor stands for returning to it from the importer, after
            // which its lines are checked.
            controller.pause().resume();
        }
        ListView list = edit.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // The imported hours land in the lines' multiplier, so 1.5 + 2 gives 3.5.
        assertEquals(3.5, invoiceLinesHours(list), 0.001);
    }

    @Test
    public void hoursOfACustomerNotYetOnTheDeviceAreImported() {
        login();
        // Beta and its project Dock are made after login, so the device has not loaded them before
        // the importer opens.
        int later = session.server.insert("customers", json("{owner_company:" + session.companyId + ",name:'Beta',email:'pay@beta.test'}")).get("id").getAsInt();
        int dock = session.server.insert("projects", json("{customerId:" + later + ",name:'Dock',lastUsed:'2024-01-01T00:00:00Z'}")).get("id").getAsInt();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        session.server.insert("hours", json("{company_profile:" + session.companyId + ",project:" + dock + ",amount:2,created_by:" + session.userId
                + ",date:'" + utc.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)) + "'}"));
        Invoice draft = new Invoice();
        draft.customerId = "" + later;
        draft.currency = "EUR";
        // The importer is opened straight from a draft in the "invoice_import" extra and must
        // still find Beta's single hour, "(1/1)".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesImportActivity.class).putExtra("invoice_import", draft);
        InvoicesImportActivity importer = Robolectric.buildActivity(InvoicesImportActivity.class, intent).setup().get();
        TextView count = importer.findViewById(R.id.show_hours_list);
        idleUntil(() -> count.getText().toString().endsWith("(1/1)"));
    }

    /**
     * Sums the multiplier of every line in the list's adapter, which holds the hours of imported
     * lines.
     */
    private static double invoiceLinesHours(ListView list) {
        double hours = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            hours += ((com.belrodor.android.invoices.models.InvoiceLine) list.getAdapter().getItem(i)).multiplier;
        }
        return hours;
    }

    @Test
    public void sendByEmailAndShare() {
        int emailed = invoice("d", day(0), "1");
        login();
        InvoicesViewActivity view = view();
        view.findViewById(R.id.fab_send).performClick();
        InvoicesSendActivity send = next(view, InvoicesSendActivity.class);
        // The recipient field is filled from Acme's stored email.
        assertEquals("pay@acme.test", ((TextView) send.findViewById(R.id.send_recipients)).getText().toString());
        send.findViewById(R.id.send_button).performClick();
        idleUntil(send::isFinishing);
        // After sending by email, the stored status must be "s".
        assertEquals("s", stored(emailed).get("status").getAsString());

        int shared = invoice("d", day(0), "2");
        InvoicesHomeActivity home = home(2);
        ListView list = home.findViewById(R.id.listview);
        // The row whose id matches the shared invoice is clicked, because the order of the two
        // rows is not assumed.
        click(list, ((InvoiceListAdapter) list.getAdapter()).data.get(0).id.equals("" + shared) ? 0 : 1);
        view = next(home, InvoicesViewActivity.class);
        bottomSheet(view, R.id.button_bs_share);
        send = next(view, InvoicesSendActivity.class);
        // Sharing starts an ACTION_CHOOSER whose wrapped Intent must carry an EXTRA_STREAM
        // attachment.
        Intent chooser = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));
        idleUntil(send::isFinishing);
        assertEquals("s", stored(shared).get("status").getAsString());
        // After the share, the "gekko" preferences must no longer hold a "sending_via" entry.
        assertFalse(send.getSharedPreferences("gekko", Context.MODE_PRIVATE).contains("sending_via"));
    }

    @Test
    public void theViewShowsTheInvoicesPage() {
        invoice("s", day(0), "1");
        login();
        ImageView page = view().findViewById(R.id.invoice_pdf);
        idleUntil(() -> page.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Counts every pixel that is not pure white; a page with text has some ink but little.
        long ink = Arrays.stream(pixels).filter(p -> p != Color.WHITE).count();
        // The ink must be more than none and under a tenth of the page; for 1000 × 1000 pixels
        // that means under 100000.
        assertTrue(ink > 0 && ink < pixels.length / 10);
    }

    @Test
    public void paymentsMakeTheInvoicePaidAndDeletingOneUndoesIt() {
        int id = invoice("s", day(0), "1");
        login();
        InvoicesViewActivity view = view();
        view.findViewById(R.id.fab_payments).performClick();
        InvoicesPaymentsActivity payments = next(view, InvoicesPaymentsActivity.class);
        payments.findViewById(R.id.fab_add_payment).performClick();
        idleUntil(() -> true);
        // The add-payment dialog is saved as it opens, and that one payment is enough to mark the
        // invoice paid.
        ShadowDialog.getLatestDialog().findViewById(R.id.save_payment_button).performClick();
        TextView badge = payments.findViewById(R.id.paid_sign_text);
        idleUntil(() -> badge.getText().toString().equals("paid"));
        // The badge text "paid" goes together with stored status "p".
        assertEquals("p", stored(id).get("status").getAsString());

        ListView list = payments.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        confirm();
        idleUntil(() -> badge.getText().toString().equals("unpaid"));
        // Deleting the only payment brings the badge back to "unpaid" and the status back to "s".
        assertEquals("s", stored(id).get("status").getAsString());
    }

    @Test
    public void creditNoteOpensInTheEditor() {
        int id = invoice("s", day(0), "1");
        login();
        InvoicesViewActivity view = view();
        bottomSheet(view, R.id.button_bs_credited);
        idleUntil(view::isFinishing);
        JsonObject original = stored(id);
        // The original's credited_invoice names the credit note, and the credit note's correction
        // points back at the original.
        JsonObject credit = stored(original.get("credited_invoice").getAsInt());
        assertEquals(id, credit.get("correction").getAsJsonObject().get("id").getAsInt());
        // The credit note carries the original's 121 with a negative sign.
        assertEquals(-121.0, credit.get("total_amount").getAsDouble(), 0.001);
        assertEquals(InvoicesEditActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copyIsRefusedForANonPremiumCompany() {
        invoice("s", day(0), "1");
        login();
        InvoicesViewActivity view = view();
        bottomSheet(view, R.id.button_bs_copy);
        // Without premium, copying shows DynamicPremiumDialog and starts no activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicPremiumDialog);
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void aCopySavedOfflineKeepsItsOwnLines() {
        int id = invoice("s", day(0), "1");
        session.server.setPremium(session.companyId, true);
        login();
        InvoicesViewActivity view = view();
        bottomSheet(view, R.id.button_bs_copy);
        InvoicesNewActivity create = next(view, InvoicesNewActivity.class);
        create.findViewById(R.id.invoices_next).performClick();
        InvoicesEditActivity edit = next(create, InvoicesEditActivity.class);
        TextView number = edit.findViewById(R.id.invoice_edit_number);
        idleUntil(() -> !number.getText().toString().isEmpty());
        // The server stops after the editor has its number, so the save of the copy can only go to
        // the device.
        session.server.stop();
        edit.findViewById(R.id.invoice_edit_save).performClick();
        idleUntil(edit::isFinishing);
        MySQLiteHelper db = MySQLiteHelper.getInstance(edit);
        assertEquals(1, db.getInvoiceLinesForInvoice(create.invoice.id).size());
        // The copy and its source each keep exactly one line in the local database; the copy's
        // lines do not replace the original's.
        assertEquals(1, db.getInvoiceLinesForInvoice("" + id).size());
    }

    @Test
    public void deleteRemovesTheInvoiceAndClosesIt() {
        invoice("d", day(0), "1");
        login();
        InvoicesViewActivity view = view();
        bottomSheet(view, R.id.button_bs_delete);
        confirm();
        idleUntil(view::isFinishing);
        // After the confirmed delete, the server holds no invoices for the company.
        assertEquals(0, session.server.list("invoices", session.companyId).size());
    }

    @Test
    public void homeShowsAQuarterAndFiltersIt() {
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -3);
        invoice("d", day(0), "1");
        invoice("s", day(0), "2");
        // Two invoices fall in the current quarter and one three months back, so the home list
        // starts at 2 rows.
        invoice("s", new SimpleDateFormat("yyyy-MM-dd").format(previous.getTime()), "3");
        login();
        InvoicesHomeActivity home = home(2);
        ListView list = home.findViewById(R.id.listview);
        home.findViewById(R.id.button_previous_quarter).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The previous quarter shows only invoice "3"; going forward again returns to the 2
        // current rows.
        assertEquals("3", ((InvoiceListAdapter) list.getAdapter()).data.get(0).invoiceNumber);
        home.findViewById(R.id.button_next_quarter).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 2);

        View panel = home.findViewById(R.id.invoices_filters);
        openFilters(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // An open filter panel must not cover the list, so the content starts at or below the
        // panel's bottom edge.
        assertTrue(home.findViewById(R.id.content_views).getY() >= panel.getBottom());
        ((Spinner) home.findViewById(R.id.status_spinner)).setSelection(1);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Status entry 1 leaves only invoice "1", the one stored with status "d".
        assertEquals("1", ((InvoiceListAdapter) list.getAdapter()).data.get(0).invoiceNumber);
        ((Spinner) home.findViewById(R.id.user_spinner)).setSelection(1);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        openFilters(home);
        home.findViewById(R.id.clear_all_filters).performClick();
        // Clearing all filters returns the quarter's 2 rows.
        idleUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void homeShowsTheQuarterOnADeviceWithArabicDigits() {
        invoice("d", day(0), "1");
        login();
        Locale locale = Locale.getDefault();
        // The home screen must load with the default Locale set to Egyptian Arabic. The finally
        // block puts the previous Locale back so later tests are not affected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            home(1);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void addUserOpensTheInvitePage() throws IOException {
        login();
        InvoicesHomeActivity home = home(0);
        openFilters(home);
        Spinner users = home.findViewById(R.id.user_spinner);
        // The last entry of the user spinner adds a user; choosing it opens the invite page under
        // the server's base URL.
        users.setSelection(users.getCount() - 1);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(session.server.baseUrl() + "accounts/users/#/invite/", TestSession.browserLandsOn());
    }

    /** Taps the quarter header and lets the panel slide. */
    private static void openFilters(InvoicesHomeActivity home) {
        TestSession.tap(home.findViewById(R.id.invoices_header));
        // Runs the main looper 500 ms ahead, so the panel's slide has finished before its position
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void hoursImportIntentOpensTheNewInvoiceForItsCustomer() {
        login();
        Intent intent = new Intent("com.belrodor.android.invoices.action.GEKKO_IMPORT")
                .putExtra("hours_import_data", customer + "@@" + project + "##" + session.companyId);
        Context app = RuntimeEnvironment.getApplication();
        // The action must resolve through the package manager to InvoicesNewActivity, which then
        // fills in Acme and Site from the extra.
        assertEquals(InvoicesNewActivity.class.getName(), app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        InvoicesNewActivity create = Robolectric.buildActivity(InvoicesNewActivity.class, intent).setup().get();
        assertEquals("" + customer, create.invoice.customerId);
        assertEquals("Acme | Site", ((TextView) create.findViewById(R.id.project_field)).getText().toString());
        idleUntil(() -> "EUR".equals(create.invoice.currency));
        create.findViewById(R.id.invoices_next).performClick();
        // Going on from this screen passes go_to_import as true, so the editor that follows goes
        // on to the hour import.
        assertTrue(shadowOf(create).getNextStartedActivity().getBooleanExtra("go_to_import", false));
    }
}
