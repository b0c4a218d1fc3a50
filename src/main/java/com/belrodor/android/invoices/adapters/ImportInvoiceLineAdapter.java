/*
 * Shows invoice lines either as read-only rows or as editable rows, choosing per line from its
 * isEditing and newLine flags and the position picked through selectedItem. Editable rows attach
 * text watchers that parse the price and the quantity and write them, along with the description,
 * straight back into the InvoiceLine, then update the shown excluding-VAT total. Edit fields are
 * filled with US-locale formatting so the text can be parsed back after commas are removed, while
 * read-only totals use the device locale. Every call inflates a fresh view instead of reusing
 * convertView. Focus changes and clicks are reported to the owning activity, which scrolls the
 * list and checks which line is being edited.
 */
package com.belrodor.android.invoices.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesImportActivity;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.belrodor.android.util.MoneyValueFilter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ImportInvoiceLineAdapter extends ArrayAdapter<InvoiceLine> {

    int layoutResourceId;
    InvoicesImportActivity parentActivity;
    Context context;
    public Boolean isEditing = false;
    public Boolean isVATReverse = false;
    public Boolean isVATInc = true;
    public Boolean isProduct = false;

    public ImportInvoiceLineAdapter(InvoicesImportActivity activity, int layoutResourceId, ArrayList<InvoiceLine> data) {
        super(activity, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.parentActivity = activity;
        this.context = parentActivity.getContext();
        this.data = data;

        // The default VAT comes from the company. The currency code "EUR" is shown as the euro
        // sign, and any other code is shown as the code text itself.
        this.defaultVAT = parentActivity.returnCompany().defaultTaxRate;
        if (parentActivity.returnInvoiceCurrency().equals("EUR")) {
            currency = "\u20ac";
        } else {
            currency = parentActivity.returnInvoiceCurrency();
        }

        // US formatters fill the edit fields so that the values can be parsed back
        decimalFormatterUSFull = NumberFormat.getInstance(Locale.US);
        // The US full format always gives two decimals with a grouping comma, for example 1234.5
        // becomes "1,234.50"; the price watcher strips commas before parsing for this reason.
        decimalFormatterUSFull.setMaximumFractionDigits(2);
        decimalFormatterUSFull.setMinimumFractionDigits(2);

        decimalFormatterUSShort = NumberFormat.getInstance(Locale.US);
        // The US short format drops trailing zeros: a quantity of 2 becomes "2" and 1.5 becomes
        // "1.5".
        decimalFormatterUSShort.setMaximumFractionDigits(2);
        decimalFormatterUSShort.setMinimumFractionDigits(0);

        // The default-locale formatters are used only for display (read-only rows and the live
        // total), never for text that is parsed back.
        decimalFormatterFull = NumberFormat.getInstance();
        decimalFormatterFull.setMaximumFractionDigits(2);
        decimalFormatterFull.setMinimumFractionDigits(2);

        decimalFormatterShort = NumberFormat.getInstance();
        decimalFormatterShort.setMaximumFractionDigits(2);
        decimalFormatterShort.setMinimumFractionDigits(0);
    }

    /**
     * This is the list that getCount and getView read; setData replaces it without notifying, so
     * the caller must refresh.
     */
    public ArrayList<InvoiceLine> data = null;

    public void setData(ArrayList<InvoiceLine> data) {
        this.data = data;
    }

    public void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

    public void setVatReverseCharge(Boolean vatReverse) {
        this.isVATReverse = vatReverse;
    }

    public void setIncExcVAT(Boolean vatInc) {
        this.isVATInc = vatInc;
    }

    public Double defaultVAT;
    public String currency;

    /**
     * Marks one line for editing. refPosition keeps that position out of the read-only branch, and
     * the line's own flag selects the editing layout.
     */
    public void selectedItem(int position) {
        refPosition = position;
        data.get(position).isEditing = true;
    }

    /**
     * -9999 matches no position, so until selectedItem is called only the line flags decide the
     * layout.
     */
    int refPosition = -9999;


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The read-only branch runs only when the line is neither selected, being edited nor new.
        // A new view is inflated every time because the row may have held the other layout.
        if (refPosition != position && data.get(position).isEditing == false && data.get(position).newLine == false) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            final InvoiceLine line = data.get(position);
            // The row total is quantity times unit price; for example, 3 × 12.5 = 37.5, which
            // shows as the currency sign followed by "37.50" in the device's number style.
            Double amountTotal = line.multiplier * line.amount;

            TextView amountTotalTextView = (TextView) convertView.findViewById(R.id.invoice_line_adapter_total_amount);
            TextView amountTextView = (TextView) convertView.findViewById(R.id.invoice_line_adapter_amount);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.invoice_line_adapter_description);
            TextView quantityTextView = (TextView) convertView.findViewById(R.id.invoice_line_adapter_quantity);

            // A zero total or a zero price shows as the currency sign followed by "-" instead of a
            // formatted zero.
            if (amountTotal == 0.0) {
                amountTotalTextView.setText(currency + "-");
            } else {
                amountTotalTextView.setText(currency + decimalFormatterFull.format(amountTotal));
            }

            if (line.amount == 0.0) {
                amountTextView.setText(currency + "-");
            } else {
                if ((line.amount % 1) == 0) {
                    amountTextView.setText(currency + decimalFormatterFull.format(line.amount));
                } else {
                    amountTextView.setText(currency + decimalFormatterFull.format(line.amount));
                }
            }
            if ((line.multiplier % 1) == 0) {
                quantityTextView.setText(decimalFormatterShort.format(line.multiplier));
            } else {
                quantityTextView.setText(decimalFormatterShort.format(line.multiplier));
            }
            descriptionTextView.setText(line.description);
        } else if (data.get(position).isEditing == true || data.get(position).newLine == true) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.adapter_import_invoice_line_item_editing, parent, false);

            final InvoiceLine invoiceLine = data.get(position);
            // The starting total for the editing row is computed from the stored values before any
            // watcher is attached.
            Double editExcVAT = invoiceLine.multiplier * invoiceLine.amount;

            final EditText description = (EditText) convertView.findViewById(R.id.invoice_line_adapter_description);
            final EditText unitAmount = (EditText) convertView.findViewById(R.id.invoice_line_adapter_amount);
            final TextView amountExcVAT = (TextView) convertView.findViewById(R.id.invoice_line_adapter_total_amount);
            final TextView currencyTextView = (TextView) convertView.findViewById(R.id.invoice_line_adapter_currency);
            final TextView totalVAT = (TextView) convertView.findViewById(R.id.invoice_line_adapter_total_vat);
            final EditText quantity = (EditText) convertView.findViewById(R.id.invoice_line_adapter_quantity);
            RelativeLayout editing = (RelativeLayout) convertView.findViewById(R.id.editing);

            // The price and quantity fields share the same money filter, and select-all on focus
            // lets a new value replace the old one in a single step.
            unitAmount.setFilters(new InputFilter[]{new MoneyValueFilter()});
            unitAmount.setSelectAllOnFocus(true);

            quantity.setFilters(new InputFilter[]{new MoneyValueFilter()});
            quantity.setSelectAllOnFocus(true);

            currencyTextView.setText("(" + currency + ")");

            if (editExcVAT == 0.0) {
                amountExcVAT.setText("0");
            } else {
                amountExcVAT.setText(decimalFormatterFull.format(editExcVAT));
            }


            // A zero price leaves the field empty so the user starts typing from blank. Because
            // the watchers are added only later, this fill does not change amount or valid.
            if (invoiceLine.amount == 0.0) {
                unitAmount.setText("");
            } else {
                unitAmount.setText(decimalFormatterUSFull.format(invoiceLine.amount));
            }


            quantity.setText(decimalFormatterUSShort.format(invoiceLine.multiplier));
            description.setText(invoiceLine.description);


            // The total label reads as including or excluding VAT, depending on the flag set
            // through setIncExcVAT.
            if (isVATInc == true) {
                totalVAT.setText(context.getResources().getString(R.string.total_amount));
            } else {
                totalVAT.setText(context.getResources().getString(R.string.total_amount_ex));
            }

            // scroll the list so the focused line stays above the keyboard
            description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == true) {
                        int yCordinate = Math.round(parentActivity.getCursorY(description));
                        parentActivity.scrollPaddingY(yCordinate);
                    }
                }
            });

            // The price and quantity listeners also measure the description field, so the list
            // scrolls to the same line position whichever field takes focus.
            unitAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == true) {
                        int yCordinate = Math.round(parentActivity.getCursorY(description));
                        parentActivity.scrollPaddingY(yCordinate);
                    }
                }
            });

            quantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == true) {
                        int yCordinate = Math.round(parentActivity.getCursorY(description));
                        parentActivity.scrollPaddingY(yCordinate);
                    }
                }
            });

            // Each edit recomputes the total from the current multiplier and the newly parsed
            // amount, and writes the amount into the line at once.
            unitAmount.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    // An empty price sets amount to 0 and marks the line invalid. A lone "-" or
                    // "-." cannot be parsed yet, so only the display changes.
                    if (!unitAmount.getText().toString().isEmpty()) {
                        if (unitAmount.getText().toString().equalsIgnoreCase("-") || unitAmount.getText().toString().equalsIgnoreCase("-.")) {
                            amountExcVAT.setText("0");
                        } else if (unitAmount.getText().toString().equalsIgnoreCase(".")) {
                            unitAmount.setText("");
                            unitAmount.append("0.");
                        } else {

                            // Commas are removed because the field may hold US grouping from the
                            // formatter; for example, "1,234.50" parses as 1234.5.
                            invoiceLine.amount = Double.parseDouble(unitAmount.getText().toString().replace(",", ""));
                            Double amountExC = invoiceLine.multiplier * invoiceLine.amount;

                            if (amountExC == 0.0) {
                                amountExcVAT.setText("0");
                            } else {
                                amountExcVAT.setText(decimalFormatterFull.format(amountExC));
                            }
                            // valid becomes true only after a price has been parsed; the empty
                            // branch below is the only place it is cleared.
                            invoiceLine.valid = true;
                        }
                    } else {
                        invoiceLine.amount = 0.0;
                        invoiceLine.valid = false;

                        amountExcVAT.setText("0");
                    }


                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

            // The quantity watcher mirrors the price watcher but never touches valid. On empty
            // text it only shows 0 and leaves multiplier at its last parsed value.
            quantity.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (!quantity.getText().toString().isEmpty()) {
                        if (quantity.getText().toString().equalsIgnoreCase("-") || quantity.getText().toString().equalsIgnoreCase("-.")) {
                            amountExcVAT.setText("0");
                        } else if (quantity.getText().toString().equalsIgnoreCase(".")) {
                            // As with the price field, a lone "." becomes "0.". The intermediate
                            // empty text only shows a zero total, and "0." then sets multiplier to
                            // 0.0.
                            quantity.setText("");
                            quantity.append("0.");


                        } else {

                            invoiceLine.multiplier = Double.parseDouble(quantity.getText().toString().replace(",", ""));
                            Double amountExC = invoiceLine.multiplier * invoiceLine.amount;

                            if (amountExC == 0.0) {
                                amountExcVAT.setText("0");
                            } else {
                                amountExcVAT.setText(decimalFormatterFull.format(amountExC));
                            }
                        }
                    } else {
                        amountExcVAT.setText("0");
                    }

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // The description is copied into the line on every change, so there is no separate
            // save step for it.
            description.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    invoiceLine.description = description.getText().toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            // Taps on the fields and on the row all ask the activity to re-check which line is in
            // edit mode.
            unitAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.checkLineEditing();

                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    parentActivity.checkLineEditing();
                }
            });

            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.checkLineEditing();

                }
            });

            quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.checkLineEditing();

                }
            });

        }

        return convertView;
    }

    /**
     * These formatters are set up in the constructor before any getView call; the US pair fills
     * the edit fields and the default-locale pair is used for display.
     */
    private NumberFormat decimalFormatterUSFull;
    private NumberFormat decimalFormatterUSShort;
    private NumberFormat decimalFormatterFull;
    private NumberFormat decimalFormatterShort;
}
