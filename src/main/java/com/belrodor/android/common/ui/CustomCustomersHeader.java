/*
 * Header strip for the customers list that passes user input to its host through
 * ICustomCustomersHeader. Each edit of the search box sends the full current text. The filters
 * button shows the filters on a swipe down, hides them on a swipe up, and toggles them on a tap.
 * The host must call init after construction, because the listeners are attached there and use the
 * host reference that init stores.
 */
package com.belrodor.android.common.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.costs.adapters.CostListAdapter;
import com.belrodor.android.costs.ui.CostsFiltersView;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.Date;

public class CustomCustomersHeader extends RelativeLayout {

    private LayoutInflater mInflater;
    private Context mContext;
    private ICustomCustomersHeader mParentActivity;

    //Data
    private NumberFormat decimalFormatter;
    private Date startQuarterDate,endQuarterDate;
    private CostListAdapter adapter;
    private CostsFiltersView mCostsFilters;
    private Company selectedCompany;

    /**
     * Every constructor inflates the layout into this view itself (attachToRoot is true), so init
     * can find the child views by id.
     */
    public CustomCustomersHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_header_layout, this, true);
    }

    public CustomCustomersHeader(Context context,AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_header_layout, this, true);
    }
    public CustomCustomersHeader(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_header_layout, this, true);
    }

    public void init(ICustomCustomersHeader iCustomCostsHeader) {
        // Formats with exactly two decimals in the default locale's style; for example, 3.5
        // becomes 3.50.
        decimalFormatter= NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        mParentActivity = iCustomCostsHeader;

        EditText searchEditText = findViewById(R.id.search_edit_text);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Called on every change, deletions included, with the whole field text rather
                // than only the changed part.
                mParentActivity.searchText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        TextView filtersButton = findViewById(R.id.button_filters);

        filtersButton.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeUp() {
                mParentActivity.hideFilters();
            }

            @Override
            public void onSwipeDown() {
                mParentActivity.showFilters();
            }

            @Override
            public void onClick() {
                // A tap toggles the filters: false from the host shows them and true hides them.
                if(!mParentActivity.getFiltersViewStatus()) {
                    mParentActivity.showFilters();
                }else{
                    mParentActivity.hideFilters();
                }
            }
        });
    }

    public void refresh() {

    }

    /**
     * Implemented by the screen hosting the header. getFiltersViewStatus must report whether the
     * filters are currently shown, or a tap opens or closes them out of step.
     */
    public interface ICustomCustomersHeader {
        void showFilters();
        void hideFilters();
        Boolean getFiltersViewStatus();
        void searchText(String textToSearch);
        Context getContext();
    }
}
