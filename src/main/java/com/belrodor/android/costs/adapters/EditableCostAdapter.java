/*
 * Backs a draggable grid of cost categories that can be added, removed, hidden and reordered. Each
 * category id is registered as a stable id with the AbstractDynamicGridAdapter base whenever an
 * item joins the list. The stable-id map is cleared before the list is fully replaced or emptied,
 * so ids and contents change together. The adapter keeps the caller's list object itself, and
 * getItems returns that same object, so edits made here are seen by anyone holding it.
 */
package com.belrodor.android.costs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.ui.dynamicgrid.AbstractDynamicGridAdapter;
import com.belrodor.android.ui.dynamicgrid.DynamicGridUtils;

import java.util.ArrayList;

/**
 * Adapter used for items in Draggable DynamicGridView
 */
public class EditableCostAdapter extends AbstractDynamicGridAdapter {

    private Context context;
    private ArrayList<CostCategory> categoryList;
    private String costType;
    private Boolean isEnabled = true;

    public EditableCostAdapter(final Context context, int columnCount, ArrayList<CostCategory> items, String costType, Boolean isEnabled) {
        this.isEnabled = isEnabled;
        this.context = context;
        this.costType = costType;
        init(items);
    }

    public void setCostType(String costType) {
        this.costType = costType;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    /**
     * Registers the ids first, then keeps the given list by reference; both the constructor and
     * set rely on this.
     */
    private void init(ArrayList<CostCategory> items) {
        ArrayList<String> ids = new ArrayList<String>();
        for (CostCategory item : items) {
            ids.add(item.id);
        }
        addAllStableId(ids);
        this.categoryList = items;
    }

    /**
     * When a different list is passed, the old list object is emptied in place before being
     * replaced. Passing the current list again skips the clear, so its items are not wiped before
     * init reads them.
     */
    public void set(ArrayList<CostCategory> items) {
        clearStableIdMap();
        if (categoryList != items) {
            categoryList.clear();
        }
        init(items);
        notifyDataSetChanged();
    }

    public void clear() {
        clearStableIdMap();
        categoryList.clear();
        notifyDataSetChanged();
    }

    public void add(CostCategory item) {
        addStableId(item.id);
        categoryList.add(item);
        notifyDataSetChanged();
    }

    public void add(int index, CostCategory item) {
        addStableId(item.id);
        categoryList.add(index, item);
        notifyDataSetChanged();
    }

    public void add(ArrayList<CostCategory> list) {
        ArrayList<String> ids = new ArrayList<String>();
        for (CostCategory item : list) {
            ids.add(item.id);
        }
        addAllStableId(ids);
        categoryList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Removes by equality, so only the first equal entry leaves the list, and then its id is
     * removed from the stable-id map.
     */
    public void remove(CostCategory item) {
        categoryList.remove(item);
        removeStableID(item.id);
        notifyDataSetChanged();
    }

    /**
     * Toggles rather than sets, so calling it twice for the same position makes the item visible
     * again.
     */
    public void setHidden(int position) {
        categoryList.get(position).hidden = !categoryList.get(position).hidden;
        notifyDataSetChanged();
    }

    public ArrayList<CostCategory> getItems() {
        return categoryList;
    }

    @Override
    public String getItem(int position) {
        return categoryList.get(position).id;

    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        row = LayoutInflater.from(context).inflate(R.layout.adapter_cost_category_item, parent, false);
        TextView costCategory = (TextView)row.findViewById(R.id.cost_icon);
        TextView costText = (TextView)row.findViewById(R.id.cost_description);

        CostCategory item =  categoryList.get(position);
        costCategory.setText(item.getIconText());
        costText.setText(item.displayName);

        // Hidden categories stay in the grid but are drawn at 30% opacity.
        if (item.hidden) {
            costCategory.setAlpha(0.3f);
            costText.setAlpha(0.3f);

        } else {
            costCategory.setAlpha(1f);
            costText.setAlpha(1f);

        }

        return row;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // A target at or past the end is ignored; with five items, a move to position 5 leaves the
        // order unchanged.
        if (newPosition < getCount()) {
            DynamicGridUtils.reorder(categoryList, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * The grid is laid out as three columns.
     */
    @Override
    public int getColumnCount() {
        return 3;
    }

}
