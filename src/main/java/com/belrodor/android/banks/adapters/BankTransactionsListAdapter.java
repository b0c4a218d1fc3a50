/*
 * Binds bank transactions to recycled rows showing date, amount, name, description, a color strip
 * and an icon glyph chosen from the transaction status. A ViewHolder kept in the row tag caches
 * the child views, so findViewById runs only when a row is first inflated. Amounts use a
 * two-decimal formatter prefixed by the currency string and are colored green when positive.
 */
package com.belrodor.android.banks.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.banks.models.BankTransaction;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BankTransactionsListAdapter extends ArrayAdapter<BankTransaction> {

    int  layoutResourceId;
    Context context;
    public ArrayList<BankTransaction>  data;
    private NumberFormat decimalFormatter;

    public BankTransactionsListAdapter(Context context, int layoutResourceId, ArrayList<BankTransaction> data) {
        super(context, layoutResourceId, data);

        this.layoutResourceId   = layoutResourceId;
        this.context            = context;
        this.data               = data;



        // Exactly two fraction digits in the default locale, so an amount of -12.3 shows as the
        // currency string followed by "-12.30" in an English locale.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

    }
    public void setData(ArrayList<BankTransaction> data)
    {
        this.data = data;
    }

    @Override
    public int getCount() {
        // Counts the field rather than the list handed to the base adapter, so a list passed to
        // setData decides how many rows are shown.
        return this.data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder = null;
        if(row == null)
        {
            // The adapter's context must be an Activity or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder                      = new ViewHolder();
            holder.amountText           = row.findViewById(R.id.amount_line);
            holder.descriptionText      = row.findViewById(R.id.description);
            holder.date                 = row.findViewById(R.id.date_line);
            holder.icon                 = row.findViewById(R.id.icon);
            holder.colorView            = row.findViewById(R.id.color_view);
            holder.nameText             = row.findViewById(R.id.name);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        BankTransaction transaction = data.get(position);

        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
        // transaction.date must be non-null; the pattern gives an unpadded day, abbreviated month
        // and four-digit year.
        holder.date.setText(formatter.format(transaction.date));
        holder.amountText.setText(context.getString(R.string.currency) + decimalFormatter.format(transaction.amount));

        // Only amounts above zero are green; zero and negative amounts use the brown color.
        if(transaction.amount > 0)
        {
            holder.amountText.setTextColor(context.getResources().getColor(R.color.green_normal));
        }
        else
        {
            holder.amountText.setTextColor(context.getResources().getColor(R.color.projects_brown));
        }
        holder.descriptionText.setText(transaction.description);
        holder.nameText.setText(transaction.name);

        // status must be non-null, and matching ignores case, so "UNASSIGNED" takes this branch.
        // Unassigned gets a wine strip and private a grey one. Cost matches, invoice matches,
        // taxes and others share lime green, with the suitcase icon used for both cost and invoice
        // matches.
        if(transaction.status.equalsIgnoreCase("unassigned")) {
            holder.colorView.setBackgroundResource(R.color.wine_normal);
            holder.icon.setText(R.string.icon_question_sign);
        }
        else if(transaction.status.equalsIgnoreCase("matched_with_cost"))
        {
            holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            holder.icon.setText(R.string.icon_suitcase);

        }
        else if(transaction.status.equalsIgnoreCase("taxes"))
        {
            holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            holder.icon.setText(R.string.icon_balance_scale);
        }
        else if(transaction.status.equalsIgnoreCase("others"))
        {
            holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            holder.icon.setText(R.string.icon_archive);
        }
        else if(transaction.status.equalsIgnoreCase("private"))
        {
            holder.colorView.setBackgroundResource(R.color.grey);
            holder.icon.setText(R.string.icon_home);
        }
        else if(transaction.status.equalsIgnoreCase("matched_with_invoice"))
        {
            holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            holder.icon.setText(R.string.icon_suitcase);
        }


        // Alternating backgrounds: even positions white, odd positions grey.
        if(position % 2 == 0)
        {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else
        {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }

        return row;
    }

    static class ViewHolder
    {
        TextView amountText, nameText, date, descriptionText, icon;
        View colorView;
    }
}
