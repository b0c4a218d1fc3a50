/*
 * Month-picker view that slides a block of sibling views down to reveal a day grid plus user and
 * status filter spinners, and slides them back up to hide it. The host supplies the selected date,
 * the filters and the context through ICustomCalendar, and init must run before any other method
 * because it wires every view and listener. Picking a day, changing a spinner or clearing filters
 * pushes the new state to the host and collapses the view. Month navigation asks HoursController
 * for the month's totals, and its success callback redraws the grid through refresh.
 */
package com.belrodor.android.hours.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.adapters.GekkoArrayAdapter;
import com.belrodor.android.common.adapters.UsersSpinnerAdapter;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.GenericSpinnerStatus;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.adapters.CalendarPickerAdapter;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the monthly-totals callbacks from HoursController.
 */
public class CustomCalendarView extends RelativeLayout implements HoursController.GetTotalHours {
	/**
	 * Replaced in init by the host's context, which the add-user branch casts to Activity.
	 */
	private Context mContext;

	private LayoutInflater mInflater;
	// for interaction between this calendar view and parent
	private ICustomCalendar mParentActivity;

	// which calendar this is for
	private Project mProject;

	// calendar-related views
	private GridView gridView;
	private CalendarPickerAdapter adapter;

	/**
	 * Month shown in the grid; a clone, so paging months never moves the selected date.
	 */
	private Calendar mCal;
	/**
	 * Selected day; refresh re-reads it from the host, so the host's calendar is the real source.
	 */
	private Calendar mSelectedCal;



	private AppFilters mAppFilters;

	/**
	 * Views slid by animateCalendar; this view itself is only shown or hidden.
	 */
	private View mRemainingViewsToMove;

	//spinners
	private Spinner usersSpinner;
	private Spinner statusSpinner;

	private UsersSpinnerAdapter usersAdapter;
	private GekkoArrayAdapter statusAdapter;

	private ArrayList<User> mUsersList;
	private ArrayList<GenericSpinnerStatus> mStatusList;
	/**
	 * False until setUsersPermissions is called; it decides what clear-all resets.
	 */
	private Boolean usersPermissions;
	/**
	 * Last real spinner choice, restored when the trailing add-user entry is picked so that entry
	 * never stays selected.
	 */
	private int usersSpinnerLastPosition;


