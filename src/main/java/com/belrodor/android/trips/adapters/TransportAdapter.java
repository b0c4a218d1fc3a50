/*
 * Lists transport options as icon-and-label rows and highlights the one matching transportType;
 * for the "car" category it also matches carId. When showAddButton is set, getCount reports one
 * extra position, and getView renders any position past the list as an "add car" row with its own
 * layout. setTransportType changes the selection without notifying, so rows repaint only when the
 * list next refreshes.
 */
package com.belrodor.android.trips.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.trips.models.Transport;

import java.util.ArrayList;

public class TransportAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<Transport> transportList;
    private String transportType;
    private String carId;
    /**
     * Picks the highlight background: blue when enabled, grey otherwise. It is fixed at
     * construction.
     */
    private Boolean isEnabled = true;
    private boolean showAddButton = false;

    public TransportAdapter(Context context, int resource, ArrayList<Transport> list, String tType, String carId, boolean isEnabled, boolean showAdd) {
        super(context, resource, list);
        this.isEnabled = isEnabled;
        this.context = context;
        this.transportList = list;
        this.transportType = tType;
        this.carId = carId;
        this.showAddButton = showAdd;
    }

    @Override
    public int getCount() {
        // For example, three transports with showAdd gives a count of 4, and position 3 becomes
        // the add row.
        return showAddButton ? super.getCount() + 1 : super.getCount();
    }

    public void setTransportType(String transportType, String carId) {
        this.transportType = transportType;
        this.carId = carId;
    }

    /**
     * Valid only below transportList.size(); the extra add-row position has no Transport behind
     * it.
     */
    public Transport getItem(int position) {
        return transportList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        TextView iconView = null;
        TextView descriptionView = null;

        // A new row is inflated on every call and convertView is never reused, so a recycled view
        // of the other layout is never handed back. Rows that do not match keep the layout's
        // default colors.
        if (position < transportList.size()) {

            row = LayoutInflater.from(context).inflate(R.layout.adapter_transport_item, parent, false);
            iconView = row.findViewById(R.id.transport_icon);
            descriptionView = row.findViewById(R.id.transport_description);

            Transport transport = transportList.get(position);

            iconView.setText(transport.getIconText());
            descriptionView.setText(transport.displayName(context));

            // Example: with type "car" and carId "c2", only the car whose id is c2 is highlighted.
            // A "train" selection highlights every row in the train category, whatever its id.
            if (transport.category.equalsIgnoreCase(transportType) &&
                    (!transport.category.equalsIgnoreCase("car") || transport.id.equalsIgnoreCase(carId))) {

                iconView.setTextColor(context.getResources().getColor(R.color.white));
                descriptionView.setTextColor(context.getResources().getColor(R.color.white));

                if (isEnabled) {
                    row.setBackgroundResource(R.drawable.button_blue_normal);
                } else {
                    row.setBackgroundResource(R.drawable.background_grey_normal);
                }

            }

        } else {
            // Reached only when showAddButton added the trailing position.
            row = LayoutInflater.from(context).inflate(R.layout.adapter_transport_item_edit, parent, false);
            iconView = row.findViewById(R.id.transport_icon);
            descriptionView = row.findViewById(R.id.transport_description);

            iconView.setText(R.string.icon_plus);
            iconView.setTextColor(context.getResources().getColor(R.color.blue_normal));
            descriptionView.setText(R.string.add_car);
            descriptionView.setTextColor(context.getResources().getColor(R.color.blue_normal));
        }


        return row;

    }

}
