/*
 * Shows the selected company's bank transactions in a paged, filterable list and decides what a
 * tap on a transaction does: open matching, start a new cost, or hand the transaction back to the
 * cost or invoice screen that launched this activity. onResume asks BanksController for bank
 * accounts, and checkBanksAccounts either offers a Tink connection or refreshes the header.
 * accountChange resets paging and requests transactions. The controller callbacks advance page and
 * clear isPaginating, and reload re-reads the current page from MySQLiteHelper into the adapter.
 * Filters are kept as JSON in the "gekko" SharedPreferences and shared with the filters view and
 * the header.
 */
package com.belrodor.android.banks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.banks.adapters.BankTransactionsListAdapter;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.banks.ui.BanksFiltersView;
import com.belrodor.android.banks.ui.BanksMatchingDialog;
import com.belrodor.android.banks.ui.CustomBanksHeader;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.costs.activities.CameraActivity;
import com.belrodor.android.costs.api.ReceiptController;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.ErrorHandler;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BanksHomeActivity extends Activity implements BanksController.GetBankTransactions,
        BanksController.GetBankAccounts, BanksController.GetTinkLink, BanksController.GetRefreshTinkLink,
        BanksController.GetTinkStatus, CustomBanksHeader.ICustomBanksHeader, BanksFiltersView.ICustomBanksFilters,
        ReceiptController.ReceiptDelegate {

    private Company selectedCompany;
    /**
     * Stays null until accountChange runs, so the adapter's first query in onCreate is made
     * without an account.
     */
    private BankAccount selectedBankAccount = null;
    private String selectedTransactionId;
    private ListView listView;
    private BankTransactionsListAdapter adapter;
    private SwipeRefreshLayout swipeRefresher;
    private ArrayList<BankAccount> mBankAccounts;
    private NumberFormat decimalFormatter;
    /**
     * Page number passed to the local query in reload; getBankTransactionsSuccess adds one after
     * each fetch, and accountChange sets it back to 1.
     */
    private int page = 1;
    /**
     * Set when the controller reports the last page and cleared by accountChange; while true,
     * scrolling requests nothing more.
     */
    private Boolean lastPage = false;
    /**
     * Starts true so that scrolling cannot start a fetch before the first account load has
     * answered; the success and failure callbacks clear it.
     */
    private Boolean isPaginating = true;
    /**
     * Marks that the scroll threshold was hit while a fetch was running, so
     * getBankTransactionsSuccess reloads once more when that fetch ends.
     */
    private Boolean reloadPending = false;
    /**
     * Tells onResume to reload the local list rather than fetch the bank accounts again after
     * returning from matching.
     */
    private Boolean fromMatchingScreen = false;
    /**
     * Mirrors the filters panel state reported through filtersViewStatus; openFilters reads it to
     * decide whether to open or close the panel.
     */
    private Boolean filtersOpen = false;
    /**
     * This flag and the next two come from launch extras and pick the tap workflow in the item
     * click handler; each defaults to false.
     */
    private Boolean newCostFromTransaction = false;
    private Boolean addTransactionFromCost = false;
    private Boolean loadingFromInvoices = false;
    private Boolean addTransactionFromInvoice = false;
    private AppFilters appFilters;
    private BanksFiltersView banksFilters;
    private CustomBanksHeader banksHeader;
    /**
     * Forces the progress indicator on the first accountChange, even when the account reference
     * has not changed.
     */
    private Boolean firstTimeBanksLoaded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banks_home);

        // Filters must be loaded after setContentView, because checkFiltersStatus looks up the
        // status icon in the layout, and before banksFilters.init, which receives appFilters.
        getAppFilters();

        // Initializes the error handler
        ErrorHandler.initSentry(this);

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("page_name", "banks");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanel.track("Generic: page loaded", props);

        // Uses an empty id when no company has been stored, and the database lookup below gets
        // that id.
        String selected_company_id = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");

        selectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(selected_company_id);

        decimalFormatter = NumberFormat.getInstance();
        // With both limits at 2, a value such as 1234.5 is formatted with exactly two decimals,
        // for example "1,234.50" in a US locale.
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        // Each extra is read only when present, and getBooleanExtra falls back to false.
        if(getIntent().hasExtra("new_cost_from_transaction")) {
            newCostFromTransaction = getIntent().getBooleanExtra("new_cost_from_transaction", false);
        }

        if(getIntent().hasExtra("add_transaction_from_cost")) {
            addTransactionFromCost = getIntent().getBooleanExtra("add_transaction_from_cost", false);
        }

        if(getIntent().hasExtra("add_transaction_from_invoice")) {
            addTransactionFromInvoice = getIntent().getBooleanExtra("add_transaction_from_invoice", false);
        }

        if(loadingFromInvoices) {
            appFilters.banksFilters.showNegative = false;
            appFilters.banksFilters.hiddeDraftInvoices = true;
            saveAppFilters();
        }

        //Setup filters view
        banksFilters = findViewById(R.id.banks_filters_view);
        // The filters view gets the content container and this activity as its listener, so
        // setFilters and filtersViewStatus are called back here.
        banksFilters.init(findViewById(R.id.content_views), this, appFilters);

        //Setup header
        banksHeader = findViewById(R.id.custom_banks_header);
        banksHeader.init(this, banksFilters);

        // The first query uses page - 1, which is 0, and a null account; later loads go through
        // reload, which passes page itself.
        adapter = new BankTransactionsListAdapter(this, R.layout.adapter_banktransaction_item, MySQLiteHelper.getInstance(this).getBankTransactions(selectedBankAccount, appFilters, page - 1));

        listView = findViewById(R.id.listview);

        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        swipeRefresher = findViewById(R.id.swiperefresh);
        // Pull to refresh asks for a new Tink link when the account has no credential, and
        // otherwise for a refresh link built from the credential's string form. The answers arrive
        // in getTinkLinkSuccess or getRefreshTinkLinkSuccess.
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (selectedBankAccount.tink_credential == null) {
                    BanksController.getInstance().getTinkLink(BanksHomeActivity.this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
                } else {
                    BanksController.getInstance().getRefreshTinkLink(BanksHomeActivity.this, selectedBankAccount.tink_credential.toString());
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are read straight from the adapter's public data list, by the clicked
                // position.
                BankTransaction transaction = adapter.data.get(position);
                selectedTransactionId = transaction.id;

                // Limit matched reached show premium dialog
                if (((position <= adapter.getCount()) && (selectedBankAccount.total_matched_transactions <= 50)) || !transaction.status.equals("unassigned") || selectedCompany.isPremium) {
                    if (transaction.status.equals("matched_with_cost")) {
                        // A cost match opens matching by way of checkCost, using only the first id
                        // in cost_set.
                        checkCost(transaction.cost_set.get(0));
                    } else {
                        // If it was called from cost, return transaction to cost
                        // Workflow - 1. Not matched 2. from cost 3.Return transaction do cost
                        if(addTransactionFromCost && transaction.status.equals("unassigned")) {
                            // The transaction is handed over through GekkoApplication's static
                            // setter before finish, so the cost screen can pick it up when it
                            // resumes.
                            GekkoApplication.setAddTransactionToCost(transaction);

                            finish();
                        }
                        // If it was called from invoice, return transaction to invoice
                        // Workflow - 1. Not matched 2. from invoice 3.Return transaction do invoice
                        else if (addTransactionFromInvoice && transaction.status.equals("unassigned")) {
                            // The invoice is read and clearSetInvoiceForTransaction is called
                            // before any use. Both dialog buttons and the plain path then finish
                            // this activity.
                            Invoice invoice = GekkoApplication.getInvoiceForTransaction();
                            GekkoApplication.clearSetInvoiceForTransaction();

                            // If amount on transaction is bigger than unpaid amount on invoice, then show warning
                            if (Math.abs(transaction.amount) > Math.abs(invoice.amountToBePaid)) {


                                AlertDialog.Builder invoiceBuilder = new AlertDialog.Builder(BanksHomeActivity.this);
                                invoiceBuilder.setTitle(getResources().getString(R.string.banks_amount_mismatch_title));
                                invoiceBuilder.setMessage(getResources().getString(R.string.banks_amount_mismatch_text));
                                invoiceBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK attaches the transaction despite the mismatch. CANCEL
                                        // closes the screen without attaching it.
                                        GekkoApplication.setAddTransactionToInvoice(transaction);

                                        finish();
                                    }
                                });
                                invoiceBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                                invoiceBuilder.show();
                            } else {
                                // Return to invoice with transaction
                                GekkoApplication.setAddTransactionToInvoice(transaction);

                                finish();
                            }
                        }

                        else if (newCostFromTransaction && transaction.status.equals("unassigned")) {
                            // Builds a cost that is already filled in from the transaction and
                            // passes it to the camera screen to capture a receipt.
                            Cost receipt = new Cost();
                            ArrayList<String> transactions = new ArrayList<String>();
                            transactions.add(transaction.id);
                            // The sign is flipped, so a bank debit of -121 becomes a cost total of
                            // 121.
                            receipt.totalAmount = transaction.amount * -1;
                            // Tax is taken out of the gross total. With taxRate1 at 21, this gives
                            // 121 - 121 / 1.21 = 121 - 100 = 21.
                            receipt.taxAmount1 = receipt.totalAmount - (receipt.totalAmount / (1 + (receipt.taxRate1 / 100.0d)));
                            receipt.description = transaction.name + ' ' + transaction.description;
                            receipt.date = transaction.date;
                            receipt.paymentType = "bank";
                            receipt.transactions = transactions;
                            receipt.companyId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null);

                            Intent cameraActivity = new Intent(BanksHomeActivity.this, CameraActivity.class);
                            cameraActivity.putExtra("receipt", receipt);
                            cameraActivity.putExtra("from_transaction", true);
                            startActivity(cameraActivity);
                            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                            finish();
                        } else {
                            //If not unassighned, goto matching
                            if (transaction.status.equals("unassigned")) {
                                // Unassigned transactions open the matching dialog. Its dismissal
                                // sets fromMatchingScreen and reloads right away, and because the
                                // flag stays set, the next onResume reloads as well instead of
                                // fetching accounts.
                                Dialog matchingDialog = new BanksMatchingDialog(BanksHomeActivity.this, transaction, selectedBankAccount, selectedCompany.isPremium);
                                matchingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                matchingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        BanksHomeActivity.this.fromMatchingScreen = true;
                                        reload();
                                    }
                                });
                                matchingDialog.show();
                            } else {
                                // Other statuses open BanksMatchingActivity for the selected id.
                                // "matched_with_invoice" sets load_invoices, and
                                // fromMatchingScreen makes onResume reload the local list on
                                // return.
                                Intent matchIntent = new Intent(BanksHomeActivity.this, BanksMatchingActivity.class);
                                matchIntent.putExtra("transactionId", selectedTransactionId);
                                // A transaction matched with an invoice opens in invoice mode
                                matchIntent.putExtra("load_invoices", transaction.status.equals("matched_with_invoice"));
                                startActivity(matchIntent);
                                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

                                fromMatchingScreen = true;
                            }
                        }
                    }
                } else {
                    // The match limit was reached: an upgrade event is sent to Mixpanel and the
                    // premium dialog opens. Its dismiss listener does nothing.
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(BanksHomeActivity.this, "YOUR_MIXPANEL_TOKEN");
                    JSONObject props = new JSONObject();
                    try {
                        props.put("name", "match limit");

                        props.put("source", "banks");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mixpanel.track("Premium: upgrade trigger", props);

                    Dialog dialog = new DynamicPremiumDialog(BanksHomeActivity.this, "banks", "transactionlimit");
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Pagination on scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires only when the visible window ends exactly two rows before the end. For
                // example, with 20 rows and 5 visible starting at row 13, 13 + 5 = 18 = 20 - 2.
                if ((firstVisibleItem + visibleItemCount == totalItemCount - 2) && totalItemCount > 0 && !lastPage) {

                    // If a load is already running, it only marks reloadPending so that the finished
                    // load refreshes the list.
                    if (isPaginating == false) {
                        // The flag is raised before nextPage so that scroll events arriving during
                        // the fetch go to the reloadPending branch.
                        isPaginating = true;
                        nextPage(null);
                    } else if (isPaginating == true) {
                        reloadPending = true;
                    }
                } else {
                    if (lastPage == true) {
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permissions and the banner are checked on every resume. After that comes either a local
        // reload (returning from matching) or a full account fetch, whose callback goes to
        // checkBanksAccounts.
        checkPermissions();
        setupPremiumBanner();

        if (fromMatchingScreen == true) {
            fromMatchingScreen = false;
            reload();
        } else {
            BanksController.getInstance().getBankAccounts(this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
        }
    }

    public void nextPage(View view) {
        // Shows the current local page and then requests the next one from the server.
        // updateTransactions keeps isPaginating true until a callback clears it.
        if (!lastPage) {
            reload();
            updateTransactions(null);
        } else if (lastPage) {
        }
    }

    public void getAppFilters() {
        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String filtersJSON = prefs.getString("appFilters", "");
        Gson gson = new Gson();
        // Gson fills AppFilters from the JSON stored under "appFilters" in the "gekko"
        // preferences.
        appFilters = gson.fromJson(filtersJSON, AppFilters.class);

        checkFiltersStatus();
    }

    public void saveAppFilters() {
        // The filters icon is updated before saving, and commit writes the preferences
        // synchronously before returning.
        checkFiltersStatus();

        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(appFilters);
        editor.putString("appFilters", json);
        editor.commit();
    }

    public void checkFiltersStatus() {
        View filtersStatus = findViewById(R.id.filters_icon_status);
        // areSet decides between the "set" and "empty" icon backgrounds.
        if (appFilters.banksFilters.areSet()) {
            filtersStatus.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_set));
        } else {
            filtersStatus.setBackground(getResources().getDrawable(R.drawable.filters_icon_status_empty));
        }
    }

    /**
     * Opens matching at once if the cost is already in the local database. Otherwise the cost is
     * fetched through ReceiptController, and getReceiptSuccess opens matching. Both paths use
     * selectedTransactionId, which the click handler sets first.
     */
    public void checkCost(String costId) {
        Cost receipt = MySQLiteHelper.getInstance(this).getReceipt(costId);

        if (receipt != null) {
            Intent matchIntent = new Intent(BanksHomeActivity.this, BanksMatchingActivity.class);
            matchIntent.putExtra("transactionId", selectedTransactionId);
            startActivity(matchIntent);
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        } else {
            ReceiptController.getInstance().getReceipt(this, costId);
        }
    }

    public void reload() {
        // Replaces the adapter rows with the local query for the current account, filters and
        // page. Every reload also stops the refresh spinner.
        adapter.setData(MySQLiteHelper.getInstance(this).getBankTransactions(selectedBankAccount, appFilters, page));
        adapter.notifyDataSetChanged();

        // Stop swiper
        swipeRefresher.setRefreshing(false);
    }

    public void updateTransactions(View view) {
        // Asks the server for the page after the current one. The callbacks then raise page to
        // match.
        BanksController.getInstance().getBankTransactions(this, selectedBankAccount, appFilters, page + 1, null);

        // Disable triggering next page until refresh is done
        isPaginating = true;
    }

    /**
     * Trace from accountChange: page 1 becomes 2, so page <= 2 triggers a reload, and the final
     * line reloads again. A pending reload adds one more, so a single success can reload up to
     * three times.
     */
    @Override
    public void getBankTransactionsSuccess(Boolean last) {
        // Add one to page number for next pagination round
        page = page + 1;

        if (last) {
            if (reloadPending) {
                reload();
                reloadPending = false;
            }
            // lastPage blocks any further scroll fetches until accountChange resets it.
            lastPage = true;
            isPaginating = false;

            if (page <= 2) {
                reload();
            }

        } else {
            if (reloadPending) {
                reload();
                reloadPending = false;
            }
            isPaginating = false;

            if (page <= 2) {
                reload();
            }
        }
        reload();
    }

    @Override
    public void getBankTransactionsFailure() {
        isPaginating = false;

        // Stop swiper
        swipeRefresher.setRefreshing(false);
    }

    public void setupPremiumBanner() {
        RelativeLayout premiumBanner = findViewById(R.id.banks_premium_banner);

        // The banner shows only for non-premium companies when isValidVersion is false. Its count
        // text is filled in later by getTinkStatusSuccess.
        if (!selectedCompany.isPremium && !GekkoApplication.isValidVersion()) {
            premiumBanner.setVisibility(View.VISIBLE);

            // Get tink counts on events, and update banner text
            BanksController.getInstance().getTinkStatus(this);

        } else {
            premiumBanner.setVisibility(View.GONE);
        }
    }

    public void goToPremium(View view) {
        showPremiumDialog();
    }

    /**
     * Opened from the banner button and from Tink link failures flagged noPremium; it sends an
     * upgrade event before showing the dialog.
     */
    public void showPremiumDialog() {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(BanksHomeActivity.this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("name", "connecttink");

            props.put("source", "banks");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanel.track("Premium: upgrade trigger", props);

        Dialog dialog = new DynamicPremiumDialog(BanksHomeActivity.this, "banks", "connecttink");
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Rights are looked up by the stored user_web_id and selected_company. Because onResume runs
     * this on every resume, losing the banks right hides the content, and dismissing the popup
     * ends the activity.
     */
    public void checkPermissions() {
        // Check rights for user
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", ""), getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));

        // if user has no permission hide home view and header
        RelativeLayout homeView = findViewById(R.id.content_views);
        CustomBanksHeader bankHeader = findViewById(R.id.custom_banks_header);

        if (userRights.banks) {
            homeView.setVisibility(View.VISIBLE);
            bankHeader.setVisibility(View.VISIBLE);

        } else {
            homeView.setVisibility(View.GONE);
            bankHeader.setVisibility(View.GONE);

            AlertDialog.Builder permissionPopup = new AlertDialog.Builder(this);
            permissionPopup.setMessage(R.string.permission_no_rights);
            permissionPopup.setPositiveButton(R.string.ok, null);

            AlertDialog dialog = permissionPopup.create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Leave activity
                    finish();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void getBankAccountsSuccess() {
        checkBanksAccounts();
    }

    @Override
    public void getBankAccountsFailure() {
        checkBanksAccounts();
    }

    public void checkBanksAccounts() {
        // Both the success and failure callbacks land here and read the local database, so
        // accounts already stored locally are still used when the fetch fails.
        ArrayList<BankAccount> accounts = MySQLiteHelper.getInstance(this).getBankAccounts(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));

        if (accounts.size() == 0) {
            AlertDialog.Builder addNewAccount = new AlertDialog.Builder(this);

            addNewAccount.setTitle(R.string.banks_no_bank_account);
            addNewAccount.setMessage(R.string.banks_no_bank_account_msg);
            // The prompt cannot be cancelled: OK requests a Tink link for the company, and "not
            // now" leaves the screen.
            addNewAccount.setCancelable(false);
            addNewAccount.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    BanksController.getInstance().getTinkLink(BanksHomeActivity.this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
                    dialog.cancel();
                }
            });
            addNewAccount.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
                }
            });

            AlertDialog dialog = addNewAccount.create();
            dialog.show();
        } else {
            // Refresh header
            banksHeader.refresh(selectedBankAccount);
        }
    }

    @Override
    public void accountChange(BankAccount selectedAccount) {
        boolean showProgressIndicator = false;

        // Accounts are compared by reference, so a new object for the same account still counts as
        // a change and shows the progress indicator.
        if (selectedAccount != selectedBankAccount || firstTimeBanksLoaded) {
            //Show progress indicator
            firstTimeBanksLoaded = false;
            showProgressIndicator = true;
        }

        // Show swipe spinner
        swipeRefresher.setRefreshing(true);

        // Define account
        selectedBankAccount = selectedAccount;

        // Reset pagination
        lastPage = false;
        // Paging is reset to its starting state: isPaginating stays true until the new fetch
        // answers, and the rows are cleared before page returns to 1.
        isPaginating = true;
        adapter.data.clear();
        adapter.notifyDataSetChanged();
        page = 1;

        // Hide bottom message
        TextView apiNotConnected = findViewById(R.id.api_connected);
        apiNotConnected.setVisibility(View.GONE);

        // Set default account
        getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("default_bankAccount", selectedBankAccount.id).apply();

        // Get bank transactions on account change
        BanksController.getInstance().getBankTransactions(this, selectedBankAccount, appFilters, 1, 2, showProgressIndicator);
        reload();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void getReceiptsSuccess() {
    }

    @Override
    public void uploadReceiptSuccess(Cost receipt) {
    }

    @Override
    public void deleteReceiptSuccess() {
    }

    @Override
    public void getReceiptSuccess() {
        // Reached after checkCost had to fetch the cost; it opens matching for the transaction
        // chosen earlier.
        Intent matchIntent = new Intent(BanksHomeActivity.this, BanksMatchingActivity.class);
        matchIntent.putExtra("transactionId", selectedTransactionId);
        startActivity(matchIntent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    @Override
    public void downloadImageSuccess() {
    }

    // Failures
    @Override
    public void getReceiptsFailure() {
    }

    @Override
    public void uploadReceiptFailure() {
    }

    @Override
    public void deleteReceiptFailure() {
    }

    @Override
    public void getReceiptFailure() {
    }

    @Override
    public void downloadImageFailure() {
    }

    @Override
    public void setFilters() {
        // Saving first means the stored filters and the status icon agree. Passing the same
        // account then restarts paging under the new filters.
        saveAppFilters();
        //Call onChange account
        accountChange(selectedBankAccount);
    }

    @Override
    public void filtersViewStatus(boolean open) {
        filtersOpen = open;
    }

    public void openFilters(View view) {
        // 1 opens the panel and 0 closes it. filtersOpen changes only when the view reports back
        // through filtersViewStatus.
        if (!this.filtersOpen) {
            banksFilters.animateFilters(1);
        } else if (this.filtersOpen) {
            banksFilters.animateFilters(0);
        }
    }

    @Override
    public void getTinkLinkSuccess(String url) {
        // The Tink link opens in BanksBrowserActivity with a connect title.
        Intent tinkPopup = new Intent(BanksHomeActivity.this, BanksBrowserActivity.class);
        tinkPopup.putExtra("title", getResources().getString(R.string.banks_connect_to_tink_title));
        tinkPopup.putExtra("url", url);
        startActivity(tinkPopup);
    }

    @Override
    public void getTinkLinkFailure(Boolean noPremium) {
        // Only a missing premium gets a reaction; any other failure is silent.
        if (noPremium) {
            showPremiumDialog();
        }
    }

    @Override
    public void getRefreshTinkLinkSuccess(String url) {
        Intent tinkPopup = new Intent(BanksHomeActivity.this, BanksBrowserActivity.class);
        tinkPopup.putExtra("title", getResources().getString(R.string.banks_refresh_to_tink_title));
        tinkPopup.putExtra("url", url);
        // Same as the connect flow, plus a refresh flag for the browser screen.
        tinkPopup.putExtra("refresh", true);
        startActivity(tinkPopup);
    }

    @Override
    public void getRefreshTinkLinkFailure(Boolean noPremium) {
        if (noPremium) {
            showPremiumDialog();
        } else {
            Toast.makeText(this, R.string.banks_error_refresh_tink_credentials, Toast.LENGTH_SHORT).show();
        }
        // Stops the spinner that onRefresh left running, whatever the failure.
        swipeRefresher.setRefreshing(false);
    }

    @Override
    public void getTinkStatusSuccess(Integer count) {
        TextView premiumText = findViewById(R.id.banner_premium_text);
        // The banner text joins two strings around the count, for example msg1 + " 3 " + msg2.
        premiumText.setText(getResources().getString(R.string.banks_banner_premium_msg_1) + " " + count.toString() + " " + getResources().getString(R.string.banks_banner_premium_msg_2));
    }

    @Override
    public void getTinkStatusFailure() {
    }

    // Buttons
    public void goBack(View view) {
        // Leaves with the right slide, the reverse of the left slide used when opening screens.
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    public void addBankAccount(View view) {
        BanksController.getInstance().getTinkLink(this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
    }

    public void goToBankAccounts(View view) {
        Intent accountsIntent = new Intent(this, BanksAccountsActivity.class);
        // CLEAR_TOP brings an existing accounts screen forward instead of stacking a new copy on
        // top.
        accountsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(accountsIntent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }
}
