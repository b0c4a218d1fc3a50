/*
 * Provides a filter bar for the hours import that is shown as a custom view. init must run before
 * any other method: it builds the three lists, finds the views and sets the listeners, and
 * showFilters, reloadFilters and the setters all use those fields. Every spinner pairs its
 * positions with a parallel list of ids, and an empty id stands for "all". The AppFilters object
 * is changed in place and passed back through setFilters. reloadFilters swaps in another object
 * and only redisplays it.
 */
package com.belrodor.android.invoices.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.GenericSpinnerStatus;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Filters of the hours import: project of the customer, user, date range and the grouping of the
 * lines. Every change is written into appFilters.invoicesFilters.importFilters and handed to the
 * parent, which reloads the hours.
 */
public class InvoicesImportFiltersView extends RelativeLayout {

    /**
     * setFilters receives the whole AppFilters object after each change. getContext supplies the
     * context used for the database, the adapters and the date dialog.
     */
    public interface ICustomImportInvoicesFilters {
        void setFilters(AppFilters appFilters);
        Context getContext();
    }

    private Context mContext;
    private ICustomImportInvoicesFilters mParentActivity;
    private AppFilters mAppFilters;

    private ArrayList<Project> mProjectsList;
    private ArrayList<User> mUsersList;
    private ArrayList<GenericSpinnerStatus> mGroupingList;

    private Spinner projectSpinner;
    private Spinner usersSpinner;
    private Spinner groupingSpinner;
    private TextView startDateText;
    private TextView endDateText;

