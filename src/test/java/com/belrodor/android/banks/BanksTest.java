/*
 * Drives the banks screens under Robolectric against the server held by a TestSession. Each test
 * logs in, seeds accounts, transactions, costs and invoices through session.server or session.api,
 * opens an activity, and uses idleUntil to wait until a list or a server record reaches the
 * expected state. The helpers build on each other: transactions creates one bank account per test
 * on first use, classify taps a row and a button of the matching dialog, and connect answers the
 * connect prompt, runs bankFlow and resumes the home screen. tearDown stops the session, so every
 * test assigns session before anything else.
 */
package com.belrodor.android.banks;

import static com.belrodor.android.TestSession.idleUntil;
import static com.belrodor.android.TestSession.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.TestSession;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.banks.activities.BanksAccountsActivity;
import com.belrodor.android.banks.activities.BanksBrowserActivity;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.banks.activities.BanksMatchingActivity;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.common.activities.DashboardActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.costs.CostsTest;
import com.belrodor.android.costs.activities.CostsEditActivity;
import com.belrodor.android.costs.activities.RetakeActivity;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.activities.InvoicesPaymentsActivity;
import com.belrodor.android.invoices.models.Invoice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The banks module against the server stand-in: connecting a bank through the web flow, the
 * transactions list, matching, and the accounts screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BanksTest {

    /**
     * Created by login, or directly in tests that skip it, and stopped in tearDown.
     */
    private TestSession session;
    /**
     * Holds the id of the bank account that transactions() inserts on its first call; 0 means none
     * has been created yet. JUnit makes a new instance for each test, so this starts at 0 every
     * time.
     */
    private int account;

    /**
     * The company's premium flag is set on the server before logging in, so the screens see it
     * from their first request.
     */
    private void login(boolean premium) throws IOException {
        session = new TestSession();
        session.server.setPremium(session.companyId, premium);
        // The dashboard the login opened is not part of these tests
        shadowOf(session.login()).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // This runs after every test, including those that never call login, so each test must
        // have assigned session.
        session.stop();
    }

    /**
     * JsonParser.parseString reads leniently, so the seed strings can use unquoted names and
     * single quotes, as in {account:1,type:'out'}.
     */
    private static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** An account as a bank connection leaves it, with transactions dated days ago. */
    private int[] transactions(double[] amounts, String... statuses) {
        // Only the first call inserts an account; later calls in the same test add transactions to
        // it.
        if (account == 0) {
            account = session.server.insert("bank-accounts", json("{company_profile:" + session.companyId + ",iban:'NL00STUB0000000001'}")).get("id").getAsInt();
        }
        int[] ids = new int[amounts.length];
        // Transaction i is dated i days before today, typed "out" when negative and "in"
        // otherwise, and named "Tx i". It takes statuses[i], or "unassigned" when fewer statuses
        // than amounts are given. For example, amounts {-50, 100} with no statuses give an
        // unassigned "out" today and an unassigned "in" yesterday.
        for (int i = 0; i < amounts.length; i++) {
            ids[i] = session.server.insert("bank-transactions", json("{account:" + account + ",date:'" + LocalDate.now().minusDays(i)
                    + "',amount:" + amounts[i] + ",type:'" + (amounts[i] < 0 ? "out" : "in") + "',name:'Tx " + i
                    + "',status:'" + (i < statuses.length ? statuses[i] : "unassigned") + "'}")).get("id").getAsInt();
        }
        // Ids are returned in the order of the amounts, so ids[0] is the newest transaction.
        return ids;
    }

    private String status(int transaction) {
        // Reads the status from the server rather than from the views, so waits observe what the
        // app actually sent.
        return session.server.get("bank-transactions", transaction).get("status").getAsString();
    }

    private int cost(double amount) throws IOException {
        // Creates a cost dated today, paid by bank, with no lines, and returns the id the API
        // assigns.
        return session.api("POST", "api/v3/costs/", "{owner_company:" + session.companyId + ",amount:" + amount
                + ",date:'" + LocalDate.now() + "',payment_type:'bank',description:'Paper',cost_lines:[]}").getAsJsonObject().get("id").getAsInt();
    }

    /** A sent invoice of 100 still to be paid. */
    private int invoice() throws IOException {
        // A customer is created first so its id can serve as recipient_customer.
        int customer = session.api("POST", "api/v2/customers/", "{owner_company:" + session.companyId + ",name:'Acme'}").getAsJsonObject().get("id").getAsInt();
        return session.api("POST", "api/v2/invoices/", "{sender_company:" + session.companyId + ",recipient_customer:" + customer
                + ",status:'s',invoice_lines:[{amount:100,multiplier:1,tax_rate:21,description:'Work'}]}").getAsJsonObject().get("id").getAsInt();
    }

    /**
     * Blocks in idleUntil until the adapter holds exactly the given number of rows. This both
     * waits for loading to finish and checks the count; the list is then returned for clicks.
     */
    private static ListView list(BanksHomeActivity home, int rows) {
        ListView list = home.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** Taps a transaction and one of the matching dialog's choices. */
    private static void classify(BanksHomeActivity home, int row, int choice) {
        ((ListView) home.findViewById(R.id.listview)).performItemClick(null, row, 0);
        // The choice is a view id inside the latest dialog, such as R.id.button_transaction_costs.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** Follows the bank's web flow as a browser would, up to the redirect the activity catches. */
    private static void bankFlow(BanksBrowserActivity browser) throws IOException {
        // Requests the url the browser activity was started with, with redirects turned off, so
        // the first response's Location header is the redirect itself.
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getIntent().getStringExtra("url")).openConnection();
        c.setInstanceFollowRedirects(false);
        WebView web = browser.findViewById(R.id.webview);
        // That redirect is handed to the activity's WebViewClient as if the page had navigated
        // there. Handling it finishes the activity, which idleUntil waits for.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        idleUntil(browser::isFinishing);
    }

    private ActivityController<BanksHomeActivity> connect() throws IOException {
        // The home screen first shows a prompt dialog; its positive button starts the browser
        // activity, which is then taken through bankFlow.
        ActivityController<BanksHomeActivity> home = Robolectric.buildActivity(BanksHomeActivity.class).setup();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        bankFlow(start(shadowOf(home.get()).getNextStartedActivity()));
        // Pausing and resuming the home screen makes it reload after the flow; callers then wait
        // with list(home, 1) for the new transaction.
        return home.pause().resume();
    }

    @Test
    public void aBankIsConnectedAndShownInTheHeader() throws IOException {
        login(true);
        // A 40 cost exists before connecting, and the last assertion expects the connection's one
        // transaction to carry -40.
        cost(40);
        BanksHomeActivity home = connect().get();
        list(home, 1);
        JsonObject created = session.server.list("bank-accounts", session.companyId).get(0).getAsJsonObject();
        // The header spinner's selected account must be the one the server created during the
        // flow.
        assertEquals(created.get("iban").getAsString(), ((BankAccount) ((Spinner) home.findViewById(R.id.banks_header_spinner)).getSelectedItem()).iban);
        assertEquals(-40, session.server.list("bank-transactions", session.companyId).get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void aBankAppThatIsNotInstalledLeavesTheFlowOpen() throws IOException {
        // A session is still created so tearDown has something to stop. checkActivities(true)
        // makes Robolectric refuse intents that no installed activity resolves, as with a missing
        // bank app.
        session = new TestSession();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BanksBrowserActivity browser = Robolectric.buildActivity(BanksBrowserActivity.class,
                new Intent().putExtra("url", Constants.kServerAddress)).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        // True means the WebView does not load the custom-scheme URL itself, yet the activity must
        // stay open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bankapp://authorize?session=1"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void theBankConnectionIsRefreshed() throws IOException, ReflectiveOperationException {
        login(true);
        cost(40);
        BanksHomeActivity home = connect().get();
        list(home, 1);
        cost(15);
        // Reads SwipeRefreshLayout's private mListener field by reflection and calls it, just as a
        // pull gesture would. This depends on that field keeping its name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swiperefresh))).onRefresh();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent refresh = shadowOf(home).getNextStartedActivity();
        // A refresh restarts the browser flow with the extra refresh set to true. Afterwards the
        // server holds 2 transactions: the one from the first connection plus one for the 15 cost
        // added since.
        assertTrue(refresh.getBooleanExtra("refresh", false));
        bankFlow(start(refresh));
        assertEquals(2, session.server.list("bank-transactions", session.companyId).size());
    }

    @Test
    public void transactionsComeInPagesAndFilters() throws IOException {
        login(false);
        // Sixty transactions: indices 0 to 39 are -10 and 40 to 59 are +10. Every tenth one (0,
        // 10, … 50) is private.
        double[] amounts = new double[60];
        String[] statuses = new String[60];
        for (int i = 0; i < 60; i++) {
            amounts[i] = i < 40 ? -10 : 10;
            statuses[i] = i % 10 == 0 ? "private" : "unassigned";
        }
        transactions(amounts, statuses);
        BanksHomeActivity home = Robolectric.buildActivity(BanksHomeActivity.class).setup().get();
        // The first page shows 50 rows, and the next-page button brings the rest, for 60 in all.
        list(home, 50);
        home.findViewById(R.id.button_next_page).performClick();
        list(home, 60);
        // Counts apply after each click in turn. 40 is the negative transactions and 20 the
        // positive ones (indices 40 to 59). 18 is those positives minus the private ones at 40 and
        // 50.
        int[][] toggles = {{R.id.fb_positive_amounts_check, 40}, {R.id.fb_negative_amounts_check, 20}, {R.id.fb_only_unassigned, 18}};
        for (int[] toggle : toggles) {
            home.findViewById(toggle[0]).performClick();
            list(home, toggle[1]);
        }
    }

    @Test
    public void transactionsAreMatchedToSuggestedCostsAndInvoices() throws IOException {
        login(false);
        // The cost of 50 and the invoice of 100 mirror the amounts of the two transactions, -50
        // and 100.
        int cost = cost(50);
        int invoice = invoice();
        int[] tx = transactions(new double[]{-50, 100});
        ActivityController<BanksHomeActivity> controller = Robolectric.buildActivity(BanksHomeActivity.class).setup();
        BanksHomeActivity home = controller.get();
        // Row 0 is tx[0], the -50 dated today, and row 1 is the 100 dated yesterday.
        list(home, 2);

        classify(home, 0, R.id.button_transaction_costs);
        BanksMatchingActivity costs = start(shadowOf(home).getNextStartedActivity());
        ListView suggestions = costs.findViewById(R.id.listview);
        idleUntil(() -> suggestions.getAdapter().getCount() == 2);
        suggestions.performItemClick(null, 0, 0);
        idleUntil(() -> "matched_with_cost".equals(status(tx[0])));
        // The match is stored on the cost too: its transactions array holds tx[0].
        assertEquals(tx[0], session.server.get("costs", cost).getAsJsonArray("transactions").get(0).getAsInt());

        classify(home, 1, R.id.button_transaction_invoices);
        BanksMatchingActivity invoices = start(shadowOf(home).getNextStartedActivity());
        ListView invoiceSuggestions = invoices.findViewById(R.id.listview);
        idleUntil(() -> invoiceSuggestions.getAdapter().getCount() == 2);
        invoiceSuggestions.performItemClick(null, 0, 0);
        // Matching the invoice marks it paid ("p") on the server as well as marking the
        // transaction matched_with_invoice.
        idleUntil(() -> "p".equals(session.server.get("invoices", invoice).get("status").getAsString()));
        assertEquals("matched_with_invoice", status(tx[1]));

        View matched = invoices.findViewById(R.id.transaction_matched);
        idleUntil(() -> matched.getVisibility() == View.VISIBLE);
        // Back in the list, the matched transaction opens in invoice mode
        controller.pause().resume();
        ((ListView) home.findViewById(R.id.listview)).performItemClick(null, 1, 0);
        // After resuming, a matched row opens the matching screen with load_invoices set to true.
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("load_invoices", false));
    }

    @Test
    public void aNewCostFromTheDashboardsBanksCardGetsACategory() throws IOException {
        login(false);
        int[] tx = transactions(new double[]{-30});
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The flow starts from the dashboard's banks card rather than from BanksHomeActivity
        // directly.
        dashboard.findViewById(R.id.banks_widget).findViewById(R.id.widget_container).performClick();
        BanksHomeActivity home = start(shadowOf(dashboard).getNextStartedActivity());
        list(home, 1);
        classify(home, 0, R.id.button_transaction_costs);
        BanksMatchingActivity matching = start(shadowOf(home).getNextStartedActivity());
        matching.findViewById(R.id.button_new_cost_rl).performClick();
        // The activity started by "new cost" is passed to CostsTest.photo, which yields the
        // RetakeActivity used next.
        RetakeActivity retake = CostsTest.photo(start(shadowOf(matching).getNextStartedActivity()));
        retake.findViewById(R.id.use_this_button).performClick();

        CostsEditActivity edit = start(shadowOf(retake).getNextStartedActivity());
        GridView categories = edit.findViewById(R.id.cost_categories);
        // The company's categories and the "edit categories" cell
        assertEquals(session.server.list("cost-type", session.companyId).size() + 1, categories.getAdapter().getCount());
        // The cell at position 1 is picked, and the saved cost's cost_type must equal that adapter
        // item. Saving also matches the new cost with tx[0].
        categories.performItemClick(null, 1, 0);
        edit.findViewById(R.id.cost_save).performClick();
        idleUntil(() -> "matched_with_cost".equals(status(tx[0])));
        assertEquals(categories.getAdapter().getItem(1), session.server.list("costs", session.companyId).get(0).getAsJsonObject().get("cost_type").getAsString());
    }

    @Test
    public void aTransactionNotStoredHereIsFetchedFirst() throws IOException {
        login(false);
        int[] tx = transactions(new double[]{-20});
        // The activity gets only the transaction id as a string and must load the rest from the
        // server; "Tx 0" is the name transactions() gave it.
        BanksMatchingActivity matching = Robolectric.buildActivity(BanksMatchingActivity.class,
                new Intent().putExtra("transactionId", String.valueOf(tx[0]))).setup().get();
        TextView name = matching.findViewById(R.id.transaction_name);
        idleUntil(() -> name.getText().toString().equals("Tx 0"));
    }

    @Test
    public void aMatchIsUndone() throws IOException {
        login(false);
        int cost = cost(50);
        int[] tx = transactions(new double[]{-50});
        // Linking through the API before the screen opens means the list already shows the
        // transaction as matched.
        session.api("POST", "api/v3/costs/" + cost + "/add_transaction/", "{transaction:" + tx[0] + "}");
        BanksHomeActivity home = Robolectric.buildActivity(BanksHomeActivity.class).setup().get();
        // A matched row starts the matching screen directly, without the choice dialog, and shows
        // its matched panel.
        list(home, 1).performItemClick(null, 0, 0);
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        BanksMatchingActivity matching = start(shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, matching.findViewById(R.id.transaction_matched).getVisibility());
        matching.findViewById(R.id.button_unmatch).performClick();
        idleUntil(() -> "unassigned".equals(status(tx[0])));
        // Undoing clears both sides: the transaction goes back to unassigned and the cost's
        // transactions array is emptied.
        assertEquals(0, session.server.get("costs", cost).getAsJsonArray("transactions").size());
    }

    @Test
    public void transactionsAreMarkedPrivateAndTaxes() throws IOException {
        login(false);
        int[] tx = transactions(new double[]{-20, -30});
        BanksHomeActivity home = Robolectric.buildActivity(BanksHomeActivity.class).setup().get();
        list(home, 2);
        // Taxes and private are set straight from the dialog, with no further screen.
        classify(home, 0, R.id.button_transaction_taxes);
        idleUntil(() -> "taxes".equals(status(tx[0])));
        classify(home, 1, R.id.button_transaction_private);
        idleUntil(() -> "private".equals(status(tx[1])));
    }

    @Test
    public void the51stMatchNeedsPremium() throws IOException {
        login(false);
        // Fifty transactions are private and only the newest is unassigned, so the first page
        // holds 50 rows.
        double[] amounts = new double[51];
        String[] statuses = new String[51];
        java.util.Arrays.fill(amounts, -5);
        java.util.Arrays.fill(statuses, "private");
        statuses[0] = "unassigned";
        transactions(amounts, statuses);
        BanksHomeActivity home = Robolectric.buildActivity(BanksHomeActivity.class).setup().get();
        list(home, 50);
        // On a non-premium account, choosing costs here shows DynamicPremiumDialog, and no
        // activity is started.
        classify(home, 0, R.id.button_transaction_costs);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicPremiumDialog);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anAccountIsDeleted() throws IOException {
        login(false);
        transactions(new double[]{-5});
        BanksAccountsActivity accounts = Robolectric.buildActivity(BanksAccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Builds row 0's view from the adapter to reach its delete button, then confirms the
        // alert.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, session.server.list("bank-accounts", session.companyId).size());
    }

    @Test
    public void anAccountWithoutBalanceOrExpiryDatesIsListed() throws IOException {
        login(false);
        // The account is linked to a credential record, and its balance_date is then nulled. The
        // screen must still list it with its iban.
        int credential = session.server.insert("tink-credentials", json("{company_profile:" + session.companyId + ",bank_name:'Bank'}")).get("id").getAsInt();
        int id = session.server.insert("bank-accounts", json("{company_profile:" + session.companyId + ",iban:'NL00STUB0000000001',tink_credential:" + credential + "}")).get("id").getAsInt();
        session.server.update("bank-accounts", id, json("{balance_date:null}"));
        BanksAccountsActivity accounts = Robolectric.buildActivity(BanksAccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("NL00STUB0000000001", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.account_iban)).getText().toString());
    }

    @Test
    public void aTransactionPickedForAnInvoicesPaymentComesBackToIt() throws IOException {
        login(false);
        int invoice = invoice();
        int[] tx = transactions(new double[]{100});
        // The invoice as the invoices screens have it, stored locally
        Invoice stored = CustomRestAdapter.createGson().fromJson(session.api("GET", "api/v2/invoices/" + invoice + "/", null), Invoice.class);
        MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).addInvoices(new ArrayList<>(List.of(stored)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoicesPaymentsActivity.class).putExtra("invoice", stored);
        ActivityController<InvoicesPaymentsActivity> payments = Robolectric.buildActivity(InvoicesPaymentsActivity.class, intent).setup();
        payments.get().findViewById(R.id.fab_add_from_transaction).performClick();
        BanksHomeActivity home = start(shadowOf(payments.get()).getNextStartedActivity());
        list(home, 1).performItemClick(null, 0, 0);
        // Picking a transaction finishes the banks screen instead of opening matching. Resuming
        // the payments screen then completes the match, which marks the invoice paid.
        assertTrue(home.isFinishing());
        payments.pause().resume();
        idleUntil(() -> "matched_with_invoice".equals(status(tx[0])));
        assertEquals("p", session.server.get("invoices", invoice).get("status").getAsString());
    }
}
