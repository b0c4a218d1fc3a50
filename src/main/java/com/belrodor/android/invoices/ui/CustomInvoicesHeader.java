/*
 * Shows a header for one calendar quarter of the selected company's invoices: the quarter label,
 * the year, the gross total and the net subtotal. A host implementing ICustomInvoiceHeader is
 * wired in through init, which also binds the tap and swipe filter toggle and the previous and
 * next buttons, and creates the list adapter. refresh then derives the quarter from the host's
 * last date in setupDates, reloads invoices between those bounds from MySQLiteHelper into the
 * adapter, and renderTexts sums them and passes the tax totals back to the host. init must run
 * before setupDates or refresh, since both read the host and the adapter.
 */
package com.belrodor.android.invoices.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.adapters.InvoiceListAdapter;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomInvoicesHeader extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the invoices for the current quarter; renderTexts sums its data list, so the header
     * figures match whatever refresh last loaded.
     */
    private InvoiceListAdapter adapter;
    /**
     * Quarter bounds from setupDates: the first day at 00:00:00.000 and the last day at
     * 23:59:59.000, used as the range of the database query.
     */
    private Date startQuarterDate;
    private Date endQuarterDate;

    //helpers
    private NumberFormat decimalFormatter;

    //delegate
    private ICustomInvoiceHeader mParentActivity;

    /**
     * Callbacks the host supplies: navigation presses, the show or hide state of the filters
     * panel, the date that anchors the quarter, and a sink for the tax totals, which the header
     * itself does not display.
     */
    public interface ICustomInvoiceHeader {
        void previousPressed();
        void nextPressed();

        //filters
        Boolean getFiltersViewStatus();
        Context getContext();
        Date getLastDate();
        void showFilters();
        void hideFilters();
        void updateFiltersTaxAmounts(double tax, double retentionTax);
    }

    public CustomInvoicesHeader(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_header_layout,this,true);
    }

    public CustomInvoicesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_header_layout,this,true);
    }

    public CustomInvoicesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.invoices_header_layout,this,true);
    }

    /**
     * MONTH is zero-based, so a last date in August gives month 7, quarter 7/3+1 = 3, start month
     * 6 (July) and end month 8 (September).
     */
    public void setupDates() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mParentActivity.getLastDate());

        int quarter;
        int quarterStartMonth;

        quarter = (cal.get(Calendar.MONTH) / 3) + 1;
        quarterStartMonth = (quarter - 1) * 3;
        cal.set(Calendar.MONTH, quarterStartMonth);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        cal.set(Calendar.HOUR_OF_DAY,0);

        startQuarterDate = cal.getTime();

        // The day is still 1 from the start bound, so moving to the quarter's third month cannot
        // roll into the next one; getActualMaximum then gives that month's length, e.g. 30 for
        // September or 31 for December.
        cal.set(Calendar.MONTH, quarterStartMonth + 2);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR,11);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        cal.set(Calendar.MILLISECOND,0);
        cal.set(Calendar.HOUR_OF_DAY,23);

        endQuarterDate = cal.getTime();
    }

    public void init(ICustomInvoiceHeader parentActivity) {
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        mParentActivity = parentActivity;

        RelativeLayout header = (RelativeLayout) findViewById(R.id.invoices_header);
        header.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onClick() {
                if (!mParentActivity.getFiltersViewStatus()) {
                    mParentActivity.showFilters();
                } else {
                    mParentActivity.hideFilters();
                }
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

        // Loads invoices for the company id stored under selected_company in the gekko
        // preferences, limited to the current quarter bounds; refresh repeats the same query after
        // recomputing them.
        adapter = new InvoiceListAdapter(mContext,R.layout.adapter_invoice_item, MySQLiteHelper.getInstance(mContext).getInvoicesForCompany(mContext.getSharedPreferences("gekko",0).getString("selected_company",""),startQuarterDate,endQuarterDate));
    }

    /**
     * Recomputes the quarter, swaps the adapter's data, notifies the list, then redraws the texts
     * from that new data.
     */
    public void refresh() {
        setupDates();
        adapter.setData(MySQLiteHelper.getInstance(mContext).getInvoicesForCompany(mContext.getSharedPreferences("gekko",0).getString("selected_company",""),startQuarterDate,endQuarterDate));
        adapter.notifyDataSetChanged();
        renderTexts();
    }

    public void renderTexts() {
        //dates
        Calendar cal = Calendar.getInstance();
        cal.setTime(startQuarterDate);
        // Same formula as setupDates, applied to the quarter's first month, so the label matches
        // the loaded range.
        int quarter = (cal.get(Calendar.MONTH) / 3) + 1;
        ((TextView) findViewById(R.id.invoices_header_quarter)).setText("Q" + quarter);
        ((TextView) findViewById(R.id.invoices_header_year)).setText("" + cal.get(Calendar.YEAR));

        //totals
        double total = 0;
        double subTotal = 0;
        double tax = 0;
        double retentionTax = 0;

        // With no invoices every sum stays 0. Example: totals of 121 and 60.5 give 181.5, shown
        // with exactly two decimals in the device locale, e.g. 181.50.
        for (Invoice i : adapter.data) {
            total += i.totalAmount;
            subTotal += i.subtotalAmount;
            tax += i.totalTax;
            retentionTax += i.retentionTaxAmount;
        }

        ((TextView) findViewById(R.id.invoices_header_total)).setText(mContext.getString(R.string.currency) + decimalFormatter.format(total));
        ((TextView) findViewById(R.id.invoices_header_net)).setText(mContext.getString(R.string.currency) + decimalFormatter.format(subTotal)
                + " " + mContext.getString(R.string.net));

        // Only tax and retention tax go to the host; the header itself shows the gross and net
        // figures.
        mParentActivity.updateFiltersTaxAmounts(tax,retentionTax);
    }
}
