/*
 * Backs a list of invoice lines, showing each row either read-only or as an in-place editor,
 * chosen per row from the line's isEditing and newLine flags. In the editing layout, text watchers
 * write amount, quantity, tax rate and description straight back into the InvoiceLine objects held
 * in data and recompute the row total. Each line's valid flag drives validateLine, which greys out
 * or enables the row's save area. The owning InvoicesEditActivity supplies company, currency,
 * products and tax rates, and is called back to add, save or refresh lines and to scroll the
 * screen.
 */
package com.belrodor.android.invoices.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesEditActivity;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.ui.AddProductDialog;
import com.belrodor.android.util.MoneyValueFilter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class InvoiceLineAdapter extends ArrayAdapter<InvoiceLine> {
    /**
     * Taken from the activity; getView casts it to Activity to obtain a LayoutInflater, so it must
     * really be an Activity.
     */
    Context context;
    /**
     * Layout used for read-only rows only; editing rows always inflate
     * adapter_invoice_line_item_editing.
     */
    int layoutResourceId;
    /**
     * The list that getCount and getView read; row listeners change its elements and remove them
     * in place, so the activity sees every edit without copying.
     */
    public ArrayList<InvoiceLine> data = null;
    /**
     * isVATReverse blanks and disables the tax field, isVATInc picks the price shown when a
     * product is attached and the total label, and isProduct is only ever set to true here;
     * isEditing is only stored.
     */
    public Boolean isEditing, isVATReverse, isVATInc, isProduct;
    /**
     * Written into a line's taxRate whenever its tax field becomes empty; copied once from the
     * company at construction.
     */
    public Double defaultVAT;
    /**
     * Prefix for money figures; the code "EUR" is shown as the euro sign and any other code is
     * shown as the code text itself.
     */
    public String currency;
    /**
     * Last product picked from a description drop-down; one field shared by all rows.
     */
    public Product selectedProduct;
    InvoicesEditActivity parentActivity;
    /**
     * Set by selectedItem; -9999 marks that nothing was selected, and nothing in this class reads
     * it.
     */
    int refPosition;

    /**
     * The Full formatters always show exactly two decimals and the Short ones up to two with none
     * forced. The US pair fixes '.' as the decimal point and ',' for grouping, so text put into
     * edit fields parses back once commas are stripped, e.g. 1234.5 becomes "1,234.50" and then
     * "1234.50". The other pair uses the device locale and is used only for display.
     */
    private NumberFormat decimalFormatterFull;
    private NumberFormat decimalFormatterShort;
    private NumberFormat decimalFormatterUSFull;
    private NumberFormat decimalFormatterUSShort;

    /**
     * Reads the company's default tax rate and the invoice currency from the activity, so both
     * must be available before the adapter is built; a null currency would throw at the equals
     * call.
     */
    public InvoiceLineAdapter(InvoicesEditActivity activity, int resource, ArrayList<InvoiceLine> data) {
        super(activity, resource, data);
        this.layoutResourceId = resource;
        this.parentActivity = activity;
        this.context = activity.getContext();
        this.data = data;
        isEditing = false;
        isVATReverse = false;
        isVATInc = true;
        isProduct = false;
        refPosition = -9999;
        defaultVAT = parentActivity.returnCompany().defaultTaxRate;
        if (parentActivity.returnInvoiceCurrency().equals("EUR")) {
            currency = "€";
        }
        else {
            currency = parentActivity.returnInvoiceCurrency();
        }

        decimalFormatterUSFull = NumberFormat.getInstance(Locale.US);
        decimalFormatterUSFull.setMaximumFractionDigits(2);
        decimalFormatterUSFull.setMinimumFractionDigits(2);
        decimalFormatterUSShort = NumberFormat.getInstance(Locale.US);
        decimalFormatterUSShort.setMaximumFractionDigits(2);
        decimalFormatterUSShort.setMinimumFractionDigits(0);
        decimalFormatterFull = NumberFormat.getInstance();
        decimalFormatterFull.setMaximumFractionDigits(2);
        decimalFormatterFull.setMinimumFractionDigits(2);
        decimalFormatterShort = NumberFormat.getInstance();
        decimalFormatterShort.setMaximumFractionDigits(2);
        decimalFormatterShort.setMinimumFractionDigits(0);
    }

    /**
     * Replaces the list reference only; getCount and getView follow the new list, but no redraw
     * happens until notifyDataSetChanged is called.
     */
    public void setData( ArrayList<InvoiceLine> data) {
        this.data = data;
    }

    /**
     * These setters only store the flag; rows show the change the next time getView binds them.
     */
    public void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

    public void setVatReverseCharge(Boolean isVATReverse) {
        this.isVATReverse = isVATReverse;
    }

    public void setIncExcVAT(Boolean isVATInc) {
        this.isVATInc = isVATInc;
    }

    /**
     * Marks the line so its next bind uses the editing layout; does not redraw and throws if pos
     * is outside data.
     */
    public void selectedItem(int pos){
        refPosition = pos;
        data.get(pos).isEditing = true;
    }

    /**
     * Expects a row from the editing layout, which holds the save area. An invalid line gets a
     * grey, unclickable save area; a valid one gets a green, clickable one.
     */
    public void validateLine(int pos, View rowView){
        RelativeLayout save = (RelativeLayout) rowView.findViewById(R.id.invoice_line_adapter_save);

        if(data.get(pos).valid == false){
            save.setClickable(false);
            save.setBackground(context.getResources().getDrawable(R.drawable.background_grey_rounded));
        }
        else{
            save.setClickable(true);
            save.setBackground(context.getResources().getDrawable(R.drawable.button_green));
        }
    }

    /**
     * Counted from data rather than the list given to the superclass, so the count follows
     * setData.
     */
    public int getCount(){
        return data.size();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows that are not being edited and not new get the read-only layout. A
        // fresh view is inflated every time, never the recycled convertView, so listeners are
        // never attached twice to one view.
        if (!data.get(pos).isEditing && (!data.get(pos).newLine)) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);

            final InvoiceLine LineItem = data.get(pos);

            // Row total is quantity times unit amount, e.g. 3 × 12.5 = 37.5, shown as the currency
            // followed by "37.50" in the device locale.
            Double total = LineItem.multiplier * LineItem.amount;

            TextView TVTotalAmount = (TextView) v.findViewById(R.id.invoice_line_adapter_total_amount);
            TextView TVAmount = (TextView) v.findViewById(R.id.invoice_line_adapter_amount);
            TextView TVDescription = (TextView) v.findViewById(R.id.invoice_line_adapter_description);
            TextView TVQuantity = (TextView) v.findViewById(R.id.invoice_line_adapter_quantity);
            TextView TVVAT = (TextView) v.findViewById(R.id.invoice_line_adapter_vat);
            TextView TVIsProduct = (TextView) v.findViewById(R.id.invoice_line_is_product);

            Button remove = (Button) v.findViewById(R.id.delete_button);
            // The product marker is shown only when the line references a product id.
            if (LineItem.product != null) {
                TVIsProduct.setVisibility(View.VISIBLE);
            }
            else {
                TVIsProduct.setVisibility(View.GONE);
            }


            // A zero total or zero amount is shown as the currency followed by "-" instead of a
            // number.
            if (total == 0) {
                TVTotalAmount.setText(currency + "-");
            } else {
                TVTotalAmount.setText(currency + decimalFormatterFull.format(total));
            }

            if (LineItem.amount == 0) {
                TVAmount.setText(currency + "-");
            } else if (LineItem.amount % 1 == 0) {
                TVAmount.setText(currency + decimalFormatterFull.format(LineItem.amount));
            } else {
                TVAmount.setText(currency + decimalFormatterFull.format(LineItem.amount));
            }

            // Quantity drops trailing zeros, e.g. 2.0 shows "2" and 1.25 shows "1.25".
            if (LineItem.multiplier % 1 == 0){
                TVQuantity.setText(decimalFormatterShort.format(LineItem.multiplier));
            }
            else{
                TVQuantity.setText(decimalFormatterShort.format(LineItem.multiplier));
            }

            // Reverse charge hides every line's rate; otherwise a VAT-exempt line shows "-" and
            // any other shows e.g. 21.0 as "21%".
            if (isVATReverse) {
                TVVAT.setText("-");
            } else{
                if (LineItem.vatExempt) {
                    TVVAT.setText("-");
                }
                else {
                    TVVAT.setText( decimalFormatterShort.format(LineItem.taxRate) + "%");
                }
            }
            TVDescription.setText(LineItem.description);

            // Deleting removes this line object from data, redraws the list and asks the activity
            // to recompute invoice totals.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data.remove(LineItem);
                    notifyDataSetChanged();
                    parentActivity.refreshInvoiceLinesAndTotals();
                }
            });
        }
        else {
            // Only lines that are editing or new reach this branch.
            if ((data.get(pos).isEditing) || (data.get(pos).newLine)) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // The editing layout is used whatever layoutResourceId holds.
                v = inflater.inflate(R.layout.adapter_invoice_line_item_editing, parent, false);

                final InvoiceLine LineItem = data.get(pos);

                // Computed from the stored values before any field is filled, for the first
                // display of the total.
                Double total = LineItem.multiplier * LineItem.amount;

                final AutoCompleteTextView descriptionEditText = (AutoCompleteTextView) v.findViewById(R.id.invoice_line_adapter_description);
                final EditText amountEditText = (EditText) v.findViewById(R.id.invoice_line_adapter_amount);
                final TextView TotalAmount = (TextView) v.findViewById(R.id.invoice_line_adapter_total_amount);
                final TextView TVCurrency = (TextView) v.findViewById(R.id.invoice_line_adapter_currency);
                final TextView TVTotalVAT = (TextView) v.findViewById(R.id.invoice_line_adapter_total_vat);
                final TextView TVIsProduct = (TextView) v.findViewById(R.id.invoice_line_is_product);
                final EditText quantityEditText = (EditText) v.findViewById(R.id.invoice_line_adapter_quantity);
                final AutoCompleteTextView taxAmountEditText = (AutoCompleteTextView) v.findViewById(R.id.invoice_line_adapter_vat);
                final RelativeLayout editArea = (RelativeLayout) v.findViewById(R.id.editing);
                final RelativeLayout addProduct = (RelativeLayout) v.findViewById(R.id.invoice_line_add_product);
                final RelativeLayout save = (RelativeLayout) v.findViewById(R.id.invoice_line_adapter_save);

                // Amount and quantity share MoneyValueFilter; select-all on focus lets typing
                // replace the old value.
                amountEditText.setFilters(new InputFilter[]{new MoneyValueFilter()});
                amountEditText.setSelectAllOnFocus(true);

                quantityEditText.setFilters(new InputFilter[]{new MoneyValueFilter()});
                quantityEditText.setSelectAllOnFocus(true);

                // Shows the save state from the stored valid flag before anything below can change
                // it.
                validateLine(pos, v);

                // Drop-down over the activity's products; ArrayAdapter shows each Product through
                // its toString.
                final ArrayAdapter<Product> autoCompleteAdapter = new ArrayAdapter<>(parentActivity.getContext(), R.layout.custom_auto_complete_item, R.id.autoCompleteItem, parentActivity.returnProducts());
                autoCompleteAdapter.setDropDownViewResource(R.layout.autocomplete_item);
                descriptionEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a product stores its id on the line and fills description, price
                        // and tax rate. These setText calls run after getView has attached the
                        // watchers below, so the line's fields are updated through them. The three
                        // inputs are then disabled so the product values stay as set.
                        selectedProduct = autoCompleteAdapter.getItem(position);
                        LineItem.product = Integer.valueOf(selectedProduct.id);
                        descriptionEditText.setText(selectedProduct.description);
                        // Price including VAT is used when the invoice is entered VAT-inclusive,
                        // otherwise the net amount.
                        if (isVATInc) {
                            amountEditText.setText(Double.toString(selectedProduct.total_inc_vat));
                        }
                        else {
                            amountEditText.setText(Double.toString(selectedProduct.amount));
                        }
                        taxAmountEditText.setText(Double.toString(selectedProduct.tax_rate));
                        isProduct = true;
                        TVIsProduct.setVisibility(View.VISIBLE);
                        addProduct.setVisibility(View.GONE);
                        // Shifts the description text 100 pixels from its start edge while the
                        // product marker is visible.
                        descriptionEditText.setPaddingRelative(100,0,0,0);
                        amountEditText.setEnabled(false);
                        taxAmountEditText.setEnabled(false);
                        descriptionEditText.setEnabled(false);
                    }
                });
                descriptionEditText.setAdapter(autoCompleteAdapter);

                // Builds a draft product from the current field text for the add-product dialog.
                // An empty tax field takes the company default, "-" or "-." means rate 0 and
                // VAT-exempt, and other text is parsed as it stands. An empty amount becomes 0.0,
                // and commas are stripped first, e.g. "1,234.50" gives 1234.5.
                addProduct.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Product temp = new Product();
                        temp.id = null;
                        temp.description = descriptionEditText.getText().toString();
                        temp.company_profile = Integer.valueOf(parentActivity.returnCompany().id);
                        if (taxAmountEditText.getText().toString().isEmpty()) {
                            temp.tax_rate = parentActivity.returnCompany().defaultTaxRate;
                        }
                        else {
                            if (taxAmountEditText.getText().toString().equalsIgnoreCase("-") || taxAmountEditText.getText().toString().equalsIgnoreCase("-.")){
                                temp.tax_rate = 0.0;
                                temp.vat_exempt = true;
                            }
                            else {
                                temp.tax_rate = Double.valueOf(taxAmountEditText.getText().toString());
                            }
                        }
                        if (amountEditText.getText().toString().isEmpty()) {
                            temp.amount = 0.0;
                        }
                        else {
                            temp.amount = Double.valueOf(amountEditText.getText().toString().replace(",",""));
                        }
                        // The draft and a true flag go to the dialog; the transparent window
                        // background lets the dialog's own layout show its shape.
                        final Dialog addProductDialog = new AddProductDialog(context, temp, true);
                        addProductDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        ((AddProductDialog) addProductDialog).setDialogResult(new AddProductDialog.OnMyDialogResult() {
                            // On a saved product the row is locked the same way as a drop-down
                            // pick and the line takes the new id; the setText calls update the
                            // line through the watchers before the dialog is dismissed.
                            public void finish(Product result) {
                                isProduct = true;
                                TVIsProduct.setVisibility(View.VISIBLE);
                                addProduct.setVisibility(View.GONE);
                                descriptionEditText.setPaddingRelative(100,0,0,0);
                                descriptionEditText.setEnabled(false);
                                amountEditText.setEnabled(false);
                                taxAmountEditText.setEnabled(false);
                                LineItem.product = Integer.valueOf(result.id);
                                descriptionEditText.setText(result.description);
                                if (isVATInc) {
                                    amountEditText.setText(result.total_inc_vat.toString());
                                }
                                else {
                                    amountEditText.setText(result.amount.toString());
                                }
                                taxAmountEditText.setText(result.tax_rate.toString());
                                addProductDialog.dismiss();
                            }
                        });
                        addProductDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        addProductDialog.show();
                    }
                });

                // Tax rates come from the activity as strings; the list is opened by showDropDown
                // in the tax field's focus listener.
                final ArrayAdapter<String> vatAutoCompleteAdapter = new ArrayAdapter<>(parentActivity.getContext(), R.layout.autocomplete_item, parentActivity.returnTaxRates());
                vatAutoCompleteAdapter.setDropDownViewResource(R.layout.autocomplete_item);
                taxAmountEditText.setThreshold(0);
                taxAmountEditText.setAdapter(vatAutoCompleteAdapter);

                // In the editor the currency is shown once beside the fields, and the total below
                // carries no prefix.
                TVCurrency.setText("(" + currency + ")");

                // A zero total shows plain "0"; otherwise two decimals in the device locale.
                if (total == 0) {
                    TotalAmount.setText("0");
                }
                else {
                    TotalAmount.setText(decimalFormatterFull.format(total));
                }

                // An existing line that is reopened is marked valid and its save area refreshed,
                // so it can be saved without retyping.
                if (!LineItem.newLine) {
                    if (!LineItem.valid) {
                        LineItem.valid = true;
                        validateLine(pos, v);
                    }
                }

                // These values are set before any watcher is attached below, so loading a row does
                // not write back into the line. A zero amount leaves the field empty; other values
                // use the US formatter so the watcher can parse them.
                if (LineItem.amount == 0) {
                    amountEditText.setText("");
                } else {
                    amountEditText.setText(decimalFormatterUSFull.format(LineItem.amount));
                }
                quantityEditText.setText(decimalFormatterUSShort.format(LineItem.multiplier));
                taxAmountEditText.setText(decimalFormatterUSShort.format(LineItem.taxRate));

                descriptionEditText.setText(LineItem.description);

                if (isVATInc) {
                    TVTotalVAT.setText(context.getResources().getString(R.string.total_amount));
                }
                else {
                    TVTotalVAT.setText(context.getResources().getString(R.string.total_amount_ex));
                }

                // Overrides the rate written just above, so an exempt line shows "-".
                if (LineItem.vatExempt) {
                    taxAmountEditText.setText("-");
                }

                if (isVATReverse) {
                    taxAmountEditText.setEnabled(false);
                } else {
                    taxAmountEditText.setEnabled(true);
                }

                // A line already tied to a product opens locked, with the marker shown and the tax
                // field given the disabled background.
                if (LineItem.product != null) {
                    isProduct = true;
                    TVIsProduct.setVisibility(View.VISIBLE);
                    addProduct.setVisibility(View.GONE);
                    descriptionEditText.setPaddingRelative(100,0,0,0);
                    amountEditText.setEnabled(false);
                    taxAmountEditText.setEnabled(false);
                    taxAmountEditText.setBackground( context.getResources().getDrawable(R.drawable.textedit_borderless_disabled));
                    descriptionEditText.setEnabled(false);
                }

                // A new line gets the blue editing background and a white total, and its save adds
                // the line through addLine(true); on API levels below 16 this branch sets no save
                // listener. An existing line's save calls addLine(false).
                if (data.get(pos).newLine) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        editArea.setBackground(context.getResources().getDrawable(R.drawable.background_blue_a40));
                        TotalAmount.setTextColor(context.getResources().getColor(R.color.white));
                        save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                parentActivity.addLine(true);
                            }
                        });
                    }
                }
                else {
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parentActivity.addLine(false);
                        }
                    });
                }
                // Called again after the save listener is set, because setOnClickListener makes
                // the view clickable and would otherwise leave an invalid line's save area usable.
                validateLine(pos, v);

                // Each focus listener asks the activity to scroll using the cursor position of the
                // description field, whichever field gained focus.
                descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            int cursorY = Math.round(parentActivity.getCursorY(descriptionEditText));
                            parentActivity.scrollPaddingY(cursorY);
                        }
                    }
                });

                amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            int cursorY = Math.round(parentActivity.getCursorY(descriptionEditText));
                            parentActivity.scrollPaddingY(cursorY);
                        }
                    }
                });

                taxAmountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Clearing the text fires the tax watcher with an empty field, so the line
                        // falls back to defaultVAT until a rate is picked or typed, and the full
                        // list of rates opens.
                        if (hasFocus) {
                            int cursorY = Math.round(parentActivity.getCursorY(descriptionEditText));
                            parentActivity.scrollPaddingY(cursorY);
                            taxAmountEditText.requestFocus();
                            taxAmountEditText.setText("");
                            taxAmountEditText.showDropDown();
                        }
                    }
                });
                quantityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            int cursorY = Math.round(parentActivity.getCursorY(descriptionEditText));
                            parentActivity.scrollPaddingY(cursorY);
                        }
                    }
                });

                // Effectively final copy of the row view so the watchers can pass it to
                // validateLine.
                final View finalV = v;
                amountEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Example: amount "12.50" with quantity 2 stores 12.5 and shows a total of
                        // "25.00".
                        if (!amountEditText.getText().toString().isEmpty()) {
                            // A lone "-" or "-." only zeroes the displayed total. The stored amount
                            // and validity keep their last values.
                            if (amountEditText.getText().toString().equalsIgnoreCase("-") || amountEditText.getText().toString().equalsIgnoreCase("-.")){
                                TotalAmount.setText("0");
                            }
                            else if (amountEditText.getText().toString().equalsIgnoreCase(".")){
                                amountEditText.setText("");
                                amountEditText.append("0.");
                            }
                            else {
                                // Grouping commas are removed before parsing, so "1,200.00" is
                                // stored as 1200.0 and any edit that parses marks the line valid.
                                LineItem.amount = Double.parseDouble(amountEditText.getText().toString().replace(",",""));
                                Double total = LineItem.multiplier * LineItem.amount;
                                if (total == 0) {
                                    TotalAmount.setText("0");
                                } else {
                                    TotalAmount.setText(decimalFormatterFull.format(total));
                                }
                                LineItem.valid = true;
                            }
                        }
                        else {
                            // An empty amount stores 0 and marks the line invalid, which greys out
                            // its save area.
                            LineItem.amount = 0.0;
                            LineItem.valid = false;
                            TotalAmount.setText("0");
                        }
                        validateLine(pos, finalV);
                    }
                });

                taxAmountEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Cleared first so only a "-" or "-." entry leaves the line VAT-exempt
                        // after this call.
                        LineItem.vatExempt = false;
                        if (!taxAmountEditText.getText().toString().isEmpty()) {
                            String temp = new String();
                            // As with the amount, "." is rewritten to "0." through two re-entrant
                            // calls (empty sets defaultVAT, "0." sets 0.0), and then this outer
                            // call also stores 0.0.
                            if (taxAmountEditText.getText().toString().equalsIgnoreCase(".")){
                                taxAmountEditText.setText("");
                                taxAmountEditText.append("0.");
                                temp = "0.0";
                            }
                            else if (taxAmountEditText.getText().toString().equalsIgnoreCase("-") || taxAmountEditText.getText().toString().equalsIgnoreCase("-.")){
                                LineItem.vatExempt = true;
                                temp = "0.0";
                            }
                            else {
                                // Typed rates are parsed without stripping commas, and the rate
                                // never changes the line's valid flag.
                                temp = taxAmountEditText.getText().toString();
                            }
                            LineItem.taxRate = Double.parseDouble(temp);
                        } else {
                            LineItem.taxRate = defaultVAT;
                        }
                        validateLine(pos, finalV);
                    }
                });

                // Picking a rate hides the soft keyboard and clears focus, ending tax entry.
                taxAmountEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (parentActivity.getCurrentFocus() != null) {
                            ((InputMethodManager) parentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(parentActivity.getCurrentFocus().getWindowToken(), 0);
                            parentActivity.getCurrentFocus().clearFocus();
                        }
                    }
                });

                quantityEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Unlike the amount, quantity changes never touch the valid flag, and an
                        // empty field only zeroes the shown total while the stored multiplier
                        // keeps its last value.
                        if (!quantityEditText.getText().toString().isEmpty()) {
                            // A lone "-" or "-." only zeroes the displayed total. The stored
                            // multiplier keeps its last value.
                            if (quantityEditText.getText().toString().equalsIgnoreCase("-") || quantityEditText.getText().toString().equalsIgnoreCase("-.")){
                                TotalAmount.setText("0");
                            }
                            else if (quantityEditText.getText().toString().equalsIgnoreCase(".")){
                                quantityEditText.setText("");
                                quantityEditText.append("0.");
                            }
                            else {
                                // Example: quantity "1.5" with amount 10 stores 1.5 and shows
                                // "15.00".
                                LineItem.multiplier = Double.parseDouble(quantityEditText.getText().toString().replace(",",""));
                                Double total = LineItem.multiplier * LineItem.amount;
                                if (total == 0) {
                                    TotalAmount.setText("0");
                                } else {
                                    TotalAmount.setText(decimalFormatterFull.format(total));
                                }
                            }
                        } else {
                            TotalAmount.setText("0");
                        }
                        validateLine(pos, finalV);
                    }
                });

                descriptionEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The description is copied into the line on every keystroke; the save
                        // area is refreshed but validity stays as it was.
                        LineItem.description = descriptionEditText.getText().toString();
                        validateLine(pos, finalV);
                    }
                });

                // Taps on the fields and on the row itself all let the activity check which line
                // is being edited.
                amountEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentActivity.checkLineEditing();
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentActivity.checkLineEditing();
                    }
                });

                descriptionEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentActivity.checkLineEditing();
                    }
                });

                quantityEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentActivity.checkLineEditing();
                    }
                });
            }
        }
        return v;
    }
}
