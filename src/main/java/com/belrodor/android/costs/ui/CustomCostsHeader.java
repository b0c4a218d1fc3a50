/*
 * A costs-screen header that shows the calendar quarter holding the parent's last date, that
 * quarter's year, and the gross and net totals of the adapter's costs. init must run before
 * refresh, because it stores the parent callback, adapter, filters view and number formatter that
 * the other methods read. refresh calls setupDates to compute the quarter bounds, fills the
 * quarter and year labels, then calls calculateTotals. calculateTotals loads the selected company,
 * sums the adapter's rows and passes the tax totals on to the filters view.
 */
package com.belrodor.android.costs.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.costs.adapters.CostListAdapter;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomCostsHeader extends RelativeLayout {
    private Context mContext;
    private LayoutInflater mInflater;
    private CostsFiltersView mCostsFilters;

    private CostListAdapter adapter;
    private NumberFormat decimalFormatter;

    private ICustomCostHeader mParentActivity;

    /**
     * Written only by setupDates: the first day of the quarter at 00:00:00.000 and its last day at
     * 23:59:59.000.
     */
    private Date startQuarterDate, endQuarterDate;

    private Company selectedCompany;

    public CustomCostsHeader(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_header_layout, this, true);
    }

    public CustomCostsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_header_layout, this, true);
    }

    public CustomCostsHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.costs_header_layout, this, true);
    }

    /**
     * Needs mParentActivity from init. Example: a last date in August gives MONTH 7, so 7 / 3 + 1
     * = 3, then 2, then 6 (July), and the end month is 8 (September), ending on day 30.
     */
    public void setupDates() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mParentActivity.getLastDate());
        int currMonth = cal.get(Calendar.MONTH);
        // First month of the quarter containing the last date
        int startMonth = currMonth / 3 + 1;
        startMonth--;
        startMonth *= 3;
        // The day is reset to 1 right after the month changes, so a date such as the 31st cannot
        // spill into the following month.
        cal.set(Calendar.MONTH, startMonth);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // HOUR_OF_DAY is set after HOUR, so Calendar resolves the time from the 24-hour field,
        // giving midnight here and 23:00 below.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        startQuarterDate = cal.getTime();
        // The day is still 1 when the month moves, so getActualMaximum reads the length of the
        // quarter's last month and not of a rolled-over month.
        cal.set(Calendar.MONTH, startMonth + 2);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR, 11);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 23);

        endQuarterDate = cal.getTime();
    }

    /**
     * The formatter always prints two decimals in the device locale. For example, 1234.5 becomes
     * 1,234.50 where a comma groups digits.
     */
    public void init(ICustomCostHeader parentActivity, CostListAdapter adapter, final CostsFiltersView filtersView) {
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        mParentActivity = parentActivity;
        mCostsFilters = filtersView;

        RelativeLayout mHeader = (RelativeLayout) findViewById(R.id.costs_header);

        // animateFilters(1) shows the filters, animateFilters(0) hides them
        mHeader.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onClick() {
                // A tap shows the filters only when they are INVISIBLE. Any other state, including
                // GONE, hides them.
                if (filtersView.getVisibility() == View.INVISIBLE) {
                    mCostsFilters.animateFilters(1);
                } else {
                    mCostsFilters.animateFilters(0);
                }
            }

            @Override
            public void onSwipeUp() {
                mCostsFilters.animateFilters(0);
            }

            @Override
            public void onSwipeDown() {
                mCostsFilters.animateFilters(1);
            }
        });

        findViewById(R.id.button_previous_quarter).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mParentActivity.previousPressed();
            }
        });

        findViewById(R.id.button_next_quarter).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mParentActivity.nextPressed();
            }
        });

        this.adapter = adapter;
    }

    /**
     * Throws if init has not set adapter, decimalFormatter and mCostsFilters. The company id comes
     * from the "gekko" preferences, with an empty string as the default.
     */
    public void calculateTotals() {
        MySQLiteHelper db = MySQLiteHelper.getInstance(mContext);
        SharedPreferences settings = mContext.getSharedPreferences("gekko",
                Context.MODE_PRIVATE);
        selectedCompany = db
                .getCompanyforId(settings.getString("selected_company", ""));
        boolean requiresRetention = false;
        // Retention is summed only when the company country is ES, compared without regard to
        // case.
        if (selectedCompany.country.equalsIgnoreCase("ES")) {
            requiresRetention = true;
        }

        double totalAmount = 0;
        double netAmount = 0;
        double totalTaxAmount = 0;
        double totalRetentionAmount = 0;

        for (int j = 0; j < adapter.data.size(); j++) {
            Cost item = adapter.data.get(j);
            totalAmount += item.totalAmount;
            // Each cost adds up to three separate tax amounts.
            totalTaxAmount += item.taxAmount1 + item.taxAmount2 + item.taxAmount3;
            if (requiresRetention) {
                totalRetentionAmount += item.retentionTaxAmount;
            }
        }
        if (requiresRetention) {
            // Math.abs makes the stored sign of retention irrelevant. For example, total 121, tax
            // 21 and retention -15 give 121 - 21 + 15 = 115.
            netAmount = totalAmount - totalTaxAmount + Math.abs(totalRetentionAmount);
        } else {
            netAmount = totalAmount - totalTaxAmount;
        }

        TextView totalText = (TextView) findViewById(R.id.costs_header_total);
        totalText.setText(mContext.getString(R.string.currency)
                + decimalFormatter.format(totalAmount));
        totalText.setTextColor(getResources().getColor(R.color.black));

        TextView netTexte = (TextView) findViewById(R.id.costs_header_net_amount);
        netTexte.setText(mContext.getString(R.string.currency)
                + decimalFormatter.format(netAmount) + " "
                + mContext.getString(R.string.net));

        // When retention is not required, the retention total passed on stays 0.
        mCostsFilters.setTaxAmounts(totalTaxAmount, totalRetentionAmount);
    }

    /**
     * The labels come from the freshly computed start date. For example, a July start has MONTH 6,
     * so 6 / 3 + 1 shows Q3.
     */
    public void refresh() {
        setupDates();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startQuarterDate);
        int currQuartet = cal.get(Calendar.MONTH) / 3 + 1;
        TextView quarterText = (TextView) findViewById(R.id.costs_header_quarter);
        quarterText.setText("Q" + currQuartet);

        TextView yearText = (TextView) findViewById(R.id.costs_header_year);
        int currYear = cal.get(Calendar.YEAR);
        yearText.setText("" + currYear);
        calculateTotals();
    }

    /**
     * Implemented by the host screen: getLastDate chooses the quarter shown, and the previous and
     * next buttons forward their clicks to previousPressed and nextPressed.
     */
    public interface ICustomCostHeader {
        public Date getLastDate();

        public void nextPressed();

        public void previousPressed();

        public Context getContext();
    }
}
