/*
 * Header view for a monthly trip list. It computes the calendar month that contains the parent's
 * last date, loads that company's trips for the month into a TripsAdapter, and shows the month,
 * year, total distance, total time and private distance. Taps and swipes on the header open or
 * close the filters, and the previous and next buttons hand off to the parent through
 * ICustomTripsHeader. init must run before setupDates or refresh, because both go through
 * mParentActivity and refresh uses the adapter that init builds.
 */
package com.belrodor.android.trips.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.adapters.TripsAdapter;
import com.belrodor.android.trips.models.Trip;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomTripsHeader extends RelativeLayout {

    private LayoutInflater mInflater;
    private Context mContext;
    private ICustomTripsHeader mParentActivity;

    private TripsAdapter adapter;
    /**
     * Always prints exactly two decimals in the default locale, for example 12.5 becomes "12.50".
     */
    private NumberFormat decimalFormatter;

    /**
     * Inclusive bounds of the displayed month, recomputed by setupDates on each refresh.
     */
    private Date startMonthDate;
    private Date endMonthDate;

    public CustomTripsHeader(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_header_layout, this, true);
    }

    public CustomTripsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_header_layout, this, true);
    }

    public CustomTripsHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_header_layout, this, true);
    }

    /**
     * Callbacks the host supplies; getLastDate decides which month the header shows.
     */
    public interface ICustomTripsHeader {
        public  Context getContext();
        public void showFilters();
        public void hideFilters();
        public Boolean getFiltersViewStatus();

        public void nextPressed();
        public void previousPressed();

        public Date getLastDate();
    }

    /**
     * Sets the bounds to the first and last moments of the month of getLastDate. For example, a
     * date of 14 March at 10:30 gives 1 March 00:00:00.000 to 31 March 23:59:59.000, in local
     * time.
     */
    public void setupDates()
    {
        Calendar currentCalendar = Calendar.getInstance();

        currentCalendar.setTime(mParentActivity.getLastDate());

        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.HOUR, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);

        startMonthDate = currentCalendar.getTime();

        // getActualMaximum follows the real month length, giving 28, 29, 30 or 31 days.
        int lastDay = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        currentCalendar.set(Calendar.DAY_OF_MONTH, lastDay);
        // With milliseconds at 0, anything in the month's last 999 ms falls after endMonthDate.
        currentCalendar.set(Calendar.MILLISECOND, 0);
        currentCalendar.set(Calendar.SECOND, 59);
        currentCalendar.set(Calendar.HOUR, 11);
        currentCalendar.set(Calendar.MINUTE, 59);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 23);

        endMonthDate = currentCalendar.getTime();
    }

    /**
     * init does not call setupDates, so the adapter's first query uses whatever bounds are already
     * in the fields. They are still null unless setupDates has run, and refresh later recomputes
     * them and replaces the data.
     */
    public void init(ICustomTripsHeader parentActivity) {
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        mParentActivity = parentActivity;

        RelativeLayout headerContainer = findViewById(R.id.trips_header);

        headerContainer.setOnTouchListener(new OnSwipeTouchListener(mContext) {

            @Override
            public void onClick()
            {
                // A tap toggles the panel, using the parent's report of whether the filters are
                // currently visible.
                if(!mParentActivity.getFiltersViewStatus())
                    mParentActivity.showFilters();
                else
                    mParentActivity.hideFilters();
            }

            @Override
            public void onSwipeUp() {
                mParentActivity.hideFilters();
            }

            @Override
            public void onSwipeDown() {
                mParentActivity.showFilters();
            }
        });

        View previousQuarterButton = findViewById(R.id.button_previous_quarter);
        View nextQuarterButton = findViewById(R.id.button_next_quarter);

        // The buttons only notify the parent; the parent is expected to move its last date and
        // call refresh.
        previousQuarterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParentActivity.previousPressed();
            }
        });

        nextQuarterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParentActivity.nextPressed();
            }
        });

        // The company id comes from the stored "selected_company" preference, with an empty string
        // when none is saved.
        adapter = new TripsAdapter(mContext, R.layout.adapter_trip_item,
                MySQLiteHelper.getInstance(mContext)
                        .getTripsForCompany(mContext.getSharedPreferences("gekko", 0)
                                .getString("selected_company", ""), startMonthDate, endMonthDate));
    }

    public void refresh() {
        // Recomputes the month bounds first, so the query, labels and totals all use the current
        // month.
        setupDates();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startMonthDate);

        adapter.setData(MySQLiteHelper.getInstance(mContext).getTripsForCompany(mContext.getSharedPreferences("gekko", 0)
                .getString("selected_company", ""), startMonthDate, endMonthDate));
        adapter.notifyDataSetChanged();

        ((TextView)findViewById(R.id.trips_header_month)).setText(String.format("%.3s", ""+calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase()));
        ((TextView)findViewById(R.id.trips_header_year)).setText(""+calendar.get(Calendar.YEAR));

        // The totals are summed over whatever setData just loaded, so they match the listed trips.
        double totalDistance = 0;
        double totalTime = 0;
        double totalPrivateDistance = 0;

        for(Trip trip : adapter.data)
        {
            totalDistance += trip.totalDistance;
            totalTime += trip.totalTime;
            totalPrivateDistance += trip.privateDistance;
        }

        ((TextView)findViewById(R.id.trips_header_km)).setText((decimalFormatter.format(totalDistance) + " " + mContext.getString(R.string.km)));

        // totalTime is in hours. The whole part gives hours and the fraction gives minutes, cut
        // off rather than rounded: 2.75 gives 2 h 45 m, and 1.999 gives 1 h 59 m.
        int hours = (int) totalTime;
        int minutes = (int)((totalTime % 1)*60);

        ((TextView)findViewById(R.id.trips_header_time)).setText(hours + mContext.getString(R.string.h) + " " + minutes + mContext.getString(R.string.m));

        TextView privateTextView = (TextView)findViewById(R.id.trips_header_private);

        // The private-distance label appears only when some private distance exists; otherwise the
        // text is cleared so no stale value stays.
        if(totalPrivateDistance > 0)
            privateTextView.setText(mContext.getString(R.string.map_private) + " " + decimalFormatter.format(totalPrivateDistance) + " " + mContext.getString(R.string.km) + " |");
        else
            privateTextView.setText("");
    }
}
