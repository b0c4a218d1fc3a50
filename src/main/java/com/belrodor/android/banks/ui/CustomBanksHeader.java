/*
 * Drives the banks screen header around one chosen account. init must run first, because it wires
 * the host, the filters view, the spinner and the two-decimal balance formatter. refresh reloads
 * the company's accounts from the database, picks one and fills the spinner. select then draws
 * that account's balance, connection state and logo and reports it through accountChange. The
 * spinner listener sends the last row to BanksAccountsActivity and any other newly chosen row to
 * select.
 */
package com.belrodor.android.banks.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksAccountsActivity;
import com.belrodor.android.banks.adapters.AccountsSpinnerAdapter;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ATDownloadImageFromURL;
import com.belrodor.android.util.AsyncTaskRunner;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Header of the banks screen: the company's bank accounts in a spinner, and the chosen one's
 * balance, logo and last update (or "not connected"). Choosing an account tells the host through
 * accountChange and keeps it in the "default_bankAccount" preference; the spinner's last row opens
 * the accounts screen. A tap or swipe opens or closes the filters.
 */
public class CustomBanksHeader extends RelativeLayout implements ATDownloadImageFromURL.GetImageFromURL {

    /**
     * Implemented by the host, which reacts to each account that select draws.
     */
    public interface ICustomBanksHeader {
        void accountChange(BankAccount selectedAccount);

        Context getContext();
    }

    private ICustomBanksHeader mParentActivity;
    private BanksFiltersView mBanksFilters;
    /**
     * Also holds the placeholder row that the spinner adapter appends, so its last index is not a
     * real account.
     */
    private ArrayList<BankAccount> mAccounts = new ArrayList<>();
    /**
     * The account on screen, compared by reference to skip choosing it again.
     */
    private BankAccount mSelected;
    private Spinner mSpinner;
    private NumberFormat decimalFormatter;

    public CustomBanksHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.banks_header_layout, this, true);
    }

    public CustomBanksHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.banks_header_layout, this, true);
    }

    public void init(ICustomBanksHeader parent, final BanksFiltersView filters) {
        mParentActivity = parent;
        mBanksFilters = filters;
        decimalFormatter = NumberFormat.getInstance();
        // Always exactly two decimals in the default locale, e.g. 1234.5 shows as 1,234.50 in a US
        // locale.
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        mSpinner = (Spinner) findViewById(R.id.banks_header_spinner);

        findViewById(R.id.banks_header).setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onClick() {
                // A tap toggles: 0 closes filters that are visible, and 1 opens hidden ones.
                mBanksFilters.animateFilters(mBanksFilters.getVisibility() == View.VISIBLE ? 0 : 1);
            }

            @Override
            public void onSwipeUp() {
                mBanksFilters.animateFilters(0);
            }

            @Override
            public void onSwipeDown() {
                mBanksFilters.animateFilters(1);
            }
        });

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // When setSelection below moves the spinner back, this listener sees mSelected's
                // row and does nothing.
                if (position == mAccounts.size() - 1) {
                    // The adapter's placeholder row: manage the accounts, keep the current choice
                    mSpinner.setSelection(mAccounts.indexOf(mSelected));
                    getContext().startActivity(new Intent(getContext(), BanksAccountsActivity.class));
                } else if (mAccounts.get(position) != mSelected) {
                    select(mAccounts.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Reloads the accounts and chooses selected (by id), else the one last chosen, else the first.
     */
    public void refresh(BankAccount selected) {
        String companyId = getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        // The passed account wins over the stored default. With neither, the empty id matches
        // nothing and the first account is taken.
        String chosenId = selected != null ? selected.id
                : getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("default_bankAccount", "");
        mAccounts = MySQLiteHelper.getInstance(getContext()).getBankAccounts(companyId);
        // With no accounts, the header keeps whatever it showed before and accountChange is not
        // called.
        if (mAccounts.isEmpty()) {
            return;
        }
        BankAccount chosen = mAccounts.get(0);
        // There is no break, so if ids repeat, the last match wins.
        for (BankAccount account : mAccounts) {
            if (account.id.equals(chosenId)) {
                chosen = account;
            }
        }
        // Chosen before the spinner reports the selection. The adapter appends its placeholder row
        // to mAccounts.
        mSelected = chosen;
        mSpinner.setAdapter(new AccountsSpinnerAdapter(getContext(), R.layout.spinner_item_view_accounts, mAccounts, mSpinner));
        mSpinner.setSelection(mAccounts.indexOf(chosen));
        select(chosen);
    }

    private void select(BankAccount account) {
        mSelected = account;
        TextView balance = (TextView) findViewById(R.id.banks_header_balance);
        balance.setText(getContext().getString(R.string.currency) + decimalFormatter.format(account.balance));
        // Zero and negative balances both get the brown color; only positive ones are green.
        balance.setTextColor(getResources().getColor(account.balance > 0 ? R.color.green_normal : R.color.projects_brown));

        TextView updated = (TextView) findViewById(R.id.banks_header_updated);
        // An account without credentials shows the not-connected text instead of an update time.
        if (account.tink_credential == null) {
            updated.setText(R.string.banks_not_connected);
            updated.setTextColor(getResources().getColor(R.color.red_normal));
        } else {
            // The pattern gives the day, the short month name and the four-digit year in the
            // default locale.
            updated.setText(getContext().getString(R.string.banks_last_updated) + new SimpleDateFormat("d MMM yyyy").format(account.balance_date));
            updated.setTextColor(getResources().getColor(R.color.grey));
        }

        ImageView logo = (ImageView) findViewById(R.id.banks_header_logo);
        // Cleared first, so the previous account's logo doesn't linger while the new one
        // downloads, or stay when there is none.
        logo.setImageDrawable(null);
        if (!account.icon_url.isEmpty()) {
            new AsyncTaskRunner().executeAsync(new ATDownloadImageFromURL(this, account.icon_url, logo));
        }
        // Called on every select, including the one refresh makes, so the host learns of the first
        // account without any user choice.
        mParentActivity.accountChange(account);
    }

    /**
     * The download reports no progress here.
     */
    @Override
    public void startAsyncTask() {
    }

    @Override
    public void finishAsyncTask() {
    }
}
