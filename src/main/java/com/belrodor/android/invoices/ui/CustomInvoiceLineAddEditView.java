/*
 * Adds or edits one invoice line for InvoicesEditActivity in a panel that slides in and out.
 * setupAddView binds the fields to the given line, or to a new one when it is null; save checks
 * the numeric fields, writes them into the line, appends a new line to invoice.invoiceLines and
 * asks the activity to refresh lines and totals, while delete removes the line. animateAddView
 * moves the panel on its Y property: direction 0 slides it below the root view and hides it, any
 * other value slides it up and shows it, and both change the status bar color on API 21 and up.
 * mContext must be an Activity for the keyboard and status bar code.
 */
package com.belrodor.android.invoices.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesEditActivity;
import com.belrodor.android.invoices.adapters.InvoiceLineAdapter;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;

public class CustomInvoiceLineAddEditView extends RelativeLayout {

    private LayoutInflater mInflater;
    private Context mContext;
    private InvoiceLine mInvoiceLine;

    /**
     * Each constructor inflates the layout with attachToRoot true, so the fields become children
     * of this view and findViewById in setupAddView finds them.
     */
    public CustomInvoiceLineAddEditView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_invoice_line, this, true);

    }

    public CustomInvoiceLineAddEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_invoice_line, this, true);
    }

    public CustomInvoiceLineAddEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_invoice_line, this, true);
    }

    /**
     * The listeners capture invoiceLine, so editing mutates the same object already in the invoice
     * list. A new line is added only on save, so closing with back discards it.
     */
    public void setupAddView(final InvoiceLine invoiceLine, final Invoice invoice, final InvoiceLineAdapter adapter, final InvoicesEditActivity activity){

        mContext = activity.getContext();

        if(invoiceLine == null){
            mInvoiceLine = new InvoiceLine();
        } else {
            mInvoiceLine = invoiceLine;
        }

        final EditText quantity = (EditText) findViewById(R.id.invoice_line_quantity);
        final EditText amount = (EditText) findViewById(R.id.invoice_line_amount);
        final EditText vat = (EditText) findViewById(R.id.invoice_line_vat);
        final EditText description = (EditText) findViewById(R.id.invoice_line_description);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                animateAddView(0);
            }
        });

        if(invoiceLine != null){
            backButton.setText(R.string.icon_chevron_left);
            TextView header = (TextView) findViewById(R.id.add_edit_header);
            header.setText("Edit Line");
        } else {
            backButton.setText(R.string.icon_remove);
            TextView header = (TextView) findViewById(R.id.add_edit_header);
            header.setText("New Line");
        }

        final Button saveButton = (Button) findViewById(R.id.hour_add_button);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A field that is not a number keeps the panel open and the line unchanged.
                for (EditText field : new EditText[]{quantity, amount, vat}) {
                    try {
                        // An empty field skips the parse check and gets its default below.
                        if (!field.getText().toString().isEmpty()) Double.parseDouble(field.getText().toString());
                    } catch (NumberFormatException e) {
                        field.setError(getResources().getString(R.string.invoices_line_not_a_number));
                        return;
                    }
                }

                hideSoftKeyboard();

                mInvoiceLine.description = description.getText().toString();

                // Empty fields get defaults: quantity 1.0, amount 0.0, VAT 21.0.
                if(!quantity.getText().toString().isEmpty()) {
                    mInvoiceLine.multiplier = Double.parseDouble(quantity.getText().toString());
                } else {
                    mInvoiceLine.multiplier = 1.0;
                }

                if(!amount.getText().toString().isEmpty()) {
                    mInvoiceLine.amount = Double.parseDouble(amount.getText().toString());
                } else {
                    mInvoiceLine.amount = 0.0;
                }

                if(!vat.getText().toString().isEmpty()) {
                    mInvoiceLine.taxRate = Double.parseDouble(vat.getText().toString());
                } else {
                    mInvoiceLine.taxRate = 21.0;
                }

                // Edited lines are already in invoice.invoiceLines and are changed in place; only
                // a new line is appended.
                if(invoiceLine == null){
                    invoice.invoiceLines.add(mInvoiceLine);
                }

                activity.refreshInvoiceLinesAndTotals();
                animateAddView(0);
            }
        });
        saveButton.setText(R.string.icon_save);
        saveButton.setBackgroundResource(R.drawable.button_circle_green);

        // String concatenation fills each field from the line's current values, e.g. 1.0 shows as
        // "1.0" and 21.0 as "21.0".
        amount.setText("" + mInvoiceLine.amount);
        quantity.setText("" + mInvoiceLine.multiplier);
        vat.setText("" + mInvoiceLine.taxRate);
        description.setText(mInvoiceLine.description);

        if(invoiceLine != null){
            Button deleteInvoiceLine = (Button) findViewById(R.id.hour_delete);
            deleteInvoiceLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftKeyboard();
                    // Removes the same object that was passed in, then updates the adapter's data
                    // and the totals.
                    invoice.invoiceLines.remove(invoiceLine);
                    adapter.setData(invoice.invoiceLines);
                    adapter.notifyDataSetChanged();
                    activity.refreshInvoiceLinesAndTotals();
                    animateAddView(0);
                }
            });
            // The delete button is shown only when editing an existing line; a new line has
            // nothing to remove.
            findViewById(R.id.hour_delete).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.hour_delete).setVisibility(GONE);
        }

    }

    /**
     * Direction 0 closes and any other value opens. Closing targets the root view's height, which
     * is below the visible area; opening targets the root view's top.
     */
    public void animateAddView(final int direction){
        float Y = 0;
        if(direction == 0){
            Y = getRootView().getHeight();
        } else {
            Y = getRootView().getTop();
        }

        // When opening a panel that sits at Y 0, it first jumps to the bottom so the 400 ms
        // animation slides it up, e.g. from 1920 back to the top on a 1920-pixel root.
        if(direction == 1 && getY() == 0.0f){
            setY(getRootView().getHeight());
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "Y", Y);
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Closing resets the status bar to colorPrimaryDark at the start, and opening
                // makes the panel visible before it moves, so it shows while sliding.
                if(direction == 0) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ((Activity) mContext).getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                } else {
                    setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After closing the panel is GONE; after opening the status bar takes the
                // page_header color, which must be a ColorDrawable for the cast.
                if(direction == 0){
                    setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ((Activity) mContext).getWindow().setStatusBarColor(((ColorDrawable) findViewById(R.id.page_header).getBackground()).getColor());
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    public void hideSoftKeyboard() {
        // Clearing focus after hiding the keyboard keeps the cursor from staying in the field the
        // user left.
        if (((Activity) mContext).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    ((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
            ((Activity) mContext).getCurrentFocus().clearFocus();
        }
    }


}
