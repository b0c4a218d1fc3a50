/*
 * Shows the device's calendars with a switch per row and collects which ones the user wants to
 * connect, each with a chosen start date. Device calendars come from CalendarProvider and stored
 * connections for the selected company come from MySQLiteHelper. New picks are kept in
 * newConnectedCalendars with toBeConnected set. Turning a switch on goes through an alert and then
 * setCalendarStartSyncTime(); turning it off disconnects a stored calendar through
 * CalendarProviderDialog and drops a pending pick. reloadData() rereads stored connections and
 * clears the pending picks.
 */
package com.belrodor.android.hours.adapters;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.dialogs.CalendarProviderDialog;
import com.belrodor.android.hours.models.importCalendar;
import com.belrodor.android.util.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class UserCalendarsProviderAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Calendars already stored for the selected company. It may be null, so each use checks it
     * first.
     */
    private ArrayList<importCalendar> connectedCalendars;
    public ArrayList<importCalendar> calendarList;
    /**
     * Calendars picked in this session but not yet stored; its size is the count the dialog shows.
     */
    public ArrayList<importCalendar> newConnectedCalendars;
    int layoutResourceId;
    private CalendarProviderDialog dialog;

    public UserCalendarsProviderAdapter(Context ctx, CalendarProviderDialog dialog, int layout) {
        super(ctx, layout);
        this.context = ctx;
        this.dialog = dialog;
        this.layoutResourceId = layout;
        this.calendarList = CalendarProvider.getCalendars(ctx);
        // With no selected company stored, null is passed as the company id.
        this.connectedCalendars = MySQLiteHelper.getInstance(ctx).getCalendars(ctx.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
        this.newConnectedCalendars = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return calendarList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Create the view for the position
        View row = convertView;
        final ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.calendarName = row.findViewById(R.id.child_calendar_name);
            holder.accountName = row.findViewById(R.id.child_calendar_account_name);
            holder.connectCalendar = row.findViewById(R.id.child_connect_calendar);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get the calendar for the position
        final importCalendar calendar = calendarList.get(position);
        // The switch is on when the calendar is pending (toBeConnected) or is among the stored
        // connections.
        holder.connectCalendar.setChecked(calendar.toBeConnected);
        // The switch is on when toBeConnected is set or when the calendar's id matches a stored
        // connection.
        if (connectedCalendars != null) {
            holder.connectCalendar.setChecked(calendar.toBeConnected || checkIfCalendarExist(calendar, connectedCalendars));
        }

        holder.connectCalendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isChecked() already holds the new state after the tap.
                if (holder.connectCalendar.isChecked()) {
                    // The alert cannot be cancelled and has a single button, which opens the date
                    // picker.
                    AlertDialog.Builder selectDatealertDialogBuilder = new AlertDialog.Builder(dialog.getContext());
                    selectDatealertDialogBuilder.setCancelable(false);
                    selectDatealertDialogBuilder.setTitle(dialog.getResources().getString(R.string.calendar_provider_alert_select_date_title));
                    selectDatealertDialogBuilder.setMessage(dialog.getResources().getString(R.string.calendar_provider_alert_select_date_text));
                    selectDatealertDialogBuilder.setNegativeButton(dialog.getResources().getString(R.string.calendar_provider_alert_select_date_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setCalendarStartSyncTime(calendar, holder);
                        }
                    });
                    selectDatealertDialogBuilder.show();
                } else {
                    // Turning a switch off disconnects a stored calendar right away through the
                    // dialog and also drops any pending pick.
                    if (connectedCalendars != null && checkIfCalendarExist(calendar, connectedCalendars)) {
                        dialog.disconnectCalendar(calendar.id);
                    }

                    if (checkIfCalendarExist(calendar, newConnectedCalendars)) {
                        newConnectedCalendars.remove(calendar);
                    }
                    calendar.toBeConnected = false;
                }
                // Runs right after the alert is shown, before any date is picked. The picker's
                // dismiss listener updates the count again once a date is chosen.
                dialog.setNumberOfCalendarsConnectedText(newConnectedCalendars.size());
            }
        });

        holder.calendarName.setText(calendar.description);
        holder.accountName.setText(calendar.account);

        // Even positions get a white background and odd positions a grey one.
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }
        return row;
    }

    /**
     * Matches ids with case-sensitive equals, scanning the whole list.
     */
    private Boolean checkIfCalendarExist(importCalendar calendar, ArrayList<importCalendar> calList) {
        Boolean exists = false;
        for (importCalendar cal: calList) {
            if (cal.id.equals(calendar.id)) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Opens a date picker set to today. Picking a date marks the calendar pending, with lastSync
     * at midnight of that day. Dismissing without a pick turns the row's switch back off.
     */
    public void setCalendarStartSyncTime(final importCalendar calendar, final ViewHolder holder) {
        int day, month, year;

        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        // A one-element array lets both anonymous listeners share a flag: onDateSet sets it and
        // the dismiss listener reads it.
        final boolean[] dateSelected = {false};
        // Show the DatePickerDialog
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int y, int m, int d) {
                Calendar selectedDate = Calendar.getInstance();
                // The month is zero-based, as the picker supplies it.
                selectedDate.set(y, m, d);
                selectedDate.set(Calendar.HOUR_OF_DAY, 0);
                selectedDate.clear(Calendar.MINUTE);
                selectedDate.clear(Calendar.SECOND);
                selectedDate.clear(Calendar.MILLISECOND);
                calendar.lastSync = selectedDate.getTime();
                newConnectedCalendars.add(calendar);
                calendar.toBeConnected = true;
                dateSelected[0] = true;
            }
        };
        DatePickerDialog pickerDialog = new DatePickerDialog(dialog.getActivity(), android.R.style.Theme_Material_Light_Dialog, dateListener, year, month, day);
        pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dateSelected[0]) {
                    holder.connectCalendar.setChecked(false);
                } else {
                    UserCalendarsProviderAdapter.this.dialog.setNumberOfCalendarsConnectedText(newConnectedCalendars.size());
                }
            }
        });

        pickerDialog.show();
    }

    /**
     * Reloads stored connections, then drops all pending picks and their toBeConnected flags, so
     * switches redraw from the stored state.
     */
    public void reloadData() {
        this.connectedCalendars = MySQLiteHelper.getInstance(context).getCalendars(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
        for (importCalendar calendar : newConnectedCalendars) {
            calendar.toBeConnected = false;
        }
        newConnectedCalendars.clear();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView calendarName;
        TextView accountName;
        Switch connectCalendar;
    }
}
