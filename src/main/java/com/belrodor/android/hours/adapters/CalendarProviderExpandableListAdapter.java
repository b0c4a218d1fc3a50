/*
 * Backs the calendar import dialog's expandable list. Each group is an importCalendar loaded from
 * the database for the company stored in shared preferences, and each child is an Hour event read
 * from the device calendar since that calendar's last sync. loadHours starts the flow. When the
 * last sync day differs from the given date, it first asks HoursController for that day's hours
 * and continues in getHoursSuccess or getHoursFailure; otherwise it goes straight to
 * checkHoursFromRemote. That method fills each group's hours, leaving out events already saved
 * locally. calculateTotals then sums the hours switched on for import, writes the totals into the
 * dialog's view and refreshes the list.
 */
package com.belrodor.android.hours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.api.HoursController;
import com.belrodor.android.hours.dialogs.CalendarProviderDialog;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.importCalendar;
import com.belrodor.android.util.CalendarProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarProviderExpandableListAdapter extends BaseExpandableListAdapter implements HoursController.GetHours {

	/** Context */
	private Context context;
	/**
	 * The list's groups, where each calendar's hours list holds its children. loadHours replaces
	 * the whole list.
	 */
	public ArrayList<importCalendar> calendarsList;
	private CalendarProviderDialog mDialog;
	/**
	 * The day whose remote hours were requested. It is non-null only while a request is pending,
	 * so callbacks for other days or repeated replies are ignored.
	 */
	private Date requestedDate;
	
	public CalendarProviderExpandableListAdapter(Context context, CalendarProviderDialog calendarProviderDialog) {

		this.context = context;
		this.mDialog = calendarProviderDialog;
		calendarsList = new ArrayList<importCalendar>();
		requestedDate = null;
	}

	@Override
	public int getGroupCount() {
		
		return calendarsList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return calendarsList.get(groupPosition).hours.size();
	}

	@Override
	public importCalendar getGroup(int groupPosition) {
		
		return calendarsList.get(groupPosition);
	}

	@Override
	public Hour getChild(int groupPosition, int childPosition) {
		
		return calendarsList.get(groupPosition).hours.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		final ViewHolderGroup holder;

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.adapter_calendar_provider_item_overview, parent, false);

			holder = new ViewHolderGroup();

			holder.calendarName = (TextView) convertView.findViewById(R.id.child_calendar_name);
			holder.entries = (TextView) convertView.findViewById(R.id.child_entries_amount);
			holder.totalTime = (TextView) convertView.findViewById(R.id.child_entries_total_time);
			holder.fromDate = (TextView) convertView.findViewById(R.id.child_from_date);
			holder.toDate = (TextView) convertView.findViewById(R.id.child_to_date);
			
			holder.groupIndicatorOpen = (TextView) convertView.findViewById(R.id.group_indicator_open);
			holder.groupIndicatorClosed = (TextView) convertView.findViewById(R.id.group_indicator_close);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderGroup) convertView.getTag();
		}
		
		final importCalendar calendar = calendarsList.get(groupPosition);

		holder.calendarName.setText(calendar.description);
		
		// Exactly one entry takes the singular label. Zero and every other count take the plural.
		if(calendar.entries!=null && calendar.entries==1) {
			holder.entries.setText(calendar.entries+" "+context.getResources().getString(R.string.calendar_provider_entry)+" |");
		} else {
			holder.entries.setText(calendar.entries+" "+context.getResources().getString(R.string.calendar_provider_entries)+" |");
		}
		// totalTime is in seconds: 5430 gives 90.5 minutes, rounded to 91 and shown as "1h 31m".
		holder.totalTime.setText(String.valueOf(Math.round(calendar.totalTime/60.0)/60) + "h " + String.format("%02d", Math.round(calendar.totalTime/60.0)%60) + "m " + context.getResources().getString(R.string.calendar_provider_total));
		
		Calendar lastSyncCal = Calendar.getInstance();
		// The from date shows the calendar's last sync and the to date shows today, the range
		// checkHoursFromRemote reads events over.
		lastSyncCal.setTimeInMillis(calendar.lastSync.getTime());
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		holder.fromDate.setText(formatter.format(lastSyncCal.getTime()));
		
		final Calendar cal = Calendar.getInstance();
		
		holder.toDate.setText(formatter.format(cal.getTime()));
		
		if((groupPosition)%2==0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));   
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
		}
		
		// Groups without hours hide both indicators, since there is nothing to expand.
		if(getChildrenCount(groupPosition)==0) {
			holder.groupIndicatorClosed.setVisibility(View.GONE);
			holder.groupIndicatorOpen.setVisibility(View.GONE);
		} else if(isExpanded) {
			holder.groupIndicatorClosed.setVisibility(View.GONE);
			holder.groupIndicatorOpen.setVisibility(View.VISIBLE);
		} else {
			holder.groupIndicatorClosed.setVisibility(View.VISIBLE);
			holder.groupIndicatorOpen.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final ViewHolderChild holder;

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.adapter_calendar_provider_item_hour, parent, false);

			holder = new ViewHolderChild();

			holder.hourDescription = (TextView) convertView.findViewById(R.id.child_hour_description);
			holder.hourDate = (TextView) convertView.findViewById(R.id.child_hour_date);
			holder.hourDuration = (TextView) convertView.findViewById(R.id.child_hour_duration);
			holder.toBeImported = (Switch) convertView.findViewById(R.id.child_hour_import);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderChild) convertView.getTag();
		}
		
		final Hour hour = getChild(groupPosition, childPosition);
		
		MySQLiteHelper.getInstance(context).getCalendar(hour.calendarId, context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
		
		// The listener is replaced before setChecked below because this row may be recycled from
		// another hour. Setting the state first would fire the old listener and change that other
		// hour.
		holder.toBeImported.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Entries of 24 hours or longer cannot be imported
				if(hour.timeElapsed/3600 >= 24 && isChecked) {
					
					// timeElapsed is in seconds, so 86400 gives 24 and is refused. Unchecking the
					// switch here fires this listener again with false, which takes the else
					// branch, clears toBeImported and recalculates.
					Toast.makeText(context, context.getResources().getString(R.string.calendar_provider_no_more_24h_error), Toast.LENGTH_SHORT).show();
					holder.toBeImported.setChecked(false);
					
				} else {
					
					hour.toBeImported = isChecked;
					// Totals are rebuilt from every hour on each toggle, which also updates the
					// dialog header and the list.
					calculateTotals();
				}
				
			}
		});
		holder.toBeImported.setChecked(hour.toBeImported);
		holder.hourDescription.setText(hour.description);

		Calendar lastSyncCal = Calendar.getInstance();
		lastSyncCal.setTimeInMillis(hour.date.getTime());
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		holder.hourDate.setText(formatter.format(lastSyncCal.getTime()));
		holder.hourDuration.setText(String.valueOf(Math.round(hour.timeElapsed/60.0)/60) + "h " + String.format("%02d", Math.round(hour.timeElapsed/60.0)%60) + "m");
		
		if((childPosition)%2==0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reads the calendars for the company stored under selected_company, then decides whether the
	 * last sync day's hours must be fetched remotely before device events are compared with saved
	 * hours. Nothing happens when no calendar list comes back.
	 */
	public void loadHours(Date from) {
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(from);
		
		calendarsList = MySQLiteHelper.getInstance(context).getCalendars(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null));
		
		if(calendarsList != null) { 
			
			Date lastSyncDate = null;
			importCalendar cals;
			
			// Later imported calendars overwrite earlier ones, so the last imported calendar in
			// list order supplies lastSyncDate.
			for(importCalendar cal2 : calendarsList) {
				
				cals = cal2;
				
				if(cals.hasBeenImported) {
					lastSyncDate = cals.lastSync;
				}
			}
			
			if(lastSyncDate != null) {
				
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(lastSyncDate);
				// Both dates are cut to midnight so the comparison is by day only. A sync earlier
				// today equals a from date later the same day.
				cal2.set(Calendar.HOUR_OF_DAY, 0);
				cal2.clear(Calendar.MINUTE);
				cal2.clear(Calendar.SECOND);
				cal2.clear(Calendar.MILLISECOND);
				
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.clear(Calendar.MINUTE);
				cal.clear(Calendar.SECOND);
				cal.clear(Calendar.MILLISECOND);
				
				// Fetch the hours of the last sync day first; the result arrives in getHoursSuccess
				if(!cal2.equals(cal)) {
					
					requestedDate = cal2.getTime();
					HoursController.getInstance().getHours(this, null, cal2.getTime(), cal2.getTime());
				} else {
					
					checkHoursFromRemote();
				}
				
			} else {
				
				checkHoursFromRemote();
			}
		}
		
	}
	
	/**
	 * Must be called after loadHours has set calendarsList to a non-null list, and every calendar
	 * needs a lastSync date.
	 */
	public void checkHoursFromRemote() {
		
		Date lastSyncDate = null;
		
		importCalendar cals;
		
		for(importCalendar cal : calendarsList) {
			
			cals = cal;
			
			if(cals.hasBeenImported) {
				lastSyncDate = cals.lastSync;
			}
		}	
		
		ArrayList<Hour> okSaved = new ArrayList<Hour>();
		
		Calendar cal = Calendar.getInstance();
		
		if(lastSyncDate != null) {
			
			cal.setTime(lastSyncDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			
			// Hours already saved locally for the last sync day, which device events are matched
			// against below. It stays empty when no calendar has been imported.
			okSaved = MySQLiteHelper.getInstance(mDialog.getContext()).getHours(cal.getTime());
		}
		
		Calendar cal2 = Calendar.getInstance();
		// Upper bound of the event read: the end of the current day.
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		cal2.set(Calendar.MILLISECOND, 59);
		
		if(calendarsList != null) { 
			
			for(importCalendar cal3 : calendarsList) {
				
				cals = cal3;
				
				ArrayList<Hour> okHours;
				ArrayList<Hour> allHours = new ArrayList<Hour>();
				
				Calendar cal4 = Calendar.getInstance();
				cal4.setTime(cals.lastSync);
				cal4.set(Calendar.HOUR_OF_DAY, 0);
				cal4.clear(Calendar.MINUTE);
				cal4.clear(Calendar.SECOND);
				cal4.clear(Calendar.MILLISECOND);
				
				if(lastSyncDate != null) {
					
					// A calendar last synced on that same day is read from midnight, so every
					// event of that day is checked against the saved hours. Other calendars are
					// read from their own lastSync.
					if(cal4.getTime().equals(cal.getTime())) {
						okHours = CalendarProvider.readCalendarEvents(mDialog.getContext(), cals.id, cal.getTime(), cal2.getTime());
					} else {
						okHours = CalendarProvider.readCalendarEvents(mDialog.getContext(), cals.id, cals.lastSync, cal2.getTime());
					}
				} else {
					okHours = CalendarProvider.readCalendarEvents(mDialog.getContext(), cals.id, cals.lastSync, cal2.getTime());
				}
				
				// Skip events that were already imported from this calendar
				if(cals.hasBeenImported) {
					
					for(Hour hour : okHours) {
						
						if(okSaved.size() > 0) {
							
							Boolean save  = false;
							
							for(Hour sHour : okSaved) {
								
								// A match needs both externalId and calendarId to be equal, so the
								// same event id from another calendar is still offered.
								if(hour.externalId.equals(sHour.externalId) && hour.calendarId.equals(sHour.calendarId)) {
									save = true;
								}
							}
							
							if(!save) {
								
								allHours.add(hour);
							}
							
						} else {
							
							allHours.add(hour);
						}
					}
					
				} else {
					
					for(Hour hour : okHours) {
						allHours.add(hour);
					}
				}
				
				// The group keeps its list object, and the list is refilled, replacing the hours
				// from any earlier run.
				cals.hours.clear();
				cals.hours.addAll(allHours);
				
			}
			
			calculateTotals();
		}
	}
	
	/**
	 * For each calendar, counts and sums the hours marked for import whose calendarId matches its
	 * id ignoring case, stores the results on the calendar and adds them to the dialog totals. The
	 * dialog's view must exist, since the totals are written into it.
	 */
	public void calculateTotals() {
		
		importCalendar cal;
		long totalTime=0;
		int totalEntries=0;
		Hour rHour;
		
		for(importCalendar cals : calendarsList) {
			
			cal = cals;
			
			long time = 0;
			int entries = 0;
			
			// getHoursList rebuilds the flat list of every calendar's hours once per calendar, so
			// the work grows with calendars times hours.
			for(Hour hour : this.getHoursList()) {
				
				rHour = hour;
				
				if(rHour.toBeImported) {
					if(rHour.calendarId.equalsIgnoreCase(cal.id)) {
						entries++;
						time += rHour.getTimeElapsed();
					}
				}
			}
			
			cal.entries = entries;
			cal.totalTime = time;
			
			totalEntries+=cal.entries;
			totalTime+=cal.totalTime;
		}
		
		TextView totalsEntries = (TextView) mDialog.getView().findViewById(R.id.calendar_connection_totals_entries);
		TextView totalsTime = (TextView) mDialog.getView().findViewById(R.id.calendar_connection_totals_time);
		
		if(totalEntries==1) {
			totalsEntries.setText(String.valueOf(totalEntries)+" "+ context.getResources().getString(R.string.calendar_provider_entry));
		} else {
			totalsEntries.setText(String.valueOf(totalEntries)+" "+ context.getResources().getString(R.string.calendar_provider_entries));
		}
		// Same format as the group rows: 7260 seconds gives 121 minutes and shows 2h 01m.
		totalsTime.setText(String.valueOf(Math.round(totalTime/60.0)/60) + "h " + String.format("%02d", Math.round(totalTime/60.0)%60) + "m " + context.getResources().getString(R.string.calendar_provider_total));
		
		mDialog.setActionButtonAndHeader();
		
		this.notifyDataSetChanged();
	}
	
	static class ViewHolderGroup {
		
		TextView calendarName;
		TextView entries;
		TextView totalTime;
		TextView fromDate;
		TextView toDate;
		
		TextView groupIndicatorOpen;
		TextView groupIndicatorClosed;
	}
	
	static class ViewHolderChild {
		
		TextView hourDescription;
		TextView hourDate;
		TextView hourDuration;
		
		Switch toBeImported;
	}
	
	/**
	 * Flattens every calendar's hours into a new list in calendar order. The Hour objects are the
	 * calendars' own, so changing one changes the calendar's entry.
	 */
	public ArrayList<Hour> getHoursList() {
		
		ArrayList<Hour> hours = new ArrayList<Hour>();
		
		importCalendar cal;
		
		for(importCalendar cals : calendarsList) {
			
			cal = cals;
			
			if(cal.hours.size()>0) {
				
				hours.addAll(cal.hours);
			}
		}
		
		return hours;
	}

	/**
	 * The context handed to HoursController through the GetHours interface.
	 */
	@Override
	public Context getContext() {
		return this.context;
	}


	/**
	 * Continues the load only for a reply about the requested day, then clears the request so a
	 * repeated reply does nothing.
	 */
	@Override
	public void getHoursSuccess(Date date) {
		
		if(requestedDate!=null && requestedDate.equals(date)) {
			checkHoursFromRemote();
			requestedDate = null;
		}
	}


	/**
	 * On failure the comparison still runs, against whatever hours are saved locally. The pending
	 * request is cleared first.
	 */
	@Override
	public void getHoursFailure() {
		
		if(requestedDate!=null) {
			requestedDate = null;
			checkHoursFromRemote();
		}
	}
}
