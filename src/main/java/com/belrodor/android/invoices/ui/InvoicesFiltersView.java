/*
 * Provides a collapsible filter panel for the invoice list. A user spinner and a status spinner
 * write into a shared AppFilters object and push it to the host through setFilters. Header texts
 * show VAT, retention and an optional bank account. A constructor only inflates the layout, so
 * init must run next: it loads the lists from the database for the company id stored in
 * preferences, wires the spinners and sets every listener. animateFilters slides the sibling view
 * passed to init to open or close the panel, and opening also reloads the user list and re-selects
 * the spinners from the current filters. Every filter change closes the panel.
 */
package com.belrodor.android.invoices.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.adapters.UsersSpinnerAdapter;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.GenericSpinnerStatus;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class InvoicesFiltersView extends RelativeLayout {

    /**
     * Host contract: setFilters receives the updated AppFilters after each change, and
     * filtersViewStatus is told whether the panel is opening or closing. getContext supplies the
     * Context that init then uses for preferences, the database and starting activities.
     */
    public interface ICustomInvoicesFilters {
        void setFilters(AppFilters appFilters);
        void filtersViewStatus(boolean isVisible);
        Context getContext();
    }

    private BankAccount defaultBankAccount;
    /**
     * Holds the "All" entry at index 0, the company's users in the middle and the "Add user" entry
     * last. For example, 3 users give a size of 5, with "Add user" at index 4.
     */
    private ArrayList<User> mUsersList;
    private ArrayList<GenericSpinnerStatus> mStatusList;
    private LayoutInflater mInflater;
    private Context mContext;
    private ICustomInvoicesFilters mParentActivity;
    private AppFilters mAppFilters;
    private Company selectedCompany;

    private UsersSpinnerAdapter usersAdapter;
    private ArrayAdapter statusAdapter;
    private Spinner usersSpinner;
    private Spinner statusSpinner;

    /**
     * Stays null until setUsersPermissions runs. The clear-all handler unboxes it, so
     * setUsersPermissions has to be called after init and before that button is tapped.
     */
    private Boolean usersPermissions;
    /**
     * Index of the last real selection in the user spinner. The listener restores it when "Add
     * user" is tapped, so the spinner never stays on that action entry.
     */
    private int usersSpinnerLastPosition;

    /**
     * The sibling view that animateFilters moves along the Y axis. The panel itself is only shown
     * or hidden.
     */
    private View mRemainingViewsToMove;

    /**
     * Configured in init to always print exactly two fraction digits. For example, 1234.5 prints
     * as 1,234.50 in a locale that groups with commas.
     */
    private NumberFormat decimalFormatter;

    /**
     * Each of the three constructors only inflates the layout into this view. The spinners, the
     * lists and the listeners stay unset until init runs.
     */
    public InvoicesFiltersView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_filter_layout, this, true);
    }

    public InvoicesFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_filter_layout, this, true);
    }

    public InvoicesFiltersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_filter_layout, this, true);
    }

    /**
     * Must run once before any other public method, because it creates the lists, adapters and
     * formatter that those methods use.
     */
    public void init(View remainingViewsToMove, ICustomInvoicesFilters parentActivity, AppFilters appFilters) {

        mParentActivity = parentActivity;
        mContext = mParentActivity.getContext();
        mRemainingViewsToMove = remainingViewsToMove;
        mAppFilters = appFilters;
        usersSpinnerLastPosition = 0;

        mUsersList = new ArrayList<>();
        mStatusList = new ArrayList<>();
        defaultBankAccount = null;

        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        // REFERENCES:
        usersSpinner = findViewById(R.id.user_spinner);
        statusSpinner = findViewById(R.id.status_spinner);

        // Load resources:
        SharedPreferences sp = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String selectedCompanyId = sp.getString("selected_company", "");
        selectedCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(selectedCompanyId);

        // Both lists are filled before the adapters are built, so the spinners start with their
        // entries already in place.
        setStatusList();
        loadLists();

        usersAdapter = new UsersSpinnerAdapter(mContext, R.layout.spinner_item_view_users, mUsersList);
        statusAdapter = new ArrayAdapter<GenericSpinnerStatus>(mContext, R.layout.spinner_item_filters, mStatusList);
        usersSpinner.setAdapter(usersAdapter);
        statusSpinner.setAdapter(statusAdapter);

        final RelativeLayout filtersContainer = findViewById(R.id.invoices_filters_view);
        filtersContainer.setOnTouchListener(new OnSwipeTouchListener(mContext){
            public void onSwipeUp() {
                animateFilters(0);
            }
        });

        // The spinners are set from mAppFilters before the item listeners are attached, so these
        // initial selections run none of the listeners below.
        setSpinnerFilters();
        TextView clearAllFilters = findViewById(R.id.clear_all_filters);
        clearAllFilters.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without user permissions, only the status filter is cleared and the user filter
                // keeps its value. With permissions, every invoice filter is reset and both
                // spinners return to "All".
                if (!usersPermissions) {
                    mAppFilters.invoicesFilters.status = "";
                } else {
                    mAppFilters.invoicesFilters.resetFilters();
                    usersSpinner.setSelection(0);
                }
                statusSpinner.setSelection(0);
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }
        });

        usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The "All" check comes before the last-index check, so even a list holding only
                // the two fake entries treats index 0 as "All" and clears the user filter.
                if(mUsersList.get(i).id.contains("0fakeUser0")){
                    mAppFilters.invoicesFilters.userId = "";
                    usersSpinnerLastPosition = i;
                } else if (i == mUsersList.size() - 1) {
                    // Last entry is the "Add user" option: open the invite page
                    usersSpinner.setSelection(usersSpinnerLastPosition);
                    Intent openBrowser = new Intent(mContext, BrowserActivity.class);
                    openBrowser.putExtra("title", mContext.getResources().getString(R.string.fl_users_add_user));

                    SharedPreferences sp = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);
                    String accessToken = sp.getString("access_token","");
                    // The URL signs the browser in with the stored access token and then redirects
                    // to the user invite page.
                    String url = Constants.kServerAddress + "en/accounts/login/access-token/" + accessToken + "/?next=/accounts/users/#/invite/";

                    openBrowser.putExtra("url", url);
                    mContext.startActivity(openBrowser);
                    ((Activity)mContext).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                } else {
                    mAppFilters.invoicesFilters.userId = mUsersList.get(i).id;
                    usersSpinnerLastPosition = i;
                }
                // This runs for every branch, including "Add user", so the host receives the
                // filters and the panel closes even when only the browser was opened.
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The "0ALL0" entry maps to an empty status, which setSpinnerFilters reads back as
                // index 0.
                if(mStatusList.get(i).statusId.equalsIgnoreCase("0ALL0")){
                    mAppFilters.invoicesFilters.status = "";
                } else {
                    mAppFilters.invoicesFilters.status = mStatusList.get(i).statusId;
                }
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        setBankAccountVisibility(false);
    }

    /**
     * Reloads the selected company on each call, so a company change since init is picked up. The
     * bank row appears only when showBankAccounts is true and the company's country is in the
     * supported list, and it then shows defaultBankAccount.
     */
    public void setBankAccountVisibility(Boolean showBankAccounts) {
        SharedPreferences sp = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String selectedCompanyId = sp.getString("selected_company", "");
        selectedCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(selectedCompanyId);

        LinearLayout ll = findViewById(R.id.costs_banks_layout);
        if (Arrays.asList(Constants.kSupportedBankCountries).contains(selectedCompany.country) && showBankAccounts) {
            ll.setVisibility(View.VISIBLE);
            setBankAccount(defaultBankAccount);
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * With a null account, the row shows the "link account" prompt and hides the balance.
     * Otherwise it shows the IBAN and the balance with the currency symbol in front.
     */
    public void setBankAccount(BankAccount account) {
        //Refresh bank account pointer in object
        defaultBankAccount = account;

        //Set bank account details in UI
        TextView bank_account = findViewById(R.id.bank_account);
        TextView account_balance = findViewById(R.id.account_balance);
        if(defaultBankAccount!=null){
            bank_account.setText(defaultBankAccount.iban);
            account_balance.setVisibility(VISIBLE);
            account_balance.setText(mContext.getString(R.string.currency) + decimalFormatter.format(defaultBankAccount.balance));

            //Color account balance green if positive, brown if zero or negative
            if (defaultBankAccount.balance > 0){
                account_balance.setTextColor(getResources().getColor(R.color.green_normal));
            } else {
                account_balance.setTextColor(getResources().getColor(R.color.projects_brown));
            }
        } else {
            bank_account.setText(getResources().getString(R.string.fl_costs_label_link_account));
            account_balance.setVisibility(GONE);
        }
    }

    /**
     * Replaces mUsersList with a new database result and adds the two fake entries. The adapter is
     * not updated here, so reloadSpinners refreshes the adapter from the new list.
     */
    public void loadLists(){
        // UPDATE USERS SPINNER:
        mUsersList = MySQLiteHelper.getInstance(mContext).getUsersForCompanyId(mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company",""));
        // Add fake users: "All" first and "Add user" last
        User fakeUser = new User();
        fakeUser.id = "0fakeUser0";
        fakeUser.display_name = getResources().getString(R.string.fl_costs_all);
        mUsersList.add(0, fakeUser);

        fakeUser = new User();
        fakeUser.id = "0addUser0";
        fakeUser.display_name = "Add user";
        mUsersList.add(fakeUser);
    }

    /**
     * Only swaps the filters object that later changes write into. The spinners are not
     * re-selected until setSpinnerFilters runs, for example when the panel opens.
     */
    public void reloadFilters(AppFilters appFilters) {
        mAppFilters = appFilters;
    }

    /**
     * The old adapter contents are replaced with the new list before setSpinnerFilters searches
     * mUsersList, so each index it picks matches a spinner row.
     */
    public void reloadSpinners(){
        // RELOAD USERS LIST:
        loadLists();
        usersAdapter.clear();
        usersAdapter.addAll(mUsersList);
        usersAdapter.notifyDataSetChanged();
        setSpinnerFilters();
    }

    /**
     * Setting alpha to 0.45 greys out the disabled spinner, and setting it back to 1 restores it.
     */
    public void setUsersPermissions(Boolean hasUserPermissions){
        usersPermissions = hasUserPermissions;
        if(!hasUserPermissions){
            usersSpinner.setEnabled(false);
            usersSpinner.setClickable(false);
            usersSpinner.setAlpha(.45f);
        } else {
            usersSpinner.setEnabled(true);
            usersSpinner.setClickable(true);
            usersSpinner.setAlpha(1);
        }
    }

    /**
     * Appends four entries with "All" at index 0, which is the index that clear-all and an empty
     * status filter select.
     */
    public void setStatusList() {

        GenericSpinnerStatus statusAll = new GenericSpinnerStatus();
        statusAll.statusId = "0ALL0";
        statusAll.statusName = getResources().getString(R.string.fl_invoices_all);
        mStatusList.add(statusAll);

        GenericSpinnerStatus statusDraft = new GenericSpinnerStatus();
        statusDraft.statusId = "fl_invoices_draft";
        statusDraft.statusName = getResources().getString(R.string.fl_invoices_draft);
        mStatusList.add(statusDraft);

        GenericSpinnerStatus statusSent = new GenericSpinnerStatus();
        statusSent.statusId = "fl_invoices_sent";
        statusSent.statusName = getResources().getString(R.string.fl_invoices_sent);
        mStatusList.add(statusSent);

        GenericSpinnerStatus statusPaid = new GenericSpinnerStatus();
        statusPaid.statusId = "fl_invoices_paid";
        statusPaid.statusName = getResources().getString(R.string.fl_invoices_paid);
        mStatusList.add(statusPaid);

    }

    /**
     * When a stored id is not found in its list, that spinner keeps its current selection. When an
     * id is empty, the spinner moves to index 0, "All".
     */
    public void setSpinnerFilters(){

        // USERS:
        if(mAppFilters!=null){
            if(!mAppFilters.invoicesFilters.userId.isEmpty()){
                for (User user : mUsersList) {
                    if (user.id.equals(mAppFilters.invoicesFilters.userId)) {
                        usersSpinner.setSelection(mUsersList.indexOf(user));
                    }
                }
            } else {
                usersSpinner.setSelection(0);
            }

        }
        // STATUS:
        if(mAppFilters!=null){
            if(!mAppFilters.invoicesFilters.status.isEmpty()) {
                for (GenericSpinnerStatus status : mStatusList) {
                    if (status.statusId.equals(mAppFilters.invoicesFilters.status)) {
                        statusSpinner.setSelection(mStatusList.indexOf(status));
                    }
                }
            } else {
                statusSpinner.setSelection(0);
            }
        }
    }

    /**
     * The retention part and its separator appear only when the company country is "ES" and
     * irpfAmount is not 0. For example, a company in that country with irpfAmount 150 shows
     * "150.00" followed by the irpf label, while an amount of 0 hides both.
     */
    public void setTaxAmounts(double vatAmount, double irpfAmount){
        TextView invoicesHeaderVat = findViewById(R.id.invoices_header_vat);
        invoicesHeaderVat.setText(mContext.getString(R.string.currency) + decimalFormatter.format(vatAmount) + " " + mContext.getString(R.string.vat));

        TextView header_separator = findViewById(R.id.invoices_header_separator);
        TextView header_irpf = findViewById(R.id.invoices_header_retention);
        if(selectedCompany.country.equalsIgnoreCase("ES")) {
            if(irpfAmount == 0) {
                header_separator.setVisibility(GONE);
                header_irpf.setVisibility(GONE);
            } else {
                header_separator.setVisibility(VISIBLE);
                header_irpf.setVisibility(VISIBLE);
                header_irpf.setText(mContext.getString(R.string.currency) + decimalFormatter.format(irpfAmount) + " " + mContext.getString(R.string.irpf));
            }
        } else {
            header_separator.setVisibility(GONE);
            header_irpf.setVisibility(GONE);
        }
    }

    public void animateFilters(final int direction){
        animateFilters(direction, false);
    }

    /**
     * The direction value picks the target: 0 closes the panel, 1 opens it and reloads the
     * spinners, and any other value moves the view to the open position without changing
     * visibility or telling the host.
     */
    public void animateFilters(final int direction, Boolean isImmediate){
        // Falls back to 110dp, for example 220px on a density of 2, while the panel has no top
        // offset yet. Once laid out, the panel's own top is used instead.
        float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mContext.getResources().getDisplayMetrics());

        if(this.getTop()!=0){
            y = this.getTop();
        }

        if(direction == 0){
            mParentActivity.filtersViewStatus(false);
        } else if(direction == 1){
            // The open position is the panel's top plus its height, so the moved view sits just
            // below the panel. For example, a top of 220 and a height of 300 give a Y of 520.
            y = y + this.getHeight();
            // Filters view needs to be visible prior to animation
            mParentActivity.filtersViewStatus(true);

            reloadSpinners();

        } else {
            y = y + this.getHeight();
        }

        if(direction==1){ this.setVisibility(View.VISIBLE);}
        ObjectAnimator animator = ObjectAnimator.ofFloat(mRemainingViewsToMove,"Y", y);
        if(isImmediate){
            animator.setDuration(10);
        } else {
            animator.setDuration(400);
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // With auto-cancel, starting a new Y animation on the same view cancels one still running.
        // That sets mCancelled, so an interrupted close does not hide a panel that is now opening.
        animator.setAutoCancel(true);
        animator.addListener(new Animator.AnimatorListener() {
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a close that finishes without being cancelled hides the panel. INVISIBLE
                // keeps its layout size, so getTop and getHeight stay valid for the next open.
                if(direction == 0 && !mCancelled){
                    setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
}
