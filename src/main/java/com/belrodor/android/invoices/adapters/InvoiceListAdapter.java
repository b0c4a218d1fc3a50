/*
 * Binds each Invoice in a list to a recycled row view for a ListView. It fills in the amounts,
 * number, date and customer/project text, toggles the badges, and colours the row by upload and
 * payment status. getView inflates the row layout only when no recycled view is given, and caches
 * its child views in a ViewHolder stored as the row's tag. The data list is held by reference and
 * read by getCount and getView, so a list swapped in by setData is shown only on the next
 * notifyDataSetChanged. The upload button marks an invoice as uploading, stores it through
 * MySQLiteHelper, redraws the list, and hands the invoice to InvoiceController.
 */
package com.belrodor.android.invoices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.activities.InvoicesHomeActivity;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.FormValidator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The adapter used for displaying the invoices at the invoices home activity.
 * The list includes a badge view, the currency of the invoice, the credit icon, the amount, the date of the invoice and the status
 */
public class InvoiceListAdapter extends ArrayAdapter<Invoice> {

    /**
     * Held by reference, not copied: getCount and getView read it directly, and setData replaces
     * it.
     */
    public ArrayList<Invoice> data;
    /**
     * Must be an Activity, since getView casts it to get a LayoutInflater; the upload click
     * further casts it to InvoicesHomeActivity.
     */
    Context context;
    int layoutResourceId;
    private NumberFormat decimalFormatter;

    public InvoiceListAdapter(Context context, int layoutResourceId, ArrayList<Invoice> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // Always prints exactly two decimals using the default locale's separators, so 1234.5
        // becomes "1,234.50" in an English locale.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
    }

    /**
     * Only swaps the reference and does not notify, so the caller has to call notifyDataSetChanged
     * for the rows to change.
     */
    public void setData(ArrayList<Invoice> data) {
        this.data = data;
    }

