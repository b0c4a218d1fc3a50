/*
 * Draws payment categories as rows and highlights the one whose id matches the current payment
 * type, ignoring case. setPaymentType only stores the value, so the highlight moves at the next
 * redraw.
 */
package com.belrodor.android.costs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.costs.models.PaymentCategory;

import java.util.ArrayList;

public class PaymentAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<PaymentCategory> paymentList;
    private String paymentType;

    private Boolean isEnabled = true;

    /**
     * isEnabled picks the highlighted row's background: orange when true, grey when false.
     */
    public PaymentAdapter(Context context, int resourceID, ArrayList<PaymentCategory> list, String paymentType, Boolean isEnabled) {
        super(context, resourceID, list);
        this.isEnabled = isEnabled;
        this.context = context;
        this.paymentList = list;
        this.paymentType = paymentType;

    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Returns the payment category id, the value compared against paymentType, rather than the
     * PaymentCategory object.
     */
    @Override
    public String getItem(int position) {
        return paymentList.get(position).id;

    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A new row is inflated on each call instead of reusing the recycled view, so white text
        // and the highlight background never show on rows that do not match.
        row = LayoutInflater.from(context).inflate(R.layout.adapter_payment_item, parent, false);
        TextView paymentCategory = (TextView)row.findViewById(R.id.payment_icon);
        TextView paymentText = (TextView)row.findViewById(R.id.payment_description);

        PaymentCategory item =  paymentList.get(position);
        paymentCategory.setText(item.getIconText());
        paymentText.setText(item.displayName);

        if (item.id.equalsIgnoreCase(paymentType)) {
            paymentCategory.setTextColor(context.getResources().getColor(R.color.white));
            paymentText.setTextColor(context.getResources().getColor(R.color.white));

            if (isEnabled) {
                row.setBackgroundResource(R.drawable.button_orange_normal);
            } else {
                row.setBackgroundResource(R.drawable.background_grey_normal);
            }


        }

        return row;
    }
}
