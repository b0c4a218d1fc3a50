/*
 * Shows a full-screen dialog in which the user links device calendars to the selected company and
 * then imports calendar events as hours. Two panels share the dialog: a calendar-selection panel
 * backed by UserCalendarsProviderAdapter and an import panel backed by
 * CalendarProviderExpandableListAdapter. setActionButtonAndHeader chooses the panel, title and
 * action-button behaviour, and is re-run after every change of state. Linked calendars are stored
 * per company through MySQLiteHelper, keyed by the "selected_company" value in the "gekko"
 * preferences, which also hold the auto-import flag. Checked hours go to HoursController with this
 * fragment as the BulkAddHours listener, and the host activity must implement
 * ICalendarProviderDialog.
 */
package com.belrodor.android.hours.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.adapters.CalendarProviderExpandableListAdapter;
import com.belrodor.android.hours.adapters.UserCalendarsProviderAdapter;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.importCalendar;
import com.belrodor.android.ui.CustomFontButton;
import com.belrodor.android.util.CalendarProvider;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarProviderDialog extends DialogFragment
        implements HoursController.BulkAddHours {

    /**
     * Set in onAttach from the host activity. onCalendarConnectionSuccess is called on every
     * dismissal; onCalendarHoursImportSuccess is called only after a successful import.
     */
    private ICalendarProviderDialog calendarProviderDialogInterface;

    private View dialogView;
    private ExpandableListView calendarProviderExpandableListView;
    private CalendarProviderExpandableListAdapter calendarProviderExpandableListAdapter;
    private ListView userCalendarProviderListView;
    private UserCalendarsProviderAdapter userCalendarsProviderAdapter;

    /**
     * Calendars stored for the current company, read from the database.
     * setNumberOfCalendarsConnectedText re-reads this list on every call, so after onResume it
     * matches the database; null is treated as having no stored calendars.
     */
    private ArrayList<importCalendar> selectedCalendars;

    /**
     * Taken from the "calendar_connected" argument and otherwise set only by the Connect button.
     * onResume and setActionButtonAndHeader unbox it, so callers must supply that argument.
     */
    private Boolean calendarConnected;
    /**
     * Mirrors the "calendar_auto_import" preference and is true when that key has never been
     * written.
     */
    private Boolean autoImport;

    /**
     * Date passed to loadHours, built from the millisecond value in the "selected_date" argument;
     * it stays null when that argument is absent.
     */
    private Date selectedDate;

    /**
     * The two panels; the code keeps one visible and the other gone, and the isShown checks on
     * them decide which mode the action button is in.
     */
    private RelativeLayout calendarView;
    private RelativeLayout importView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stored calendars are loaded here only when the connection flag is supplied;
            // otherwise selectedCalendars stays null until onResume refreshes it.
            if (bundle.containsKey("calendar_connected")) {
                calendarConnected = bundle.getBoolean("calendar_connected");

                String company = getActivity()
                        .getApplicationContext()
                        .getSharedPreferences("gekko", Context.MODE_PRIVATE)
                        .getString("selected_company", null);

                // The company id can be null if the preference is missing, and it is passed to
                // getCalendars as is.
                selectedCalendars = MySQLiteHelper.getInstance(getActivity().getApplicationContext())
                                        .getCalendars(company);
            }
            if (bundle.containsKey("selected_date")) {
                selectedDate = new Date(
                        bundle.getLong("selected_date")
                );
            }
        }

        SharedPreferences prefs = getActivity().getApplicationContext()
                .getSharedPreferences(
                        "gekko",
                        Context.MODE_PRIVATE);
        prefs.edit();
        // The contains check lets a missing key default to true, whereas getBoolean alone would
        // fall back to false.
        if (prefs.contains("calendar_auto_import")) {
            autoImport = prefs.getBoolean(
                    "calendar_auto_import", false);
        } else {
            autoImport = true;
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // onCreateView only widens the window; the height is made full-screen here, once the
        // dialog exists.
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

        // Stored calendars are checked against the device before their hours are shown; this may
        // open mismatch alerts over the dialog.
        if (calendarConnected) {
            checkIfCalendarsMatches(selectedCalendars);
        }

        // Passing null counts no new calendars. The call also re-reads selectedCalendars and
        // redraws the header and button.
        setNumberOfCalendarsConnectedText(null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        // Inflate the dialog layout
        View dialog = getActivity().getLayoutInflater()
                .inflate(R.layout.calendar_provider, container);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept because every later method finds its views through dialogView, so none of them may
        // run before this point.
        this.dialogView = view;

        calendarView = dialogView.findViewById(R.id.calendar_connection_view);
        importView = dialogView.findViewById(R.id.hours_import_view);

        dialogView.findViewById(R.id.calendar_selector_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarProviderDialog.this.dismiss();
            }
        });


        // The placeholder is inflated without being attached, added to the selection panel by
        // hand, and set as the list's empty view, so it shows only while the adapter has no rows.
        View emptyListItem = getActivity().getLayoutInflater().inflate(R.layout.adapter_no_items_import_local_calendars, calendarView, false);
        calendarView.addView(emptyListItem);

        userCalendarProviderListView = dialogView.findViewById(R.id.listview_calendars);
        userCalendarsProviderAdapter = new UserCalendarsProviderAdapter(getActivity().getApplicationContext(),this, R.layout.adapter_calendar_provider_item);
        userCalendarProviderListView.setEmptyView(emptyListItem);
        userCalendarProviderListView.setAdapter(userCalendarsProviderAdapter);


        LinearLayout manage_calendars = dialogView.findViewById(R.id.manage_calendars);
        // Returns from the import panel to the selection panel. The adapter is reloaded before
        // setActionButtonAndHeader because that method reads newConnectedCalendars and
        // calendarView.isShown.
        manage_calendars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.setVisibility(View.VISIBLE);
                importView.setVisibility(View.GONE);

                userCalendarsProviderAdapter.reloadData();
                userCalendarsProviderAdapter.notifyDataSetChanged();

                setActionButtonAndHeader();
            }
        });

        calendarProviderExpandableListView = ((ExpandableListView) dialogView.findViewById(R.id.expandable_listview));
        calendarProviderExpandableListAdapter = new CalendarProviderExpandableListAdapter(getActivity().getApplicationContext(),this);
        calendarProviderExpandableListView.setAdapter(calendarProviderExpandableListAdapter);

        // The first call picks the starting panel from calendarConnected and from whether any
        // calendars are newly chosen.
        setActionButtonAndHeader();
    }

    /**
     * Sets panel visibility, title, switch and button state, and installs fresh listeners. Each
     * call replaces the switch and button listeners instead of stacking them, so it is safe to
     * call repeatedly.
     */
    public void setActionButtonAndHeader() {
        TextView calendar_selector_title = dialogView.findViewById(R.id.calendar_selector_title);
        RelativeLayout totalsLayout = dialogView.findViewById(R.id.totals_layout);
        LinearLayout manage_calendars = dialogView.findViewById(R.id.manage_calendars);
        Switch switch_auto_import = dialogView.findViewById(R.id.switch_auto_import);
        View separationLine = dialogView.findViewById(R.id.calendar_separation_line);

        // && binds tighter than ||, so the test is (not connected and no new calendars) or the
        // selection panel is already visible. For example, with calendarConnected true and the
        // selection panel showing, the dialog stays on the selection panel.
        if (!calendarConnected && userCalendarsProviderAdapter.newConnectedCalendars.size() == 0 || calendarView.isShown() ) {
            calendarView.setVisibility(View.VISIBLE);
            importView.setVisibility(View.GONE);

            calendar_selector_title.setText(getResources().getString(R.string.calendar_provider_dialog_title_calendars));
            switch_auto_import.setVisibility(View.VISIBLE);
            manage_calendars.setVisibility(View.GONE);

            separationLine.setVisibility(View.GONE);
            totalsLayout.setVisibility(View.GONE);

        } else {
            calendarView.setVisibility(View.GONE);
            importView.setVisibility(View.VISIBLE);

            calendar_selector_title.setText(getResources().getString(R.string.calendar_provider_dialog_title_import));
            switch_auto_import.setVisibility(View.GONE);
            separationLine.setVisibility(View.VISIBLE);
            manage_calendars.setVisibility(View.VISIBLE);

            totalsLayout.setVisibility(View.VISIBLE);
        }



        CustomFontButton action_button = dialogView.findViewById(R.id.action_button);

        // True if at least one loaded hour is checked for import; it enables the Import button.
        Boolean any_to_be_imported = false;
        for (Hour h : calendarProviderExpandableListAdapter.getHoursList()) {
            if (h.toBeImported) {
                any_to_be_imported = true;
                break;
            }
        }

        // Relies on the panel visibility set just above, so the button mode always matches the
        // panel on screen.
        if (calendarView.isShown()) {
            action_button.setText(getResources().getString(R.string.calendar_provider_button_connect));

            // Connect is disabled only when there is no stored list and no newly chosen calendar;
            // an empty but non-null stored list still enables it.
            if ( selectedCalendars == null && userCalendarsProviderAdapter.newConnectedCalendars.size() <= 0) {
                    action_button.setEnabled(false);
                    action_button.setClickable(false);
            } else {
                action_button.setEnabled(true);
                action_button.setClickable(true);
            }
        } else if (importView.isShown()) {

            action_button.setText(getResources().getString(R.string.calendar_provider_button_import));

            if (any_to_be_imported) {
                action_button.setEnabled(true);
                action_button.setClickable(true);
            } else {
                action_button.setEnabled(false);
                action_button.setClickable(false);
            }
        }
        // The switch state is restored before the new listener is attached. A listener left from
        // an earlier call would only re-save the same value.
        switch_auto_import.setChecked(
                this.autoImport
        );

        switch_auto_import.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                autoImport = b;

                SharedPreferences prefs = getActivity().getApplicationContext()
                        .getSharedPreferences(
                                "gekko",
                                Context.MODE_PRIVATE);
                // commit writes the preference synchronously, so the value is on disk before the
                // handler returns.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("calendar_auto_import", autoImport);
                editor.commit();
            }
        });

        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (calendarView.isShown()) {
                    // Only calendars that were already stored mark the dialog as connected here;
                    // newly chosen ones are counted through newConnectedCalendars below.
                    if (selectedCalendars != null && selectedCalendars.size() > 0) {
                        calendarConnected = true;
                    }

                    // Reads the company with "" as the fallback id, and the premium flag decides
                    // whether connecting is allowed at all.
                    boolean isPremium = MySQLiteHelper.getInstance(getActivity()).getCompanyforId(
                            getActivity()
                                    .getSharedPreferences("gekko", Context.MODE_PRIVATE)
                                    .getString("selected_company", "")
                    ).isPremium;

                    if (isPremium) {
                        if (userCalendarsProviderAdapter.newConnectedCalendars.size() > 0) {
                            // New calendars are saved and then selectedCalendars is re-read, so
                            // the count text and later checks reflect what the database now holds.
                            MySQLiteHelper.getInstance(getActivity().getApplicationContext()).addCalendars(userCalendarsProviderAdapter.newConnectedCalendars);

                            selectedCalendars = MySQLiteHelper.getInstance(getActivity().getApplicationContext())
                                    .getCalendars(getActivity().getApplicationContext()
                                            .getSharedPreferences("gekko", Context.MODE_PRIVATE)
                                            .getString("selected_company", null));

                            setNumberOfCalendarsConnectedText(null);
                        }

                        // Reload hours with the newly added calendars
                        calendarProviderExpandableListAdapter.loadHours(selectedDate);

                        // The selection panel is hidden before the redraw so that
                        // calendarView.isShown is false. If calendarConnected is still false and
                        // no calendar is new, the condition in setActionButtonAndHeader is true
                        // again and the selection panel returns.
                        calendarView.setVisibility(View.GONE);
                        importView.setVisibility(View.VISIBLE);
                        setActionButtonAndHeader();

                    } else {
                        // For non-premium companies, an upgrade dialog is shown and an analytics
                        // event is recorded, and the selection panel stays on screen.
                        DynamicPremiumDialog dpd = new DynamicPremiumDialog(getActivity(), "hours", "calendar");
                        dpd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                            }
                        });
                        dpd.show();

                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
                        JSONObject options = new JSONObject();
                        try {
                            options.put("name", "calendar");
                            options.put("source", "calendarscreen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mixpanel.track("Premium: upgrade trigger", options);
                    }
                } else if (importView.isShown()) {
                    // The button is disabled while the request runs so repeated taps cannot send
                    // the same hours twice. bulkAddHoursFailure re-enables it through
                    // setActionButtonAndHeader if hours are still checked.
                    action_button.setEnabled(false);
                    action_button.setClickable(false);

                    // import selected hours
                    importHours();
                }
            }
        });
    }

    /**
     * For each stored calendar, fetches the device calendar with the same id and compares id,
     * description, account and owner. On a match, hours for selectedDate are reloaded, once per
     * matching calendar. On a mismatch, a non-cancelable alert is shown whose OK button deletes
     * that calendar.
     */
    public void checkIfCalendarsMatches(ArrayList<importCalendar> calendars) {
        int counter = 0;
        for (final importCalendar calendar : calendars) {
            counter +=1;
            // The fields of the returned calendar are read directly in the comparison below.
            importCalendar readyCalendar = CalendarProvider.getCalendarById(getActivity().getApplicationContext(), calendar.id);
            // compare connected calendars vs ones pulled from the device's ContentProvider
            if (     calendar.id.equals(readyCalendar.id)
                    && calendar.description.equals(readyCalendar.description)
                    && calendar.account.equals(readyCalendar.account)
                    && calendar.owner.equals(readyCalendar.owner)) {
                // if calendars match, load their hours
                calendarProviderExpandableListAdapter.loadHours(selectedDate);
                calendarProviderExpandableListAdapter.notifyDataSetChanged();
            } else {
                // if they don't match, ask the user to confirm removing the connected calendar
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(
                        getResources().getString(R.string.calendar_provider_alert_mismatch_title)
                );
                alertDialogBuilder.setMessage(
                        getResources().getString(R.string.calendar_provider_alert_mismatch_text)
                                + calendar.description
                                + getResources().getString(R.string.calendar_provider_alert_mismatch_text_2)
                );
                // Captures the 1-based position for the listener. Only the alert for the last
                // calendar in the list dismisses the whole dialog: with three calendars and the
                // third mismatched, OK closes everything; if only the first is mismatched, OK just
                // deletes it.
                final int finalCounter = counter;
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MySQLiteHelper.getInstance(getActivity().getApplicationContext()).deleteCalendar(calendar.id);
                        userCalendarsProviderAdapter.reloadData();
                        if (finalCounter == calendars.size()) {
                            CalendarProviderDialog.this.dismiss();
                        }
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Asks before unlinking a stored calendar and builds the message from its description. The
     * lookup uses the current company, so the calendar must belong to it.
     */
    public void disconnectCalendar(final String calendarId) {
        String company = getActivity().getApplicationContext()
                .getSharedPreferences(
                        "gekko", 0)
                .getString("selected_company", null);

        final importCalendar calendar = MySQLiteHelper.getInstance(getContext()).getCalendar(
                calendarId, company);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(
                getResources().getString(R.string.calendar_provider_alert_disconnect_title)
        );
        alertDialogBuilder.setMessage(
                getResources().getString(R.string.calendar_provider_alert_disconnect_text)
                        + calendar.description
                        + getResources().getString(R.string.calendar_provider_alert_disconnect_text2)
        );

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                MySQLiteHelper.getInstance(getContext()).deleteCalendar(calendarId);
                dialog.dismiss();
                // The count comes from newConnectedCalendars before reloadData runs, and
                // reloadData may change that list.
                setNumberOfCalendarsConnectedText(userCalendarsProviderAdapter.newConnectedCalendars.size());
                userCalendarsProviderAdapter.reloadData();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The adapter is reloaded on both answers, so the rows always come back to the
                // stored state after the alert.
                userCalendarsProviderAdapter.reloadData();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * A null count is treated as zero. selectedCalendars is re-read from the database before the
     * text is built.
     */
    public void setNumberOfCalendarsConnectedText(Integer newcalendarsCount) {
        if (newcalendarsCount == null) {
            newcalendarsCount = 0;
        }
        TextView connectionName = dialogView.findViewById(R.id.calendar_connection_name_selection);
        selectedCalendars = MySQLiteHelper.getInstance(getActivity().getApplicationContext())
                .getCalendars(getActivity().getApplicationContext()
                        .getSharedPreferences("gekko", Context.MODE_PRIVATE)
                        .getString("selected_company", null));
        if (selectedCalendars != null) {
            if (selectedCalendars.size() == 1) {
                // Addition runs left to right before string concatenation. With 1 stored calendar
                // and a count of 2, the text starts with "3", not "12". The single-calendar suffix
                // is used only when no new calendars are added.
                connectionName.setText(selectedCalendars.size() + newcalendarsCount + getResources().getString(newcalendarsCount == 0 ? R.string.calendar_provider_calendars_selected_single : R.string.calendar_provider_calendars_selected));
            } else {
                // With zero or at least two stored calendars, the new count is ignored and the
                // plural suffix is used; for example, 0 stored gives "0" plus the plural text.
                connectionName.setText(selectedCalendars.size() + getResources().getString(R.string.calendar_provider_calendars_selected));
            }
        } else {
            // With no stored list, only the new count is shown, and exactly one gets the singular
            // suffix.
            if (newcalendarsCount == 1) {
                connectionName.setText(newcalendarsCount + getResources().getString(R.string.calendar_provider_calendars_selected_single));
            } else {
                connectionName.setText(newcalendarsCount + getResources().getString(R.string.calendar_provider_calendars_selected));
            }
        }
        // Every caller also gets the header and button refreshed to match the updated count.
        setActionButtonAndHeader();
    }

    /**
     * Collects the checked hours in list order and sends them in one request; the outcome comes
     * back through the BulkAddHours callbacks below.
     */
    public void importHours() {
        ArrayList<Hour> hours_to_import = new ArrayList<>();

        for (Hour h : calendarProviderExpandableListAdapter.getHoursList()) {
            if (h.toBeImported) hours_to_import.add(h);
        }

        HoursController.getInstance().addHours(CalendarProviderDialog.this, hours_to_import);
    }

    @Override
    public void bulkAddHoursSuccess() {
        // After a successful import, every stored calendar of the company is stamped with the same
        // sync time, marked as imported, and written back through addCalendars.
        ArrayList<importCalendar> calendars_imported = MySQLiteHelper.getInstance(getActivity().getApplicationContext())
                .getCalendars(getActivity().getApplicationContext()
                        .getSharedPreferences("gekko", Context.MODE_PRIVATE)
                        .getString("selected_company", null));
        ArrayList<importCalendar> calendars = new ArrayList<>();
        // One timestamp is taken, so all calendars in the batch share the same lastSync value.
        Calendar now = Calendar.getInstance();
        for (importCalendar c : calendars_imported) {
            c.lastSync = now.getTime();
            c.hasBeenImported = true;
            calendars.add(c);
        }
        MySQLiteHelper.getInstance(getContext()).addCalendars(calendars);

        // The host is told about the import before dismiss, and dismiss then triggers onDismiss,
        // so onCalendarConnectionSuccess follows it.
        calendarProviderDialogInterface.onCalendarHoursImportSuccess();
        dismiss();
    }

    @Override
    public void bulkAddHoursFailure() {
        // On failure, a message is shown and the redraw restores the Import button if any hours
        // are still checked.
        Toast.makeText(getActivity(), getResources().getString(R.string.calendar_provider_import_failed), Toast.LENGTH_LONG).show();
        setActionButtonAndHeader();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        calendarProviderDialogInterface.onCalendarConnectionSuccess();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement ICalendarProviderDialog; otherwise a
            // ClassCastException is thrown with a message naming the context.
            calendarProviderDialogInterface = (ICalendarProviderDialog) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CalendarProviderDialogFragment");
        }
    }

    /**
     * Callbacks the host activity implements to react when the dialog closes and when hours have
     * been imported.
     */
    public interface ICalendarProviderDialog {
        void onCalendarConnectionSuccess();
        void onCalendarHoursImportSuccess();
    }
}
