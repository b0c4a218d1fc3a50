/*
 * Runs the costs screens under Robolectric against the test session's server and checks what ends
 * up there. It covers costs made from a camera photo, a picked PDF or a bank transaction, edits
 * and deletions from the quarter list, pending uploads, Smart Scan and the cost categories. Each
 * test logs in through login, which can make the company premium first. It then builds
 * CostsHomeActivity through home, which waits for the categories to sync into the local database.
 * Started activities are followed with getNextStartedActivity and TestSession.start, asynchronous
 * work with idleUntil, and pictures are drawn by receipt and written where the activities read
 * them.
 */
package com.belrodor.android.costs;

import static com.belrodor.android.TestSession.idleUntil;
import static com.belrodor.android.TestSession.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.costs.activities.CameraActivity;
import com.belrodor.android.costs.activities.CostsEditActivity;
import com.belrodor.android.costs.activities.CostsHomeActivity;
import com.belrodor.android.costs.activities.RetakeActivity;
import com.belrodor.android.costs.adapters.CostListAdapter;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The costs module against the server stand-in: the camera's picture through Smart Scan into the
 * editor and up to the server, the quarter list with its filters and rows, and the categories.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CostsTest {

    /**
     * Null until login runs in a test; every helper that reads the company or server needs login
     * first.
     */
    private TestSession session;

    private void login(boolean premium) throws IOException {
        session = new TestSession();
        // The premium flag is set on the server before the login, so it is in place from the first
        // request on.
        session.server.setPremium(session.companyId, premium);
        // The dashboard the login opened is not part of these tests
        shadowOf(session.login()).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    /** A receipt picture with the given lines, as the camera app would write it. */
    private static void receipt(OutputStream out, String... lines) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(700, 120 + 70 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background under the default black 40-pixel text keeps the lines readable when
        // Smart Scan recognises them.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 90 + 70 * i, paint);
        // JPEG at quality 95. The stream is closed here, so each call needs a fresh stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /** Takes a photo with the device's camera app and goes on to RetakeActivity. */
    public static RetakeActivity photo(CameraActivity camera) throws IOException {
        // The take-photo button asks for ACTION_IMAGE_CAPTURE with a result, and the test plays
        // the camera app.
        camera.findViewById(R.id.camera_take_photo).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result below carries no data Intent, so the picture has to be at this path under the
        // external files dir before it is delivered.
        receipt(new FileOutputStream(new File(camera.getExternalFilesDir(null), "Gekko/camera.jpg")), "Total 12.10");
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // After the result, CameraActivity starts RetakeActivity, which start builds from the
        // recorded intent.
        return start(shadowOf(camera).getNextStartedActivity());
    }

    /** The editor as RetakeActivity opens it for a new cost, with this picture in BITMAP_A. */
    private CostsEditActivity newCostEditor() throws IOException {
        // Mode 0 is MODE_PRIVATE. The picture goes into the app's files dir as BITMAP_A, where the
        // editor finds a new cost's picture.
        receipt(RuntimeEnvironment.getApplication().openFileOutput("BITMAP_A", 0), "Receipt");
        // Built without extras, so the editor opens for a new cost.
        return Robolectric.buildActivity(CostsEditActivity.class).setup().get();
    }

    private CostsHomeActivity home() {
        CostsHomeActivity home = Robolectric.buildActivity(CostsHomeActivity.class).setup().get();
        // The categories come in through the home screen's sync; tests that pick or count
        // categories need them stored locally first.
        idleUntil(() -> !db().getActiveCostCategories(co()).isEmpty());
        return home;
    }

    private String co() {
        return String.valueOf(session.companyId);
    }

    private static MySQLiteHelper db() {
        return MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private JsonArray costs() {
        // The company's costs as the server holds them now; each call reads them again.
        return session.server.list("costs", session.companyId);
    }

    /**
     * Creates a cost of 50 through the API. date is yyyy-MM-dd and costType is a category id or 0;
     * the description is always Paper and there are no lines.
     */
    private void postCost(String date, String payment, int costType) throws IOException {
        session.api("POST", "api/v3/costs/", "{owner_company:" + co() + ",amount:50,date:'" + date + "',payment_type:'" + payment
                + "',cost_type:" + costType + ",description:'Paper',cost_lines:[]}");
    }

    @Test
    public void newCostFromTheCameraIsUploadedWithItsImage() throws IOException {
        login(false);
        CostsHomeActivity home = home();
        home.findViewById(R.id.costs_new).performClick();
        RetakeActivity retake = photo(start(shadowOf(home).getNextStartedActivity()));
        retake.findViewById(R.id.use_this_button).performClick();
        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.cost_amount)).setText("12.10");
        GridView categories = edit.findViewById(R.id.cost_categories);
        // Position 0 picks the first active category, the one the cost_type assertion compares
        // against.
        categories.performItemClick(null, 0, 0);
        edit.findViewById(R.id.cost_save).performClick();
        // Saving uploads in the background, and the editor finishes once that is done.
        idleUntil(edit::isFinishing);

        JsonObject cost = costs().get(0).getAsJsonObject();
        // The typed 12.10 arrives as 12.1; the 0.001 delta absorbs floating-point rounding.
        assertEquals(12.1, cost.get("amount").getAsDouble(), 0.001);
        assertEquals(db().getActiveCostCategories(co()).get(0).id, cost.get("cost_type").getAsString());
        assertTrue(cost.get("image").getAsString().endsWith(".jpg"));
    }

    /** A PDF of A6 pages, each with a black bar. */
    private static byte[] pdf(int pages) throws IOException {
        // try-with-resources closes the document after saving, also when saving throws.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A6);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Each A6 page gets a 200 by 40 rectangle at (20, 200) in PDF units, filled in
                    // the default black, so every page has visible content.
                    content.addRect(20, 200, 200, 40);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aCostFromATwoPagePdfIsStoredWithThatPdf() throws IOException {
        login(false);
        CostsHomeActivity home = home();
        home.findViewById(R.id.costs_new).performClick();
        CameraActivity camera = start(shadowOf(home).getNextStartedActivity());
        // A PDF is picked through a content URI registered below instead of taking a photo.
        camera.findViewById(R.id.camera_pick_pdf).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://downloads/receipt.pdf");
        // With two pages, the server must end up with the same bytes, both pages included, and not
        // an image made from one page.
        byte[] pdf = pdf(2);
        shadowOf(camera.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pdf));
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // After the pick, CameraActivity goes on to RetakeActivity with the PDF.
        RetakeActivity retake = start(shadowOf(camera).getNextStartedActivity());
        retake.findViewById(R.id.use_this_button).performClick();
        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.cost_amount)).setText("8");
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(edit::isFinishing);

        String document = costs().get(0).getAsJsonObject().get("image").getAsString();
        assertTrue(document.endsWith(".pdf"));
        // The file at the returned address is fetched and compared byte for byte with the PDF that
        // was picked.
        assertArrayEquals(pdf, new URL(document).openStream().readAllBytes());
    }

    @Test
    public void aCostIsEditedAndDeleted() throws IOException {
        login(false);
        // Today's date puts the cost in the current quarter, the one the list opens on.
        postCost(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "bank", 0);
        CostsHomeActivity home = home();
        ListView list = home.findViewById(R.id.listview);
        // The list fills asynchronously, so the test waits for its single row.
        idleUntil(() -> list.getAdapter().getCount() == 1);

        // Tapping row 0 opens the editor for that stored cost.
        list.performItemClick(null, 0, 0);
        CostsEditActivity edit = start(shadowOf(home).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.cost_amount)).setText("60");
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(edit::isFinishing);
        assertEquals(60, costs().get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);

        // The same row opens the editor again. Delete asks for confirmation, and only the positive
        // button removes the cost on the server.
        list.performItemClick(null, 0, 0);
        edit = start(shadowOf(home).getNextStartedActivity());
        edit.findViewById(R.id.cost_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(edit::isFinishing);
        assertEquals(0, costs().size());
    }

    @Test
    public void noSupplierClearsTheCostsSupplier() throws IOException {
        login(false);
        // A supplier is created on the server, and the cost posted next is linked to it by its id.
        JsonObject supplier = session.server.insert("customers", JsonObject_of("{owner_company:" + co() + ",name:'Shop',is_supplier:true}"));
        session.api("POST", "api/v3/costs/", "{owner_company:" + co() + ",amount:50,date:'" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "',payment_type:'bank',cost_type:0,supplier:" + supplier.get("id") + ",cost_lines:[]}");
        CostsHomeActivity home = home();
        ListView list = home.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        CostsEditActivity edit = start(shadowOf(home).getNextStartedActivity());

        edit.findViewById(R.id.cost_supplier).performClick();
        // The supplier field opens a dialog fragment tagged Contacts Dialog. It is added
        // asynchronously, hence the wait.
        idleUntil(() -> edit.getFragmentManager().findFragmentByTag("Contacts Dialog") != null);
        ExpandableListView contacts = edit.getFragmentManager().findFragmentByTag("Contacts Dialog").getView().findViewById(R.id.project_listview);
        // Row 0 of the contacts list means no supplier, and choosing it must send supplier as
        // null.
        contacts.performItemClick(null, 0, 0);
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(edit::isFinishing);
        assertTrue(costs().get(0).getAsJsonObject().get("supplier").isJsonNull());
    }

    @Test
    public void aPendingCostIsUploadedFromItsRow() throws IOException {
        login(false);
        // The address in use is kept so it can be put back after the save.
        String server = Constants.kServerAddress;
        // Port 1 on the loopback address refuses connections, so the save cannot upload and the
        // cost stays pending locally.
        Constants.kServerAddress = "http://127.0.0.1:1/";
        CostsEditActivity edit = newCostEditor();
        ((EditText) edit.findViewById(R.id.cost_amount)).setText("20");
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(edit::isFinishing);
        // Restored before the upload from the row, which has to reach the session's server.
        Constants.kServerAddress = server;

        ListView list = home().findViewById(R.id.listview);
        // The row is built straight from the adapter, without a view to reuse, to get at its
        // upload button.
        View row = list.getAdapter().getView(0, null, list);
        // A pending row shows the upload button; pressing it sends the cost, after which the
        // server holds exactly one.
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_button).getVisibility());
        row.findViewById(R.id.action_button).performClick();
        idleUntil(() -> costs().size() == 1);
        assertEquals(20, costs().get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void quarterNavigationAndFilters() throws IOException {
        login(false);
        // This first home call only syncs the categories whose ids the costs below need.
        home();
        ArrayList<CostCategory> categories = db().getActiveCostCategories(co());
        Calendar quarterAgo = Calendar.getInstance();
        // Three months back always falls in the previous quarter, even when the day is clamped to
        // a shorter month.
        quarterAgo.add(Calendar.MONTH, -3);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Two costs today, one bank-paid in the first category and one unpaid in the second, plus
        // one a quarter ago. The current quarter shows 2 rows and the previous one shows 1.
        postCost(day.format(new Date()), "bank", Integer.parseInt(categories.get(0).id));
        postCost(day.format(new Date()), "notpaid", Integer.parseInt(categories.get(1).id));
        postCost(day.format(quarterAgo.getTime()), "bank", Integer.parseInt(categories.get(0).id));

        // A second home screen is built so that it loads the costs posted after the first one.
        CostsHomeActivity home = home();
        ListView list = home.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        home.findViewById(R.id.button_previous_quarter).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        home.findViewById(R.id.button_next_quarter).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 2);

        View panel = home.findViewById(R.id.costs_filters);
        openFilters(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The list content has to start below the open panel rather than under it.
        assertTrue(home.findViewById(R.id.content_views).getY() >= panel.getBottom());
        Spinner category = home.findViewById(R.id.category_spinner);
        Spinner status = home.findViewById(R.id.status_spinner);
        Spinner user = home.findViewById(R.id.user_spinner);
        // Each triple is a spinner id, the position to select and the row count expected after it.
        // Filters add up, so category 2 leaves 1 row, back to category 0 gives 2, and status 3
        // then leaves 1.
        int[][] choices = {{R.id.category_spinner, 2, 1}, {R.id.category_spinner, 0, 2}, {R.id.status_spinner, 3, 1},
                {R.id.status_spinner, 1, 0}, {R.id.status_spinner, 2, 2}, {R.id.user_spinner, 1, 2}};
        for (int[] choice : choices) {
            ((Spinner) home.findViewById(choice[0])).setSelection(choice[1]);
            // choice is a new variable in each pass of the loop, so the lambda can capture it.
            idleUntil(() -> list.getAdapter().getCount() == choice[2]);
        }
        // The panel is opened again before Clear all filters is tapped.
        openFilters(home);
        home.findViewById(R.id.clear_all_filters).performClick();
        // Waits until the three positions add up to 0, as they do once each spinner is back on its
        // first entry.
        idleUntil(() -> category.getSelectedItemPosition() + status.getSelectedItemPosition() + user.getSelectedItemPosition() == 0);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void addUserOpensTheInvitePage() throws IOException {
        login(false);
        CostsHomeActivity home = home();
        openFilters(home);
        Spinner users = home.findViewById(R.id.user_spinner);
        // The last user entry is the add-user action; it opens the invite page in the browser
        // instead of filtering.
        users.setSelection(users.getCount() - 1);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(session.server.baseUrl() + "accounts/users/#/invite/", TestSession.browserLandsOn());
    }

    /** Taps "Filters" in the top bar and lets the panel slide. */
    private static void openFilters(CostsHomeActivity home) {
        ((View) home.findViewById(R.id.button_filters).getParent()).performClick();
        // The tap goes to the button's parent. Half a second of main-looper time lets the slide
        // end before the panel is measured or used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void smartScanFillsAmountAndDateForAPremiumCompany() throws IOException {
        login(true);
        // A receipt whose total, VAT amount and date Smart Scan has to read.
        receipt(RuntimeEnvironment.getApplication().openFileOutput("BITMAP_A", 0),
                "Coffee Corner", "Date 05-03-2024", "Cake 8.00", "VAT 21% 2.10", "TOTAL 12.10");
        RetakeActivity retake = Robolectric.buildActivity(RetakeActivity.class).setup().get();
        View spinner = retake.findViewById(R.id.loading_spinner);
        // The loading spinner hides once recognition is done; only then does the editor receive
        // the results.
        idleUntil(() -> spinner.getVisibility() == View.GONE);
        retake.findViewById(R.id.use_this_button).performClick();

        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        // Replacing the comma with a dot makes the check hold in locales that write decimals with
        // a comma.
        assertEquals("12.10", ((EditText) edit.findViewById(R.id.cost_amount)).getText().toString().replace(',', '.'));
        assertEquals("2.10", ((EditText) edit.findViewById(R.id.cost_tax1)).getText().toString().replace(',', '.'));
        // Date(124, 2, 5) is 5 March 2024, since the year counts from 1900 and the month from 0.
        // So the receipt's 05-03-2024 is read day first.
        assertEquals(new SimpleDateFormat("d MMM yyyy").format(new Date(124, 2, 5)), ((TextView) edit.findViewById(R.id.cost_date)).getText().toString());
    }

    @Test
    public void smartScanIsATrialOrPremiumForOthers() throws IOException {
        login(false);
        receipt(RuntimeEnvironment.getApplication().openFileOutput("BITMAP_A", 0), "TOTAL 12.10");
        RetakeActivity retake = Robolectric.buildActivity(RetakeActivity.class).setup().get();
        // Without premium the screen opens with a trial offer. Its negative button turns Smart
        // Scan off, stored as kOCROff under smart_scan_status in the gekko preferences.
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(retake.getString(R.string.ocr_trial_title), shadowOf(trial).getTitle().toString());
        trial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> retake.getSharedPreferences("gekko", 0).getInt("smart_scan_status", 0) == Constants.kOCROff);

        retake.findViewById(R.id.smart_scan_button).performClick();
        // With Smart Scan off, its button opens the premium dialog, and the editor later gets no
        // amount.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicPremiumDialog);
        View spinner = retake.findViewById(R.id.loading_spinner);
        idleUntil(() -> spinner.getVisibility() == View.GONE);
        retake.findViewById(R.id.use_this_button).performClick();
        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        assertEquals("", ((EditText) edit.findViewById(R.id.cost_amount)).getText().toString());
    }

    @Test
    public void aNewCategoryIsAddedWithItsLedgerAccount() throws IOException {
        login(false);
        home();
        CostsEditActivity edit = newCostEditor();
        GridView categories = edit.findViewById(R.id.cost_categories);
        // The grid's last cell is not a category: tapping it opens the categories editor.
        categories.performItemClick(null, categories.getAdapter().getCount() - 1, 0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cost_categories_editor).getVisibility());
        ((EditText) edit.findViewById(R.id.new_category_name)).setText("Books");
        ((Spinner) edit.findViewById(R.id.new_category_ledger)).setSelection(1);
        edit.findViewById(R.id.new_category_add).performClick();
        // The server's cost-type list grows to six entries, with the new category at index 5.
        idleUntil(() -> session.server.list("cost-type", session.companyId).size() == 6);

        JsonObject books = session.server.list("cost-type", session.companyId).get(5).getAsJsonObject();
        assertEquals("Books", books.get("name").getAsString());
        assertEquals(db().getLedgerCategories("nl").get(1).id, books.get("ledger_category").getAsString());
    }

    @Test
    public void hiddenAndMovedCategoriesStaySo() throws IOException {
        login(false);
        home();
        ArrayList<CostCategory> before = db().getActiveCostCategories(co());
        CostsEditActivity edit = newCostEditor();
        GridView categories = edit.findViewById(R.id.cost_categories);
        categories.performItemClick(null, categories.getAdapter().getCount() - 1, 0);
        GridView editor = edit.findViewById(R.id.cost_categories_edit);
        // In the editor come a tap on 0, a long click on 4 and a tap on 1. Afterwards the category
        // that was at index 4 comes first, the one at index 1 stays second, and four stay active.
        editor.performItemClick(null, 0, 0);
        editor.getOnItemLongClickListener().onItemLongClick(editor, null, 4, 0);
        editor.performItemClick(null, 1, 0);
        edit.findViewById(R.id.categories_done).performClick();
        // Minus 1 leaves out the trailing editor cell.
        assertEquals(4, categories.getAdapter().getCount() - 1);

        // A fresh home screen re-reads the categories, which shows the changes were stored and not
        // only shown.
        home();
        ArrayList<CostCategory> after = db().getActiveCostCategories(co());
        assertEquals(before.get(4).id, after.get(0).id);
        assertEquals(before.get(1).id, after.get(1).id);
        assertEquals(4, after.size());
    }

    @Test
    public void aCostFromABankTransactionIsLinkedOnTheServer() throws IOException {
        login(false);
        // An outgoing transaction of -30.25, dated today, on a new bank account for the bank
        // screen to list.
        JsonObject account = session.server.insert("bank-accounts", JsonObject_of("{company_profile:" + co() + ",iban:'NL00STUB1'}"));
        JsonObject tx = session.server.insert("bank-transactions", JsonObject_of("{account:" + account.get("id") + ",date:'"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "',amount:-30.25,type:'out',name:'Shop'}"));
        CostsHomeActivity home = home();
        home.findViewById(R.id.costs_banks_layout).performClick();
        Activity banks = start(shadowOf(home).getNextStartedActivity());
        ListView transactions = banks.findViewById(R.id.listview);
        idleUntil(() -> transactions.getAdapter().getCount() == 1);
        // Tapping the transaction opens the camera to make a cost for it.
        transactions.performItemClick(null, 0, 0);

        RetakeActivity retake = photo(start(shadowOf(banks).getNextStartedActivity()));
        // A retake keeps the cost made from the transaction
        retake.findViewById(R.id.retake_button).performClick();
        retake = photo(start(shadowOf(retake).getNextStartedActivity()));
        retake.findViewById(R.id.use_this_button).performClick();
        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        // The cost takes the transaction's amount without its sign.
        assertEquals("30.25", ((EditText) edit.findViewById(R.id.cost_amount)).getText().toString().replace(',', '.'));
        // Not stored yet: no "Delete"
        assertEquals(View.GONE, edit.findViewById(R.id.cost_delete).getVisibility());
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(edit::isFinishing);

        JsonObject cost = costs().get(0).getAsJsonObject();
        // The server links the cost to the transaction and marks the transaction
        // matched_with_cost.
        assertEquals(tx.get("id"), cost.getAsJsonArray("transactions").get(0));
        assertEquals("matched_with_cost", session.server.get("bank-transactions", tx.get("id").getAsInt()).get("status").getAsString());
    }

    @Test
    public void aMatchedCostsFileTheServerDoesNotHandOutEndsItsDownload() throws IOException {
        login(false);
        postCost(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "bank", 0);
        int cost = costs().get(0).getAsJsonObject().get("id").getAsInt();
        JsonObject account = session.server.insert("bank-accounts", JsonObject_of("{company_profile:" + co() + ",iban:'NL00STUB1'}"));
        JsonObject tx = session.server.insert("bank-transactions", JsonObject_of("{account:" + account.get("id") + ",date:'"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "',amount:-50,type:'out',name:'Shop'}"));
        // Links cost and transaction through add_transaction, so the bank list shows the
        // transaction as matched.
        session.api("POST", "api/v3/costs/" + cost + "/add_transaction/", "{transaction:" + tx.get("id") + "}");
        // The file's address answers "not found"
        session.server.update("costs", cost, JsonObject_of("{image:'" + session.server.baseUrl() + "media/costs/" + cost + "/gone.jpg'}"));
        // The bank list is built directly. Tapping its only row starts the matching screen, whose
        // intent is kept and started twice below.
        Activity banks = Robolectric.buildActivity(BanksHomeActivity.class).setup().get();
        ListView transactions = banks.findViewById(R.id.listview);
        idleUntil(() -> transactions.getAdapter().getCount() == 1);
        transactions.performItemClick(null, 0, 0);
        idleUntil(() -> shadowOf(banks).peekNextStartedActivity() != null);
        Intent matching = shadowOf(banks).getNextStartedActivity();

        Activity first = start(matching);
        idleUntil(() -> first.findViewById(R.id.transaction_matched).getVisibility() == View.VISIBLE
                && first.findViewById(R.id.loading_spinner_transaction).getVisibility() == View.GONE);
        String user = first.getSharedPreferences("gekko", 0).getString("userId", "");
        // The image address is missing on the server, and no local copy named user+cost.jpg
        // appears in the external files folder.
        assertFalse(new File(first.getExternalFilesDir(null), "Gekko/" + user + "+" + cost + ".jpg").exists());

        // The server no longer has a file for the cost
        session.server.update("costs", cost, JsonObject_of("{image:null}"));
        // The same intent, now with no image on the server: the screen must still show the match
        // and stop its spinner.
        Activity second = start(matching);
        idleUntil(() -> second.findViewById(R.id.transaction_matched).getVisibility() == View.VISIBLE
                && second.findViewById(R.id.loading_spinner_transaction).getVisibility() == View.GONE);
    }

    @Test
    public void aCostWithoutAmountOrCategoryIsIncomplete() throws IOException {
        login(false);
        home();
        CostsEditActivity edit = newCostEditor();
        // Saving with no amount and no category still uploads the cost together with its picture.
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(() -> costs().size() == 1 && edit.isFinishing());

        ListView list = home().findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The list row marks the incomplete cost with the wine_normal colour.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.wine_normal),
                ((ColorDrawable) row.findViewById(R.id.color_view).getBackground()).getColor());
        assertFalse(costs().get(0).getAsJsonObject().get("image").isJsonNull());
    }

    private static JsonObject JsonObject_of(String json) {
        // JsonParser.parseString reads leniently, which allows the unquoted keys and single-quoted
        // strings these tests write.
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
    }
}
