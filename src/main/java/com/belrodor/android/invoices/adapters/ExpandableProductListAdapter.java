/*
 * Backs an expandable product list in which each group is named by an entry of the title array,
 * and each group's children are the products stored in the map under that title. Every child list
 * ends with an entry that is drawn as an "add product" row. Because of that, group headers show
 * the child count minus one, and the last child view switches to the add layout. Edit, add and
 * delete clicks go back to the owning activity, carrying the group position or the Product.
 * setNewItems replaces the titles and the map together and redraws, so both must always describe
 * the same groups.
 */
package com.belrodor.android.invoices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesProductsActivity;
import com.belrodor.android.invoices.models.Product;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableProductListAdapter extends BaseExpandableListAdapter {
    /**
     * Products per group, keyed by the group's title; the last entry of each list stands for the
     * add row.
     */
    private HashMap<String, ArrayList<Product>> list_item;
    /**
     * Group order: index i is both the header text and the key into list_item for group i.
     */
    private String[] title;
    private Context context;
    private InvoicesProductsActivity activity;
    
    public ExpandableProductListAdapter(InvoicesProductsActivity activity, Context context, String[] title, HashMap<String, ArrayList<Product>> list_item) {
        this.context = context;
        this.activity = activity;
        this.title = title;
        this.list_item = list_item;
    }

    
    @Override
    public int getGroupCount() {
        // The group count comes from the map, while headers are read from the title array by
        // position, so the map must not hold more keys than there are titles.
        return list_item.size();
    }


    @Override
    public int getChildrenCount(int groupPosition) {

        // Each title must be a key in the map; for a missing title, get returns null and size()
        // cannot be called.
        return list_item.get(title[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return title[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Returns the boxed child position, not a Product; to get the product, look it up in
        // list_item by title and position.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        // Ids are plain positions, so they change whenever setNewItems reorders or resizes the
        // data.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if(view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.adapter_product_group_item, parent, false);
        }
        
        // The count includes the add row; for example, two real products plus the add row give 4,
        // and the header shows 3.
        int count = getChildrenCount(groupPosition);
        
        TextView nameText = (TextView) view.findViewById(R.id.name_text);
        TextView groupIndicatorOpen = (TextView) view.findViewById(R.id.group_indicator_open);
        TextView groupIndicatorClose = (TextView) view.findViewById(R.id.group_indicator_close);
        TextView groupIndicatorEdit = (TextView) view.findViewById(R.id.group_indicator_edit);
        TextView productAmount = (TextView) view.findViewById(R.id.product_count_number);
        
        // The listener is set again on every bind, so a recycled header reports the group it
        // currently shows rather than the one it was inflated for.
        groupIndicatorEdit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.editProductGroup(groupPosition);
                
            }
        });
        
        nameText.setText(title[groupPosition]);
        // the last child of every group is the "add product" row
        productAmount.setText(String.valueOf(count - 1));
        // Collapsed headers show only the close indicator. Expanded headers show the open
        // indicator for group 0 and the edit indicator for every other group, so group 0 can never
        // be edited from its header.
        if(isExpanded) {
            groupIndicatorClose.setVisibility(View.GONE);
            if(groupPosition == 0) {
                groupIndicatorOpen.setVisibility(View.VISIBLE);
                groupIndicatorEdit.setVisibility(View.GONE);
            } else {
                groupIndicatorOpen.setVisibility(View.GONE);
                groupIndicatorEdit.setVisibility(View.VISIBLE);
            }

        } else {
            groupIndicatorClose.setVisibility(View.VISIBLE);
            groupIndicatorOpen.setVisibility(View.GONE);
            groupIndicatorEdit.setVisibility(View.GONE);

        }
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if(view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.adapter_product_item, parent, false);
        }
        
        // This is read for every child, including the add row, so the last list entry must be a
        // real Product; its fields still fill the hidden regular layout.
        final Product selectedProduct = list_item.get(title[groupPosition]).get(childPosition);
        RelativeLayout regularProductRl = (RelativeLayout) view.findViewById(R.id.regular_product_rl);
        RelativeLayout lastItemRl = (RelativeLayout) view.findViewById(R.id.last_item_rl);
        
        // Both branches set visibility because child views are recycled; a view last used as an
        // add row must be switched back for a normal product.
        if(childPosition == getChildrenCount(groupPosition) - 1) {
            regularProductRl.setVisibility(View.GONE);
            lastItemRl.setVisibility(View.VISIBLE);
        } else {
            regularProductRl.setVisibility(View.VISIBLE);
            lastItemRl.setVisibility(View.GONE);
        }
        
        // The add row reports only the group position; the activity decides what the new product
        // belongs to.
        lastItemRl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.addNewProduct(groupPosition);
                
            }
        });
        TextView nameText = (TextView) view.findViewById(R.id.name_text);
        TextView productAmount = (TextView) view.findViewById(R.id.product_amount);
        TextView productVAT = (TextView) view.findViewById(R.id.product_vat);
        TextView productArchived = (TextView) view.findViewById(R.id.product_is_archived);
        TextView productDelete = (TextView) view.findViewById(R.id.product_delete);
        
        nameText.setText(selectedProduct.description);
        productAmount.setText(String.valueOf(selectedProduct.amount));
        productVAT.setText(selectedProduct.tax_rate + "% VAT");
        // Delete hands over the Product object itself rather than its position.
        productDelete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.deleteProduct(selectedProduct);
            }
        });
        // Both branches reset the colour and the archived badge, so a recycled view from an
        // archived product does not stay grey.
        if(selectedProduct.archived) {
            nameText.setTextColor(context.getResources().getColor(R.color.grey));
            productArchived.setVisibility(View.VISIBLE);
        } else {
            nameText.setTextColor(context.getResources().getColor(R.color.darkgray));
            productArchived.setVisibility(View.GONE);

        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Both references are replaced before notifyDataSetChanged, so the list re-queries counts and
     * views against a matching title array and map.
     */
    public void setNewItems(String[] title, HashMap<String, ArrayList<Product>> list_item) {
        this.title = title;
        this.list_item = list_item;
        this.notifyDataSetChanged();
    }

}
