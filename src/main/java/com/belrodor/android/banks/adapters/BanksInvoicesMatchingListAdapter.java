/*
 * Binds a list of invoices to list rows inflated from one layout, and adds a single footer row
 * after the last invoice. getCount reports one more position than the invoice list holds. getView
 * uses the position and two Boolean flags to decide whether a position is an invoice row or the
 * footer. Invoice rows show the date, amount, customer and project text read from the local
 * database, several badges and a colour-coded status. The footer hides the invoice part and shows
 * a combination of action buttons. Each row caches its child views in a ViewHolder stored as the
 * row's tag, and each bind sets every section's visibility again so recycled rows show the right
 * part.
 */
package com.belrodor.android.banks.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.FormValidator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends ArrayAdapter but overrides getCount and getView to read the data field directly, so list
 * positions follow that field rather than the list handed to the superclass.
 */
public class BanksInvoicesMatchingListAdapter  extends ArrayAdapter<Invoice> {

    /**
     * Cast to Activity whenever a row is inflated, so the adapter must be built with an Activity
     * context or inflation throws a ClassCastException.
     */
    Context context;
    int layoutResourceId;
    /**
     * Public and read directly by getCount and getView. Positions 0 to size-1 map to its elements,
     * and position size is the footer.
     */
    public ArrayList<Invoice> data = null;
    /**
     * Set up once in the constructor to print amounts with exactly two fraction digits in the
     * default locale; for example, 1234.5 becomes "1,234.50" where the locale groups with commas.
     */
    private NumberFormat decimalFormatter;

    /**
     * When false, the footer offers the button_new_cost section; when true, it offers the
     * show-more section instead, unless no_more_costs is also true. Both flags are unboxed in
     * comparisons, so neither may be null.
     */
    public Boolean not_suggested;
    /**
     * Works together with not_suggested in getView: true hides the show-more button, and when
     * not_suggested is false it makes the footer position return convertView without binding it.
     */
    public Boolean no_more_costs;

