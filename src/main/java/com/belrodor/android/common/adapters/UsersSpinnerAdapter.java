/*
 * Spinner adapter for users: the closed spinner shows the selected user's display_name, and the
 * open drop-down shows one row per user. The last drop-down position instead gets a separate
 * layout with no name filled in. The row count comes from the list passed to the constructor.
 */
package com.belrodor.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.User;

import java.util.List;

public class UsersSpinnerAdapter extends GekkoArrayAdapter {


    private Context context;
    // Users shown in the spinner
    private List<User> itemList;


    public UsersSpinnerAdapter (Context context, int textViewResourceId, List<User> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.itemList = objects;
    }


    @Override
    public int getCount() {
        // Counts the same list object that was handed to the superclass.
        return itemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call; convertView is ignored.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.spinner_item_view_users, parent, false);

        TextView name = (TextView)view.findViewById(R.id.sp_user_name);

        User item = (User) getItem(position);
        if(item!= null) {
            name.setText(item.display_name);
        }
        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    // The last entry of the drop-down uses its own layout
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row;
        // With four items, positions 0 to 2 get the user row and position 3 the last-row layout.
        // With a single item, position 0 is already the last one.
        if(position < (getCount()-1)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.spinner_item_row_users, parent, false);

            TextView name = (TextView) row.findViewById(R.id.sp_user_name);

            User item = (User) getItem(position);

            if (item != null) {
                name.setText(item.display_name);
            }

            return row;
        }else{

            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.spinner_item_row_users_last, parent, false);

            return row;
        }
    }
}
