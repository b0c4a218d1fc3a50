/*
 * Binds each Cost in the list to a row showing its date, amount, category icon, description,
 * supplier name, status colour bar, upload and delete buttons, and bank icon. getView recycles
 * rows through a ViewHolder, then looks up the category and supplier in MySQLiteHelper on every
 * bind. The upload and delete buttons change the receipt's status, refresh the list with
 * notifyDataSetChanged and pass the receipt to ReceiptController. For that, the context must be a
 * CostsHomeActivity for uploads and a ReceiptController.ReceiptDelegate for deletes that go
 * through ReceiptController. Status values 0, 1 and 2 each give the row a different look.
 */
package com.belrodor.android.costs.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.costs.activities.CostsHomeActivity;
import com.belrodor.android.costs.api.ReceiptController;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CostListAdapter extends ArrayAdapter<Cost> {
    int layoutResourceId;
    Context context;
    private NumberFormat decimalFormatter;

    public ArrayList<Cost> data = null;

    /**
     * The context is later cast to Activity to get a layout inflater, so it must be an Activity.
     */
    public CostListAdapter(Context context, int layoutResourceId, ArrayList<Cost> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // Amounts always show exactly two decimal places in the default locale's format; in an
        // English locale, 12.5 shows as 12.50 and 1234 as 1,234.00.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
    }


    /**
     * Only swaps the list read by getCount and getView; it does not call notifyDataSetChanged, so
     * nothing redraws until the next refresh.
     */
    public void setData(ArrayList<Cost> data) {
        this.data = data;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the text and visibility set below are rewritten on each bind;
        // otherwise values from the receipt that last used this row would stay visible.
        View row = convertView;
        ViewHolder holder = null;
        if (convertView == null) {
            // set up the holder. It is used to hold onto references to the sub-
            // views in each list item so the views don't have to be queried
            // repeatedly
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            // retrieve the views
            holder.amountText = (TextView) row.findViewById(R.id.amount_line);
            holder.descriptionText = (TextView) row
                    .findViewById(R.id.invoice_number);
            holder.costIcon =  (TextView) row
                    .findViewById(R.id.category_icon);
            holder.date = (TextView) row.findViewById(R.id.date_line);
            holder.spinner = (TextView)row.findViewById(R.id.loading_spinner);
            holder.uploadButton = (Button) row.findViewById(R.id.action_button);
            holder.deleteButton = (Button) row.findViewById(R.id.delete_button);

            holder.colorView = row.findViewById(R.id.color_view);

            holder.projectText = (TextView) row.findViewById(R.id.project_text);
            holder.bankIcon = (TextView) row.findViewById(R.id.bank_icon);

            // store the holder with the view
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Cost receipt = data.get(position);
        // Date line
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        holder.date.setText(sdf.format(receipt.date));

        //Amount
        if (receipt.totalAmount == 0) {
            holder.amountText.setText(context.getString(R.string.currency)+"-");

        } else {
            double netAmount = receipt.totalAmount;
            holder.amountText.setText(context.getString(R.string.currency)+decimalFormatter.format(netAmount));
        }


        holder.descriptionText.setText(receipt.description);

        // An empty cost type skips the database lookup. A cost type with no category for the
        // selected company also falls back to a dash. The company id is read from private
        // preferences and is an empty string when none is stored.
        if (!"".equals(receipt.costType)) {
            MySQLiteHelper sqLiteHelper = MySQLiteHelper.getInstance(context);
            SharedPreferences prefs = context.getSharedPreferences(
                    "gekko", Context.MODE_PRIVATE);
            String selectedCompanyId = prefs.getString("selected_company", "");

            CostCategory item = sqLiteHelper.getCategory(receipt.costType, selectedCompanyId);
            if (item != null) {
                holder.costIcon.setText(item.getIconText());
            } else {
                holder.costIcon.setText("-");
            }
        } else {
            holder.costIcon.setText("-");
        }

        // Clear any supplier name left over from a recycled row
        holder.projectText.setText("");
        // A null or empty supplier id, or an id with no matching customer, leaves the supplier
        // text blank as cleared above.
        if (receipt.supplierId != null) {
            if (!receipt.supplierId.equalsIgnoreCase("")) {
                MySQLiteHelper sqLiteHelper = MySQLiteHelper.getInstance(context);
                Customer customer = sqLiteHelper.getCustomerForCustomerId(receipt.supplierId);
                if (customer != null) {
                    holder.projectText.setText(customer.name);
                }
            }
        } else {
            holder.projectText.setText("");
        }

        // Listeners are replaced on every bind, so each button acts on the receipt now in this row
        // and not on the one the recycled view showed before.
        holder.uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Cost> receipts = new ArrayList<Cost>();
                // Setting status 2 and saving it before the upload starts makes the row redraw
                // with the spinner and the upload button hidden while ReceiptController works.
                receipt.status = 2;
                receipts.add(receipt);
                MySQLiteHelper.getInstance(context).addReceipts(receipts);
                notifyDataSetChanged();
                ReceiptController.getInstance().uploadReceipt((CostsHomeActivity) context, receipt);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.delete_receipt_message))
                        .setTitle(context.getString(R.string.delete_receipt))
                        .setNegativeButton(context.getString(R.string.delete_no), null)
                        .setPositiveButton(context.getString(R.string.delete_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // A status 1 receipt is marked 2, so it shows the spinner, and is
                                // deleted through ReceiptController. Any other status is deleted
                                // from the local database and removed from the list at once.
                                if (receipt.status == 1) {
                                    receipt.status = 2;
                                    notifyDataSetChanged();
                                    ReceiptController.getInstance().deleteReceipts((ReceiptController.ReceiptDelegate) context, receipt);


                                } else {
                                    MySQLiteHelper.getInstance(context).deleteReceipt(receipt.id);
                                    data.remove(receipt);
                                    notifyDataSetChanged();
                                }

                            }
                        }).create().show();
            }
        });

        // Set the icon according to upload status
        if (receipt.status == 1) {
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.uploadButton.setVisibility(View.GONE);

            if (receipt.isComplete(context)) {
                holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            } else {
                holder.colorView.setBackgroundResource(R.color.wine_normal);
            }

        } else if (receipt.status == 0) {

            // Status 0 shows the upload button and an orange bar with no spinner.
            holder.uploadButton.setVisibility(View.VISIBLE);
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.colorView.setBackgroundResource(R.color.orange_normal);

        } else if (receipt.status == 2) {

            holder.uploadButton.setVisibility(View.INVISIBLE);
            holder.colorView.setBackgroundResource(R.color.orange_normal);

            // Spins the spinner view around its own centre at a steady speed, one full turn every
            // 1200 ms, and repeats until a later bind for status 0 or 1 calls clearAnimation.
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setDuration(1200);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatMode(Animation.RESTART);
            anim.setRepeatCount(Animation.INFINITE);

            holder.spinner.startAnimation(anim);
            holder.spinner.setVisibility(View.VISIBLE);

        }

        // The bank icon shows when the first entry in transactions is not empty; transactions must
        // hold at least one entry.
        if (!receipt.transactions.get(0).isEmpty()) {
            holder.bankIcon.setVisibility(View.VISIBLE);
        } else {
            holder.bankIcon.setVisibility(View.GONE);
        }

        // Alternate row background color based on position
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }  else {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }


        return row;
    }

    // The ViewHolder pattern to avoid querying for the same object multiple times
    static class ViewHolder {
        TextView costIcon;
        TextView descriptionText;
        TextView amountText;
        TextView projectText;
        TextView date;
        TextView spinner;
        TextView bankIcon;
        Button uploadButton;
        Button deleteButton;
        View colorView;
    }
}