    /**
     * Counts the field rather than ArrayAdapter's own list, so the count follows whatever list
     * setData last installed.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.amountText = (TextView) row.findViewById(R.id.amount_line);
            holder.amountCurrencyText = (TextView) row.findViewById(R.id.amount_line_currency);
            holder.numberText = (TextView) row.findViewById(R.id.invoice_number);
            holder.date = (TextView) row.findViewById(R.id.date_line);
            holder.spinner = (TextView) row.findViewById(R.id.loading_spinner);
            holder.status = (TextView) row.findViewById(R.id.status_text);
            holder.creditedBadge = (TextView) row.findViewById(R.id.credited_icon);
            holder.uploadedBadge = (TextView) row.findViewById(R.id.cloud_icon);
            holder.errorBadge = (TextView) row.findViewById(R.id.error_icon);
            holder.currencyBadge = (TextView) row.findViewById(R.id.currency_icon);
            holder.bankBadge = (TextView) row.findViewById(R.id.bank_icon);
            holder.uploadButton = (Button) row.findViewById(R.id.action_button);
            holder.badgeStatus = (RelativeLayout) row.findViewById(R.id.invoice_status_badge);
            holder.colorView = (View) row.findViewById(R.id.color_view);
            holder.customerProjectText = (TextView) row.findViewById(R.id.project_text);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups on
            // later binds.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Invoice invoice = data.get(position);
        // Built for each row in the default locale: day without a leading zero, abbreviated month
        // name, four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        holder.date.setText(sdf.format(invoice.date));

        // For a non-EUR invoice the main line shows the currency code and currencyTotalAmount, and
        // the bracketed line shows totalAmount with the R.string.currency symbol; a zero amount
        // prints "-". For example, USD with a currency total of 100 gives "USD100.00".
        if (!invoice.currency.equals("EUR")) {
            holder.amountCurrencyText.setVisibility(View.VISIBLE);
            if (invoice.currencyTotalAmount == 0.0) {
                holder.amountText.setText(invoice.currency + "-");
            } else {
                holder.amountText.setText(invoice.currency + decimalFormatter.format(invoice.currencyTotalAmount));
            }

            if (invoice.totalAmount == 0.0) {
                holder.amountCurrencyText.setText("(" + context.getString(R.string.currency) + "-)");
            } else {
                holder.amountCurrencyText.setText("(" + context.getString(R.string.currency) + decimalFormatter.format(invoice.totalAmount) + ")");
            }
        } else {
            holder.amountCurrencyText.setVisibility(View.GONE);
            if (invoice.totalAmount == 0.0) {
                holder.amountText.setText(context.getString(R.string.currency) + "-");
            } else {
                holder.amountText.setText(context.getString(R.string.currency) + decimalFormatter.format(invoice.totalAmount));
            }
        }

        // Any non-empty correction value replaces the invoice number with the correction label.
        if (invoice.correction.isEmpty() == true) {
            holder.numberText.setText(invoice.invoiceNumber);
        } else {
            holder.numberText.setText(context.getString(R.string.invoices_correction));
        }

        // Runs a database lookup on every bind. The project is looked up only when projectId is
        // non-empty; otherwise null goes to trimCustomerProject.
        if (!invoice.customerId.equalsIgnoreCase("")) {
            Customer customer = MySQLiteHelper.getInstance(context).getCustomerForCustomerId(invoice.customerId);
            Project project = null;
            if (!invoice.projectId.equalsIgnoreCase("")) {
                project = MySQLiteHelper.getInstance(context).getProjectForProjectId(invoice.projectId);
            }

            holder.customerProjectText.setText(FormValidator.trimCustomerProject(customer, project));
        } else {
            // Cleared explicitly because a recycled row would otherwise keep the previous
            // invoice's customer text.
            holder.customerProjectText.setText("");
        }


        // A new listener is attached on every bind, so the button always acts on the invoice bound
        // to this row now. localStatus is set to 1 before saving and redrawing, so the stored
        // record and the redrawn row both show the spinner before the controller starts the
        // upload.
        holder.uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Invoice> invoicesToUpload = new ArrayList<Invoice>();
                invoice.localStatus = 1;
                invoicesToUpload.add(invoice);
                MySQLiteHelper.getInstance(context).addInvoices(invoicesToUpload);
                notifyDataSetChanged();

                InvoiceController.getInstance().addInvoice((InvoicesHomeActivity) context, invoice);
            }
        });

        // A single reference time for both due-date comparisons below.
        Date now = new Date();

        // Each badge is set to visible or gone in both cases, because recycled rows carry the
        // previous invoice's visibility.
        if (invoice.uploaded) {
            holder.uploadedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.uploadedBadge.setVisibility(View.GONE);
        }

        if (!invoice.credited_invoice.isEmpty()) {
            holder.creditedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.creditedBadge.setVisibility(View.GONE);
        }

        if (invoice.error) {
            holder.errorBadge.setVisibility(View.VISIBLE);
        } else {
            holder.errorBadge.setVisibility(View.GONE);
        }

        if (invoice.currency.equals("EUR")) {
            holder.currencyBadge.setVisibility(View.GONE);
        } else {
            holder.currencyBadge.setVisibility(View.VISIBLE);
        }

        if (invoice.hasBankTransaction) {
            holder.bankBadge.setVisibility(View.VISIBLE);
        } else {
            holder.bankBadge.setVisibility(View.GONE);
        }

        // localStatus 0 hides the spinner and upload button, then picks colour, badge and label
        // from status and dueDate.
        if (invoice.localStatus == 0) { // on the server
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.uploadButton.setVisibility(View.INVISIBLE);

            if (invoice.status == 0) { // DRAFT
                holder.colorView.setBackgroundResource(R.color.blue_draft);
                holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_dark_blue);
                holder.status.setText(context.getResources().getString(R.string.invoices_draft).toLowerCase());
            } else if (invoice.status == 1 && invoice.dueDate.compareTo(now) >= 0) { // Sent and not over due
                holder.colorView.setBackgroundResource(R.color.blue_normal);
                holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_blue);
                holder.status.setText(context.getResources().getString(R.string.invoices_sent).toLowerCase());
            } else if (invoice.status == 2) { // Closed
                // A closed invoice whose detailed_status contains "correction" is shown brown as a
                // correction; any other closed invoice is shown green as paid.
                if (invoice.detailed_status.contains("correction")) {
                    holder.colorView.setBackgroundResource(R.color.projects_brown);
                    holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_brown);
                    holder.status.setText(context.getResources().getString(R.string.invoices_correction).toLowerCase());
                } else {
                    holder.colorView.setBackgroundResource(R.color.lime_green_normal);
                    holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_green);
                    holder.status.setText(context.getResources().getString(R.string.invoices_paid).toLowerCase());
                }
            } else if (invoice.status == 1 && invoice.dueDate.compareTo(now) <= 0) { // Sent and over due
                holder.colorView.setBackgroundResource(R.color.wine_normal);
                holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_wine);
                holder.status.setText(context.getResources().getString(R.string.invoices_overdue).toLowerCase());
            }
        } else if (invoice.localStatus == 2) { // pending upload
            holder.uploadButton.setVisibility(View.VISIBLE);
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.colorView.setBackgroundResource(R.color.orange_normal);
        } else if (invoice.localStatus == 1) { // currently uploading
            holder.uploadButton.setVisibility(View.INVISIBLE);
            holder.colorView.setBackgroundResource(R.color.orange_normal);
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1200);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
            holder.spinner.startAnimation(rotate);
            holder.spinner.setVisibility(TextView.VISIBLE);
        }

        //set the background for listview items
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }

        return row;
    }

    /**
     * Caches the row's child views so each bind reuses them instead of searching the layout again.
     */
    static class ViewHolder {
        TextView amountText;
        TextView amountCurrencyText;
        TextView numberText;
        TextView date;
        TextView spinner;
        TextView status;
        TextView creditedBadge;
        TextView uploadedBadge;
        TextView errorBadge;
        TextView currencyBadge;
        TextView bankBadge;
        Button uploadButton;
        RelativeLayout badgeStatus;
        View colorView;
        TextView customerProjectText;
    }

}
