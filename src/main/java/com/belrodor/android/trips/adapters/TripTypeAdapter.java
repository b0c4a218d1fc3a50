/*
 * Renders trip-type choices as icon-and-label rows. The row whose id equals tripType, ignoring
 * case, is drawn in white on blue when enabled and on grey when disabled. setTripType changes the
 * selection without notifying the list.
 */
package com.belrodor.android.trips.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.trips.models.TripType;

import java.util.ArrayList;

public class TripTypeAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<TripType> types;
    /**
     * The constructor replaces this default with its argument, and getView calls equalsIgnoreCase
     * on it, so the value passed in must not be null.
     */
    private String tripType = "";
    private Boolean isEnabled = true;

    public TripTypeAdapter(Context context, int resource, ArrayList<TripType> list, String type, boolean isEnabled) {
        super(context, resource, list);
        this.isEnabled = isEnabled;
        this.context = context;
        this.types = list;
        this.tripType = type;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    public TripType getItem(int position) {
        return types.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so non-selected rows always start from the
        // layout's own colors.
        View row = LayoutInflater.from(context).inflate(R.layout.adapter_trip_type_item, parent, false);
        TextView iconView = row.findViewById(R.id.transport_icon);
        TextView descriptionView = row.findViewById(R.id.transport_description);

        TripType type = types.get(position);

        iconView.setText(type.iconCode);
        descriptionView.setText(type.displayName);

        if (tripType.equalsIgnoreCase(type.id)) {

            iconView.setTextColor(context.getResources().getColor(R.color.white));
            descriptionView.setTextColor(context.getResources().getColor(R.color.white));

            if (isEnabled) {
                row.setBackgroundResource(R.drawable.button_blue_normal);
            } else {
                row.setBackgroundResource(R.drawable.background_grey_normal);
            }

        }

        return row;

    }

}
