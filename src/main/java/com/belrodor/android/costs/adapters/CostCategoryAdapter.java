/*
 * Shows cost categories as rows and adds one extra row at the end for editing the categories. The
 * row whose category id matches the current cost type is highlighted. getCount reports one more
 * than the list size, and getView uses that last position for the edit row. With four categories,
 * for example, positions 0 to 3 show categories and position 4 shows the edit entry. setCostType
 * only stores the new type, so the highlight moves the next time rows are drawn.
 */
package com.belrodor.android.costs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.costs.models.CostCategory;

import java.util.ArrayList;

public class CostCategoryAdapter extends ArrayAdapter {
    private Context context;
    public ArrayList<CostCategory> categoryList;
    private String costType;

    private Boolean isEnabled = true;

    /**
     * isEnabled picks the background of the highlighted row: blue when true, grey when false.
     */
    public CostCategoryAdapter(Context context, int resourceID, ArrayList<CostCategory> list, String costType, Boolean isEnabled) {
        super(context, resourceID, list);
        this.isEnabled = isEnabled;
        this.context = context;
        this.categoryList = list;
        this.costType = costType;

    }

    @Override
    public int getCount() {
        int count = categoryList.size();
        return count + 1;
    }

    public void setCostType(String costType) {
        this.costType = costType;
    }

    /**
     * Returns the category id, the same string compared against costType, rather than the
     * CostCategory object.
     */
    @Override
    public String getItem(int position) {
        return categoryList.get(position).id;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A new row is inflated on every call and the recycled view is dropped, so white text or a
        // highlight background from one position never carries over to another.
        if ((position != (getCount()-1))) {
            row = LayoutInflater.from(context).inflate(R.layout.adapter_cost_category_item, parent, false);
        } else {
            row = LayoutInflater.from(context).inflate(R.layout.adapter_edit_cost_category_item, parent, false);
        }

        TextView costCategory = (TextView)row.findViewById(R.id.cost_icon);
        TextView costText = (TextView)row.findViewById(R.id.cost_description);

        if (!(position == (getCount()-1))) {

            CostCategory item =  categoryList.get(position);
            costCategory.setText(item.getIconText());
            costText.setText(item.displayName);

            // The match ignores case, so an id of "Fuel" is highlighted for a cost type of "fuel".
            if (item.id.equalsIgnoreCase(costType)) {
                costCategory.setTextColor(context.getResources().getColor(R.color.white));
                costText.setTextColor(context.getResources().getColor(R.color.white));

                if (isEnabled) {
                    row.setBackgroundResource(R.drawable.background_blue_normal);
                } else {
                    row.setBackgroundResource(R.drawable.background_grey_normal);
                }
            }

        } else {
            // The edit row uses a plus icon and blue text instead of a category's icon and name.
            costCategory.setText(R.string.icon_plus_sign);
            costText.setText(R.string.edit_costs);

            costCategory.setTextColor(context.getResources().getColor(R.color.blue_normal));
            costText.setTextColor(context.getResources().getColor(R.color.blue_normal));
        }


        return row;
    }
}
