/*
 * Provides a slide-in panel that edits either one logged hour or the running timer, with both
 * modes sharing one inflated layout. Each setupAddView overload rebinds every widget listener and
 * fills the fields from its Hour or Timer, and sets the other model to null. Later callbacks such
 * as refreshTimer and onContactProjectSelected therefore act on whichever model was set last.
 * animateAddView slides the panel in or out and toggles the host's timer button. hideSoftKeyboard
 * clears focus, so pending field edits are committed through the focus listeners before a save.
 * The host context must be an Activity that also implements the controller callback interfaces it
 * is cast to.
 */
package com.belrodor.android.hours.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.util.FormValidator;
import com.belrodor.android.util.HoursInputFilter;
import com.belrodor.android.util.MinutesInputFilter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAddEditView extends RelativeLayout {

    /**
     * The hour being added or edited. It is set by the hour overload of setupAddView and nulled by
     * the timer overload, so it is non-null only in hour mode.
     */
    private Hour mHour;
    /**
     * The timer shown in timer mode. The hour overload nulls it, which turns refreshTimer into a
     * no-op there.
     */
    private Timer mTimer;
    /**
     * Replaced by init and by each setupAddView with the parent's context. It is cast to Activity
     * for dialogs, the keyboard and the status bar, and to the HoursController callback interfaces
     * when saving or deleting.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set only by the timer overload and never cleared. After a timer session, animateAddView
     * keeps calling saveTimers on every close, even in hour mode.
     */
    private HoursService mService;
    /**
     * Host that receives setCalendarOnly after saves and setupTimerButton on every open or close.
     * It must be set through init or setupAddView before animateAddView runs.
     */
    private CustomCalendarView.ICustomCalendar mParentActivity;
    /**
     * True while the hours or minutes field has focus in timer mode, so refreshTimer stops
     * overwriting the digits being typed.
     */
    private boolean isEditingTimer;

    /**
     * Each constructor inflates add_edit_hour straight into this view, so every findViewById below
     * searches that layout.
     */
    public CustomAddEditView(Context context) {
        super(context);
        mContext = context;

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_hour, this, true);
    }

    public CustomAddEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_hour, this, true);
    }

    public CustomAddEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.add_edit_hour, this, true);
    }

    /**
     * Binds the host without touching any widget, which is enough for animateAddView, since that
     * method reads mParentActivity.
     */
    public void init(CustomCalendarView.ICustomCalendar parentActivity) {
        mContext = parentActivity.getContext();
        mParentActivity = parentActivity;
    }

    /**
     * Hour mode: the hour's date is the start and its timeElapsed in seconds gives the end.
     * isEditMode chooses between editing an existing entry (back chevron, delete button, edit or
     * re-upload on save) and creating a new one (close icon, no delete).
     */
    public void setupAddView(final Hour hour, boolean isEditMode, final CustomTimeline timeline, CustomCalendarView.ICustomCalendar parentActivity) {

        mContext = parentActivity.getContext();
        mParentActivity = parentActivity;

        mTimer = null;   // ensure that it is null - this may have been set before if was in timer mode

        mHour = hour;
        final TextView customerText = (TextView) findViewById(R.id.hour_customer);
        final EditText hoursField   = (EditText) findViewById(R.id.hours_field);
        final EditText minutesField = (EditText) findViewById(R.id.minutes_field);
        final EditText secondsField = (EditText) findViewById(R.id.seconds_field);
        final AutoCompleteTextView descriptionText = (AutoCompleteTextView) findViewById(R.id.hour_description_text);
        final TextView startTimeText = (TextView) findViewById(R.id.hour_start_time);
        final TextView endTimeText = (TextView) findViewById(R.id.hour_end_time);
        final TextView startDateText = (TextView) findViewById(R.id.hour_start_date);

        final TextView isInvoicedCheckBox = (TextView) findViewById(R.id.isinvoiced_checkbox);
        final Button backButton = (Button) findViewById(R.id.back_button);

        // Created per call and captured by the listeners below. HH:mm is a 24-hour clock, matching
        // the pickers, which are opened with is24HourView true.
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM ''yy", Locale.getDefault());

        // The views persist between modes, so this undoes the timer layout: the alarm row is
        // hidden and the end time and invoiced controls that the timer overload hides are shown
        // again.
        findViewById(R.id.alarm_timer_container).setVisibility(GONE);
        endTimeText.setVisibility(VISIBLE);
        findViewById(R.id.isinvoiced).setVisibility(VISIBLE);
        findViewById(R.id.isinvoiced_checkbox).setVisibility(VISIBLE);
        findViewById(R.id.hour_edit_separator).setVisibility(VISIBLE);

        // Only closes the panel. Changes the pickers already wrote into mHour stay on that object.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAddView(0);
            }
        });

        // Flips the invoiced flag directly on the hour and recolours the checkbox and header to
        // match. Nothing is saved by this listener itself.
        isInvoicedCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hour.isInvoiced) {
                    hour.isInvoiced = false;
                    isInvoicedCheckBox.setText(R.string.icon_check_empty);
                    isInvoicedCheckBox.setTextColor(getResources().getColor(R.color.lightgrey));
                    ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.wine_normal));
                } else {
                    hour.isInvoiced = true;
                    isInvoicedCheckBox.setText(R.string.icon_check);
                    isInvoicedCheckBox.setTextColor(getResources().getColor(R.color.lime_green_normal));
                    ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.lime_green_normal));
                }
            }
        });


        // Edit mode shows a back chevron and the edit title; a new hour gets a close icon and the
        // new-hour title.
        if (isEditMode) {
            backButton.setText(R.string.icon_chevron_left);
            ((TextView) findViewById(R.id.add_edit_header)).setText(R.string.edit_hour);
        }else {
            backButton.setText(R.string.icon_remove);
            ((TextView) findViewById(R.id.add_edit_header)).setText(R.string.new_hour);
        }

        // The header colour encodes state: lime green when invoiced, wine when there is a project
        // but no invoice, and grey with a disabled checkbox when no project id is set. An hour
        // without a project therefore can't be marked invoiced here unless it already is.
        if (hour.isInvoiced) {
            isInvoicedCheckBox.setText(R.string.icon_check);
            isInvoicedCheckBox.setTextColor(getResources().getColor(R.color.lime_green_normal));
            isInvoicedCheckBox.setEnabled(true);
            ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.lime_green_normal));
        } else {

            if ((hour.projectId != null) && (!hour.projectId.isEmpty())) {
                isInvoicedCheckBox.setText(R.string.icon_check_empty);
                isInvoicedCheckBox.setTextColor(getResources().getColor(R.color.lightgrey));
                isInvoicedCheckBox.setEnabled(true);
                ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.wine_normal));
            } else {
                isInvoicedCheckBox.setText(R.string.icon_check_empty);
                isInvoicedCheckBox.setTextColor(getResources().getColor(R.color.lightgrey));
                isInvoicedCheckBox.setEnabled(false);
                ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.grey));
            }
        }


        // Changing the start keeps the end fixed. The old end is date plus elapsed, and the new
        // elapsed is that end minus the chosen start on the same day.
        startTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                                Calendar oldCal = Calendar.getInstance();
                                oldCal.setTime(mHour.date);
                                oldCal.add(Calendar.SECOND, (int)mHour.timeElapsed);


                                Calendar newCal = Calendar.getInstance();
                                newCal.setTime(mHour.date);

                                // Only hour and minute are replaced, so the old start's seconds
                                // and milliseconds carry over into the new start.
                                newCal.set(Calendar.HOUR_OF_DAY, selectedHour);
                                newCal.set(Calendar.MINUTE, selectedMinute);

                                // Example: a 09:00 start with 7200 s elapsed ends at 11:00.
                                // Picking 10:15 gives 2700 s, shown as 00 and 45. A start at or
                                // after the end is rejected with a toast and nothing changes.
                                if (newCal.before(oldCal)) {
                                    long newTimeElapsedSecs = (oldCal.getTimeInMillis() - newCal.getTimeInMillis()) / 1000;

                                    mHour.timeElapsed = newTimeElapsedSecs;

                                    mHour.setDate(newCal.getTime());
                                    startTimeText.setText(timeFormatter.format(mHour.date));
                                    hoursField.setText(String.format("%02d", Math.round(mHour.timeElapsed / 60.0) / 60));
                                    // Minutes are rounded to the nearest minute. For example, 5430
                                    // s is 90.5 minutes, which rounds to 91: 1 hour and 31.
                                    minutesField.setText(String.format("%02d", Math.round(mHour.timeElapsed / 60.0) % 60));
                                } else {
                                    Toast.makeText(mContext,
                                            "Start time must be before end time",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }, mHour.getDate().getHours(), mHour.getDate().getMinutes(), true);

                mTimePicker.setTitle("Select start time");
                mTimePicker.show();
            }
        });

        // Changing the end keeps the start fixed and recomputes elapsed. The picker opens on the
        // current end, which is date plus elapsed.
        endTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();

                Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(mHour.date);
                currentDate.add(Calendar.SECOND, (int) mHour.timeElapsed);

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                                Calendar cal1 = Calendar.getInstance();
                                cal1.setTime(mHour.date);

                                Calendar cal2 = Calendar.getInstance();
                                cal2.setTime(mHour.date);

                                // The chosen time is placed on the start's own day, so an end past
                                // midnight falls before the start and is rejected.
                                cal2.set(Calendar.HOUR_OF_DAY, selectedHour);
                                cal2.set(Calendar.MINUTE, selectedMinute);

                                // Example: a 09:00 start and a 17:30 end give 30600 s, shown as 08
                                // and 30. Only the end label changes here.
                                if (cal2.after(cal1)) {

                                    long newTimeElapsedSec = (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 1000;

                                    mHour.timeElapsed = newTimeElapsedSec;

                                    endTimeText.setText(timeFormatter.format(cal2.getTime()));
                                    hoursField.setText(String.format("%02d", mHour.timeElapsed / 3600));
                                    minutesField.setText(String.format("%02d", (Math.round((mHour.timeElapsed % 3600) / 60.0))));
                                } else {
                                    Toast.makeText(mContext,
                                            "End time must be after start time",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }, currentDate.getTime().getHours(), currentDate.getTime().getMinutes(), true);

                mTimePicker.setTitle("Select end time");
                mTimePicker.show();
            }
        });

        // Moves the start to another day and keeps its time of day. timeElapsed is untouched, so
        // the end moves along with it.
        startDateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                final Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(mHour.date);

                DatePickerDialog mDatePicker;
                mDatePicker = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker, int selectedyear,
                                                  int selectedmonth, int selectedday) {

                                currentDate.set(Calendar.YEAR, selectedyear);
                                currentDate.set(Calendar.MONTH,selectedmonth);
                                currentDate.set(Calendar.DATE, selectedday);

                                mHour.setDate(currentDate.getTime());
                                startDateText.setText(dateFormatter.format(mHour.getDate()));
                            }
                        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

                mDatePicker.setTitle("Select start date");
                mDatePicker.show();

            }
        });

        // Only shows the customer-only contact picker. onContactProjectSelected is the method in
        // this view that applies a customer and project choice.
        customerText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                android.app.FragmentManager fm = ((Activity) mContext).getFragmentManager();
                ContactsDialog dialogFragment = new ContactsDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("onlyCustomers", true);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "Contacts Dialog");

            }
        });

        // The suggestion adapter is rebuilt from the stored descriptions on every focus gain, so
        // descriptions saved since the last focus are included. With threshold 1, suggestions
        // start after one character. The list opens at once only if the field already holds text.
        descriptionText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_row,
                            MySQLiteHelper.getInstance(mContext).getHoursDescriptions(null));
                    adapter.setDropDownViewResource(R.layout.simple_spinner_row);
                    descriptionText.setThreshold(1);
                    descriptionText.setAdapter(adapter);

                    if (adapter.getCount() > 0
                            && !((EditText) view).getText().toString().isEmpty()) {
                        descriptionText.showDropDown();
                    }
                } else {
                    descriptionText.dismissDropDown();
                }
            }
        });


        // The save behaviour is fixed here by isEditMode. Both branches reject more than 86400 s
        // with an alert and keep the panel open; exactly 24 h passes.
        Button addButton = (Button) findViewById(R.id.hour_add_button);
        if (isEditMode) {
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Hiding the keyboard clears focus from a duration field being edited. That
                    // field's focus listener then writes the typed duration into mHour before the
                    // 24-hour check reads it.
                    hideSoftKeyboard();

                    // show an error if more than 24h were added
                    if (mHour.timeElapsed > 60*60*24) {
                        // create alert
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.too_much_time))
                                .setPositiveButton(mContext.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .show();
                    } else {

                        // A pending hour whose upload failed (status 4) has no server id yet, so
                        // it is sent again instead of edited.
                        boolean uploadFailed = mHour.status == 4;
                        // The old status was captured in uploadFailed just before this overwrite,
                        // which is why that check comes first.
                        mHour.status = 3;

                        // save the description either way
                        mHour.setDescription(descriptionText.getText().toString());

                        if (uploadFailed) {
                            HoursController.getInstance().addHour((HoursController.AddHours) mContext, mHour);
                        } else {
                            HoursController.getInstance().editHour((HoursController.EditHours) mContext, mHour);
                        }
                        timeline.refresh(false);

                        animateAddView(0);

                    }


                    // Moves the host calendar to the start of the hour's day: the hour is set to 0
                    // and the smaller fields are cleared, so 14:37:22.500 becomes 00:00:00.000 on
                    // the same day.
                    Calendar cal = Calendar.getInstance(Locale.getDefault());
                    cal.setTime(mHour.date);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    mParentActivity.setCalendarOnly(cal);

                }
            });
        }else{
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    hideSoftKeyboard();

                    // show an error if more than 24h were added
                    if (mHour.timeElapsed > 60*60*24) {
                        // create alert
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.too_much_time))
                                .setPositiveButton(mContext.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .show();
                    } else {
                        // back to where it was before add/edit
                        animateAddView(0);

                        mHour.setDescription(descriptionText.getText().toString());
                        mHour.setStatus(3);

                        // The new hour is first written to the local pending list as a one-element
                        // batch, and only then handed to the controller.
                        ArrayList<Hour> allH = new ArrayList<>();
                        allH.add(mHour);
                        MySQLiteHelper.getInstance(mContext).addPendingHours(allH);
                        // Only non-empty descriptions are stored for later autocomplete
                        // suggestions.
                        if (!mHour.description.equalsIgnoreCase(""))
                            MySQLiteHelper.getInstance(getContext()).saveHoursDescription(allH);

                        // Records a creation event. amount is hours as a decimal, so 5400 s gives
                        // 1.5.
                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, "YOUR_MIXPANEL_TOKEN");

                        JSONObject props = new JSONObject();
                        try {
                            props.put("amount", mHour.timeElapsed / 3600.0);
                            props.put("source", "add hours page");
                            props.put("has description", !mHour.description.isEmpty());
                        } catch (JSONException e) {
                            // A failed put is only logged; the event is still tracked with
                            // whatever properties were already set.
                            e.printStackTrace();
                        }
                        mixpanel.track("Hours: create", props);


                        // mContext must implement HoursController.AddHours, or this cast throws
                        // ClassCastException.
                        HoursController.getInstance().addHour((HoursController.AddHours) mContext, mHour);

                        // The timeline is refreshed and then scrolled so the new entry's date is
                        // in view.
                        timeline.refresh(true);
                        timeline.scrollToDate(mHour.date);

                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        cal.setTime(mHour.date);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);

                        mParentActivity.setCalendarOnly(cal);
                    }
                }
            });
        }
        // Both hour-mode branches use a green save icon. The timer overload turns this same button
        // into an orange stop icon, so it is reset on every call.
        addButton.setText(R.string.icon_save);
        addButton.setBackgroundResource(R.drawable.button_circle_green);


        // Initial labels: the end is start plus elapsed, so 09:00 with 5400 s shows 10:30.
        startTimeText.setText(timeFormatter.format(mHour.date));
        startDateText.setText(dateFormatter.format(mHour.date));

        Calendar cal = Calendar.getInstance();
        cal.setTime(mHour.date);
        cal.add(Calendar.SECOND, (int) mHour.timeElapsed);
        endTimeText.setText(timeFormatter.format(cal.getTime()));

        hoursField.setFilters(new InputFilter[]{new HoursInputFilter()});
        minutesField.setFilters(new InputFilter[]{new MinutesInputFilter()});

        // need to update if user edits these values
        hoursField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When focus leaves with both fields filled, elapsed becomes hours×3600 +
                // minutes×60, dropping any seconds. For example, 02 and 15 give 8100 s, and a
                // 09:00 start then shows an 11:15 end. If either field is empty, mHour is left
                // unchanged.
                if (!hasFocus) {
                    if (!hoursField.getText().toString().isEmpty() &&
                            !minutesField.getText().toString().isEmpty()) {
                        mHour.setTimeElapsed(Integer.parseInt(hoursField.getText().toString()) * 3600 +
                                Integer.parseInt(minutesField.getText().toString()) * 60);

                        Calendar eCal = Calendar.getInstance();
                        eCal.setTime(mHour.date);
                        eCal.add(Calendar.SECOND, (int) mHour.timeElapsed);
                        endTimeText.setText(timeFormatter.format(eCal.getTime()));
                    }
                }
            }
        });

        // Same update as the hours field, so leaving either field commits both values together.
        minutesField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!hoursField.getText().toString().isEmpty() &&
                            !minutesField.getText().toString().isEmpty()) {
                        mHour.setTimeElapsed(Integer.parseInt(hoursField.getText().toString()) * 3600 +
                                Integer.parseInt(minutesField.getText().toString()) * 60);

                        Calendar eCal = Calendar.getInstance();
                        eCal.setTime(mHour.date);
                        eCal.add(Calendar.SECOND, (int) mHour.timeElapsed);
                        endTimeText.setText(timeFormatter.format(eCal.getTime()));
                    }
                }
            }
        });


        hoursField.setText(String.format("%02d", Math.round(mHour.timeElapsed / 60.0) / 60));
        minutesField.setText(String.format("%02d", Math.round(mHour.timeElapsed / 60.0) % 60));

        // Seconds are hidden in hour mode; the timer overload shows them again.
        findViewById(R.id.hour_separator2).setVisibility(View.GONE);
        findViewById(R.id.seconds_field).setVisibility(View.GONE);
        findViewById(R.id.seconds_header).setVisibility(View.GONE);

        // Restores the focusability that the timer overload removes from the seconds field.
        hoursField.setFocusable(true);
        hoursField.setFocusableInTouchMode(true);
        minutesField.setFocusable(true);
        minutesField.setFocusableInTouchMode(true);
        secondsField.setFocusable(true);
        secondsField.setFocusableInTouchMode(true);

        // Drops any click listeners left on the shared duration fields.
        hoursField.setOnClickListener(null);
        minutesField.setOnClickListener(null);
        secondsField.setOnClickListener(null);

        Customer customer = null;
        Project project = null;

        hoursField.getBackground().clearColorFilter();
        minutesField.getBackground().clearColorFilter();
        secondsField.getBackground().clearColorFilter();

        // The customer label is filled only when both the project and its customer are found for
        // the project id; otherwise it is blanked.
        if ((hour.projectId != null) && (!hour.projectId.isEmpty())) {
            project = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(hour.projectId);
            customer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(hour.projectId);
        }
        if (project != null && customer != null)
            customerText.setText(FormValidator.trimCustomerProject(customer, project));
        else
            customerText.setText("");

        descriptionText.setText(hour.description);
        descriptionText.setHint(R.string.description_placeholder);

        // Only an existing hour gets a delete button; a new one hides it.
        if (isEditMode) {

            Button deleteButton = (Button) findViewById(R.id.hour_delete);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    mHour.status = 3;

                    timeline.refresh(false);

                    try {
                        // hours with a numeric id are deleted through the controller, others are only pending locally
                        Long.parseLong(mHour.idi);

                        HoursController.getInstance().deleteHour((HoursController.DeleteHours) mContext, mHour, null);

                    } catch (NumberFormatException e) {
                        // Ids that don't parse as a long are removed from the pending table, and
                        // the timeline is refreshed again. This includes a null id, for which
                        // Long.parseLong also throws NumberFormatException.
                        MySQLiteHelper.getInstance(mContext).deletePendingHour(mHour);
                        timeline.refresh(true);
                    }

                    animateAddView(0);

                }
            });
            deleteButton.setVisibility(VISIBLE);
        }else{
            findViewById(R.id.hour_delete).setVisibility(View.GONE);
        }
    }

    /**
     * Timer mode shows the timer with hours, minutes and seconds, an alarm row, and a stop button
     * that uploads through the service. The delete button drops all timers only when service_bound
     * is true. timeline may be null.
     */
    public void setupAddView(Timer timer, HoursService service, final boolean service_bound, final CustomTimeline timeline, CustomCalendarView.ICustomCalendar parentActivity) {

        mContext = parentActivity.getContext();
        mParentActivity = parentActivity;

        mTimer = timer;
        mHour = null;  // ensure it is null

        mService = service;

        final TextView customerText = (TextView) findViewById(R.id.hour_customer);
        final EditText hoursField = (EditText) findViewById(R.id.hours_field);
        final EditText minutesField = (EditText) findViewById(R.id.minutes_field);
        final EditText secondsField = (EditText) findViewById(R.id.seconds_field);
        final AutoCompleteTextView descriptionText = (AutoCompleteTextView) findViewById(R.id.hour_description_text);
        final TextView startTimeText = (TextView) findViewById(R.id.hour_start_time);
        final TextView endTimeText = (TextView) findViewById(R.id.hour_end_time);
        final TextView startDateText = (TextView) findViewById(R.id.hour_start_date);
        final RelativeLayout alarmTimerContainer = (RelativeLayout) findViewById(R.id.alarm_timer_container);
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM ''yy", Locale.getDefault());


        // The invoiced controls and the end time are hour-only and are hidden here; the alarm row
        // is shown instead.
        findViewById(R.id.isinvoiced).setVisibility(GONE);
        findViewById(R.id.isinvoiced_checkbox).setVisibility(GONE);
        findViewById(R.id.hour_edit_separator).setVisibility(GONE);

        alarmTimerContainer.setVisibility(VISIBLE);

        ((RelativeLayout) findViewById(R.id.page_header)).setBackgroundColor(getResources().getColor(R.color.projects_blue));


        ((TextView) findViewById(R.id.add_edit_header)).setText(R.string.timer);
        endTimeText.setVisibility(GONE);

        // Each tap adds 900 s to the alarm. The hint toast appears only when no alarm existed
        // before the tap.
        alarmTimerContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mTimer.hasAlarm){
                    //show toast
                    Toast toast = Toast.makeText(mContext, R.string.alarm_timer_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 20, 80);
                    toast.show();
                }

                //add 15 mins
                mTimer.addAlarmTime(15*60L);

            }
        });

        // A long press cancels the alarm and returns true, which consumes the event so no click
        // follows.
        alarmTimerContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //show toast
                Toast toast = Toast.makeText(mContext, R.string.alarm_cancelled_msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 20, 80);
                toast.show();

                mTimer.resetAlarm();
                return true;
            }
        });

        // Unlike hour mode, losing focus writes the description straight into the timer, so it is
        // kept without pressing stop.
        descriptionText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_row,
                            MySQLiteHelper.getInstance(mContext).getHoursDescriptions(null));
                    adapter.setDropDownViewResource(R.layout.simple_spinner_row);
                    descriptionText.setThreshold(1);
                    descriptionText.setAdapter(adapter);

                    if (adapter.getCount() > 0
                            && !((EditText) view).getText().toString().isEmpty()) {
                        descriptionText.showDropDown();
                    }
                } else {
                    mTimer.description = descriptionText.getText().toString();
                }
            }
        });


        // Back only closes the panel, but closing calls saveTimers because mService is set.
        final Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                animateAddView(0);
            }
        });
        backButton.setText(R.string.icon_chevron_left);
        

        // Replaces the hour and minute of the timer's start on the same day, then re-reads the
        // duration fields from mTimer.timeElapsed. The new start isn't compared with the current
        // time here.
        startTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                                Calendar newCal = Calendar.getInstance();
                                newCal.setTime(mTimer.startTime);

                                newCal.set(Calendar.HOUR_OF_DAY, selectedHour);
                                newCal.set(Calendar.MINUTE, selectedMinute);

                                mTimer.setStartTime(newCal.getTime());
                                startTimeText.setText(timeFormatter.format(mTimer.startTime));
                                hoursField.setText(String.format("%02d", mTimer.timeElapsed / 3600));
                                minutesField.setText(String.format("%02d", ((mTimer.timeElapsed % 3600) / 60)));
                                secondsField.setText(String.format("%02d", (Math.round(mTimer.timeElapsed % 60))));
                            }
                        }, mTimer.startTime.getHours(), mTimer.startTime.getMinutes(), true);

                mTimePicker.setTitle("Select start time");
                mTimePicker.show();
            }
        });

        // Moves the timer's start to another day at the same time of day, then refreshes the
        // duration fields from the timer.
        startDateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                final Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(mTimer.startTime);

                DatePickerDialog mDatePicker;
                mDatePicker = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker, int selectedyear,
                                                  int selectedmonth, int selectedday) {

                                currentDate.set(Calendar.YEAR, selectedyear);
                                currentDate.set(Calendar.MONTH,selectedmonth);
                                currentDate.set(Calendar.DATE, selectedday);

                                mTimer.setStartTime(currentDate.getTime());

                                startDateText.setText(dateFormatter.format(mTimer.startTime));
                                hoursField.setText(String.format("%02d", mTimer.timeElapsed / 3600));
                                minutesField.setText(String.format("%02d", ((mTimer.timeElapsed % 3600) / 60)));
                                secondsField.setText(String.format("%02d", (Math.round(mTimer.timeElapsed % 60))));
                            }
                        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

                mDatePicker.setTitle("Select start date");
                mDatePicker.show();
            }
        });


        customerText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                android.app.FragmentManager fm = ((Activity) mContext).getFragmentManager();
                ContactsDialog dialogFragment = new ContactsDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("onlyCustomers", true);
                dialogFragment.setArguments(bundle);

                dialogFragment.show(fm, "Contacts Dialog");

            }
        });

        // Stop applies the same 24-hour limit as hour mode. It then copies the description into
        // the timer and asks the service to stop and upload it before closing. The scroll is
        // skipped when no timeline was given.
        final Button addButton = (Button) findViewById(R.id.hour_add_button);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                // show an error if more than 24h were added
                if (mTimer.timeElapsed > 60*60*24) {
                    // create alert
                    new AlertDialog.Builder(mContext)
                            .setMessage(mContext.getString(R.string.too_much_time))
                            .setPositiveButton(mContext.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .show();
                } else {

                    mTimer.description = descriptionText.getText().toString();
                    mService.stopAndUploadTimer(mContext);
                    animateAddView(0);

                    if (timeline != null) {
                        timeline.scrollToDate(mTimer.startTime);
                    }
                }
            }
        });
        // The shared save button becomes an orange stop button in timer mode.
        addButton.setText(R.string.icon_stop);
        addButton.setBackgroundResource(R.drawable.button_circle_orange);



        // Timers are removed only when the service is bound; the panel closes either way.
        final Button deleteButton = (Button) findViewById(R.id.hour_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();

                if (service_bound)
                    mService.removeAllTimers();

                animateAddView(0);
            }
        });
        deleteButton.setVisibility(VISIBLE);


        startTimeText.setText(timeFormatter.format(mTimer.startTime));
        startDateText.setText(dateFormatter.format(mTimer.startTime));

        // Example: 3725 s shows 01, 02 and 05.
        hoursField.setText(String.format("%02d", mTimer.timeElapsed / 3600));
        minutesField.setText(String.format("%02d", (mTimer.timeElapsed % 3600) / 60));
        secondsField.setText(String.format("%02d", (Math.round(mTimer.timeElapsed % 60))));

        findViewById(R.id.hour_separator2).setVisibility(View.VISIBLE);
        findViewById(R.id.seconds_field).setVisibility(View.VISIBLE);
        findViewById(R.id.seconds_header).setVisibility(View.VISIBLE);

        // Seconds are displayed but can't be focused, so only hours and minutes can be typed.
        secondsField.setFocusable(false);
        secondsField.setFocusableInTouchMode(false);

        hoursField.setFilters(new InputFilter[]{new HoursInputFilter()});
        minutesField.setFilters(new InputFilter[]{new MinutesInputFilter()});


        // update the timer when the user edits these values manually
        hoursField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The flag is set on focus so that refreshTimer leaves the typed digits alone
                // until focus leaves.
                if (hasFocus) {
                    isEditingTimer = true;
                } else {
                    isEditingTimer = false;

                    //validate empty
                    if (!hoursField.getText().toString().isEmpty() &&
                            !minutesField.getText().toString().isEmpty()) {

                        // update the timer
                        int totalElapsed = Integer.parseInt(hoursField.getText().toString()) * 3600 +
                                Integer.parseInt(minutesField.getText().toString()) * 60;

                        // The typed duration becomes a start time counted back from now. For
                        // example, 01 and 30 give 5400 s and a start 90 minutes before the current
                        // time; seconds are dropped.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(calendar.getTimeInMillis() - totalElapsed * 1000);

                        mTimer.setStartTime(calendar.getTime());
                        startTimeText.setText(timeFormatter.format(mTimer.startTime));
                        startDateText.setText(dateFormatter.format(mTimer.startTime));

                        // update items that may have been changed due to times
                        refreshTimer();
                    }
                }
            }
        });

        // Returning true consumes every editor action, so only Done has an effect. It hides the
        // keyboard, which clears focus and commits the field through the focus listener above.
        hoursField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }
                return true;
            }
        });

        // Same as the hours field, so leaving either one recomputes the start from both values.
        minutesField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    isEditingTimer = true;
                } else {
                    isEditingTimer = false;

                    //validate empty
                    if (!hoursField.getText().toString().isEmpty() &&
                            !minutesField.getText().toString().isEmpty()) {


                        // update the timer
                        int totalElapsed = Integer.parseInt(hoursField.getText().toString()) * 3600 +
                                Integer.parseInt(minutesField.getText().toString()) * 60;

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(calendar.getTimeInMillis() - totalElapsed * 1000);

                        mTimer.setStartTime(calendar.getTime());
                        startTimeText.setText(timeFormatter.format(mTimer.startTime));
                        startDateText.setText(dateFormatter.format(mTimer.startTime));

                        // update items that may have been changed due to times
                        refreshTimer();
                    }
                }
            }
        });
        minutesField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }
                return true;
            }
        });

        // Set customer and project
        Customer customer = null;
        Project project = null;

        // Timers mark "no project" with an empty id, as onContactProjectSelected shows, so an
        // empty id skips both lookups.
        if (!mTimer.projectId.isEmpty()) {
            project = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(mTimer.projectId);
            customer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(mTimer.projectId);
        }
        if (project != null && customer != null)
            customerText.setText(FormValidator.trimCustomerProject(customer, project));
        else
            customerText.setText("");

        descriptionText.setText(mTimer.description);
        descriptionText.setHint(R.string.timer_description_placeholder);
    }

    /**
     * Redraws the timer's duration and alarm from its current values; it does nothing in hour mode
     * because mTimer is null there. Hours and minutes are skipped while one of them is being
     * typed, but seconds are always updated.
     */
    public void refreshTimer() {

        if (mTimer != null) {
            final EditText hoursField   = (EditText) findViewById(R.id.hours_field);
            final EditText minutesField = (EditText) findViewById(R.id.minutes_field);
            final EditText secondsField = (EditText) findViewById(R.id.seconds_field);

            if (!isEditingTimer) {
                hoursField.setText(String.format("%02d", mTimer.timeElapsed / 3600));
                minutesField.setText(String.format("%02d", (mTimer.timeElapsed % 3600) / 60));
            }
            secondsField.setText(String.format("%02d", mTimer.timeElapsed % 60));


            if (mTimer.hasAlarm) {
                ((TextView) findViewById(R.id.bell_icon)).setTextColor(getResources().getColor(R.color.yellow));
                TextView alarmText = (TextView) findViewById(R.id.alarm_timer);
                alarmText.setTextColor(getResources().getColor(R.color.yellow));
                // The remaining alarm time is the alarm length minus the time run since the alarm
                // was set. A 900 s alarm set at 3000 s elapsed shows 00:10:00 once elapsed reaches
                // 3300.
                long alarmTimer = mTimer.alarmDurationInSeconds - (mTimer.timeElapsed - mTimer.alarmTimeElapsed);
                alarmText.setText((String.format("%02d", (alarmTimer / 3600)) + ":" +
                        String.format("%02d", (alarmTimer % 3600) / 60) + ":" +
                        String.format("%02d", (alarmTimer % 60))));
            } else {
                ((TextView) findViewById(R.id.bell_icon)).setTextColor(getResources().getColor(R.color.lightgrey));
                // Without an alarm, the row shows the set-alarm prompt in grey.
                TextView alarmText = (TextView) findViewById(R.id.alarm_timer);
                alarmText.setTextColor(getResources().getColor(R.color.lightgrey));
                alarmText.setText(R.string.set_alarm);
            }

        }
    }


    // action 0 closes the view, 1 opens it for adding
    public void animateAddView(final int action) {

        // Target Y is the root's top when opening and the root's height when closing, which parks
        // the view just below the visible area.
        float y;
        if (action != 0) {
            y = (float) getRootView().getTop();
        } else {
            // call this to hide the keyboard if exists
            hideSoftKeyboard();

            // save data from the service
            if (mService != null) {
                // Closing saves the timers whenever a service has been set, whatever the current
                // mode.
                mService.saveTimers();
            }
            y = (float) getRootView().getHeight();
        }



        if (action == 1) {
            // A view still at Y 0 is first moved below the screen, so it slides up instead of
            // appearing in place.
            if (getY() == 0){
                setY(getRootView().getHeight());
            }
            // The host's timer button is set with false when opening with action 1, and with true
            // for every other action.
            mParentActivity.setupTimerButton(false);
        }else{
            mParentActivity.setupTimerButton(true);
        }

        // Slide the view in or out
        ObjectAnimator animator = ObjectAnimator.ofFloat(CustomAddEditView.this, "Y", y);
        // 400 ms with deceleration, so the slide slows as it arrives.
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On close, the status bar returns to the primary dark colour as the slide starts.
                // On open, the view is made visible before it moves.
                if (action == 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((Activity)mContext).getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }else {
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (action == 0) {
                    // Hidden only once the closing slide ends. On open, the status bar takes the
                    // header's colour; this cast works because both setups set the header with
                    // setBackgroundColor, which gives a ColorDrawable.
                    setVisibility(GONE);
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ((Activity)mContext).getWindow().setStatusBarColor(((ColorDrawable) findViewById(R.id.page_header).getBackground()).getColor());
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Does nothing when no view has focus. Clearing focus fires the focused field's focus
     * listener, which is how typed durations and descriptions are committed before saving or
     * closing.
     */
    public void hideSoftKeyboard() {
        if (((Activity)mContext).getCurrentFocus() != null) {
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity)mContext).getCurrentFocus().getWindowToken(), 0);
            ((Activity)mContext).getCurrentFocus().clearFocus();
        }
    }

    /**
     * Applies a customer and project choice to whichever model is active. A null id clears that
     * part: null for an hour, an empty string for a timer. changed chooses the label form.
     */
    public void onContactProjectSelected(String customerId, String projectId, Boolean changed) {
        TextView customerText = (TextView) findViewById(R.id.hour_customer);

        Customer customer = null;
        Project project = null;

        if ((customerId != null) && (mHour != null)) {
            this.mHour.customerId = customerId;
            customer = MySQLiteHelper.getInstance(mContext).getCustomerForCustomerId(mHour.customerId);
        } else if ((customerId != null) && (mTimer != null)) {
            this.mTimer.customerId = customerId;
            customer = MySQLiteHelper.getInstance(mContext).getCustomerForCustomerId(mTimer.customerId);
        }else if ((customerId == null) && (mHour != null)) {
            this.mHour.customerId = null;
        }else if ((customerId == null) && (mTimer != null)) {
            // A timer marks "no customer" with an empty id, as a new Timer does.
            this.mTimer.customerId = "";
        }
        // The timer also caches display names, left blank when the lookup finds nothing.
        if (mTimer != null)
            this.mTimer.customerName = customer != null ? customer.name : "";

        if ((projectId != null) && (mHour != null) ) {
            this.mHour.projectId = projectId;
            project = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(mHour.projectId);
        } else if ((projectId != null) && (mTimer != null)){
            this.mTimer.projectId = projectId;
            project = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(mTimer.projectId);
        } else if ((projectId == null) && (mHour != null)) {
            this.mHour.projectId = null;
        } else if ((projectId == null) && (mTimer != null)){
            this.mTimer.projectId = "";
        }
        if (mTimer != null)
            this.mTimer.projectName = project != null ? project.name : "";


        // With both ids and changed false, the label shows the trimmed customer and project.
        // Otherwise a customer id alone shows just the customer name, and no customer clears the
        // label.
        if ((customerId != null) && (projectId != null) && !changed) {
            customerText.setText(FormValidator.trimCustomerProject(customer.name, project.name));
        } else if (customerId != null) {
            customerText.setText(customer.name);
        } else {
            customerText.setText(null);
        }
    }
}