    /**
     * Stores the list and flags as given; the same list is also passed to the ArrayAdapter
     * constructor.
     */
    public BanksInvoicesMatchingListAdapter(Context context, int layoutResourceId, ArrayList<Invoice> data, Boolean not_suggested, Boolean no_more_costs) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.not_suggested = not_suggested;
        this.no_more_costs = no_more_costs;

        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

    }

    /**
     * Only swaps the reference read by getCount and getView. It does not notify the list, and the
     * list given to the superclass constructor is left unchanged.
     */
    public void setData(ArrayList<Invoice> newData){this.data = newData;}

    @Override
    public int getCount(){
        // Both branches give the same value, so the count is always the invoice count plus one
        // footer. With 3 invoices it returns 4 and position 3 is the footer; an empty list still
        // yields one row, the footer.
        return not_suggested? (data.size() + 1) : (data.size() + 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // The footer is identified as position count-1, which equals data.size().
        int count = getCount();

        // Footer with suggested invoices and more available: shows the button_new_cost section and
        // the others button, and hides show-more and the invoice item.
        if(position == count-1 && not_suggested == false && no_more_costs == false) {
            if(row == null)
            {
                // Every inflate block here is the same, because one layout contains both the
                // invoice item and the footer buttons; the visibility calls after it pick which
                // part is seen.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView)row.findViewById(R.id.status_text);
                holder.creditedBadge = (TextView)row.findViewById(R.id.credited_icon);
                holder.uploadedBadge = (TextView)row.findViewById(R.id.cloud_icon);
                holder.errorBadge = (TextView)row.findViewById(R.id.error_icon);
                holder.currencyBadge = (TextView)row.findViewById(R.id.currency_icon);
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.invoiceNumber = (TextView)row.findViewById(R.id.invoice_number);
                holder.date = (TextView)row.findViewById(R.id.date_line);
                holder.badgeStatus = (RelativeLayout)row.findViewById(R.id.invoice_status_badge);
                holder.colorView = (View)row.findViewById(R.id.color_view);
                holder.projectText = (TextView) row.findViewById(R.id.project_text);
                holder.bankIcon = (TextView) row.findViewById(R.id.bank_icon);
                holder.showAllInvoices = (RelativeLayout) row.findViewById(R.id.button_new_cost);
                holder.showMoreInvoices = (RelativeLayout) row.findViewById(R.id.button_show_more_costs);
                holder.othersButton = (RelativeLayout) row.findViewById(R.id.button_others);
                holder.invoiceItem = (RelativeLayout) row.findViewById(R.id.suggested_costs_item);
                row.setTag(holder);
            }
            else
            {
                // A recycled row already carries the holder set by setTag when it was first
                // inflated, so the findViewById lookups are skipped.
                holder = (ViewHolder)row.getTag();
            }

            holder.showAllInvoices.setVisibility(View.VISIBLE);
            holder.showMoreInvoices.setVisibility(View.GONE);
            holder.othersButton.setVisibility(View.VISIBLE);
            holder.invoiceItem.setVisibility(View.GONE);

            // The footer background is always white, which overrides the grey stripe a recycled
            // odd invoice row may still carry.
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }else if (position == count-1 && not_suggested == true && no_more_costs == false) {
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView)row.findViewById(R.id.status_text);
                holder.creditedBadge = (TextView)row.findViewById(R.id.credited_icon);
                holder.uploadedBadge = (TextView)row.findViewById(R.id.cloud_icon);
                holder.errorBadge = (TextView)row.findViewById(R.id.error_icon);
                holder.currencyBadge = (TextView)row.findViewById(R.id.currency_icon);
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.invoiceNumber = (TextView)row.findViewById(R.id.invoice_number);
                holder.date = (TextView)row.findViewById(R.id.date_line);
                holder.badgeStatus = (RelativeLayout)row.findViewById(R.id.invoice_status_badge);
                holder.colorView = (View)row.findViewById(R.id.color_view);
                holder.projectText = (TextView) row.findViewById(R.id.project_text);
                holder.bankIcon = (TextView) row.findViewById(R.id.bank_icon);
                holder.showAllInvoices = (RelativeLayout) row.findViewById(R.id.button_new_cost);
                holder.showMoreInvoices = (RelativeLayout) row.findViewById(R.id.button_show_more_costs);
                holder.othersButton = (RelativeLayout) row.findViewById(R.id.button_others);
                holder.invoiceItem = (RelativeLayout) row.findViewById(R.id.suggested_costs_item);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            holder.showAllInvoices.setVisibility(View.GONE);
            holder.showMoreInvoices.setVisibility(View.VISIBLE);
            holder.othersButton.setVisibility(View.VISIBLE);
            holder.invoiceItem.setVisibility(View.GONE);

            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else if (position == count-1 && not_suggested == true && no_more_costs == true) {
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView)row.findViewById(R.id.status_text);
                holder.creditedBadge = (TextView)row.findViewById(R.id.credited_icon);
                holder.uploadedBadge = (TextView)row.findViewById(R.id.cloud_icon);
                holder.errorBadge = (TextView)row.findViewById(R.id.error_icon);
                holder.currencyBadge = (TextView)row.findViewById(R.id.currency_icon);
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.invoiceNumber = (TextView)row.findViewById(R.id.invoice_number);
                holder.date = (TextView)row.findViewById(R.id.date_line);
                holder.badgeStatus = (RelativeLayout)row.findViewById(R.id.invoice_status_badge);
                holder.colorView = (View)row.findViewById(R.id.color_view);
                holder.projectText = (TextView) row.findViewById(R.id.project_text);
                holder.bankIcon = (TextView) row.findViewById(R.id.bank_icon);
                holder.showAllInvoices = (RelativeLayout) row.findViewById(R.id.button_new_cost);
                holder.showMoreInvoices = (RelativeLayout) row.findViewById(R.id.button_show_more_costs);
                holder.othersButton = (RelativeLayout) row.findViewById(R.id.button_others);
                holder.invoiceItem = (RelativeLayout) row.findViewById(R.id.suggested_costs_item);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            holder.showAllInvoices.setVisibility(View.GONE);
            holder.showMoreInvoices.setVisibility(View.GONE);
            holder.othersButton.setVisibility(View.VISIBLE);
            holder.invoiceItem.setVisibility(View.GONE);

            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else if (position == count-1 && not_suggested == false) {
            return row;
        }
        else
        {
            // Reached only for positions below data.size(), so this get stays in range.
            Invoice invoice = data.get(position);

            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView)row.findViewById(R.id.status_text);
                holder.creditedBadge = (TextView)row.findViewById(R.id.credited_icon);
                holder.uploadedBadge = (TextView)row.findViewById(R.id.cloud_icon);
                holder.errorBadge = (TextView)row.findViewById(R.id.error_icon);
                holder.currencyBadge = (TextView)row.findViewById(R.id.currency_icon);
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.invoiceNumber = (TextView)row.findViewById(R.id.invoice_number);
                holder.date = (TextView)row.findViewById(R.id.date_line);
                holder.badgeStatus = (RelativeLayout)row.findViewById(R.id.invoice_status_badge);
                holder.colorView = (View)row.findViewById(R.id.color_view);
                holder.projectText = (TextView) row.findViewById(R.id.project_text);
                holder.bankIcon = (TextView) row.findViewById(R.id.bank_icon);
                holder.showAllInvoices = (RelativeLayout) row.findViewById(R.id.button_new_cost);
                holder.showMoreInvoices = (RelativeLayout) row.findViewById(R.id.button_show_more_costs);
                holder.othersButton = (RelativeLayout) row.findViewById(R.id.button_others);
                holder.invoiceItem = (RelativeLayout) row.findViewById(R.id.suggested_costs_item);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            // Clears any footer state a recycled row may have by hiding all three buttons and
            // showing the invoice item.
            holder.showAllInvoices.setVisibility(View.GONE);
            holder.showMoreInvoices.setVisibility(View.GONE);
            holder.othersButton.setVisibility(View.GONE);
            holder.invoiceItem.setVisibility(View.VISIBLE);

            // A new formatter is built on each bind and uses the default locale for month names.
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("d MMM yyyy");

            holder.date.setText(monthDayFormat.format(invoice.date));
            // A total of exactly zero is shown as the currency string followed by a dash instead
            // of 0.00.
            if (invoice.totalAmount == 0) {
                holder.amountText.setText(context.getString(R.string.currency) + "-");
            } else {
                holder.amountText.setText(context.getString(R.string.currency) + decimalFormatter.format(invoice.totalAmount));
            }
            holder.invoiceNumber.setText(invoice.invoiceNumber);

            // An empty customerId leaves the project line blank. Otherwise the customer is read
            // from the database on each bind, and the project is looked up only when projectId is
            // non-empty; null is passed to trimCustomerProject when it is empty. Both ids must be
            // non-null, since equalsIgnoreCase is called on them.
            if (!invoice.customerId.equalsIgnoreCase("")) {
                Customer customer = MySQLiteHelper.getInstance(context).getCustomerForCustomerId(invoice.customerId);
                Project project = null;
                if (!invoice.projectId.equalsIgnoreCase("")) {
                    project = MySQLiteHelper.getInstance(context).getProjectForProjectId(invoice.projectId);
                }
                holder.projectText.setText(FormValidator.trimCustomerProject(customer, project));
            } else {
                holder.projectText.setText("");
            }

            // Current date and time, used below to split status 1 invoices into sent and overdue.
            Date today = new Date();
            // Each badge is set to VISIBLE or GONE in both cases, so a recycled row never keeps a
            // badge from an earlier invoice.
            if (invoice.uploaded == true){
                holder.uploadedBadge.setVisibility(View.VISIBLE);
            }else{
                holder.uploadedBadge.setVisibility(View.GONE);
            }

            // A non-empty credited_invoice marks this invoice as credited.
            if (!invoice.credited_invoice.isEmpty()){
                holder.creditedBadge.setVisibility(View.VISIBLE);
            }else{
                holder.creditedBadge.setVisibility(View.GONE);
            }

            if (invoice.error == true){
                holder.errorBadge.setVisibility(View.VISIBLE);
            }else{
                holder.errorBadge.setVisibility(View.GONE);
            }

            // The currency badge appears for every currency code other than "EUR", and the
            // comparison is case-sensitive.
            if (invoice.currency.equals("EUR")) {
                holder.currencyBadge.setVisibility(View.GONE);
            } else {
                holder.currencyBadge.setVisibility(View.VISIBLE);
            }

            if (invoice.hasBankTransaction) {
                holder.bankIcon.setVisibility(View.VISIBLE);
            } else {
                holder.bankIcon.setVisibility(View.GONE);
            }

            // Status colours and text are cleared first, then set only when localStatus is 0.
            holder.colorView.setBackgroundResource(0);
            holder.badgeStatus.setBackgroundResource(0);
            holder.status.setText("");
            if (invoice.localStatus == 0) {
                // draft //
                if (invoice.status == 0) {
                    holder.colorView.setBackgroundResource(R.color.blue_draft);
                    holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_dark_blue);
                    holder.status.setText(context.getResources().getString(R.string.invoices_draft).toLowerCase());
                    // unresolved //
                } else if (invoice.status == 1 && invoice.dueDate.compareTo(today) >= 0) {
                    holder.colorView.setBackgroundResource(R.color.blue_normal);
                    holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_blue);
                    holder.status.setText(context.getResources().getString(R.string.invoices_sent).toLowerCase());
                    // paid //
                } else if (invoice.status == 2) {
                    // Within paid, a detailed_status containing the substring "correction"
                    // switches the row to the brown correction style.
                    if (invoice.detailed_status.contains("correction")) {
                        holder.colorView.setBackgroundResource(R.color.projects_brown);
                        holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_brown);
                        holder.status.setText(context.getResources().getString(R.string.invoices_correction).toLowerCase());
                    } else {
                        holder.colorView.setBackgroundResource(R.color.lime_green_normal);
                        holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_green);
                        holder.status.setText(context.getResources().getString(R.string.invoices_paid).toLowerCase());
                    }
                    // overdue //
                } else if (invoice.status == 1 && invoice.dueDate.compareTo(today) <= 0) {
                    holder.colorView.setBackgroundResource(R.color.wine_normal);
                    holder.badgeStatus.setBackgroundResource(R.drawable.invoice_list_main_badge_wine);
                    holder.status.setText(context.getResources().getString(R.string.invoices_overdue).toLowerCase());
                }
            }

            // Invoice rows alternate backgrounds by position: 0, 2 and 4 are white, while 1, 3 and
            // 5 are grey.
            if (position % 2 == 0)
            {
                row.setBackgroundColor(context.getResources().getColor(R.color.white));

            }
            else
            {
                row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
            }
        }

        return row;

    }


    /**
     * Holds the child views found once per inflated row and stored as its tag. One holder type
     * serves both the invoice item and the footer buttons because they share the layout.
     */
    static class ViewHolder{
        TextView status;
        TextView creditedBadge;
        TextView uploadedBadge;
        TextView errorBadge;
        TextView currencyBadge;
        TextView amountText;
        TextView invoiceNumber;
        TextView date;
        RelativeLayout badgeStatus;
        View colorView;
        TextView projectText;
        TextView bankIcon;
        RelativeLayout showAllInvoices;
        RelativeLayout showMoreInvoices;
        RelativeLayout othersButton;
        RelativeLayout invoiceItem;
    }
}
