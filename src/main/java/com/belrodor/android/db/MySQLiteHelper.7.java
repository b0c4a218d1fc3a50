package com.belrodor.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.hours.models.importCalendar;
import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and writes hour day totals, hour descriptions, import calendars and trips. Date columns
 * are stored as epoch milliseconds.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
	
	private Context context;
	
	public void addHoursDayTotal(ArrayList<HoursDayTotal> aDayTotals, String aProjectId, String aCompanyId, String aUserId) {
		//Open connection to write data
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		// REPLACE overwrites any row that conflicts on the table's unique key instead of failing.
		// All rows are written in one transaction.
		SQLiteStatement preparedStatement = db.compileStatement("REPLACE INTO hours_day_totals VALUES (?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(int i = 0; i < aDayTotals.size(); i++) {						
			// The project and company ids are bound only when non-null. After clearBindings an
			// unbound parameter is NULL, so every row in the batch is written with NULL in that
			// column. Parameter 2 is never bound, so it is always NULL.
			if(aProjectId != null) preparedStatement.bindString(1, aProjectId); // ?1 = project id
			if(aCompanyId != null) preparedStatement.bindString(3, aCompanyId); // ?3 = company id
			preparedStatement.bindLong(4, aDayTotals.get(i).date.getTime()); // ?4 = date
			preparedStatement.bindLong(5, aDayTotals.get(i).totalTime); // ?5 = total time
			preparedStatement.bindLong(6, aDayTotals.get(i).invoicedTime); // ?6 = invoiced time
			preparedStatement.bindLong(7, aDayTotals.get(i).unassignedTime); // ?7 = unassigned time
			preparedStatement.bindString(8, aUserId); // ?8 = user id
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	public ArrayList<HoursDayTotal> getMonthDayTotals(Date aStartDate, Date aEndDate, Project aProject) {
		return getMonthDayTotals(aStartDate, aEndDate, aProject, null);
	}
	
	public ArrayList<HoursDayTotal> getMonthDayTotals(Date aStartDate, Date aEndDate, Project aProject, AppFilters aFilters) {
		ArrayList<HoursDayTotal> daysWithHours = new ArrayList<HoursDayTotal>();
		// Fill array to maximum date capacity
		while(daysWithHours.size() < 31) daysWithHours.add(null);
		
		Calendar c = Calendar.getInstance();
		
		String selectQuery = "SELECT * FROM hours_day_totals";
		ArrayList<String> selectArgs = new ArrayList<String>();
		
		if(aProject == null) {
			// Get daytotals for company
			selectQuery = selectQuery.concat(" WHERE companyid = ?");
			// With no project, the company is read from the "gekko" preferences. An unset value
			// becomes "".
			selectArgs.add(this.context.getSharedPreferences("gekko", 0).getString("selected_company", ""));
		} else {
			// Get daytotals for specified project
			selectQuery = selectQuery.concat(" WHERE projectid = ?");
			selectArgs.add(String.valueOf(aProject.id));
		}
		
		// If filters are supplied, build query
		if(aFilters != null) {
			// if specific userid is supplied, filter on this id, otherwise get all available daytotals for company
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND createdby = ?");
				selectArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			} else {
				// With filters but no user id, only rows whose createdby is the literal '@ALL@'
				// match. Without any filters, createdby is not restricted at all.
				selectQuery = selectQuery.concat(" AND createdby = '@ALL@'");
			}
		}
			
		// One day (86,400,000 ms) is added to the end date so the whole end day is included. With
		// both dates at midnight on the 1st and the 31st, rows up to the last millisecond of the
		// 31st match.
		selectQuery = selectQuery.concat(" AND date >= " + aStartDate.getTime() + " AND date < " + (aEndDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY date ASC");
			
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	    	// Move value in place in the array
	        do {
	        	HoursDayTotal c_daytotal = new HoursDayTotal();
	        	c_daytotal.date = new Date(cursor.getLong(3));
	        	c_daytotal.totalTime = cursor.getLong(4);
	        	c_daytotal.invoicedTime = cursor.getLong(5);
	        	c_daytotal.unassignedTime = cursor.getLong(6);
	
	        	c.setTime(c_daytotal.date);
	            // Add daytotal at the corresponding position for the date (day), first array item of daysWithHours would hold day 1 of month
	            daysWithHours.set(c.get(Calendar.DATE) - 1, c_daytotal);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return daysWithHours;
	}
	
	public void deleteHoursDayTotal(Date aStartDate, Date aEndDate, String aProjectId, String aCompanyId, String aUserId) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String query = "DELETE FROM hours_day_totals";
		String idArg;
		
		// A project id takes precedence, and the company id is used only when the project id is
		// null.
		if(aProjectId != null) {
			idArg = aProjectId;
			if(aStartDate == null || aEndDate == null) {
				// Delete all daytotals for specific project and user
				query = query.concat(" WHERE projectid = ? AND createdby = ?");
			} else {
				// Delete all daytotals for specific project and user in period
				query = query.concat(" WHERE projectid = ? AND createdby = ? AND date >= " + aStartDate.getTime() + " AND date < " + aEndDate.getTime());
			}
		} else {
			idArg = aCompanyId;
			if(aStartDate == null || aEndDate == null) {
				// Delete all daytotals for specific company and user
				query = query.concat(" WHERE companyid = ? AND createdby = ?");
			} else {
				// Delete all daytotals for specific company and user in period
				query = query.concat(" WHERE companyid = ? AND createdby = ? AND date >= " + aStartDate.getTime() + " AND date < " + aEndDate.getTime());
			}
		}						
		
		// String.valueOf turns a null user id into the text "null", which is then compared with
		// createdby.
		db.execSQL(query, new Object[] { idArg, String.valueOf(aUserId) });
	}
	
	public void saveHoursDescription(ArrayList<Hour> aHours) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO hours_descriptions VALUES (?, ?, ?)");		
		
		for(int i = 0; i < aHours.size(); i++) {								
			// bindString rejects null, so the description and project id must be set. A missing
			// customer id is stored as NULL.
			preparedStatement.bindString(1, aHours.get(i).description); // ?1 = description
			preparedStatement.bindString(2, aHours.get(i).projectId); // ?2 = project id
			if(aHours.get(i).customerId == null) preparedStatement.bindNull(3); // ?3 = customer id
			else preparedStatement.bindString(3, aHours.get(i).customerId);
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	public ArrayList<String> getHoursDescriptions(String aCompanyId) {
		ArrayList<String> descriptions = new ArrayList<String>();
		
		// Returns at most 100 distinct descriptions from all companies, since no company filter is
		// applied.
		String selectQuery = "SELECT" + " DISTINCT description FROM hours_descriptions ORDER BY rowid DESC LIMIT 100";
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	descriptions.add(cursor.getString(0));
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return descriptions;
	}
	
	public long getTotalHoursForProject(Date aStartDate, String aProjectId) {
		return getTotalHoursForProject(aStartDate, aProjectId, null);
	}
	
	public long getTotalHoursForProject(Date aStartDate, String aProjectId, AppFilters aFilters) {
		String selectQuery = "SELECT TOTAL(timeelapsed) FROM hours";
		ArrayList<String> selectArgs = new ArrayList<String>();
		long totalTime = 0;
		
		if(aProjectId == null) {
			// The company comes from the "gekko" preferences, not from a parameter. An unset value
			// becomes "", which matches no company.
			String companyid = this.context.getSharedPreferences("gekko", 0).getString("selected_company", "");
			
			// Get gross hours for company
			selectQuery = selectQuery.concat(" LEFT JOIN projects ON hours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");
			
			if(aFilters == null) {
				// Without filters, the company total covers hours on non-archived projects of
				// non-archived customers plus hours with no project at all.
				selectQuery = selectQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
				selectArgs.add(companyid);
			} else {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						// The invoiced and not-invoiced filters drop hours that have no project,
						// because those rows have a NULL company through the left joins.
						selectQuery = selectQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 1))");
						selectArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectQuery = selectQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND hours.isinvoiced = 0))");
						selectArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
						selectQuery = selectQuery.concat(" WHERE hours.projectid is NULL");
					}
				} else {
					selectQuery = selectQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR hours.projectid is NULL)");
					selectArgs.add(companyid);
				}
			}
		} else {
			// Get gross hours for specified project
			selectQuery = selectQuery.concat(" WHERE hours.projectid = ?");
			selectArgs.add(String.valueOf(aProjectId));
			
			if(aFilters != null) {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectQuery = selectQuery.concat(" AND hours.isinvoiced = 1");
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectQuery = selectQuery.concat(" AND hours.isinvoiced = 0");
					}
				}
			}
		}
		
		if(aFilters != null) {
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND hours.createdby = ?");
				selectArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			}
		}
		
		// The window is exactly one day from aStartDate (86,400,000 ms), so this returns a single
		// day's total, not a running total.
		selectQuery = selectQuery.concat(" AND hours.date >= " + aStartDate.getTime() + " AND hours.date < " + (aStartDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY hours.date ASC");
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	// TOTAL() yields 0.0 rather than NULL when no rows match. It gives exactly one
	        	// row, and getLong truncates the value to whole units.
	        	totalTime = cursor.getLong(0);	        	
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // Pending hours are summed with the same filters and the same one-day window, then added
	    // to the synced total.
	    String selectPendingQuery = "SELECT TOTAL(timeelapsed) FROM pendinghours";
	    ArrayList<String> selectPendingArgs = new ArrayList<String>();
		
		if(aProjectId == null) {
			String companyid = this.context.getSharedPreferences("gekko", 0).getString("selected_company", "");
			
			// Get gross pending hours for company
			selectPendingQuery = selectPendingQuery.concat(" LEFT JOIN projects ON pendinghours.projectid = projects.id LEFT JOIN customers ON projects.customerid = customers.id");
			
			if(aFilters == null) {
				selectPendingQuery = selectPendingQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
				selectPendingArgs.add(companyid);
			} else {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 1))");
						selectPendingArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE (customers.companyid = ? AND ((projects.isarchived = 0 AND customers.isarchived = 0) AND pendinghours.isinvoiced = 0))");
						selectPendingArgs.add(companyid);
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
						selectPendingQuery = selectPendingQuery.concat(" WHERE pendinghours.projectid is NULL");
					}
				} else {
					selectPendingQuery = selectPendingQuery.concat(" WHERE ((customers.companyid = ? AND (projects.isarchived = 0 AND customers.isarchived = 0)) OR pendinghours.projectid is NULL)");
					selectPendingArgs.add(companyid);
				}
			}
		} else {
			// Get gross pending hours for specified project
			selectPendingQuery = selectPendingQuery.concat(" WHERE pendinghours.projectid = ?");
			selectPendingArgs.add(String.valueOf(aProjectId));
			
			if(aFilters != null) {
				if(!aFilters.hoursFilters.status.isEmpty()) {
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.isinvoiced = 1");
					}
					if(aFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
						selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.isinvoiced = 0");
					}
				}
			}
		}
	    
	    if(aFilters != null) {
			if(!aFilters.hoursFilters.userId.isEmpty()) {
				selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.createdby = ?");
				selectPendingArgs.add(String.valueOf(aFilters.hoursFilters.userId));
			}
		}
	    
	    selectPendingQuery = selectPendingQuery.concat(" AND pendinghours.date >= " + aStartDate.getTime() + " AND pendinghours.date < " + (aStartDate.getTime() + (24 * 60 * 60 * 1000)) + " ORDER BY pendinghours.date ASC");
	    
	    cursor = db.rawQuery(selectPendingQuery, selectPendingArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {
	        do {
	        	totalTime += cursor.getLong(0);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    return totalTime;
	}
	
	public void addCalendars(ArrayList<importCalendar> aCalendars) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO calendars VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		
		for(int i = 0; i < aCalendars.size(); i++) {						
			preparedStatement.bindString(1, aCalendars.get(i).id); //?1 = id
			preparedStatement.bindString(2, aCalendars.get(i).companyId); //?2 = company_id
			if(aCalendars.get(i).remoteCalendarId == null) preparedStatement.bindNull(3); // ?3 = remote calendar id
			else preparedStatement.bindString(3, aCalendars.get(i).remoteCalendarId); // ?3 = remote calendar id
			preparedStatement.bindString(4, aCalendars.get(i).description); //?4 = description
			preparedStatement.bindString(5, aCalendars.get(i).owner); // ?5 = owner
			preparedStatement.bindString(6, aCalendars.get(i).account); // ?6 = account
			// A missing last sync time is stored as NULL and read back as null by the getters
			// below.
			if(aCalendars.get(i).lastSync == null) preparedStatement.bindNull(7); // ?7 = last sync
			else preparedStatement.bindLong(7, aCalendars.get(i).lastSync.getTime());
			// The import flag is stored as 1 or 0, and only 1 is read back as true.
			preparedStatement.bindLong(8, aCalendars.get(i).hasBeenImported ? 1 : 0); // ?8 = hasBeenImported
						
			preparedStatement.execute();
		    preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	
	public ArrayList<importCalendar> getCalendars(String aCompanyId) {
		ArrayList<importCalendar> calendars = new ArrayList<importCalendar>();
		
		String selectQuery = "SELECT * FROM calendars where company_id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aCompanyId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	importCalendar c_calendar = new importCalendar();
	        	c_calendar.id = cursor.getString(0);
	        	c_calendar.companyId = cursor.getString(1);
	        	if(cursor.getString(2) == null) c_calendar.remoteCalendarId = null;
	        	else c_calendar.remoteCalendarId = cursor.getString(2);
	        	c_calendar.description = cursor.getString(3);
	        	c_calendar.owner = cursor.getString(4);
	        	c_calendar.account = cursor.getString(5);
	        	if(cursor.getString(6) == null) c_calendar.lastSync = null;
	        	else c_calendar.lastSync = new Date(cursor.getLong(6));
	        	c_calendar.hasBeenImported = cursor.getLong(7) == 1 ? true : false;
	        	
	        	calendars.add(c_calendar);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // An empty result is returned as null, not as an empty list, so callers must check for
	    // null.
	    if(calendars.isEmpty()) return null;
	    else return calendars;
	}
	
	public importCalendar getCalendar(String aCalendarId, String aCompanyId) {
		ArrayList<importCalendar> calendars = new ArrayList<importCalendar>();
		
		String selectQuery = "SELECT * FROM calendars WHERE id = ? AND company_id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aCalendarId), String.valueOf(aCompanyId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	importCalendar c_calendar = new importCalendar();
	        	c_calendar.id = cursor.getString(0);
	        	c_calendar.companyId = cursor.getString(1);
	        	if(cursor.getString(2) == null) c_calendar.remoteCalendarId = null;
	        	else c_calendar.remoteCalendarId = cursor.getString(2);
	        	c_calendar.description = cursor.getString(3);
	        	c_calendar.owner = cursor.getString(4);
	        	c_calendar.account = cursor.getString(5);
	        	if(cursor.getString(6) == null) c_calendar.lastSync = null;
	        	else c_calendar.lastSync = new Date(cursor.getLong(6));
	        	c_calendar.hasBeenImported = cursor.getLong(7) == 1 ? true : false;
	        	
	        	calendars.add(c_calendar);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
		
		// Only the first matching row is returned, or null when nothing matches.
		if(calendars.isEmpty()) return null;
		else return calendars.get(0);
	}
	
	public void deleteCalendar(String aCalendarId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM calendars WHERE id = ?", new Object[] { aCalendarId });
	}
	
	public void addTrips(ArrayList<Trip> aTrips) {
		ArrayList<Location> locations = new ArrayList<Location>();
		Date now = new Date();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		SQLiteStatement preparedStatement = db.compileStatement("INSERT OR REPLACE INTO trips VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");		
		
		for(Trip t: aTrips) {
			// bindString rejects null, so every string field bound here must be non-null or the
			// whole insert throws.
			preparedStatement.bindString(1, t.id);
			preparedStatement.bindString(2, t.userId);
			preparedStatement.bindString(3, t.companyId);
			preparedStatement.bindString(4, t.projectId);
			preparedStatement.bindString(5, t.customerId);									
			preparedStatement.bindString(6, t.startLocation.id);
			preparedStatement.bindString(7, t.endLocation.id);
			preparedStatement.bindString(8, t.route);
			preparedStatement.bindString(9, t.tripNumber);
			preparedStatement.bindLong(10, t.date.getTime());
			preparedStatement.bindString(11, t.description);
			preparedStatement.bindLong(12, t.status);
			preparedStatement.bindString(13, t.transportType);
			preparedStatement.bindString(14, t.type);
			preparedStatement.bindLong(15, t.logHours ? 1 : 0);
			preparedStatement.bindDouble(16, t.totalDistance);
			preparedStatement.bindDouble(17, (double)t.totalTime);
			// Parameter 18 stores the write time, which drives the status-2 reset when the trip is
			// read back.
			preparedStatement.bindLong(18, now.getTime());
			preparedStatement.bindLong(19, t.modified.getTime());
			preparedStatement.bindDouble(20, t.privateDistance);
			preparedStatement.bindDouble(21, t.endOdometer);
			preparedStatement.bindString(22, t.carId);
			
			// Assign the trip id and company id to the start and end locations
			t.startLocation.tripId = t.id;
			t.startLocation.companyId = t.companyId;
			t.endLocation.tripId = t.id;
			t.endLocation.companyId = t.companyId;
			
			// add items to list of locations to insert later
			locations.add(t.startLocation);
			locations.add(t.endLocation);
			
			preparedStatement.execute();
			preparedStatement.clearBindings();
		}
		
		db.setTransactionSuccessful();
        db.endTransaction();
        
        // Locations are written only after the trip transaction has committed. Each location
        // already carries its trip id and company id from the loop above.
        addLocations(locations);
        
        for(Trip t: aTrips) {        	
        	// Only non-empty routes without "http" are passed to addRoute, and they are stored
        	// apart from the trip row.
        	if(!t.route.contains("http") && !t.route.equalsIgnoreCase("")) addRoute(t.route, t.id);
		}
	}
	
	public ArrayList<Trip> getTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate) {
		return getTripsForCompany(aCompanyId, aStartDate, aEndDate, null);
	}
	
	public ArrayList<Trip> getTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate, AppFilters aFilters) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		
		String selectQuery = "SELECT * FROM trips WHERE companyid = ?";
		ArrayList<String> selectArgs = new ArrayList<String>();
		selectArgs.add(String.valueOf(aCompanyId));
		
		// BETWEEN includes both end points. The date range applies only when both dates are given.
		if(aStartDate != null && aEndDate != null) selectQuery = selectQuery.concat(" AND date BETWEEN " + aStartDate.getTime() + " AND " + aEndDate.getTime());
		
		if(aFilters != null) {
			if(!aFilters.tripsFilters.transportId.isEmpty()) {
				// Only "bike" and "train" are matched against the transport category. Any other
				// value is treated as a car id.
				if(aFilters.tripsFilters.transportId.equalsIgnoreCase("bike") || aFilters.tripsFilters.transportId.equalsIgnoreCase("train")) {
					selectQuery = selectQuery.concat(" AND transportcategory = ?");
				} else {
					selectQuery = selectQuery.concat(" AND carid = ?");
				}
				selectArgs.add(String.valueOf(aFilters.tripsFilters.transportId));
			}
			
			if(!aFilters.tripsFilters.userId.isEmpty()) {
				selectQuery = selectQuery.concat(" AND userid = ?");
				selectArgs.add(String.valueOf(aFilters.tripsFilters.userId));
			}
		}
		
		// Trips on the same date are ordered by descending end odometer.
		selectQuery = selectQuery.concat(" ORDER BY date DESC, endodometer DESC");
		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, selectArgs.toArray(new String[0]));
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	Trip c_trip = new Trip(cursor.getString(2), cursor.getString(1));
	        	c_trip.id = cursor.getString(0);
	        	c_trip.projectId = cursor.getString(3);
	        	c_trip.customerId = cursor.getString(4);
	        	c_trip.startLocation.id = cursor.getString(5);
	        	c_trip.endLocation.id = cursor.getString(6);
	        	c_trip.route = cursor.getString(7);
	        	c_trip.tripNumber = cursor.getString(8);
	        	c_trip.date = new Date(cursor.getLong(9));
	        	c_trip.description = cursor.getString(10);
	        	c_trip.status = (int) cursor.getLong(11);
	        	c_trip.transportType = cursor.getString(12);
	        	c_trip.type = cursor.getString(13);
	        	c_trip.logHours = cursor.getLong(14) == 1 ? true : false;
	        	c_trip.totalDistance = cursor.getDouble(15);
	        	c_trip.totalTime = cursor.getDouble(16);
	        	c_trip.modified = new Date(cursor.getLong(18));
	        	c_trip.privateDistance = cursor.getDouble(19);
	        	c_trip.endOdometer = cursor.getDouble(20);
	        	c_trip.carId = cursor.getString(21);
	        	
	        	// If trip status is 2 but it was stored more than 30 minutes ago, reset the status
	        	if(c_trip.status == 2) {
	        		// Column 17 holds the time the row was written by addTrips, not the trip date,
	        		// so the 30-minute window counts from the last save.
	        		long bookedOn = cursor.getLong(17);
	        		if(((new Date()).getTime() - bookedOn) > (1000 * 60 * 30)) {
	        			if(c_trip.tripNumber.equalsIgnoreCase("")) c_trip.status = 0;
	        			else c_trip.status = 1;
	        		}
	        	}
	        	
	        	trips.add(c_trip);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    for(Trip t: trips) {
	    	t.startLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.startLocation.id);
	    	t.endLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.endLocation.id);
	    	// The route read from column 7 is replaced by the one from getRoute, and both
	    	// locations are reloaded by id.
	    	t.route = getRoute(t.id);
	    }
	    
	    return trips;
	}
	
	public Trip getTrip(String aTripId) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		
		String selectQuery = "SELECT * FROM trips WHERE id = ?";		
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(aTripId) });
	        
	    if (cursor.moveToFirst()) {	    	
	        do {
	        	Trip c_trip = new Trip(cursor.getString(2), cursor.getString(1));
	        	c_trip.id = cursor.getString(0);
	        	c_trip.projectId = cursor.getString(3);
	        	c_trip.customerId = cursor.getString(4);
	        	c_trip.startLocation.id = cursor.getString(5);
	        	c_trip.endLocation.id = cursor.getString(6);
	        	c_trip.route = cursor.getString(7);
	        	c_trip.tripNumber = cursor.getString(8);
	        	c_trip.date = new Date(cursor.getLong(9));
	        	c_trip.description = cursor.getString(10);
	        	c_trip.status = (int) cursor.getLong(11);
	        	c_trip.transportType = cursor.getString(12);
	        	c_trip.type = cursor.getString(13);
	        	c_trip.logHours = cursor.getLong(14) == 1 ? true : false;
	        	c_trip.totalDistance = cursor.getDouble(15);
	        	c_trip.totalTime = cursor.getDouble(16);
	        	c_trip.modified = new Date(cursor.getLong(18));
	        	c_trip.privateDistance = cursor.getDouble(19);
	        	c_trip.endOdometer = cursor.getDouble(20);
	        	c_trip.carId = cursor.getString(21);
	        	
	        	// If trip status is 2 but it was stored more than 30 minutes ago, reset the status
	        	if(c_trip.status == 2) {
	        		long bookedOn = cursor.getLong(17);
	        		if(((new Date()).getTime() - bookedOn) > (1000 * 60 * 30)) {
	        			if(c_trip.tripNumber.equalsIgnoreCase("")) c_trip.status = 0;
	        			else c_trip.status = 1;
	        		}
	        	}
	        	
	        	trips.add(c_trip);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    
	    // Returns null when no trip has this id. Otherwise the locations and route are loaded the
	    // same way as in getTripsForCompany.
	    if(trips.isEmpty()) return null;
		else {
			Trip t = trips.get(0);
			t.startLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.startLocation.id);
	    	t.endLocation = MySQLiteHelper.getInstance(this.context).getLocation(t.endLocation.id);
	    	t.route = getRoute(t.id);
			return t;
		}
	}
	
	public void deleteTripsForCompany(String aCompanyId, Date aStartDate, Date aEndDate) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only trips with status 1 in the inclusive date range are deleted. Both dates must be
		// non-null.
		db.execSQL("DELETE FROM trips WHERE companyid = ? AND status = 1 AND date BETWEEN " + aStartDate.getTime() + " AND " + aEndDate.getTime(), new Object[] { aCompanyId });
	}
	
	public void deleteTrip(String aTripId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM trips WHERE id = ?", new Object[] { String.valueOf(aTripId) });
	}

}
