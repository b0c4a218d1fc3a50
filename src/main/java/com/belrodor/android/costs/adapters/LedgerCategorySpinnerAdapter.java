/*
 * Shows ledger categories in a Spinner; the closed view and each dropdown row both show the
 * category name and its id. Rows come from the list given to the ArrayAdapter constructor, read
 * through getItem, and a fresh row is inflated on every call. The constructor also queries
 * MySQLiteHelper for ledger categories with a fixed argument and keeps the result in
 * mLedgerCategoriesList.
 */
package com.belrodor.android.costs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.db.MySQLiteHelper;

import java.util.List;

public class LedgerCategorySpinnerAdapter extends ArrayAdapter {
    private Context context;
    private Spinner spinner;
    private List<LedgerCategory> mLedgerCategoriesList;

    public LedgerCategorySpinnerAdapter(Context context, int resource, List<LedgerCategory> list, Spinner spinner) {
        super(context, resource, list);
        this.context = context;
        this.spinner = spinner;
        mLedgerCategoriesList = MySQLiteHelper.getInstance(context).getLedgerCategories("es");
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        row = LayoutInflater.from(context).inflate(R.layout.spinner_item_view_ledger_categories, parent, false);

        TextView ledgerNameText = (TextView) row.findViewById(R.id.ledger_name);
        TextView ledgerCodeText = (TextView) row.findViewById(R.id.ledger_code);

        // getItem reads the list given to the constructor; a null item leaves both text views as
        // the layout defines them.
        LedgerCategory item =  (LedgerCategory) getItem(position);

        if (item != null) {
            ledgerNameText.setText(item.name);
            ledgerCodeText.setText(item.id);
        }

        return row;
    }

    /**
     * Dropdown rows reuse getCustomView, which has the same layout and binding as the closed
     * spinner view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View row, ViewGroup parent) {
        row = LayoutInflater.from(context).inflate(R.layout.spinner_item_view_ledger_categories, parent, false);

        TextView ledgerNameText = (TextView) row.findViewById(R.id.ledger_name);
        TextView ledgerCodeText = (TextView) row.findViewById(R.id.ledger_code);

        LedgerCategory item =  (LedgerCategory)getItem(position);
        if (item != null) {
            ledgerNameText.setText(item.name);
            ledgerCodeText.setText(item.id);
        }

        return row;
    }

}