    /**
     * Shows the day without padding, the short month name in the default locale, and a four-digit
     * year.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");

    /**
     * Each constructor only inflates the layout into this view. All fields except mContext stay
     * null until init is called.
     */
    public InvoicesImportFiltersView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.invoices_import_filter_layout, this, true);
    }

    public InvoicesImportFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.invoices_import_filter_layout, this, true);
    }

    public InvoicesImportFiltersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.invoices_import_filter_layout, this, true);
    }

    /**
     * Fills the lists from the local database, shows appFilters and hands them to the parent once,
     * so the hours of the range are loaded.
     */
    public void init(View remainingViewsToMove, ICustomImportInvoicesFilters parentActivity, String customerId, AppFilters appFilters) {
        mParentActivity = parentActivity;
        // Replaced with the parent's context, which the adapters and the DatePickerDialog use from
        // here on.
        mContext = mParentActivity.getContext();
        mAppFilters = appFilters;
        MySQLiteHelper db = MySQLiteHelper.getInstance(mContext);

        // "All" entries first: their empty id means no filter
        mProjectsList = new ArrayList<>();
        Project allProjects = new Project();
        allProjects.id = "";
        allProjects.name = getResources().getString(R.string.fl_import_all_projects);
        mProjectsList.add(allProjects);
        // When no customer matches, the list holds only the "all projects" entry, so only that
        // choice can be made.
        Customer customer = db.getCustomerForCustomerId(customerId);
        if (customer != null) {
            mProjectsList.addAll(db.getProjectsForCustomer(customer));
        }

        // The "all" user is inserted at index 0, so spinner positions line up with list indices
        // and the first row means no user filter.
        mUsersList = db.getUsersForCompanyId(mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
        User allUsers = new User();
        allUsers.id = "";
        allUsers.display_name = getResources().getString(R.string.fl_costs_all);
        mUsersList.add(0, allUsers);

        mGroupingList = new ArrayList<>();
        // These two arrays are parallel: groupings[i] is stored in the filter and groupingNames[i]
        // is shown. The empty id is labelled as grouping by hour.
        String[] groupings = {"", "fl_import_grouping_all", "fl_import_grouping_project"};
        int[] groupingNames = {R.string.fl_import_grouping_hour, R.string.fl_import_grouping_all, R.string.fl_import_grouping_project};
        for (int i = 0; i < groupings.length; i++) {
            GenericSpinnerStatus grouping = new GenericSpinnerStatus();
            grouping.statusId = groupings[i];
            grouping.statusName = getResources().getString(groupingNames[i]);
            mGroupingList.add(grouping);
        }

        projectSpinner = findViewById(R.id.import_project_spinner);
        usersSpinner = findViewById(R.id.import_user_spinner);
        groupingSpinner = findViewById(R.id.import_grouping_spinner);
        startDateText = findViewById(R.id.import_start_date);
        endDateText = findViewById(R.id.import_end_date);

        // ArrayAdapter shows the toString text of each item in its row.
        projectSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mProjectsList));
        usersSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mUsersList));
        groupingSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mGroupingList));
        // The stored selections are shown before the listeners exist. The spinners still report a
        // selection later, which the equality checks below absorb.
        showFilters();

        // A selection equal to the filter (such as the spinners' first call) changes nothing
        projectSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            void select(int i) {
                // If the stored projectId is not in the list, showFilters leaves position 0
                // selected. The first callback then finds "" different, writes "" and notifies the
                // parent.
                if (!mProjectsList.get(i).id.equals(mAppFilters.invoicesFilters.importFilters.projectId)) {
                    mAppFilters.invoicesFilters.importFilters.projectId = mProjectsList.get(i).id;
                    mParentActivity.setFilters(mAppFilters);
                }
            }
        });
        usersSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            void select(int i) {
                if (!mUsersList.get(i).id.equals(mAppFilters.invoicesFilters.importFilters.userId)) {
                    mAppFilters.invoicesFilters.importFilters.userId = mUsersList.get(i).id;
                    mParentActivity.setFilters(mAppFilters);
                }
            }
        });
        groupingSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            void select(int i) {
                if (!mGroupingList.get(i).statusId.equals(mAppFilters.invoicesFilters.importFilters.grouping)) {
                    mAppFilters.invoicesFilters.importFilters.grouping = mGroupingList.get(i).statusId;
                    mParentActivity.setFilters(mAppFilters);
                }
            }
        });

        startDateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        endDateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });

        // Called once unconditionally, because the spinner callbacks stay silent when their
        // selection already equals the filter, and the parent still needs to load the hours.
        mParentActivity.setFilters(mAppFilters);
    }

    /**
     * The picked day changes the filter's own Date object, from the start of the day, or up to its
     * end for the end date.
     */
    private void pickDate(final boolean start) {
        // This is the Date object held inside the filters, so changing it with setTime updates the
        // filter without reassigning it. A null date would fail in cal.setTime.
        final Date date = start ? mAppFilters.invoicesFilters.importFilters.startDate : mAppFilters.invoicesFilters.importFilters.endDate;
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            // The month is zero-based in both DatePicker and Calendar, so it is passed through
            // unchanged.
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (start) {
                    cal.set(year, month, day, 0, 0, 0);
                } else {
                    // Ending at 23:59:59 keeps the whole picked day inside the range.
                    cal.set(year, month, day, 23, 59, 59);
                }
                date.setTime(cal.getTimeInMillis());
                // The new date is displayed before the parent is notified.
                showFilters();
                mParentActivity.setFilters(mAppFilters);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The parent is not notified. The selections that showFilters makes equal the filter, so the
     * listeners' checks keep them silent when the id is found.
     */
    public void reloadFilters(AppFilters appFilters) {
        mAppFilters = appFilters;
        showFilters();
    }

    private void showFilters() {
        // When an id matches no row, the spinner keeps its current selection.
        for (int i = 0; i < mProjectsList.size(); i++) {
            if (mProjectsList.get(i).id.equals(mAppFilters.invoicesFilters.importFilters.projectId)) projectSpinner.setSelection(i);
        }
        for (int i = 0; i < mUsersList.size(); i++) {
            if (mUsersList.get(i).id.equals(mAppFilters.invoicesFilters.importFilters.userId)) usersSpinner.setSelection(i);
        }
        for (int i = 0; i < mGroupingList.size(); i++) {
            if (mGroupingList.get(i).statusId.equals(mAppFilters.invoicesFilters.importFilters.grouping)) groupingSpinner.setSelection(i);
        }
        startDateText.setText(formatter.format(mAppFilters.invoicesFilters.importFilters.startDate));
        endDateText.setText(formatter.format(mAppFilters.invoicesFilters.importFilters.endDate));
    }

    /**
     * The Boolean is unboxed, so passing null throws a NullPointerException. A disabled spinner is
     * dimmed to 45% opacity.
     */
    public void setUsersPermissions(Boolean hasUserPermissions) {
        usersSpinner.setEnabled(hasUserPermissions);
        usersSpinner.setAlpha(hasUserPermissions ? 1 : .45f);
    }

    public void setProjectEditable(boolean editable) {
        projectSpinner.setEnabled(editable);
        projectSpinner.setAlpha(editable ? 1 : .45f);
    }

    /**
     * GONE also removes the layout's space, whereas INVISIBLE would keep it.
     */
    public void showGrouping(boolean show) {
        findViewById(R.id.import_grouping_layout).setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Reduces the listener to one position callback. "Nothing selected" is ignored, and the row id
     * is not used.
     */
    private abstract static class SpinnerListener implements AdapterView.OnItemSelectedListener {
        abstract void select(int position);

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            select(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
