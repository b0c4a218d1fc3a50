/*
 * A slide-down panel of three spinners, for user, category and status, that edits the costs
 * filters held in a shared AppFilters object. Each constructor inflates the layout, and init must
 * run next to build the lists with their All entries, bind the adapters and wire the listeners.
 * Each listener writes the choice into mAppFilters.costsFilters, pushes the whole object back
 * through ICustomCostsFilters.setFilters and closes the panel. animateFilters opens or closes the
 * panel by moving a separate sibling view along its Y axis and tells the parent the new state.
 * setBankAccountVisibility, called at the end of init, loads the selected company that
 * setTaxAmounts later reads for its country check.
 */
package com.belrodor.android.costs.ui;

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
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class CostsFiltersView extends RelativeLayout {

    /**
     * Implemented by the host, whose getContext supplies the Context that init uses for resources,
     * the database and starting activities.
     */
    public interface ICustomCostsFilters {
        void setFilters(AppFilters newFilters);

        void filtersViewStatus(boolean isOpen);

        Context getContext();
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ICustomCostsFilters mParentActivity;
    private AppFilters mAppFilters;

    private ArrayList<CostCategory> mCategoriesList;
    private ArrayList<User> mUsersList;

    /**
     * The index the users spinner goes back to when the trailing add-user entry is picked.
     */
    private int usersSpinnerLastPosition;
    /**
     * This is boxed and stays unset until setUsersPermissions runs. The clear-all handler unboxes
     * it, so that call must come before the user can press clear.
     */
    private Boolean usersPermissions;

    private ArrayList<GenericSpinnerStatus> mStatusList;

    private Spinner usersSpinner,
            categoriesSpinner,
            statusSpinner;

    private ArrayAdapter<CostCategory> categoriesAdapter;
    private ArrayAdapter<GenericSpinnerStatus> statusAdapter;
    private UsersSpinnerAdapter usersAdapter;

    private BankAccount defaultBankAccount;

    /**
     * The view that animateFilters moves up and down to reveal or hide this panel.
     */
    private View mRemainingViewsToMove;

    private NumberFormat decimalFormatter;

    private Company selectedCompany;


    /**
     * Must run after a constructor has inflated the layout, because it looks up the spinners.
     * setStatusList and loadLists fill the lists before the adapters are built on top of them.
     */
    public void init(View remainingViewsToMove, ICustomCostsFilters parentActivity, AppFilters filters) {
        mParentActivity = parentActivity;
        mContext = mParentActivity.getContext();
        defaultBankAccount = null;
        mRemainingViewsToMove = remainingViewsToMove;
        mAppFilters = filters;
        usersSpinnerLastPosition = 0;
        mUsersList = new ArrayList<>();
        mCategoriesList = new ArrayList<>();
        mStatusList = new ArrayList<>();
        // Amounts on the panel show exactly two decimals in the default locale, so 1234.5 becomes
        // 1,234.50 in an English locale.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        categoriesSpinner = (Spinner) findViewById(R.id.category_spinner);
        usersSpinner = (Spinner) findViewById(R.id.user_spinner);
        statusSpinner = (Spinner) findViewById(R.id.status_spinner);

        setStatusList();
        loadLists();

        usersAdapter = new UsersSpinnerAdapter(mContext, R.layout.spinner_item_view_users, mUsersList);
        categoriesAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mCategoriesList);
        statusAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mStatusList);

        usersSpinner.setAdapter(usersAdapter);
        categoriesSpinner.setAdapter(categoriesAdapter);
        statusSpinner.setAdapter(statusAdapter);

        RelativeLayout filtersView = (RelativeLayout) findViewById(R.id.costs_filters_view);
        // Swiping up on the panel closes it.
        filtersView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeUp() {
                animateFilters(0);
            }
        });

        // Selects the spinner entries that match the filters passed in.
        setSpinnerFilters();

        TextView clearFilters = (TextView) findViewById(R.id.clear_all_filters);
        clearFilters.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without user permission only category and status are cleared, so the user filter
                // stays as it was. With permission all three are cleared and the user spinner
                // returns to All.
                if (!usersPermissions) {
                    mAppFilters.costsFilters.categoryId = "";
                    mAppFilters.costsFilters.status = "";
                } else {
                    mAppFilters.costsFilters.resetFilters();
                    usersSpinner.setSelection(0);
                }

                categoriesSpinner.setSelection(0);
                statusSpinner.setSelection(0);
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }
        });

        usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Index 0 is the All entry, which clears the user filter. The last index is the
                // add-user entry, which restores the previous selection and opens a browser screen
                // instead of filtering, passing the stored access token in the URL.
                if (mUsersList.get(position).id.contains("0fakeUser0")) {
                    mAppFilters.costsFilters.userId = "";
                    usersSpinnerLastPosition = position;
                } else if (position == mUsersList.size() - 1) {
                    usersSpinner.setSelection(usersSpinnerLastPosition);
                    Intent browser = new Intent(mContext, BrowserActivity.class);
                    browser.putExtra("title", mContext.getResources().getString(R.string.fl_users_add_user));
                    browser.putExtra("url", Constants.kServerAddress + "en/accounts/login/access-token/" + mContext.getSharedPreferences("gekko", 0).getString("access_token", "") + "/?next=/accounts/users/#/invite/");
                    mContext.startActivity(browser);
                    ((Activity) mContext).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                } else {
                    mAppFilters.costsFilters.userId = mUsersList.get(position).id;
                    usersSpinnerLastPosition = position;
                }
                // This runs for every branch, including add-user, so the filters are pushed and
                // the panel closes each time.
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The All entry at index 0 clears the category filter, and any other entry filters
                // by its id.
                if (mCategoriesList.get(position).id.contains("0fakeCategory0")) {
                    mAppFilters.costsFilters.categoryId = "";
                } else {
                    mAppFilters.costsFilters.categoryId = mCategoriesList.get(position).id;
                }
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 0ALL0 marks the All status, and the other entries store their status id, such as
                // fl_costs_not_paid.
                if (mStatusList.get(position).statusId.equalsIgnoreCase("0ALL0")) {
                    mAppFilters.costsFilters.status = "";
                } else {
                    mAppFilters.costsFilters.status = mStatusList.get(position).statusId;
                }
                mParentActivity.setFilters(mAppFilters);
                // A status change closes the panel with the 10 ms quick animation instead of the
                // 400 ms one.
                animateFilters(0, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Passing false keeps the bank layout hidden on first load, whatever the country.
        setBankAccountVisibility(false);
    }

    /**
     * Rebuilds both lists from the database for the company stored under selected_company. Users
     * get an All entry at index 0 and an add-user entry at the end, and categories get an All
     * entry at index 0. The fields are reassigned to new lists, so adapters built earlier still
     * point at the old ones.
     */
    public void loadLists() {
        mUsersList.clear();
        mUsersList = MySQLiteHelper.getInstance(mContext).getUsersForCompanyId(mContext.getSharedPreferences("gekko", 0).getString("selected_company", ""));

        // add a fake user to the beginning of the list, so that user "All" appears as initial filter instance.
        User mFakeUser = new User();
        mFakeUser.id = "0fakeUser0";
        mFakeUser.display_name = getResources().getString(R.string.fl_costs_all);
        mUsersList.add(0, mFakeUser);

        // add a fake user to the end of the list, so that we have an Add User ability.
        User mAddUser = new User();
        mAddUser.id = "0addUser0";
        mAddUser.display_name = "Add user";
        mUsersList.add(mAddUser);


        mCategoriesList.clear();
        mCategoriesList = MySQLiteHelper.getInstance(mContext).getCostCategories(mContext.getSharedPreferences("gekko", 0).getString("selected_company", ""));
        CostCategory fakeCategory = new CostCategory();
        fakeCategory.id = "0fakeCategory0";
        fakeCategory.displayName = getResources().getString(R.string.fl_costs_all);
        mCategoriesList.add(0, fakeCategory);
    }

    /**
     * Appends the four fixed status choices in spinner order with All first. It does not clear
     * mStatusList, and init calls it once before the adapter is built.
     */
    public void setStatusList() {


        GenericSpinnerStatus statusAll = new GenericSpinnerStatus();
        statusAll.statusId = "0ALL0";
        statusAll.statusName = getResources().getString(R.string.fl_costs_all);
        mStatusList.add(statusAll);

        GenericSpinnerStatus statusComplete = new GenericSpinnerStatus();
        statusComplete.statusId = "fl_costs_complete";
        statusComplete.statusName = getResources().getString(R.string.fl_costs_complete);
        mStatusList.add(statusComplete);

        GenericSpinnerStatus statusInComplete = new GenericSpinnerStatus();
        statusInComplete.statusId = "fl_costs_not_complete";
        statusInComplete.statusName = getResources().getString(R.string.fl_costs_incomplete);
        mStatusList.add(statusInComplete);

        GenericSpinnerStatus statusNotPaid = new GenericSpinnerStatus();
        statusNotPaid.statusId = "fl_costs_not_paid";
        statusNotPaid.statusName = getResources().getString(R.string.fl_costs_not_paid);
        mStatusList.add(statusNotPaid);

    }

    public void reloadFilters(AppFilters filtersToSet) {
        mAppFilters = filtersToSet;
    }

    /**
     * Every constructor inflates costs_filter_layout into this view, and init must follow before
     * the panel is used.
     */
    public CostsFiltersView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_filter_layout, this, true);
    }

    public CostsFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_filter_layout, this, true);
    }

    public CostsFiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_filter_layout, this, true);
    }

    /**
     * Disabling also dims the spinner to 45% opacity. This touches usersSpinner, so init must have
     * run first.
     */
    public void setUsersPermissions(Boolean permission) {
        this.usersPermissions = permission;

        if (!permission) {
            usersSpinner.setEnabled(false);
            usersSpinner.setClickable(false);
            usersSpinner.setAlpha(0.45f);
        } else {
            usersSpinner.setEnabled(true);
            usersSpinner.setClickable(true);
            usersSpinner.setAlpha(1.0f);
        }
    }

    /**
     * Because loadLists swaps in new list objects, each adapter is cleared and refilled with the
     * fresh lists before the selections are restored. The status adapter is left alone because its
     * list does not change after init.
     */
    public void reloadSpinners() {

        loadLists();

        categoriesAdapter.clear();
        categoriesAdapter.addAll(mCategoriesList);
        categoriesAdapter.notifyDataSetChanged();
        usersAdapter.clear();
        usersAdapter.addAll(mUsersList);
        usersAdapter.notifyDataSetChanged();
        setSpinnerFilters();
    }

    /**
     * For each filter, an empty value selects the All entry at index 0, and otherwise the entry
     * with the same id is selected. Users and status are compared ignoring case, and categories
     * are compared exactly. If nothing matches, that spinner keeps its current selection, and a
     * null mAppFilters leaves all three untouched.
     */
    public void setSpinnerFilters() {
        if (mAppFilters != null) {
            if (!mAppFilters.costsFilters.userId.isEmpty()) {
                for (User user : mUsersList) {
                    if (user.id.equalsIgnoreCase(mAppFilters.costsFilters.userId)) {
                        usersSpinner.setSelection(mUsersList.indexOf(user));
                    }
                }
            } else {
                usersSpinner.setSelection(0);
            }

            if (!mAppFilters.costsFilters.status.isEmpty()) {
                for (GenericSpinnerStatus status : mStatusList) {
                    if (status.statusId.equalsIgnoreCase(mAppFilters.costsFilters.status)) {
                        statusSpinner.setSelection(mStatusList.indexOf(status));
                    }
                }
            } else {
                statusSpinner.setSelection(0);
            }

            if (!mAppFilters.costsFilters.categoryId.isEmpty()) {
                for (CostCategory category : mCategoriesList) {
                    if (category.id.equals(mAppFilters.costsFilters.categoryId)) {
                        categoriesSpinner.setSelection(mCategoriesList.indexOf(category));
                    }
                }
            } else {
                categoriesSpinner.setSelection(0);
            }
        }
    }

    /**
     * Also refreshes selectedCompany from the selected_company preference. The bank row is shown
     * only when autoShow is true and that company's country is in kSupportedBankCountries, and
     * showing it redraws the last account given.
     */
    public void setBankAccountVisibility(Boolean autoShow) {

        SharedPreferences gekkoPrefs = mContext.getSharedPreferences("gekko", 0);

        selectedCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(gekkoPrefs.getString("selected_company", ""));

        LinearLayout banksLayout = (LinearLayout) findViewById(R.id.costs_banks_layout);
        if (Arrays.asList(Constants.kSupportedBankCountries).contains(selectedCompany.country) && autoShow) {
            banksLayout.setVisibility(VISIBLE);
            setBankAccount(defaultBankAccount);
        } else {
            banksLayout.setVisibility(GONE);
        }


    }

    /**
     * Stores the account and shows its IBAN and balance, in green when the balance is positive and
     * brown when it is zero or negative. A null account shows the link-account prompt and hides
     * the balance.
     */
    public void setBankAccount(BankAccount account) {
        defaultBankAccount = account;
        TextView accountNumber = (TextView) findViewById(R.id.bank_account);
        TextView accountBalance = (TextView) findViewById(R.id.account_balance);

        if (defaultBankAccount != null) {
            accountNumber.setText(defaultBankAccount.iban);
            accountBalance.setVisibility(View.VISIBLE);
            accountBalance.setText(mContext.getString(R.string.currency) + decimalFormatter.format(defaultBankAccount.balance));
            if(defaultBankAccount.balance > 0) {
                accountBalance.setTextColor(getResources().getColor(R.color.green_normal));
            }else{
                accountBalance.setTextColor(getResources().getColor(R.color.projects_brown));
            }
        } else {
            accountNumber.setText(getResources().getString(R.string.fl_costs_label_link_account));
            accountBalance.setVisibility(View.GONE);
        }
    }

    /**
     * The VAT total is always shown. The retention line and its separator appear only for an ES
     * company with a non-zero retention amount, so 15 shows the currency, 15.00 and the irpf
     * label. selectedCompany must already be set by setBankAccountVisibility.
     */
    public void setTaxAmounts(double tax1, double retentionTaxAmount) {
        final TextView vatAmountText = ((TextView) findViewById(R.id.costs_header_vat));
        vatAmountText.setText(mContext.getString(R.string.currency) + decimalFormatter.format(tax1) + " " + mContext.getString(R.string.vat));

        TextView separatorView = ((TextView) findViewById(R.id.costs_header_separator));
        TextView retentionTaxAmountText = ((TextView) findViewById(R.id.costs_header_retention));

        if (selectedCompany.country.equalsIgnoreCase("ES")) {
            if (retentionTaxAmount != 0) {
                separatorView.setVisibility(VISIBLE);
                retentionTaxAmountText.setVisibility(VISIBLE);
                retentionTaxAmountText.setText(mContext.getString(R.string.currency) + decimalFormatter.format(retentionTaxAmount) + " " + mContext.getString(R.string.irpf));
            } else {
                separatorView.setVisibility(GONE);
                retentionTaxAmountText.setVisibility(GONE);
            }
        } else {
            separatorView.setVisibility(GONE);
            retentionTaxAmountText.setVisibility(GONE);
        }
    }

    /**
     * Animates at the normal 400 ms speed.
     */
    public void animateFilters(final int direction) {
        animateFilters(direction, false);
    }

    public void animateFilters(final int direction, Boolean quickReveal) {

        // The target Y starts at 110 dp in pixels, which is 220 px at density 2, and is replaced
        // by this view's top whenever that is non-zero.
        float moveViewBy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mContext.getResources().getDisplayMetrics());
        if (this.getTop() != 0) {
            moveViewBy = this.getTop();
        }

        // Direction 0 closes: the sibling returns to the base Y and the parent is told the panel
        // is closed. Direction 1 opens: the sibling moves below the panel by the panel's height,
        // so top 0 and height 300 at density 2 give Y 520, the parent is told it is open and the
        // spinners are reloaded. Any other value moves like opening but notifies no one and leaves
        // visibility unchanged.
        switch (direction) {
            case 0:
                mParentActivity.filtersViewStatus(false);

                break;
            case 1:
                moveViewBy += getHeight();
                mParentActivity.filtersViewStatus(true);

                reloadSpinners();
                break;
            default:
                moveViewBy += getHeight();
                break;
        }

        // The panel is made visible before the animation starts, so it is shown while the sibling
        // slides.
        if (direction == 1) {
            this.setVisibility(View.VISIBLE);
        }

        ObjectAnimator mObjAnimator = ObjectAnimator.ofFloat(mRemainingViewsToMove, "Y", moveViewBy);
        if (quickReveal) {
            mObjAnimator.setDuration(10);
        } else {
            mObjAnimator.setDuration(400);
        }
        mObjAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                // Only a closing animation hides the panel, and only after it has finished.
                if (direction == 0) {
                    setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        mObjAnimator.start();
    }


}
