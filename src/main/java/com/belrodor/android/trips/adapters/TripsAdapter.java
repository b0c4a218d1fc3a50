/*
 * Shows the trip list. Each row shows the date, distance, description, transport icon, plate and
 * odometer looked up in the local database, a customer/project label, the route, and a status
 * color. The upload and delete buttons first change the trip's status or remove it from the list,
 * refresh, and then hand off to TripController. Both cast the context to TripsHomeActivity or
 * TripController.TripDelegate, so the adapter must be built with an activity of that kind. Status
 * 0 shows the upload button, 2 shows a spinning indicator, and 1 hides upload and colors the row
 * by completeness.
 */
package com.belrodor.android.trips.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.activities.TripsHomeActivity;
import com.belrodor.android.trips.api.TripController;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.util.FormValidator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TripsAdapter extends ArrayAdapter<Trip> {

    /**
     * getCount, getItem and getView all read this list, and a local delete removes from it
     * directly.
     */
    public ArrayList<Trip> data;
    int layoutResourceId;
    Context context;
    /**
     * Always exactly one fraction digit in the default locale: 12.34 becomes "12.3" and 5 becomes
     * "5.0".
     */
    private NumberFormat decimalFormatter;

    public TripsAdapter(Context context, int layoutResourceId, ArrayList<Trip> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(1);
        decimalFormatter.setMinimumFractionDigits(1);
    }

    /**
     * Only replaces the list that getCount, getItem and getView read. ArrayAdapter's own storage
     * still holds the constructor list, and no refresh is triggered.
     */
    public void setData(ArrayList<Trip> items) {
        this.data = items;
    }

    @Override
    public Trip getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // data must not be null, because every count and lookup goes through it.
        return data.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The context is cast to Activity here, so any other Context type fails on the first
            // new row.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.amountText = row.findViewById(R.id.amount_line);
            holder.descriptionText = row.findViewById(R.id.invoice_number);
            holder.transportIcon = row.findViewById(R.id.category_icon);
            holder.date = row.findViewById(R.id.date_line);
            holder.spinner = row.findViewById(R.id.loading_spinner);
            holder.uploadButton = row.findViewById(R.id.action_button);
            holder.deleteButton = row.findViewById(R.id.delete_button);
            holder.colorView = row.findViewById(R.id.color_view);
            holder.projectText = row.findViewById(R.id.project_text);
            holder.routeText = row.findViewById(R.id.route);
            holder.odometerText = row.findViewById(R.id.odometer_line);
            holder.plateText = row.findViewById(R.id.plate_line);

            // The holder is stored on the row so a recycled row skips the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Trip trip = data.get(position);

        // Built per row with the default locale; the pattern gives an unpadded day, an abbreviated
        // month name and a four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
        holder.date.setText(dateFormat.format(trip.date));

        // A distance of exactly zero shows "- km" rather than "0.0 km".
        if (trip.totalDistance == 0) {
            holder.amountText.setText("- " + context.getString(R.string.km));
        } else {
            holder.amountText.setText(decimalFormatter.format(trip.totalDistance) + " " + context.getString(R.string.km));
        }

        holder.descriptionText.setText(trip.description);

        Transport t;
        //We render based on car or type of transport
        if(trip.transportType.equalsIgnoreCase("car")){
            t = MySQLiteHelper.getInstance(context).getTransport(trip.carId);
        }else{
            t = MySQLiteHelper.getInstance(context).getTransport(trip.transportType);
        }
        if (t != null) {
            holder.transportIcon.setText(t.getIconText());
            holder.plateText.setText(t.plateNumber);

            if (trip.transportType.equalsIgnoreCase("car")) {
                // The odometer is truncated to an int and zero-padded to six digits: 1234.7
                // becomes "001234 km".
                holder.odometerText.setText(String.format("%06d %s", (int) trip.endOdometer, context.getString(R.string.km)));
            } else {
                holder.odometerText.setText("");
            }
        } else {
            holder.transportIcon.setText("-");
            holder.plateText.setText("");
            holder.odometerText.setText("");
        }

        // An empty id means none. With both ids the label is the combined customer/project text,
        // and with only a customer it is the customer name. A missing database record blanks the
        // label, and both ids must be non-null.
        if (!trip.customerId.equalsIgnoreCase("")) {
            if (!trip.projectId.equalsIgnoreCase("")) {
                Customer customer = MySQLiteHelper.getInstance(context).getCustomerForCustomerId(trip.customerId);
                Project project = MySQLiteHelper.getInstance(context).getProjectForProjectId(trip.projectId);
                if (customer != null && project != null) {
                    holder.projectText.setText(FormValidator.trimCustomerProject(customer, project));
                } else {
                    holder.projectText.setText("");
                }
            } else {
                Customer customer = MySQLiteHelper.getInstance(context).getCustomerForCustomerId(trip.customerId);
                if (customer != null) {
                    holder.projectText.setText(customer.name);
                } else {
                    holder.projectText.setText("");
                }
            }
        } else {
            holder.projectText.setText("");
        }

        // Listeners are reattached on every bind and capture the final trip, so a recycled row
        // acts on the trip it currently shows.
        holder.uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<Trip> myTrips = new ArrayList<Trip>();
                // Status 2 is saved through addTrips and the list is refreshed before the upload
                // starts, so the row already shows the spinner while TripController works.
                trip.status = 2;
                myTrips.add(trip);
                MySQLiteHelper.getInstance(context).addTrips(myTrips);
                TripsAdapter.this.notifyDataSetChanged();
                TripController.getInstance().uploadTrip((TripsHomeActivity) context, trip);
            }

        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.delete_trip_message))
                        .setTitle(context.getString(R.string.delete_trip))
                        .setNegativeButton(context.getString(R.string.delete_no), null)
                        .setPositiveButton(context.getString(R.string.delete_yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A status-1 trip is only marked 2 and handed to TripController
                                // for deletion, and it stays in the list. Any other trip is
                                // removed from the database and the list immediately, and success
                                // is reported to the delegate at once.
                                if (trip.status == 1) {
                                    trip.status = 2;
                                    TripsAdapter.this.notifyDataSetChanged();
                                    TripController.getInstance().deleteTrips((TripController.TripDelegate) context, trip);
                                } else {
                                    MySQLiteHelper.getInstance(context).deleteTrip(trip.id);
                                    // Removal uses Trip's equals, so it removes the first element
                                    // equal to this trip.
                                    data.remove(trip);
                                    TripsAdapter.this.notifyDataSetChanged();
                                    ((TripController.TripDelegate) context).deleteTripsuccess();
                                }

                            }
                        }).create();

                alertDialog.show();

            }

        });

        // Set visibilities / animations based on status of trip
        if (trip.status == 1) {
            // The animation is cleared as well as hidden, because a recycled row may still be
            // spinning from a status-2 trip.
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.uploadButton.setVisibility(View.GONE);
            if (trip.isComplete()) {
                holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            } else {
                holder.colorView.setBackgroundResource(R.color.wine_normal);
            }
        } else if (trip.status == 0) {
            holder.uploadButton.setVisibility(View.VISIBLE);
            holder.spinner.setVisibility(View.INVISIBLE);
            holder.spinner.clearAnimation();
            holder.colorView.setBackgroundResource(R.color.orange_normal);
        } else if (trip.status == 2) {
            holder.uploadButton.setVisibility(View.INVISIBLE);
            holder.colorView.setBackgroundResource(R.color.orange_normal);
            // Rotates around the view's centre, one full turn per 1200 ms with linear speed, and
            // repeats until it is cleared.
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1200);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setRepeatCount(Animation.INFINITE);
            holder.spinner.startAnimation(rotate);
            holder.spinner.setVisibility(View.VISIBLE);
        }

        // Set the route string
        holder.routeText.setText(trip.startLocation.getShortAddress() + " \u2794 " + trip.endLocation.getShortAddress());

        // Set the grey/white background on alternating items in the list
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }

        return row;
    }

    /**
     * The view references for one row, found once and kept on the row's tag.
     */
    static class ViewHolder {
        TextView descriptionText;
        TextView plateText;
        TextView date;
        TextView amountText;
        TextView transportIcon;
        TextView spinner;
        TextView projectText;
        TextView routeText;
        TextView odometerText;
        Button uploadButton;
        Button deleteButton;
        View colorView;
    }

}
