/*
 * Feeds a month grid of day circles, one cell per day, with Monday as the first column. getCount
 * works out how many blank cells come before day 1 and stores that offset, and getView and getItem
 * then use it to turn a position into a day of the month. refresh loads the per-day totals and the
 * filters from the database; until it runs, each day is drawn as an empty ring. Each ring shows
 * invoiced, not invoiced and unassigned time as shares of an 8 hour day, and the selected day and
 * today get their own colors.
 */
package com.belrodor.android.hours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.ui.CircleView;
import com.belrodor.android.ui.CustomFontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarPickerAdapter extends BaseAdapter {
	
	static class ViewHolder {
        
        CircleView  circle;
        CustomFontTextView circleText;
    }
    
    private Context     mContext;
    /**
     * Number of blank cells before day 1, rewritten on every getCount call: 0 when the month
     * starts on a Monday, 6 when it starts on a Sunday.
     */
    private int startingDayOfMonthOffset;
    private LayoutInflater  mInflater;
    /**
     * The month being shown. getView moves its day of month to each cell it draws, and it is the
     * caller's object rather than a copy.
     */
    private Calendar       mCal;
    private Calendar       mSelectedCal;
    /**
     * Per-day totals where index 0 is day 1. A null entry draws an empty ring.
     */
    private ArrayList<HoursDayTotal> mDays;
    private Project mProject;
    private AppFilters mAppFilters;
    
    public CalendarPickerAdapter(Context context, Calendar calendar, Project selectedProject) {
    	super();
    	mContext = context;
        mInflater = LayoutInflater.from(context);
        mCal   = calendar;
        mSelectedCal = (Calendar) calendar.clone();
        mProject = selectedProject;
        
        // Filled with 31 nulls so getView can run before refresh. With no day totals it never
        // reads mAppFilters, which stays null until refresh sets it.
        this.mDays = new ArrayList<HoursDayTotal>();
        while(this.mDays.size()<31) {
        	this.mDays.add(null);
        }
    }
    
    
    public int getCount() {
    	
    	Calendar cal = (Calendar) mCal.clone();
    	cal.set(Calendar.DAY_OF_MONTH, 1);
    	// Weeks start on Monday, so Sunday is the last column
    	if(cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
        	startingDayOfMonthOffset = 6;
        } else {
        	// Calendar numbers Sunday as 1 and Monday as 2, so a month starting on a Wednesday (4)
        	// gets 2 blank cells, and a 31-day month then has 33 cells.
        	startingDayOfMonthOffset = cal.get(Calendar.DAY_OF_WEEK)-2;
        }
        return startingDayOfMonthOffset + cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    
    
    public Object getItem(int position) {
        Calendar calendar = (Calendar) mCal.clone();
        // Maps a grid position back to a date: with an offset of 2, position 2 is day 1.
        calendar.set(Calendar.DAY_OF_MONTH, position-startingDayOfMonthOffset+1);
        return calendar;  
    }


    public long getItemId(int position) {
        return 0;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_day_circle, parent, false);
            holder = new ViewHolder();
            holder.circle  = (CircleView)convertView.findViewById(R.id.circle);
        	holder.circleText = (CustomFontTextView) convertView.findViewById(R.id.circleText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        
        // Blank leading cells are painted fully white with no ring, so a recycled view loses any
        // earlier day's look.
        if(position<startingDayOfMonthOffset) {
        	
        	holder.circleText.setText("");
            holder.circle.setLineWidth(0);
            holder.circle.setPercentage(0, 0, 0);
            holder.circle.setCircleColor(mContext.getResources().getColor(R.color.white));
            holder.circle.setFillColor(mContext.getResources().getColor(R.color.white), mContext.getResources().getColor(R.color.white));
            holder.circle.setRingBackgroundColor(mContext.getResources().getColor(R.color.white));
            
        } else {
        
	        holder.circleText.setText(""+(position-startingDayOfMonthOffset+1));
	        holder.circle.setLineWidth(1.5f);
	        holder.circle.setPercentage(0, 0, 0);
	        holder.circle.setRingBackgroundColor(mContext.getResources().getColor(R.color.lightgreyplus));
	        holder.circle.setFillColor(mContext.getResources().getColor(R.color.lime_green_normal),mContext.getResources().getColor(R.color.wine_normal), mContext.getResources().getColor(R.color.darkgray));
	        
	        
	        // This must happen before the checks below, which compare mCal's year and day of year
	        // with the selected day and with today.
	        mCal.set(Calendar.DAY_OF_MONTH, position-startingDayOfMonthOffset+1);
	       
	        // Percentages are relative to an 8 hour day (28800 seconds)
	        HoursDayTotal day = this.mDays.get(position-startingDayOfMonthOffset);
	        if(day!=null) {
	        	
	        	// The filter status picks which share is drawn, and any other status draws all
	        	// three. Not invoiced time is the remainder: 28800 total, 14400 invoiced and 3600
	        	// unassigned leaves 10800, a share of 0.375.
	        	if(this.mAppFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_invoiced")) {
	        		holder.circle.setPercentage((float) day.invoicedTime/28800, 0, 0);
	        	} else if(this.mAppFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_not_invoiced")) {
	        		holder.circle.setPercentage(0, (float) (day.totalTime-day.invoicedTime-day.unassignedTime)/28800, 0);
	        	} else if(this.mAppFilters.hoursFilters.status.equalsIgnoreCase("fl_hours_unassigned")) {
	        		holder.circle.setPercentage(0, 0, (float) day.unassignedTime/28800);
	        	} else {
	        	
	        		holder.circle.setPercentage((float) day.invoicedTime/28800, (float) (day.totalTime-day.invoicedTime-day.unassignedTime)/28800, (float) day.unassignedTime/28800);
	        	}
	        }
	        
	        // The selected day wins over today and gets a tinted circle with blue text. Today
	        // alone keeps a white circle with blue text, and every other day has dark gray text.
	        if( mCal.get(Calendar.YEAR) == mSelectedCal.get(Calendar.YEAR) && mCal.get(Calendar.DAY_OF_YEAR) == mSelectedCal.get(Calendar.DAY_OF_YEAR)) {
	        	
	        	holder.circle.setCircleColor(mContext.getResources().getColor(R.color.blue_normal_a20));
	            holder.circleText.setTextColor(mContext.getResources().getColor(R.color.blue_normal));
	        } else if( mCal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) && mCal.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
	        	
        		holder.circle.setCircleColor(mContext.getResources().getColor(R.color.white));
	            holder.circleText.setTextColor(mContext.getResources().getColor(R.color.blue_normal));
        	} else {
        		holder.circle.setCircleColor(mContext.getResources().getColor(R.color.white));
	            holder.circleText.setTextColor(mContext.getResources().getColor(R.color.darkgray));
        	}
        }
        
        return convertView;
    }
    
    /**
     * Stores the new month, selection, project and filters, reloads the day totals for the whole
     * month, then redraws the grid.
     */
    public void refresh(Calendar cal, Calendar selectedCal, Project project, AppFilters appFilters) {
    	
    	mCal   = cal;
        mSelectedCal = selectedCal;
        mProject = project;
        mAppFilters = appFilters;
        
        Calendar calendar = (Calendar) mCal.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        Date startDate = calendar.getTime();
        
        // Adding the month's length to day 1 lands on day 1 of the next month, so a 30-day month
        // ends at day 1 plus 30 days.
        calendar.add(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        
        Date endDate = calendar.getTime();
        
        this.mDays = MySQLiteHelper.getInstance(mContext).getMonthDayTotals(startDate, endDate, mProject, mAppFilters);
        super.notifyDataSetChanged();
    }

}