	public CustomCalendarView(Context context) {
		super(context);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.calendar_layout, this, true);
	}

	public CustomCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.calendar_layout, this, true);
	}

	public CustomCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.calendar_layout, this, true);
	}


	/*helper interface so this calendar view can talk to the parent activity*/
	public interface ICustomCalendar {
		void setCalendar(Calendar cal);
		void setCalendarOnly(Calendar cal);
		Calendar getCalendar();
		void setupTimerButton(boolean pressed);
		Project getProject();
		Context getContext();
		AppFilters appFilters();
		void setFilters(AppFilters appFilters);
		void filtersViewStatus(boolean expanded);
		void hideCalendar();
	}

	public void init(Calendar time, Project project, View viewsToMove, ICustomCalendar parentActivity, AppFilters appFilters) {
		mParentActivity = parentActivity;
		mContext = mParentActivity.getContext();
		mRemainingViewsToMove = viewsToMove;
		mProject = project;
		mAppFilters = appFilters;
		usersPermissions = false;
		mUsersList = new ArrayList<User>();
		mStatusList = new ArrayList<GenericSpinnerStatus>();

		usersSpinnerLastPosition = 0;

		// time is kept uncloned as the selected date, while the clone becomes the paging month.
		mCal = (Calendar)time.clone();
		mSelectedCal = time;

		usersSpinner = (Spinner) findViewById(R.id.user_spinner);
		statusSpinner = (Spinner) findViewById(R.id.status_spinner);

		// Status entries must exist before the adapter is built; the "all" entry sits at index 0.
		setStatusList();
		// Replaces mUsersList, so the adapter below must be created after this call.
		loadLists();

		usersAdapter = new UsersSpinnerAdapter(mContext, R.layout.spinner_item_view_users, mUsersList);
		statusAdapter = new GekkoArrayAdapter(mContext, R.layout.spinner_item_filters, mStatusList);

		usersSpinner.setAdapter(usersAdapter); // Set the custom adapter to the spinner
		statusSpinner.setAdapter(statusAdapter);

		gridView = (GridView)findViewById(R.id.calendar_gridview);
		adapter = new CalendarPickerAdapter(getContext(), mCal, mProject);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid items are Calendar objects; the picked day goes to the host first, because
				// refresh reads it back.
				mSelectedCal = (Calendar)gridView.getAdapter().getItem(position);
				mParentActivity.setCalendar(mSelectedCal);
				refresh();
				animateCalendar(0);
			}
		});

		findViewById(R.id.month_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previousMonth();
			}
		});
		findViewById(R.id.month_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextMonth();
			}
		});

		setSpinnerFilters();

		usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				// A selection flagged by the adapter is ignored once and the flag reset, so that
				// selection changes no filter.
				if (!usersAdapter.getSkipSelect()) {
					if (mUsersList.get(selectedItemPosition).id.contains("0fakeUser0")) {
						mAppFilters.hoursFilters.userId = "";
						usersSpinnerLastPosition = selectedItemPosition;
					} else if (selectedItemPosition == mUsersList.size() - 1) {
						usersSpinner.setSelection(usersSpinnerLastPosition);
						Intent intent = new Intent(mContext, BrowserActivity.class);
						intent.putExtra("title", mContext.getResources().getString(R.string.fl_users_add_user));
						intent.putExtra("url", Constants.kServerAddress + "en/accounts/login/access-token/" + mContext.getSharedPreferences("gekko", 0).getString("access_token", "") + "/?next=/accounts/users/#/invite/");
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
					} else {
						mAppFilters.hoursFilters.userId = mUsersList.get(selectedItemPosition).id;
						usersSpinnerLastPosition = selectedItemPosition;
					}
					mParentActivity.setFilters(mAppFilters);
					animateCalendar(0);
				}
				else
					usersAdapter.setSkipSelect(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {

			}
		});
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				if (!statusAdapter.getSkipSelect()) {
					// "0ALL0" is the index-0 entry; an empty status means no status filter.
					if (mStatusList.get(selectedItemPosition).statusId.equalsIgnoreCase("0ALL0"))
						mAppFilters.hoursFilters.status = "";
					else
						mAppFilters.hoursFilters.status = mStatusList.get(selectedItemPosition).statusId;
					mParentActivity.setFilters(mAppFilters);
					animateCalendar(0);
				}
				else
					statusAdapter.setSkipSelect(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {

			}
		});

		RelativeLayout calendarContainer = (RelativeLayout) findViewById(R.id.calendar_container);
		// Swipe up collapses, swipe down expands (direction 0 and 1).
		calendarContainer.setOnTouchListener(new OnSwipeTouchListener(mContext) {
			@Override
			public void onSwipeUp() {
				animateCalendar(0);
			}

			@Override
			public void onSwipeDown() {
				animateCalendar(1);
			}
		});

		TextView clearAllButton = (TextView) findViewById(R.id.clear_all_filters);
		clearAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without user permissions only the status filter is cleared and the user filter
				// is left as it is; with them every hours filter is reset and the users spinner
				// returns to the "all" entry.
				if (!usersPermissions)
					mAppFilters.hoursFilters.status = "";
				else {
					mAppFilters.hoursFilters.resetFilters();
					usersSpinner.setSelection(0);
				}
				statusSpinner.setSelection(0);
				mParentActivity.setFilters(mAppFilters);
				animateCalendar(0);
			}
		});

		refresh();
	}

	public void nextMonth() {
		// Calendar.add carries into the year, so December plus one month gives January of the next
		// year.
		mCal.add(Calendar.MONTH, 1);
		refreshFromRemote();
	}

	public void previousMonth() {
		mCal.add(Calendar.MONTH, -1);
		refreshFromRemote();
	}

	public void syncWithSelectedDate() {
		mSelectedCal = mParentActivity.getCalendar();
		// Moves the displayed month to the selected date, for example after the host changes the
		// day.
		mCal.setTime(mSelectedCal.getTime()); // pulls calendar in sync with selected date
	}


	/**
	 * Requests totals for the displayed month; the result arrives through getTotalHoursSuccess.
	 */
	public void getMonthlyHoursFromAPI() {
		// get remote data
		// get values for start and end date from calendar view
		Calendar cal = (Calendar)mCal.clone();
		cal.set(Calendar.DAY_OF_MONTH, 1); // go to first day of the month of the currently selected day

		Date startDate = cal.getTime();
		int numDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Adding the month length to day 1 lands on day 1 of the next month: for a 30-day month,
		// day 1 plus 30 days is the next month's first day, so endDate is the next month's start.
		cal.add(Calendar.DAY_OF_MONTH, numDays);
		Date endDate = cal.getTime();
		HoursController.getInstance().getTotalHours(CustomCalendarView.this, mProject, startDate, endDate, mAppFilters);
	}

	public void refresh() {
		// Needs the host's calendar to be set, since it is read on every redraw.
		mSelectedCal = mParentActivity.getCalendar();
		adapter.refresh(mCal, mSelectedCal, mProject, mAppFilters); // need to sync up
		TextView tv = (TextView)findViewById(R.id.calendar_month);
		// Builds a label of up to three letters such as "MAR" to "Mar", followed by the year.
		String month = mCal.getDisplayName(mCal.MONTH, mCal.SHORT, Locale.getDefault());
		tv.setText(month.substring(0, 1).toUpperCase() + month.substring(1, Math.min(3, month.length())).toLowerCase() + " " + mCal.get(Calendar.YEAR));
	}

	public void reloadFilters(AppFilters appFilters) {
		this.mAppFilters = appFilters;
	}

	/**
	 * The grid redraws at once with current data and again when the remote totals arrive.
	 */
	public void refreshFromRemote() {
		getMonthlyHoursFromAPI(); // get latest month data from remote
		refresh(); // update the adapter aka view
	}

	/**
	 * Builds the fixed status choices; statusId values are what end up in hoursFilters.status.
	 */
	public void setStatusList() {
		final GenericSpinnerStatus all = new GenericSpinnerStatus();
		all.statusId = "0ALL0";
		all.statusName = getResources().getString(R.string.fl_hours_all);
		mStatusList.add(all);
		final GenericSpinnerStatus invoiced = new GenericSpinnerStatus();
		invoiced.statusId = "fl_hours_invoiced";
		invoiced.statusName = getResources().getString(R.string.fl_hours_invoiced);
		mStatusList.add(invoiced);
		final GenericSpinnerStatus notInvoiced = new GenericSpinnerStatus();
		notInvoiced.statusId = "fl_hours_not_invoiced";
		notInvoiced.statusName = getResources().getString(R.string.fl_hours_not_invoiced);
		mStatusList.add(notInvoiced);
		final GenericSpinnerStatus unassigned = new GenericSpinnerStatus();
		unassigned.statusId = "fl_hours_unassigned";
		unassigned.statusName = getResources().getString(R.string.fl_hours_unassigned);
		mStatusList.add(unassigned);
	}

	public void loadLists() {
		// Users of the company id stored in shared preferences, or of an empty id if none is
		// stored.
		mUsersList = MySQLiteHelper.getInstance(mContext).getUsersForCompanyId(mContext.getSharedPreferences("gekko", 0).getString("selected_company", ""));

		//set fake all user
		final User allUser = new User();
		allUser.id = "0fakeUser0";
		allUser.display_name = getResources().getString(R.string.fl_costs_all);
		// The synthetic "all" entry is always index 0, which setSpinnerFilters and clear-all rely
		// on.
		mUsersList.add(0, allUser);

		//set fake add new user button
		final User fakeUser = new User();
		fakeUser.id = "0addUser0";
		fakeUser.display_name = "Add user";
		// The add-user entry always comes last; the users listener finds it by its index, not by
		// its id.
		mUsersList.add(fakeUser);
	}

	public void setUsersPermissions(Boolean permissions) {
		usersPermissions = permissions;

		// A disabled spinner is also dimmed to 45% opacity.
		if (!usersPermissions) { // can't view other users hours, so disable
			usersSpinner.setEnabled(false);
			usersSpinner.setClickable(false);
			usersSpinner.setAlpha((float) 0.45);
		} else { // if got 'hours' permissions, enable
			usersSpinner.setEnabled(true);
			usersSpinner.setClickable(true);
			usersSpinner.setAlpha((float) 1);
		}
	}

	public void reloadSpinners() {
		loadLists();
		usersAdapter.clear();
		usersAdapter.addAll(mUsersList);
		usersAdapter.notifyDataSetChanged();
		setSpinnerFilters();
	}

	public void setSpinnerFilters() {
		if (mAppFilters != null) {
			// userId and status must be non-null here. Ids match case-insensitively; with no match
			// the spinner keeps its current selection.
			if (!mAppFilters.hoursFilters.userId.isEmpty()) {
				for (User user : mUsersList)
					if (user.id.equalsIgnoreCase(mAppFilters.hoursFilters.userId))
						usersSpinner.setSelection(mUsersList.indexOf(user));
			} else
				usersSpinner.setSelection(0);

			if (!mAppFilters.hoursFilters.status.isEmpty()) {
				for (GenericSpinnerStatus status : mStatusList)
					if (status.statusId.equalsIgnoreCase(mAppFilters.hoursFilters.status))
						statusSpinner.setSelection(mStatusList.indexOf(status));
			} else
				statusSpinner.setSelection(0);
		}
	}

	public void animateCalendar(int direction) {
		animateCalendar(direction, false);
	}

	public void animateCalendar(final int direction, Boolean instantRequested) {
		// Fallback top of 110 dp, in pixels: on a screen with density 2 this is 220 px.
		float fixedTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mContext.getResources().getDisplayMetrics());

		float newPos;
		// The moved views target this view's top; when it reports 0, for example before layout,
		// the fallback is used instead.
		if (CustomCalendarView.this.getTop() != 0)
			newPos = (float) CustomCalendarView.this.getTop();
		else
			newPos = fixedTop;

		switch (direction) {
			//case 0: collapse calendar view
			case 0:
				mParentActivity.filtersViewStatus(false);
				break;
			case 1:
				//expand calendar view
				newPos = newPos + getHeight();
				mParentActivity.filtersViewStatus(true);
				reloadSpinners();
				getMonthlyHoursFromAPI();
				break;
			default:
				newPos = newPos + getHeight();
				break;
		}

		// The view must be visible before the slide so it shows while opening.
		if (direction == 1) { // animate popup calendar open
			//show calendar then animate it
			CustomCalendarView.this.setVisibility(View.VISIBLE);
		}

		final ObjectAnimator calendarAnim = ObjectAnimator.ofFloat(mRemainingViewsToMove, "Y", newPos);
		// An instant request still runs a 10 ms animation, so the end listener fires the same way.
		if (instantRequested)
			calendarAnim.setDuration(10);
		else
			calendarAnim.setDuration(400);
		calendarAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		calendarAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Hiding waits for the collapse to finish so the grid stays visible while the
				// views slide over it.
				if (direction == 0)
					CustomCalendarView.this.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		calendarAnim.start();
	}

	@Override
	public void getTotalHoursSuccess() {
		refresh();
	}

	@Override
	public void getTotalHoursFailure() {

	}


}
