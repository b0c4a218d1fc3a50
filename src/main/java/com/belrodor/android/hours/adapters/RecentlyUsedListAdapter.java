/*
 * Builds the rows of a day's project list for the selected company, and lets each row start or
 * stop a time-tracking timer through HoursService. The constructor and refresh() both read the
 * selected company from the "gekko" preferences, load its customers and the hours for the day from
 * the hosting view's calendar, then call createRecentlyUsedList() to fill projectsList. refresh()
 * also redraws the list and notifies the parent activity. getView() renders one project per row,
 * looking up its customer, pending count and tracked total on each bind, and renders the trailing
 * sentinel row as a new-project entry. setService() swaps the service and bound flag that
 * getView() checks when wiring the play button.
 */
package com.belrodor.android.hours.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.hours.ui.CustomCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecentlyUsedListAdapter extends ArrayAdapter {
	private Context context;
	int layoutResourceId;
	/**
	 * Rows in display order: projects with hours on the day, then favourites, then recently used
	 * projects, then one sentinel row when any project is present. getCount() returns its size, so
	 * the sentinel counts as a row.
	 */
	public List<Project> projectsList;
	/**
	 * When false, getView() does not query mService and leaves the play button without a click
	 * listener.
	 */
	private boolean mBound;
	private HoursService mService;
	private List<Hour> hoursList;
	private Calendar mCal;
	private Company mSelectedCompany;
	private List<Customer> customerList;
	private HoursHomeActivity mParentActivity;

	public RecentlyUsedListAdapter(Context ctx,
								   int layout, HoursService mService, HoursHomeActivity parentActivity, boolean mBound) {
		super(ctx, layout);
		this.context = ctx;
		this.layoutResourceId = layout;
		this.mService = mService;
		this.mBound = mBound;
		this.mParentActivity = parentActivity;
		// The context must implement CustomCalendarView.ICustomCalendar, or the cast throws. Its
		// calendar fixes the day whose hours and totals are shown.
		this.mCal = ((CustomCalendarView.ICustomCalendar) this.context).getCalendar();

		// get current user company
		SharedPreferences prefs = this.context.getSharedPreferences("gekko", Context.MODE_PRIVATE);
		String selectedComp = prefs.getString("selected_company", "");
		mSelectedCompany = MySQLiteHelper
				.getInstance(this.context)
				.getCompanyforId(selectedComp);

		projectsList = new ArrayList<Project>();
		hoursList = new ArrayList<Hour>();

		/* Get Favourite, recently Used and already tracked projects for company */
		customerList = MySQLiteHelper
				.getInstance(this.context)
                .getCustomersForCompanyId(mSelectedCompany.id, Boolean.valueOf(true), null, Boolean.valueOf(false));

		// Hours for the selected day; createRecentlyUsedList() puts their projects first.
		hoursList = MySQLiteHelper.getInstance(this.context).getHours(mCal.getTime());
		createRecentlyUsedList();
	}

	@Override
	public int getCount() {
		return projectsList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Create the view for the position
		if (row == null) {
			// The context is cast to Activity here, so the adapter needs a context that is both an
			// Activity and an ICustomCalendar.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.item = (TextView) row.findViewById(R.id.child_text);
			holder.childFav = (TextView) row.findViewById(R.id.child_fav);
			holder.childRecent = (TextView) row.findViewById(R.id.child_recent);
			holder.pendingBadge = (TextView) row.findViewById(R.id.pending_badge_child);
			holder.hoursTotal = (TextView) row.findViewById(R.id.child_totalhours);
			holder.moneyTotal = (TextView) row.findViewById(R.id.child_totalmoney);
			holder.customerName = (TextView) row.findViewById(R.id.child_customer_name);
			holder.projectPlayButton = (ImageView) row.findViewById(R.id.project_play_button);
			holder.newProjectLayout = (RelativeLayout) row.findViewById(R.id.new_project_layout);
			row.setTag(holder);
		}

		// Get the view holder for the position
		final ViewHolder holder = (ViewHolder) row.getTag();
		final Project project = projectsList.get(position);

		// The sentinel id marks the row appended by createRecentlyUsedList(). That row has no
		// customer, so every per-project lookup below is skipped for it.
		if (!project.id.equalsIgnoreCase("@@FakeProjectId@@")) {
			holder.newProjectLayout.setVisibility(View.GONE);

			// Get additional details
			final Customer customer = MySQLiteHelper
					.getInstance(context)
					.getCustomerForCustomerId(projectsList.get(position).customerId);
			if (project.isFavourite) {
				holder.childFav.setVisibility(View.VISIBLE);
			} else {
				holder.childFav.setVisibility(View.INVISIBLE);
			}

			if (project.recentlyUsed) {
				holder.childRecent.setVisibility(View.VISIBLE);
			} else {
				holder.childRecent.setVisibility(View.INVISIBLE);
			}

			holder.item.setText(project.name);
			holder.customerName.setText(customer.name);
			// The badge shows the count only when it is above zero; zero hides the badge but keeps
			// its space (INVISIBLE, not GONE).
			int pendingHours = MySQLiteHelper.getInstance(context).getNumberPendingHours(project);
			if (pendingHours > 0) {
				holder.pendingBadge.setVisibility(View.VISIBLE);
				holder.pendingBadge.setText(String.valueOf(pendingHours));
			} else {
				holder.pendingBadge.setVisibility(View.INVISIBLE);
			}

			// Seconds tracked on this project for the selected day, under the parent activity's
			// current filters.
			long totalProjectTimeSeconds = MySQLiteHelper.getInstance(context).getTotalHoursForProject(mCal.getTime(), project.id, mParentActivity.appFilters());
			if (totalProjectTimeSeconds > 0) {
				// Example: 5430 s is 90.5 min, which rounds to 91, so the text is "1:31 | ".
				long hours = Math.round(totalProjectTimeSeconds / 60.0) / 60;
				long minutes = Math.round(totalProjectTimeSeconds / 60.0) % 60;

				holder.hoursTotal.setText(hours + ":" + String.format("%02d", minutes) + " | ");
				holder.moneyTotal.setText("");

				// A customer whose id equals its company id is billed at 0.00. Otherwise the first
				// usable rate wins: the project's if it is non-negative, else the customer's if
				// non-negative, else the company's if set. For example, 5430 s at a rate of 40
				// gives 5430 / 3600 * 40 = 60.33. If no rate applies, moneyTotal stays empty but
				// is still made visible.
				if (customer.id.equalsIgnoreCase(customer.companyId)) {
					holder.moneyTotal.setText(context.getString(R.string.currency) + String.format("%.2f", 0.0f));
				} else {
					if (project.hourlyRate >= 0) {
						holder.moneyTotal.setText(context.getString(R.string.currency) + String.format("%.2f", totalProjectTimeSeconds / 3600.0 * project.hourlyRate));
					} else if (customer.hourlyRate >= 0) {
						holder.moneyTotal.setText(context.getString(R.string.currency) + String.format("%.2f", totalProjectTimeSeconds / 3600.0 * customer.hourlyRate));
					} else if (mSelectedCompany.hourlyRate != null) {
						holder.moneyTotal.setText(context.getString(R.string.currency) + String.format("%.2f", totalProjectTimeSeconds / 3600.0 * mSelectedCompany.hourlyRate));
					}
				}
				holder.hoursTotal.setVisibility(View.VISIBLE);
				holder.moneyTotal.setVisibility(View.VISIBLE);
			} else {
				holder.hoursTotal.setVisibility(View.INVISIBLE);
				holder.moneyTotal.setVisibility(View.INVISIBLE);
			}

			if (mBound) {
				// The icon reflects the service's timers at bind time. Only the first timer in the
				// list is compared, and the stop icon marks the project that timer belongs to.
				ArrayList<Timer> timersList = mService.getTimers();
				// check if there is an existing timer
				if (timersList.isEmpty()) {
					holder.projectPlayButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_timer_start_green, null));
				} else {
					// get the timer
					if (timersList.get(0).projectId.equalsIgnoreCase(project.id)) {
						holder.projectPlayButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_stop_green, null));
					} else {
						holder.projectPlayButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_timer_start_green, null));
					}
				}
				holder.projectPlayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Timers are read again at click time, since they may have changed after
						// the row was bound.
						ArrayList<Timer> timersList = mService.getTimers();

						// check if there is an existing timer
						if (timersList.isEmpty()) {
							// Before a fresh timer starts, the parent activity's day is moved to
							// the start of today.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.clear(Calendar.MINUTE);
							cal.clear(Calendar.SECOND);
							cal.clear(Calendar.MILLISECOND);
							mParentActivity.setCalendar(cal);

							Timer timer= new Timer();
							timer.customerId = customer.id;
							timer.projectId = project.id;
							timer.customerName = customer.name;
							timer.projectName = project.name;
							timer.createdBy = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
							mService.addTimer(timer);

						} else {

							// get the timer
							if (timersList.get(0).projectId.equalsIgnoreCase(project.id)) {
								// Clicking the button of the running project only stops and
								// uploads its timer.
								mService.stopAndUploadTimer(context);
							} else {

								// For another project, the running timer is stopped first. The new
								// timer is added 50 ms later from a Handler on the clicking
								// thread's looper.
								mService.stopAndUploadTimer(context);

								// Start the new timer after a short delay
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Timer timer= new Timer();
										timer.customerId = customer.id;
										timer.projectId = project.id;
										timer.customerName = customer.name;
										timer.projectName = project.name;
										timer.createdBy = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
										mService.addTimer(timer);
									}
								}, 50);
							}
						}
					}
				});
			} else {
				// Clears any listener left on a recycled row while the service is unbound.
				holder.projectPlayButton.setOnClickListener(null);
			}
		} else {
			holder.newProjectLayout.setVisibility(View.VISIBLE);
			// For the sentinel row, the badge is removed from the layout.
			holder.pendingBadge.setVisibility(View.GONE);
		}
		return row;
	}

	/**
	 * Rebuilds projectsList from customerList and hoursList, so both must be loaded first. Each
	 * project appears once, matched by id ignoring case, at the position of the earliest source
	 * that lists it.
	 */
	private void createRecentlyUsedList() {
		this.projectsList.clear();
		List<Project> favList = new ArrayList<>();
		List<Project> recentList = new ArrayList<>();
		List<Project> hoursPorjectList = new ArrayList<>();

		// set recently used date
		Calendar cal = Calendar.getInstance();
		cal.setTime(mCal.getTime());
		// Recent means last used on or after 30 days before the selected day; for example, 31
		// March gives 1 March. The time of day of mCal is kept.
		cal.add(Calendar.DATE, -30);
		Date recentDate = cal.getTime();

		for (Customer customer : this.customerList) {
			// Each customer's projects are reloaded and stored back on the customer object.
			customer.projects = MySQLiteHelper.getInstance(this.context).getProjectsForCustomer(customer);
			for (Project proj : customer.projects) {
				if (proj.isFavourite) {
					favList.add(proj);
				}
				if (proj.lastUsed.compareTo(recentDate) >= 0) {
					recentList.add(proj);
				}
			}
		}

		for (Hour hour : hoursList) {
			// Hours without a project id are skipped, and several hours on one project add that
			// project once.
			if (hour.projectId != null && !hour.projectId.isEmpty()) {
				Project proj = MySQLiteHelper.getInstance(this.context).getProjectForProjectId(hour.projectId);
				if (!checkIfProjectIsAlreadyOnList(hoursPorjectList, proj.id)) {
					hoursPorjectList.add(proj);
				}
			}
		}

		// Getting projects that are Favourite, Recently used, OR already time entries tracked against for the day
		// First Add Hours
		projectsList.addAll(hoursPorjectList);

		// second add favourites
		for (Project proj: favList) {
			if (!checkIfProjectIsAlreadyOnList(projectsList, proj.id)) {
				projectsList.add(proj);
			}
		}

		// third add recently used
		for (Project proj: recentList) {
			if (!checkIfProjectIsAlreadyOnList(projectsList, proj.id)) {
				// Only projects added by this step get recentlyUsed set here. A project already
				// listed through hours or favourites keeps its existing flag.
				proj.recentlyUsed = true;
				projectsList.add(proj);
			}
		}

		// fourth, add a dummy item to offer the option to add a new project
		if (projectsList.size() > 0) {
			Project dummyProject = new Project();
			dummyProject.id = "@@FakeProjectId@@";
			projectsList.add(projectsList.size(), dummyProject);
		}
	}

	/**
	 * Linear scan comparing ids without regard to case. It does not stop at the first match, so
	 * each call walks the whole list.
	 */
	private Boolean checkIfProjectIsAlreadyOnList(List<Project> projects, String id) {
		Boolean isProjectOnList = false;
		for (Project project: projects){
			if (id.equalsIgnoreCase(project.id)) {
				isProjectOnList = true;
			}
		}
		return isProjectOnList;
	}

	/**
	 * Reloads the calendar day, company, hours and customers as the constructor does, then
	 * rebuilds the rows, redraws the list and asks the parent activity to redraw its
	 * active-projects state.
	 */
	public void refresh() {
		this.mCal = ((CustomCalendarView.ICustomCalendar) this.context).getCalendar();

		// get current user company
		SharedPreferences prefs = this.context.getSharedPreferences("gekko", Context.MODE_PRIVATE);
		String selectedComp = prefs.getString("selected_company", "");
		this.mSelectedCompany = MySQLiteHelper
				.getInstance(this.context)
				.getCompanyforId(selectedComp);
		this.hoursList = MySQLiteHelper.getInstance(context).getHours(this.mCal.getTime());
		this.customerList = MySQLiteHelper
				.getInstance(this.context)
				.getCustomersForCompanyId(this.mSelectedCompany.id, true, null, false);
		createRecentlyUsedList();
		notifyDataSetChanged();
		mParentActivity.refreshActiveProjectsListDrawState();
	}

	/**
	 * Affects rows bound afterwards. Click listeners already attached read mService when they are
	 * clicked.
	 */
	public void setService(HoursService service, boolean mBound) {
		this.mService = service;
		this.mBound = mBound;
	}

	/**
	 * Row views cached on the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView item;
		TextView childFav;
		TextView childRecent;
		TextView pendingBadge;
		TextView hoursTotal;
		TextView moneyTotal;
		TextView customerName;
		ImageView projectPlayButton;
		RelativeLayout newProjectLayout;
	}
}
