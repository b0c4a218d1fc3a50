/*
 * Sends hour requests to the API through Retrofit callbacks and mirrors each result into the local
 * SQLite store through MySQLiteHelper. Every operation takes a caller interface that supplies the
 * Context and receives one success or failure call after the response has been handled. A single
 * add removes its pending local copy once the server accepts it or rejects it with 400; otherwise
 * it stores the hour back as pending. Fetches clear the cached range before inserting fresh rows,
 * and edits and deletes touch the cache only after the server accepts them. When no project is
 * given, company scope comes from the "gekko" shared preferences.
 */
package com.belrodor.android.hours.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// This class sends the hours api requests
public class HoursController
{
	// Singleton variables
	public static HoursController instance;

	// Get singleton instance
	public static HoursController getInstance()
	{
		if(instance == null)
			instance = new HoursController();
		
		return instance;
	}
	
	// Contains the results of the add hours api call
	public interface AddHours
	{
		void addHoursSuccess();
		void addHoursFailure();

		Context getContext();
	}

	// Adds an hour
	public void addHour(final AddHours caller, final Hour hour)
	{
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).addHour(hour, new Callback<Hour>()
		{
			@Override
			public void success(Hour returnedHour, Response arg1)
			{
				caller.getContext();
				// Each successful add increments "launch_count" in the "gekko" preferences,
				// starting from 0 when it is unset.
				SharedPreferences preferences = caller.getContext().getApplicationContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("launch_count", preferences.getLong("launch_count", 0) + 1);
				editor.commit();

				// Delete from pending hours
				MySQLiteHelper.getInstance(caller.getContext()).deletePendingHour(hour);
				
				// Put into the proper hours
				ArrayList<Hour> hours = new ArrayList<Hour>();
				// The server's copy, not the hour that was sent, is stored, so the cache holds the
				// fields exactly as the server returned them, including its id.
				hours.add(returnedHour);
				MySQLiteHelper.getInstance(caller.getContext()).addHours(hours);
				
				caller.addHoursSuccess();
			}
			
			@Override
			public void failure(RetrofitError error)
			{
				// A 400 response drops the pending copy instead of queuing it again. Any other
				// failure, including one with no response at all, saves the hour back as pending
				// with status 4 and shows a toast. Both paths still report failure to the caller.
				if(error.getResponse() != null && error.getResponse().getStatus() == 400)
				{
					// Delete from pending hours
					MySQLiteHelper.getInstance(caller.getContext()).deletePendingHour(hour);
				}
				else
				{
					ArrayList<Hour> hours = new ArrayList<Hour>();
					hour.status = 4;
					hours.add(hour);
					MySQLiteHelper.getInstance(caller.getContext()).addPendingHours(hours);
					Toast.makeText(caller.getContext(), R.string.saving_timer_failed, Toast.LENGTH_SHORT).show();
				}
				
				caller.addHoursFailure();
			}
		});
	}
	
	// Contains the results of the bulkAddHours api call
	public interface BulkAddHours
	{
		void bulkAddHoursSuccess();
		void bulkAddHoursFailure();
		
		Context getContext();
	}

	// Adds multiple hours
	public void addHours(final BulkAddHours caller, final ArrayList<Hour> hours)
	{
		// The bulk add leaves pending hours untouched. On success it stores the hours as the
		// server returned them.
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).addHours(hours, new Callback<ArrayList<Hour>>()
		{
			@Override
			public void success(ArrayList<Hour> hours, Response arg1)
			{
				MySQLiteHelper.getInstance(caller.getContext()).addHours(hours);
				
				caller.bulkAddHoursSuccess();
			}
			
			@Override
			public void failure(RetrofitError error)
			{
				caller.bulkAddHoursFailure();
			}
		});
	}

	// Contains the data to be returned from the get hours call
	public interface GetHours
	{
		void getHoursSuccess(Date date);
		void getHoursFailure();

		Context getContext();
	}

	// Gets the first page of hours
	public void getHours(final GetHours caller, Project project, Date startDate, Date endDate)
	{
		// Starts at page 1, which is the page whose response clears the cached range.
		getHours(caller, project, startDate, endDate, 1);
	}
	
	// Get hours
	public void getHours(final GetHours caller, Project project, Date startDate, Date endDate, final int page)
	{
		// Dates are sent as plain days in the device zone, so the range follows the user's local
		// calendar.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		// Convert from a project to an id if necessary
		String projectId = null;
		String companyId = null;
		
		// With a project, only its id is sent. Without one, the selected company from preferences
		// is sent instead, or an empty string when none is saved.
		if(project != null)
			projectId = project.id;
		else
			companyId = caller.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");

		final String finalProjectId = projectId;

		// Asks for 100 hours per page. The anonymous callback captures startDate, endDate and
		// project, so they must stay effectively final.
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getHours(companyId, projectId, dateFormat.format(startDate), dateFormat.format(endDate), page, 100, new Callback<Hour.HourAPI>()
		{
			@Override
			public void success(Hour.HourAPI hourAPI, Response response)
			{
				// Only the first page, the one with no previous link, deletes cached hours for
				// this project. The range runs from startDate to endDate plus 86,400,000 ms, which
				// is one day; later pages only append.
				if(hourAPI.previous == null)
					MySQLiteHelper.getInstance(caller.getContext()).deleteHours(startDate, new Date(endDate.getTime() + 1000 * 60 * 60 * 24), finalProjectId);
				
				MySQLiteHelper.getInstance(caller.getContext()).addHours(hourAPI.results);

				// Pages are fetched one after another by recursion until a response has no next
				// link, and only then is success reported. A failure midway reports failure but
				// leaves the earlier pages stored.
				if(hourAPI.next == null)
				{
					caller.getHoursSuccess(startDate);
				}
				else
				{
					getHours(caller, project, startDate, endDate, page + 1);
				}
			}
			
			@Override
			public void failure(RetrofitError error)
			{
				caller.getHoursFailure();
			}
		});
	}
	
	// Contains the data to be returned from the get totalhours call
	public interface GetTotalHours
	{
		void getTotalHoursSuccess();
		void getTotalHoursFailure();
		
		Context getContext();
	}

	// Get totalhours
	public void getTotalHours(final GetTotalHours caller, Project project, final Date startDate, final Date endDate, AppFilters appFilters)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		// Convert from a project to an id if necessary
		String projectId = null;
		String companyId = null;
		String userId = null;
		// No user filter is sent to the API when all users are selected
		String apiUserId = null;
		
		if(project != null)
			projectId = project.id;
		else
			companyId = caller.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
		
		// An empty user filter means all users. The API gets a null user, while the cache key uses
		// "@ALL@", so all-user totals are stored apart from per-user totals.
		if(appFilters.hoursFilters.userId.isEmpty())
			userId = "@ALL@";
		else
		{
			apiUserId = appFilters.hoursFilters.userId;
			userId = apiUserId;
		}
		
		
		final String finalProjectId = projectId;
		final String finalCompanyId = companyId;
		final String finalUserId = userId;
		
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getTotalHours(companyId, projectId, dateFormat.format(startDate), dateFormat.format(endDate), apiUserId, true, new Callback<ArrayList<HoursDayTotal>>()
		{
			@Override
			public void success(ArrayList<HoursDayTotal> hours, Response response)
			{
				// Delete the previous results
				MySQLiteHelper.getInstance(caller.getContext()).deleteHoursDayTotal(startDate, endDate, finalProjectId, finalCompanyId, finalUserId);
				
				MySQLiteHelper.getInstance(caller.getContext()).addHoursDayTotal(hours, finalProjectId, finalCompanyId, finalUserId);
				
				caller.getTotalHoursSuccess();
			}
			
			@Override
			public void failure(RetrofitError error)
			{
				caller.getTotalHoursFailure();
			}
		});
	}

	// Contains the results of the edit hours api call
	public interface EditHours
	{
		void editHoursSuccess();
		void editHoursFailure();

		Context getContext();
	}
	
	// Edits an hour
	public void editHour(final EditHours caller, final Hour hour)
	{
		// The cache is updated from the returned hour only after success, so a failed edit leaves
		// the local row as it was.
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).editHour(hour.idi, hour, new Callback<Hour>()
		{
			@Override
			public void success(Hour returnedHour, Response arg1)
			{
				// Each successful edit records an "Hours: edit" event with Mixpanel.
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				mixpanel.track("Hours: edit");
				
				ArrayList<Hour> hours = new ArrayList<Hour>();
				hours.add(returnedHour);
				MySQLiteHelper.getInstance(caller.getContext()).addHours(hours);
				
				caller.editHoursSuccess();
			}
			
			@Override
			public void failure(RetrofitError arg0)
			{
				caller.editHoursFailure();
			}
		});
	}
	
	// Contains the results of the delete hours api call
	public interface DeleteHours
	{
		void deleteHoursSuccess();
		void deleteHoursFailure();

		Context getContext();
	}
	
	// Deletes a hour
	public void deleteHour(final DeleteHours caller, final Hour hour, View hourView)
	{
		CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).deleteHour(hour.idi, new Callback<JsonObject>()
		{
			@Override
			public void success(JsonObject obj, Response arg1)
			{
				// The local row is removed only after the server confirms the delete.
				MySQLiteHelper.getInstance(caller.getContext()).deleteHour(hour);
				
				// Without a view the caller is told at once. With one, success is reported only in
				// onAnimationEnd, so the caller's callback runs after the slide-out has finished.
				if(hourView == null)
				{
					caller.deleteHoursSuccess();
					return;
				}				
				
				Animation slideOut = AnimationUtils.loadAnimation(caller.getContext(), android.R.anim.slide_out_right);
				slideOut.setAnimationListener(new Animation.AnimationListener() 
				{
					public void onAnimationEnd(Animation animation) 
					{
						caller.deleteHoursSuccess();
					}
					public void onAnimationRepeat(Animation animation) 
					{
					}
					public void onAnimationStart(Animation animation) 
					{
					}  	
				});
				hourView.startAnimation(slideOut);
			}
			
			@Override
			public void failure(RetrofitError arg0)
			{			
				caller.deleteHoursFailure();
			}
		});
	}
}
