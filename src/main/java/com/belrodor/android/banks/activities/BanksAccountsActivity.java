/*
 * Lists a company's bank accounts and keeps them in step with the server. The list first shows
 * what the local database holds, and each resume asks BanksController for the server's accounts.
 * The success callbacks for fetch and delete reload the list from the database. Adding an account
 * fetches a connection link and hands it to BanksBrowserActivity; when that screen closes,
 * onResume fetches the accounts again. The activity is the controller's callback target for
 * delete, fetch and link requests.
 */
package com.belrodor.android.banks.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.banks.adapters.BankAccountsListAdapter;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;

/**
 * The selected company's bank accounts with balance, last update and connection state. A row's
 * delete button removes the account on the server; a new account is connected through the bank
 * connection in BanksBrowserActivity.
 */
public class BanksAccountsActivity extends Activity implements BanksController.DeleteBankAccount,
        BanksController.GetBankAccounts, BanksController.GetTinkLink {

    private BankAccountsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banks_accounts);
        // The stored accounts show at once, before the server answers in onResume.
        adapter = new BankAccountsListAdapter(this, R.layout.adapter_bank_account_item, MySQLiteHelper.getInstance(this).getBankAccounts(companyId()));
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on every return, so an account connected in BanksBrowserActivity appears
        // when that screen closes.
        BanksController.getInstance().getBankAccounts(this, companyId());
    }

    private String companyId() {
        // Returns an empty string when no company is selected, and that id is passed on as is.
        return getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
    }

    /**
     * The adapter keeps a deleted account's row, so the list is read again.
     */
    public void reload() {
        adapter.setData(MySQLiteHelper.getInstance(this).getBankAccounts(companyId()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void deleteBankAccountSuccess() {
        reload();
    }

    @Override
    public void deleteBankAccountFailure() {
        Toast.makeText(this, R.string.banks_delete_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getBankAccountsSuccess() {
        reload();
    }

    /**
     * A failed fetch stays silent, and the stored list stays on screen.
     */
    @Override
    public void getBankAccountsFailure() {
    }

    public void addBankAccount(View view) {
        // The link arrives in getTinkLinkSuccess or getTinkLinkFailure.
        BanksController.getInstance().getTinkLink(this, companyId());
    }

    @Override
    public void getTinkLinkSuccess(String url) {
        Intent tinkPopup = new Intent(this, BanksBrowserActivity.class);
        tinkPopup.putExtra("title", getResources().getString(R.string.banks_connect_to_tink_title));
        tinkPopup.putExtra("url", url);
        startActivity(tinkPopup);
    }

    @Override
    public void getTinkLinkFailure(Boolean noPremium) {
        // noPremium marks a refusal because the plan lacks the feature, so the premium dialog is
        // shown instead of an error toast. The dialog's window background is made transparent so
        // only its own layout shows.
        if (noPremium) {
            Dialog dialog = new DynamicPremiumDialog(this, "banks", "connecttink");
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        } else {
            Toast.makeText(this, R.string.banks_connect_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void goBack(View view) {
        // finish comes first, and the right-slide animation then applies to this screen's exit.
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * Lets the controller reach a Context through its callback interfaces.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
