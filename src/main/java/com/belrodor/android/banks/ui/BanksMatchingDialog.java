/*
 * Dialog that lets the user route one bank transaction: match it to costs or to invoices, which
 * opens BanksMatchingActivity, or mark it as taxes or private through BanksController. Any choice
 * is blocked for a non-premium account that already has 50 matched transactions; a Mixpanel event
 * is logged and an upgrade dialog is shown instead. The dialog itself receives the edit result as
 * the BanksController.EditBankTransaction callback. On success it adds one to the account's
 * matched count and saves the account to the local database.
 */
package com.belrodor.android.banks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksMatchingActivity;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BanksMatchingDialog extends Dialog implements BanksController.EditBankTransaction {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    private BankTransaction mTransaction;
    private Context mContext;
    private Boolean isFullApp = false;
    private BankAccount mBankAccount;
    /**
     * Unboxed in every limit check, so it must not be null; bankAccount.total_matched_transactions
     * must not be null for the same reason.
     */
    private Boolean isPremium;

    public BanksMatchingDialog(final Context context, BankTransaction transaction, BankAccount bankAccount, Boolean isPremium) {
        super(context, R.style.MyAlertDialogTheme);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(R.layout.dialog_banks_matching);

        mTransaction = transaction;
        mContext = context;
        mBankAccount = bankAccount;
        this.isPremium = isPremium;

        MixpanelAPI.getInstance(context, MIXPANEL_TOKEN).track("Banks: matching popup opened");

        ((RelativeLayout) findViewById(R.id.button_transaction_costs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gate trips once 50 transactions are already matched: with 50, 51 > 50 blocks
                // the user, and with 49, 50 > 50 lets them through. The handler uses the
                // constructor parameter isPremium, which holds the same value as the field.
                if (mBankAccount.total_matched_transactions+1 > 50 && !isPremium){
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, MIXPANEL_TOKEN);
                    JSONObject mixpanelData = new JSONObject();
                    try {
                        mixpanelData.put("name", "match limit");
                        mixpanelData.put("source", "banks");
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                    mixpanel.track("Premium: upgrade trigger", mixpanelData);

                    Dialog upgradeDialog = new DynamicPremiumDialog(mContext, "banks", "transactionlimit");
                    // The transparent window background lets the upgrade dialog's own layout set
                    // its shape.
                    upgradeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    upgradeDialog.show();
                }
                else{
                    Intent intent = new Intent(context, BanksMatchingActivity.class);
                    // Only the id is passed; the activity is started with no load_invoices extra,
                    // which marks the cost-matching path.
                    intent.putExtra("transactionId", transaction.id);
                    context.startActivity(intent);

                    ((Activity)context).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                }
                // The dialog is dismissed in both branches, after the upgrade dialog or the
                // activity has been started.
                dismiss();
            }
        });
        ((RelativeLayout) findViewById(R.id.button_transaction_invoices)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBankAccount.total_matched_transactions+1 > 50 && !isPremium){
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, MIXPANEL_TOKEN);
                    JSONObject mixpanelData = new JSONObject();
                    try {
                        mixpanelData.put("name", "match limit");
                        mixpanelData.put("source", "banks");
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                    mixpanel.track("Premium: upgrade trigger", mixpanelData);

                    Dialog upgradeDialog = new DynamicPremiumDialog(mContext, "banks", "transactionlimit");
                    upgradeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    upgradeDialog.show();
                }
                else{
                    Intent intent = new Intent(context, BanksMatchingActivity.class);
                    intent.putExtra("transactionId", transaction.id);
                    // load_invoices set to true is the one difference from the costs button.
                    intent.putExtra("load_invoices", true);
                    context.startActivity(intent);

                    ((Activity)context).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                }
                dismiss();
            }
        });
        ((RelativeLayout) findViewById(R.id.button_transaction_taxes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RelativeLayout) findViewById(R.id.button_transaction_taxes)).setBackground(context.getResources().getDrawable(R.drawable.bank_transaction_type_background_lime_green_dark));
                setTransactionStatus("taxes");
            }
        });
        ((RelativeLayout) findViewById(R.id.button_transaction_private)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RelativeLayout) findViewById(R.id.button_transaction_private)).setBackground(context.getResources().getDrawable(R.drawable.bank_transaction_type_background_grey_dark));
                setTransactionStatus("private");
            }
        });
    }

    /**
     * Applies the same 50-match gate as the matching buttons; only the blocked path dismisses
     * here, while the allowed path waits for a BanksController callback to dismiss.
     */
    public void setTransactionStatus(String status) {
        if (mBankAccount.total_matched_transactions+1 > 50 && !isPremium){
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, MIXPANEL_TOKEN);
            JSONObject mixpanelData = new JSONObject();
            try {
                mixpanelData.put("name", "match limit");
                mixpanelData.put("source", "banks");
            }
            catch (JSONException e) { e.printStackTrace(); }
            mixpanel.track("Premium: upgrade trigger", mixpanelData);

            Dialog upgradeDialog = new DynamicPremiumDialog(mContext, "banks", "transactionlimit");
            upgradeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            upgradeDialog.show();

            dismiss();
        }
        else{
            // The status is written onto the transaction object passed in before the request is
            // sent, so the caller sees the new status whether or not the edit succeeds.
            mTransaction.status = status;
            BanksController.getInstance().editBankTransaction(this, mTransaction);
        }
    }

    @Override
    public void editBankTransactionSuccess() {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, MIXPANEL_TOKEN);
        // The event name ends with the status, for example "Banks: transaction marked as taxes".
        mixpanel.track("Banks: transaction marked as " + mTransaction.status);

        // Only a successful status edit raises the count checked against the 50 limit; the account
        // is wrapped in a one-item list because addBankAccounts takes a list.
        mBankAccount.total_matched_transactions += 1;
        ArrayList<BankAccount> bankAccounts = new ArrayList<>();
        bankAccounts.add(mBankAccount);
        MySQLiteHelper.getInstance(mContext).addBankAccounts(bankAccounts);

        dismiss();
    }

    @Override
    public void editBankTransactionFailure(Boolean noConnection) {
        // On failure the dialog only closes: noConnection is ignored and the matched count stays
        // the same.
        dismiss();
    }
}
