/*
 * Shows the selected day and that day's totals of tracked time and earned money, and lets the user
 * step between days or show and hide the calendar. Call init before anything else: it stores the
 * calendar view and parent interface that nextDay, previousDay and refresh use. It wires the day
 * buttons and the header's touch listener, then calls refresh. refresh reloads the selected
 * company from shared preferences and the date and project from the parent, then queries the
 * database to fill every text view. Day navigation changes the Calendar in place, syncs the
 * calendar view and passes the Calendar back to the parent.
 */
package com.belrodor.android.hours.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.ui.CustomFontTextView;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendarHeader extends RelativeLayout{

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Changed in place by nextDay and previousDay; refresh replaces it with whatever the parent
     * returns from getCalendar().
     */
    private Calendar mSelectedCal;
    private Company mSelectedCompany;
    private CustomCalendarView mCalendarView;
    private Project mProject;
    private Customer mCustomer;
    private List<Customer> customerList;
    /**
     * Gives the context, the current date, the project and the filters, and receives the date
     * after each day step.
     */
    private CustomCalendarView.ICustomCalendar mParentActivity;

    /**
     * Each constructor inflates the header layout into this view, with attach set to true, so
     * later findViewById calls find its children.
     */
    public CustomCalendarHeader(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.calendar_header_layout, this, true);
    }

    public CustomCalendarHeader(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.calendar_header_layout, this, true);

    }

    public CustomCalendarHeader(Context context){
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.calendar_header_layout, this, true);

    }

    public void init(Calendar selectedCal, final Project pProject, final CustomCalendarView calendarView, final CustomCalendarView.ICustomCalendar pParentActivity) {
        // The parent's context replaces the one given to the constructor, and the preferences and
        // database lookups use it.
        mContext = pParentActivity.getContext();
        mParentActivity = pParentActivity;
        SharedPreferences prefs = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);

        // The company id is stored under "selected_company", with an empty string as the default;
        // refresh repeats this lookup.
        mSelectedCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(prefs.getString("selected_company", ""));
        mCalendarView = calendarView;
        mProject = pProject;
        mSelectedCal = selectedCal;
        findViewById(R.id.button_previous_day).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previousDay();
            }
        });
        findViewById(R.id.button_next_day).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextDay();
            }
        });
        // The customer is only looked up when a project is given; otherwise mCustomer keeps its
        // earlier value.
        if (mProject != null){
            mCustomer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(mProject.id);
        }
        RelativeLayout calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        calendarHeader.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            // A tap toggles the calendar: when it is INVISIBLE it is shown and the caret points
            // up, and in any other state it is hidden and the caret points down.
            @Override
            public void onClick() {
                // 1 shows the calendar, 0 hides it
                if (calendarView.getVisibility() == View.INVISIBLE){
                    ((CustomFontTextView) findViewById(R.id.calendar_header_caret)).setText(R.string.icon_caret_up);
                    mCalendarView.animateCalendar(1);
                }
                else {
                    ((CustomFontTextView) findViewById(R.id.calendar_header_caret)).setText(R.string.icon_caret_down);
                    mCalendarView.animateCalendar(0);
                }
            }

            // Swipes animate the calendar directly and update the caret icon to match.
            @Override
            public void onSwipeUp(){
                ((CustomFontTextView) findViewById(R.id.calendar_header_caret)).setText(R.string.icon_caret_down);
                calendarView.animateCalendar(0);
            }

            @Override
            public void onSwipeDown() {
                ((CustomFontTextView) findViewById(R.id.calendar_header_caret)).setText(R.string.icon_caret_up);
                calendarView.animateCalendar(1);
            }
        });



        // Fills the date and total text views once the listeners are in place.
        refresh();
    }

    public void nextDay(){
        // Calendar.add carries over month and year boundaries, so 31 January plus one day gives 1
        // February. The header text is not redrawn here; it changes only on the next refresh.
        mSelectedCal.add(Calendar.DAY_OF_MONTH, 1);
        mCalendarView.syncWithSelectedDate();
        mParentActivity.setCalendar(mSelectedCal);
    }

    public void previousDay(){
        mSelectedCal.add(Calendar.DAY_OF_MONTH, -1);
        mCalendarView.syncWithSelectedDate();
        mParentActivity.setCalendar(mSelectedCal);
    }

    /**
     * Must run after init, because it reads mParentActivity and mContext.
     */
    public void refresh(){
        SharedPreferences prefs = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        mSelectedCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(prefs.getString("selected_company", ""));
        mSelectedCal = mParentActivity.getCalendar();
        mProject = mParentActivity.getProject();
        if (mProject != null){
            mCustomer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(mProject.id);
        }
        //FillTextViews
        ((TextView) findViewById(R.id.calendar_header_day)).setText("" + String.format("%02d", mSelectedCal.get(Calendar.DAY_OF_MONTH)));
        ((TextView) findViewById(R.id.calendar_header_weekday)).setText(String.format("%.3s", ("" + mSelectedCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())).toLowerCase()));
        ((TextView) findViewById(R.id.calendar_header_month)).setText(String.format("%.3s", ("" + mSelectedCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())).toLowerCase()));

        //fill total textViews
        TextView totalHoursText = (TextView) findViewById(R.id.total_hours);
        TextView totalMoneyText = (TextView) findViewById(R.id.total_money);
        TextView totalUnassignedHoursText = (TextView) findViewById(R.id.header_unassigned_hours);
        // Totals are kept in seconds and turned into hours and minutes only for display.
        long totalSeconds = 0;
        Double totalAmount = 0.0;
        if (mProject != null) {
            totalUnassignedHoursText.setVisibility(View.GONE);
            // Pending and recorded hours for the selected date and project are merged into one
            // list before their elapsed times are summed.
            ArrayList<Hour> pendingHours = MySQLiteHelper.getInstance(mContext).getPendingHours(mSelectedCal.getTime(), mProject.id, mParentActivity.appFilters());
            pendingHours.addAll(MySQLiteHelper.getInstance(mContext).getHours(mSelectedCal.getTime(), mProject.id, mParentActivity.appFilters()));
            for (Hour hour : pendingHours) {
                totalSeconds += hour.getTimeElapsed();
            }

            totalHoursText.setText((totalSeconds / 3600) + ":" + String.format("%02d", Math.round((totalSeconds % 3600) / 60.0)));

            // Money is counted only when the project's customer id differs from the company id.
            // The rate falls back from the project, to the customer, to the company. With 5400
            // seconds and a project rate of 40, the amount is 1.5 × 40 = 60.0. If no rate applies,
            // the amount stays 0.
            if (!mProject.customerId.equalsIgnoreCase(mSelectedCompany.id)) {
                if (mProject.hourlyRate >= 0) {
                    totalAmount = (totalSeconds / 3600.0) * mProject.hourlyRate;
                } else if (mCustomer.hourlyRate >= 0) {
                    totalAmount = (totalSeconds / 3600.0) * mCustomer.hourlyRate;
                } else if (mSelectedCompany.hourlyRate != null){
                    totalAmount = (totalSeconds / 3600.0) * mSelectedCompany.hourlyRate;
                }
            }
        } else {
            // With no project, the header sums every project of every customer of the selected
            // company, and the unassigned line is shown.
            totalUnassignedHoursText.setVisibility(View.VISIBLE);
            customerList = MySQLiteHelper.getInstance(mContext).getCustomersForCompanyId(mSelectedCompany.id, true, null, false);
            for (Customer customer : customerList) {
                customer.projects = MySQLiteHelper.getInstance(mContext).getProjectsForCustomer(customer);
            }
            // When the status filter is "fl_hours_unassigned", this sum is skipped, so the time
            // and money totals stay 0.
            if (!mParentActivity.appFilters().hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
                for (Customer customer : customerList) {
                    for (Project project : customer.projects) {
                        long totalHoursForProject = MySQLiteHelper.getInstance(mContext).getTotalHoursForProject(mSelectedCal.getTime(), project.id, mParentActivity.appFilters());
                        totalSeconds += totalHoursForProject;
                        // A customer whose id equals its company id adds time but no money.
                        // Amounts use the same fallback order as the single-project case and are
                        // added across projects.
                        if (!customer.id.equalsIgnoreCase(customer.companyId)) {
                            if (project.id != null) {
                                if (project.hourlyRate >= 0) {
                                    totalAmount += (totalHoursForProject / 3600.0) * project.hourlyRate;
                                } else if (customer.hourlyRate >= 0) {
                                    totalAmount += (totalHoursForProject / 3600.0) * customer.hourlyRate;
                                } else if (mSelectedCompany.hourlyRate != null){
                                    totalAmount += (totalHoursForProject / 3600.0) * mSelectedCompany.hourlyRate;
                                }
                            }
                        }
                    }
                }
            }
        }


        // The unassigned total ignores the parent's filters and the project. It is computed on
        // every refresh, with only the status set on a new AppFilters.
        AppFilters unassignedFilter = new AppFilters();
        unassignedFilter.hoursFilters.status = "fl_hours_unassigned";
        long totalHoursforProject = MySQLiteHelper.getInstance(mContext).getTotalHoursForProject(mSelectedCal.getTime(), null, unassignedFilter);
        // Seconds are rounded to the nearest minute, then split into hours and minutes. For 5430
        // seconds, 90.5 rounds to 91, which shows as 1:31.
        totalUnassignedHoursText.setText(getResources().getString(R.string.calendar_provider_unassigned_header) + " " + Math.round(totalHoursforProject / 60.0) / 60 + ":" + String.format("%02d", Math.round(totalHoursforProject / 60.0) % 60));

        // Same rounding as the unassigned line, so 3570 seconds (59.5 minutes) shows as 1:00.
        totalHoursText.setText((Math.round(totalSeconds / 60.0) / 60) +":"+String.format("%02d", Math.round(totalSeconds / 60.0) % 60));
        // The amount has two decimals, formatted in the default locale and prefixed with the
        // currency string, so 60.0 becomes "60.00" after the symbol.
        totalMoneyText.setText(mContext.getString(R.string.currency)+String.format("%.2f", totalAmount));
    }
}
