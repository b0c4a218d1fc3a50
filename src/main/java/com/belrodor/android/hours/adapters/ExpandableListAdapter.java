/*
 * Supplies the rows for the home screen's expandable list. Each group is a customer of the company
 * whose id is stored in shared preferences, and each child is one of that customer's projects,
 * followed by one extra "new project" row. The constructor and refresh() load customers and their
 * projects from the database helper, and the view methods compute time and money totals for the
 * date in the host's calendar. Child rows have a play/stop button that drives the bound
 * HoursService, and expanded group rows offer edit and invoice-import actions. getFilter() narrows
 * customerList by a search term, while customerListNotFiltered keeps the full set to search from;
 * the context passed in is cast both to CustomCalendarView.ICustomCalendar and to Activity.
 */
package com.belrodor.android.hours.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.CustomerEditActivity;
import com.belrodor.android.common.activities.NewProjectActivity;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.activities.HoursActivity;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.hours.ui.CustomCalendarView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    /**
     * Index of the most recently expanded group, -1 until one is expanded; onGroupExpanded uses it
     * to keep only one group open.
     */
    private int lastExpandedPosition;
    /**
     * Calendar taken from the host context; its getTime() is the date passed to every total-hours
     * query, and it is re-read only by refresh().
     */
    private Calendar mCal;

    /**
     * List the adapter currently draws from; publishResults replaces it with filter results, and
     * all group and child lookups index into it.
     */
    private List<Customer> customerList;
    /**
     * Full list that every filter pass starts from, so a shorter search term can bring back
     * customers an earlier term removed.
     */
    private List<Customer> customerListNotFiltered;

    /**
     * Timer service used by the play buttons; its calls are made only while mBound is true, and
     * setService replaces both fields together.
     */
    private HoursService mService;
    private boolean mBound;
    /**
     * Company chosen in preferences; its id selects the customers, and its hourlyRate is the last
     * fallback when neither project nor customer has a rate.
     */
    private Company mSelectedCompany;
    private HoursHomeActivity mParentActivity;
    private ExpandableListView listView;

    public ExpandableListAdapter(Context context, ExpandableListView listView, HoursService service, HoursHomeActivity activity, boolean mBound) {
        this.context = context;
        this.lastExpandedPosition = -1;
        this.listView = listView;
        this.mService = service;
        this.mBound = mBound;
        this.mParentActivity = activity;

        // The context must implement ICustomCalendar, otherwise this cast throws
        // ClassCastException; the same cast is repeated in the touch listener and in refresh().
        mCal = ((CustomCalendarView.ICustomCalendar) context).getCalendar();

        SharedPreferences sp = context.getSharedPreferences("gekko", 0);
        // The selected company id comes from shared preferences, with an empty string as the
        // default when none is stored.
        mSelectedCompany =  MySQLiteHelper.getInstance(context).getCompanyforId(sp.getString("selected_company",""));

        customerList = MySQLiteHelper.getInstance(context).getCustomersForCompanyId(mSelectedCompany.id,true,null,false);
        customerListNotFiltered = customerList;

        // Projects are attached to every customer up front, so child counts, totals and
        // project-name searches need no further queries.
        for(Customer customer: customerListNotFiltered){
            customer.projects = MySQLiteHelper.getInstance(context).getProjectsForCustomer(customer);
        }

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The last child position equals projects.size(), which is the extra row: with 3
                // projects getChildrenCount returns 4, so child 3 opens NewProjectActivity for
                // this customer and children 0 to 2 open HoursActivity.
                if(childPosition == getChildrenCount(groupPosition)-1) {
                    Customer customer = (Customer) getGroup(groupPosition);
                    Intent addProjectIntent = new Intent(context, NewProjectActivity.class);
                    addProjectIntent.putExtra("customerId", customer.id);
                    context.startActivity(addProjectIntent);
                    ((Activity) context).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                }else{
                    Project project = (Project) getChild(groupPosition,childPosition);
                    Intent intent = new Intent(context, HoursActivity.class);
                    intent.putExtra("project", project);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        // Any touch on the list hides the calendar; returning false leaves the event unconsumed,
        // so scrolling and clicks still reach the list.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((CustomCalendarView.ICustomCalendar)context).hideCalendar();
                return false;
            }
        });
    }

    @Override
    public int getGroupCount() {
        return this.customerList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.customerList.get(groupPosition).projects.size() + 1;//+1 for the new project row
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.customerList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only valid for positions below projects.size(); the trailing new-project row has no
        // Project, which is why the click listener and getChildView test for the last position
        // before calling this.
        return this.customerList.get(groupPosition).projects.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, and hasStableIds returns false, so the list does not rely on
        // them staying the same after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call, whatever convertView holds, so every
        // visibility and listener below is set on a fresh view.
        final Customer customer = (Customer) getGroup(groupPosition);
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.projects_group_item, parent,false);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.group_text);
        nameTextView.setText(customer.name);

        TextView hoursTextView = (TextView) convertView.findViewById(R.id.group_totalhours);
        TextView moneyTextView = (TextView) convertView.findViewById(R.id.group_totalmoney);
        TextView indicatorTextView = (TextView) convertView.findViewById(R.id.group_indicator);
        TextView editTextView = (TextView) convertView.findViewById(R.id.icon_edit_text);
        LinearLayout invoiceIcon = (LinearLayout)convertView.findViewById(R.id.icon_invoice);

        TextView userTextView = (TextView) convertView.findViewById(R.id.group_text_subtitle);

        // A customer whose id equals its companyId is treated as the company's own entry: its
        // subtitle is shown, its money total is forced to zero and its edit and invoice actions
        // are hidden.
        if(customer.id.equalsIgnoreCase(customer.companyId)){
            userTextView.setVisibility(TextView.VISIBLE);
        }else{
            userTextView.setVisibility(TextView.INVISIBLE);

        }

        // An expanded header hides the totals and shows the actions, while a collapsed header
        // shows this customer's totals instead.
        if (isExpanded) {

            hoursTextView.setVisibility(TextView.INVISIBLE);
            moneyTextView.setVisibility(TextView.INVISIBLE);
            if(customer.id.equalsIgnoreCase(customer.companyId)){
                indicatorTextView.setText("");
                indicatorTextView.setEnabled(false);
                invoiceIcon.setVisibility(View.GONE);
                editTextView.setVisibility(View.GONE);
            }else{
                invoiceIcon.setVisibility(View.VISIBLE);
                editTextView.setVisibility(View.VISIBLE);

                indicatorTextView.setEnabled(true);
                // The indicator text doubles as the edit button, opening CustomerEditActivity with
                // this customer's id.
                indicatorTextView.setText(R.string.icon_edit);
                indicatorTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CustomerEditActivity.class);
                        intent.putExtra("customer_id", customer.id);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                });

                invoiceIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The tracked event records in "appstore" whether the invoices package
                            // has no launch intent on this device.
                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context,"YOUR_MIXPANEL_TOKEN");
                            JSONObject mixpanelProps = new JSONObject();
                            mixpanelProps.put("name","hours");
                            mixpanelProps.put("source","hours home list");
                            mixpanelProps.put("appstore",mParentActivity.getPackageManager().getLaunchIntentForPackage("com.belrodor.invoices") == null);
                            mixpanel.track("Invoices: import",mixpanelProps);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        // The spinner shows while a Handler on the current thread waits 3000 ms;
                        // the import checks and the launch all run inside the delayed Runnable.
                        mParentActivity.showLoadingSpinner(true);
                        //Show the spinner for 3 seconds before starting the import
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mParentActivity.showLoadingSpinner(false);
                                //check if app installed
                                Intent intent = new Intent();
                                intent.setAction("com.belrodor.android.invoices.action.GEKKO_IMPORT");
                                // The import extra is the customer id and the selected company id
                                // joined by "##".
                                intent.putExtra("hours_import_data", customer.id +"##"+ mParentActivity.getSharedPreferences("gekko", 0).getString("selected_company", ""));

                                PackageManager packageManager = mParentActivity.getPackageManager();
                                // callable is true when any activity answers the import action,
                                // and installed is true when package info for the invoices package
                                // exists; these give three outcomes below.
                                boolean callable = packageManager.queryIntentActivities(intent, 0).size() > 0;
                                boolean installed = true;
                                try {
                                    packageManager.getPackageInfo("com.belrodor.invoices", 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    installed = false;
                                }

                                // If an activity handles the action, the import starts. If the
                                // package is present but nothing handles the action, a dialog
                                // offers its store page. If it is absent, the store page opens
                                // directly.
                                if (callable) {
                                    mParentActivity.startActivity(intent);
                                } else if(installed) {

                                    AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(mParentActivity);
                                    updateDialogBuilder.setMessage(R.string.hours_import_error_update_invoices_app)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                                                        launchIntent.setData(Uri.parse("market://details?id=com.belrodor.invoices"));
                                                        // With no app able to open the store link, the
                                                        // exception is caught and the tap does nothing.
                                                        try {
                                                            mParentActivity.startActivity(launchIntent);
                                                        } catch (ActivityNotFoundException e) {
                                                            // No installed app handles the store link
                                                        }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        AlertDialog dialog = updateDialogBuilder.create();
                                        dialog.show();

                                }else{
                                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                                    launchIntent.setData(Uri.parse("market://details?id=com.belrodor.invoices"));
                                    try {
                                        mParentActivity.startActivity(launchIntent);
                                    } catch (ActivityNotFoundException e) {
                                        // No installed app handles the store link
                                    }
                                }
                            }
                        }, 3000);
                    }
                });
            }
        } else {
            // Totals are summed over all of this customer's projects for the calendar's date.
            long totalHours = 0;
            double totalMoney = 0.0f;

            indicatorTextView.setText("");
            for(Project project : customer.projects){

                // The value is treated as seconds and shown as hours:minutes, rounded to the
                // nearest minute. For example, 5430 s is shown as "1:31", because 90.5 min rounds
                // to 91.
                long timeForProject = MySQLiteHelper.getInstance(context).getTotalHoursForProject(mCal.getTime(),project.id, mParentActivity.appFilters());
                totalHours += timeForProject;

                // A rate below zero counts as unset, so the rate comes from the project, then the
                // customer, then the company if its rate is non-null. Example: 7200 s with project
                // rate -1 and customer rate 50 adds 2 × 50 = 100.00.
                if(project.hourlyRate >= 0.0f){
                    totalMoney += timeForProject/3600.00 * project.hourlyRate;
                }else if(customer.hourlyRate >=0.0f){
                    totalMoney += timeForProject/3600.00 * customer.hourlyRate;
                } else if(mSelectedCompany.hourlyRate != null){
                    totalMoney += timeForProject/3600.00 * mSelectedCompany.hourlyRate;
                }
            }

            // When the summed time is zero, both totals stay hidden and no money is shown,
            // whatever the rates.
            if(totalHours > 0) {
                // Seconds are rounded to whole minutes once, then split into hours and zero-padded
                // minutes. Example: 3570 s is 59.5 min, which rounds to 60, giving "1:00 | ".
                hoursTextView.setText(Math.round(totalHours / 60.00) / 60 + ":" + String.format("%02d", Math.round(totalHours / 60.00) % 60) + " | ");
                if(customer.id.equalsIgnoreCase(customer.companyId)){
                    moneyTextView.setText(context.getString(R.string.currency) + String.format("%.2f", 0f));
                }else{
                    moneyTextView.setText(context.getString(R.string.currency) + String.format("%.2f", totalMoney));
                }
                hoursTextView.setVisibility(TextView.VISIBLE);
                moneyTextView.setVisibility(TextView.VISIBLE);
            }else{
                hoursTextView.setVisibility(TextView.INVISIBLE);
                moneyTextView.setVisibility(TextView.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The trailing row only inflates the new-project layout; it has no Project, so nothing
        // else is looked up for it.
        if(isLastChild){
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate( R.layout.projects_new_project, parent,false);
        }else {
            final Project project = (Project) getChild(groupPosition, childPosition);
            final Customer customer = (Customer) getGroup(groupPosition);

            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh child view is inflated on every call, so its favourite marker, badge, totals
            // and button state are set from scratch each time.
            convertView = infalInflater.inflate(R.layout.projects_child_item, parent,false);

            TextView name = (TextView) convertView.findViewById(R.id.child_text);
            TextView favTextView = (TextView) convertView.findViewById(R.id.child_fav);
            if (project.isFavourite) {
                favTextView.setVisibility(View.VISIBLE);
            }
            name.setText(project.name);

            TextView pendingBadge = (TextView) convertView.findViewById(R.id.pending_badge_child);
            // The badge shows how many pending hour entries the database reports for this project,
            // and is hidden when there are none.
            int numberPending = MySQLiteHelper.getInstance(context).getNumberPendingHours(project);
            if (numberPending > 0) {
                pendingBadge.setVisibility(TextView.VISIBLE);
                pendingBadge.setText(String.valueOf(numberPending));
            } else {
                pendingBadge.setVisibility(TextView.INVISIBLE);
            }

            long timeElapsed = MySQLiteHelper.getInstance(context).getTotalHoursForProject(mCal.getTime(), project.id, mParentActivity.appFilters());

            TextView totalHoursText = ((TextView) convertView.findViewById(R.id.child_totalhours));
            TextView totalMoneyText = ((TextView) convertView.findViewById(R.id.child_totalmoney));
            if (timeElapsed > 0) {

                // Rows in the group at position 1 get an extra leading " | " before the time;
                // other groups use the same format without it.
                if(groupPosition==1){
                    totalHoursText.setText(" | " + Math.round(timeElapsed / 60.00) / 60 + ":" + String.format("%02d", Math.round(timeElapsed / 60.00) % 60) + " | ");
                }else{
                    totalHoursText.setText(Math.round(timeElapsed / 60.00) / 60 + ":" + String.format("%02d", Math.round(timeElapsed / 60.00) % 60) + " | ");
                }


                // The order matches the group header: the company's own entry shows zero money,
                // then the project, customer and company rates are tried in turn. If none applies,
                // the money text keeps its inflated content.
                if(customer.id.equalsIgnoreCase(customer.companyId)) {
                    totalMoneyText.setText(context.getString(R.string.currency) + String.format("%.2f", 0f));
                }else if(project.hourlyRate >=0.0f){
                    totalMoneyText.setText(context.getString(R.string.currency) + String.format("%.2f", timeElapsed/3600.00 * project.hourlyRate));
                }else if(customer.hourlyRate >=0.0f){
                    totalMoneyText.setText(context.getString(R.string.currency) + String.format("%.2f", timeElapsed/3600.00 * customer.hourlyRate));
                }else if(mSelectedCompany.hourlyRate != null){
                    totalMoneyText.setText(context.getString(R.string.currency) + String.format("%.2f", timeElapsed/3600.00 * mSelectedCompany.hourlyRate));
                }
                totalHoursText.setVisibility(TextView.VISIBLE);
                totalMoneyText.setVisibility(TextView.VISIBLE);
            }else{
                totalHoursText.setVisibility(TextView.INVISIBLE);
                totalMoneyText.setVisibility(TextView.INVISIBLE);
            }

            ImageView playButton = (ImageView) convertView.findViewById(R.id.project_play_button);

            // The play button is styled and wired only while the service is bound; otherwise it
            // keeps its inflated look and has no click listener.
            if (mBound) {
                ArrayList<Timer> timers =mService.getTimers();
                if (timers.isEmpty()) {
                    playButton.setBackgroundResource(R.drawable.button_circle_green);
                    playButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_timer_start, null));
                } else {
                    // Only the first timer in the service's list is compared; a stop icon on an
                    // orange circle marks the row whose project it is running.
                    Timer currentTimer = timers.get(0);
                    if (currentTimer.projectId.equalsIgnoreCase(project.id)) {
                        playButton.setBackgroundResource(R.drawable.button_circle_orange);
                        playButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_stop, null));
                    } else {
                        playButton.setBackgroundResource(R.drawable.button_circle_green);
                        playButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_timer_start, null));
                    }
                }
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The timers are read again at click time, because they may have changed
                        // since the row was drawn.
                        ArrayList<Timer> timers =mService.getTimers();
                        if (!timers.isEmpty()) {

                            Timer currentTimer = timers.get(0);
                            if (currentTimer.projectId.equalsIgnoreCase(project.id)) {

                                // Tapping the running project stops that timer and uploads it,
                                // without starting a new one.
                                mService.stopAndUploadTimer(context);

                            } else {
                                // Tapping another project stops the current timer, then starts
                                // this project's timer 50 ms later through a Handler on the same
                                // thread.
                                mService.stopAndUploadTimer(context);

                                //Wait 50 milliseconds before starting the new timer
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            Timer timer = new Timer();
                                            timer.customerId = customer.id;
                                            timer.projectId = project.id;
                                            timer.customerName = customer.name;
                                            timer.projectName = project.name;
                                            // createdBy is the user id stored in shared
                                            // preferences, or an empty string if none is stored.
                                            timer.createdBy = context.getSharedPreferences("gekko",0).getString("user_web_id","");
                                            mService.addTimer(timer);
                                        }
                                    }, 50);

                            }
                        } else {

                            // With no timer running, the host calendar is first moved to midnight
                            // today, so the list shows today's date before the new timer is added.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY,0);
                            cal.clear(Calendar.MINUTE);
                            cal.clear(Calendar.SECOND);
                            cal.clear(Calendar.MILLISECOND);

                            mParentActivity.setCalendar(cal);

                            Timer timer = new Timer();
                            timer.customerId = customer.id;
                            timer.projectId = project.id;
                            timer.customerName = customer.name;
                            timer.projectName = project.name;
                            timer.createdBy = context.getSharedPreferences("gekko",0).getString("user_web_id","");
                            mService.addTimer(timer);
                        }

                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Repeats the constructor's loading and redraws; both lists are replaced, so any filter
     * applied before is dropped until it is run again.
     */
    public void refresh(){
        mCal = ((CustomCalendarView.ICustomCalendar) context).getCalendar();

        SharedPreferences sp = context.getSharedPreferences("gekko", 0);
        mSelectedCompany =  MySQLiteHelper.getInstance(context).getCompanyforId(sp.getString("selected_company",""));

        customerList = MySQLiteHelper.getInstance(context).getCustomersForCompanyId(mSelectedCompany.id,true,null, false);
        customerListNotFiltered = customerList;

        for (Customer customer : customerListNotFiltered) {
            customer.projects = MySQLiteHelper.getInstance(context).getProjectsForCustomer(customer);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws nothing itself, so play buttons reflect the new binding only when the rows are next
     * drawn.
     */
    public void setService(HoursService service,boolean mBound){
        this.mService = service;
        this.mBound = mBound;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, including the new-project row, reports itself selectable, so child clicks
        // reach the listener set in the constructor.
        return true;
    }

    public int getLastExpandedPosition(){
        return lastExpandedPosition;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Expanding a different group collapses the previous one, so at most one customer is open
        // at a time.
        if (groupPosition != lastExpandedPosition) {
            listView.collapseGroup(lastExpandedPosition);
        }
        lastExpandedPosition = groupPosition;
    }

    /**
     * Returns true when at least one activity resolves the intent; MATCH_DEFAULT_ONLY limits the
     * query to activities in the default category.
     */
    public static boolean isCallable(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs on the Filter's worker thread; the match is a case-insensitive substring
                // test on name, email or any project name, so "acme" matches "ACME Ltd", and an
                // empty term matches every customer.
                String charString = constraint.toString();
                //Filter from the unfiltered list
                List<Customer> filteredList = new ArrayList<>();
                for (Customer customer : customerListNotFiltered) {
                    if (customer.name.toLowerCase().contains(charString.toLowerCase())
                            || customer.email.toLowerCase().contains(charString.toLowerCase())
                            || checkIfProjectMatchesSearch(charString, customer)) {
                        filteredList.add(customer);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // customerList is assigned here on the UI thread, then a redraw is requested.
                customerList = (List<Customer>) results.values;
                notifyDataSetChanged();
            }
        };

    }

    /**
     * Returns true at the first project whose lowercased name contains the term, and false for a
     * customer with no projects.
     */
    private boolean checkIfProjectMatchesSearch(String charString, Customer customer)
    {
        for (Project project : customer.projects) {
            if(project.name.toLowerCase().contains(charString.toLowerCase())){
                return true;
            }
        }
        return false;
    }
}
