/*
 * Binds each InvoicePayment to a row showing the amount, date, payment type, description and a
 * bank icon, plus a delete button. Rows are recycled through a ViewHolder kept as the view tag,
 * and the data list is held by reference, with setData swapping it without a refresh. Pressing
 * delete opens a confirmation dialog. Confirming passes the payment to InvoicePaymentController,
 * removes it from the shared list and redraws the rows.
 */
package com.belrodor.android.invoices.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesPaymentsActivity;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.InvoicePayment;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The adapter that is used for displaying the payments for a particular invoice
 * Shows an icon if the payment has been imported from the bank, the amount of the payment, the date, payment type and description.
 * Last there is a delete button
 */
public class PaymentListAdapter extends ArrayAdapter<InvoicePayment> {

    public ArrayList<InvoicePayment> data = null;
    /**
     * context is taken from parentActivity.getContext(). It has to be an Activity for the inflater
     * cast and an InvoicePaymentDelegate for the delete call.
     */
    InvoicesPaymentsActivity parentActivity;
    int layoutResourceId;
    Context context;
    private NumberFormat decimalFormatter;

    public PaymentListAdapter(InvoicesPaymentsActivity parentActivity, int layoutResourceId, ArrayList<InvoicePayment> data) {
        super(parentActivity, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.parentActivity = parentActivity;
        this.context = parentActivity.getContext();
        this.data = data;

        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
    }

    public void setData(ArrayList<InvoicePayment> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // Counts the field, so the count follows setData and deletions made through the dialog.
        return data.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.description = (TextView) row.findViewById(R.id.invoice_payment_adapter_description);
            holder.amount = (TextView) row.findViewById(R.id.invoice_payment_adapter_total_amount);
            holder.paymentType = (TextView) row.findViewById(R.id.invoice_payment_adapter_type);
            holder.date = (TextView) row.findViewById(R.id.invoice_payment_adapter_date);
            holder.bankIcon = (TextView) row.findViewById(R.id.invoice_payment_bank_icon);
            holder.deleteButton = (Button) row.findViewById(R.id.delete_button);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final InvoicePayment invoicePayment = data.get(position);
        // A zero amount prints as the currency symbol followed by "-"; 250 prints as the symbol
        // followed by "250.00".
        Double amount = invoicePayment.amount;
        if (amount == 0.0) {
            holder.amount.setText(context.getString(R.string.currency) + "-");
        } else {
            holder.amount.setText(context.getString(R.string.currency) + decimalFormatter.format(amount));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        holder.date.setText(sdf.format(invoicePayment.paymentDate));
        holder.paymentType.setText(invoicePayment.getPaymentTypeDisplay);
        holder.description.setText(invoicePayment.description);
        // The bank icon shows only when transactionId is non-null and non-empty; recycled rows are
        // reset either way.
        if (invoicePayment.transactionId != null && !invoicePayment.transactionId.isEmpty()) {
            holder.bankIcon.setVisibility(View.VISIBLE);
        } else {
            holder.bankIcon.setVisibility(View.GONE);
        }


        // The position is captured when the row is bound and read again from data when the user
        // confirms. remove(Object) drops the first element equal to that payment, and
        // notifyDataSetChanged then redraws without it.
        holder.deleteButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getResources().getString(R.string.invoices_delete_payment_text))
                        .setTitle(context.getResources().getString(R.string.invoices_delete_payment_title))
                        .setNegativeButton(context.getString(R.string.delete_no), null)
                        .setPositiveButton(context.getString(R.string.delete_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InvoicePaymentController.getInstance().deleteInvoicePayment((InvoicePaymentController.InvoicePaymentDelegate) context, data.get(position));
                                data.remove(data.get(position));
                                notifyDataSetChanged();
                            }
                        }).create().show();
            }
        });

        //set the background for listview items
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }

        return row;
    }

    static class ViewHolder {
        TextView description;
        TextView amount;
        TextView paymentType;
        TextView date;
        TextView bankIcon;
        Button deleteButton;
    }
}
