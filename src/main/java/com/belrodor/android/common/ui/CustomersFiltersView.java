/*
 * Panel of two spinners that filter the customers list, one by archived state and one by customer
 * or supplier type. The chosen status ids are written into the shared AppFilters object's
 * contactsFilters, which is handed back through ICustomCustomersFilters.setFilters. The panel does
 * not move itself: animateFilters slides another view, passed to init, to this panel's top or
 * bottom and reports the new state to the host. init must run first, since it sets the host,
 * filters, lists, adapters and every listener.
 */
package com.belrodor.android.common.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.GenericSpinnerStatus;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CustomersFiltersView extends RelativeLayout {

    private LayoutInflater mInflater;
    private Context mContext;
    private ICustomCustomersFilters mParentActivity;

    private NumberFormat decimalFormatter;
    /**
     * The view that animateFilters moves along Y to reveal or cover this panel.
     */
    private View mRemainingViewsToMove;

    private ArrayAdapter archivedStatusAdapter;
    private ArrayAdapter supplierStatusAdapter;

    //Select Fields
    private Spinner archivedSpinner;
    private Spinner supplierSpinner;

    /**
     * Shared with the host: the selections are written into this object, and the same object is
     * passed back to setFilters.
     */
    private AppFilters mAppFilters;

    /**
     * Spinner positions index straight into these lists, so their order must match the adapters'
     * items.
     */
    private ArrayList<GenericSpinnerStatus> mArchivedStatusList;
    private ArrayList<GenericSpinnerStatus> mSuppliersStatusList;

    public CustomersFiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_filter_layout, this, true);
    }

    public CustomersFiltersView(Context context,AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_filter_layout, this, true);
    }
    public CustomersFiltersView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.customers_filter_layout, this, true);
    }

    public void init (View remainingViewsToMove,ICustomCustomersFilters iCustomCustomersFilters,AppFilters appFilters) {
        mParentActivity = iCustomCustomersFilters;
        // Replaces the constructor's context with the host's; loadLists below reads its string
        // resources through this context.
        mContext = mParentActivity.getContext();
        mRemainingViewsToMove = remainingViewsToMove;
        mAppFilters = appFilters;
        decimalFormatter= NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);


        archivedSpinner = findViewById(R.id.archived_spinner);
        supplierSpinner = findViewById(R.id.supplier_spinner);

        // The lists must exist before the adapters below are created over them.
        loadLists();

        //Set adapters
        archivedStatusAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_filters,mArchivedStatusList);
        supplierStatusAdapter = new ArrayAdapter(mContext,R.layout.spinner_item_filters,mSuppliersStatusList);

        archivedSpinner.setAdapter(archivedStatusAdapter);
        supplierSpinner.setAdapter(supplierStatusAdapter);

        RelativeLayout filtersMenu = findViewById(R.id.customers_filters_view);

        filtersMenu.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSwipeUp() {
                animateFilters(0);
            }
        });

        // Selects the entries that match the current filters before the selection listeners below
        // are attached.
        setSpinnerFilters();

        TextView clearFilterButton = findViewById(R.id.clear_all_filters);

        clearFilterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resets the filters and puts both spinners back on position 0, the "all" entry of
                // each list, before sending the filters to the host and hiding the panel.
                mAppFilters.contactsFilters.resetFilters();

                archivedSpinner.setSelection(0);
                supplierSpinner.setSelection(0);

                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }
        });

        archivedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                // Maps position to id; for example, position 2 stores
                // "fl_customers_archived_only". Each choice is sent to the host at once and closes
                // the panel.
                mAppFilters.contactsFilters.archivedStatus = mArchivedStatusList.get(itemPosition).statusId;
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        supplierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                // Positions 0 to 3 stand for all, customers only, suppliers only and both; for
                // example, position 1 stores "fl_customers_customers_only".
                mAppFilters.contactsFilters.supplierStatus = mSuppliersStatusList.get(itemPosition).statusId;
                mParentActivity.setFilters(mAppFilters);
                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

    }

    /**
     * Only swaps the reference. The spinners keep their selection until setSpinnerFilters runs,
     * which animateFilters(1) does through reloadSpinners.
     */
    public void reloadFilters(AppFilters appFilters) {
        mAppFilters = appFilters;
    }

    /**
     * Builds both lists anew on each call, with fixed ids and display names read from resources:
     * three archived entries and four type entries, in the order the selection listeners rely on.
     */
    public void loadLists() {
        //Load static list of archived status
        mArchivedStatusList = new ArrayList<>();

        GenericSpinnerStatus customersArchivedAll = new GenericSpinnerStatus();
        customersArchivedAll.statusId = "fl_customers_archived_enabled";
        customersArchivedAll.statusName = mContext.getResources().getString(R.string.customer_filters_status_all);
        mArchivedStatusList.add(customersArchivedAll);

        GenericSpinnerStatus customersArchivedDisabled = new GenericSpinnerStatus();
        customersArchivedDisabled.statusId = "fl_customers_archived_disabled";
        customersArchivedDisabled.statusName = mContext.getResources().getString(R.string.customer_filters_status_active);
        mArchivedStatusList.add(customersArchivedDisabled);

        GenericSpinnerStatus customersArchivedOnly = new GenericSpinnerStatus();
        customersArchivedOnly.statusId = "fl_customers_archived_only";
        customersArchivedOnly.statusName = mContext.getResources().getString(R.string.customer_filters_status_archive_only);
        mArchivedStatusList.add(customersArchivedOnly);

        mSuppliersStatusList = new ArrayList<>();

        GenericSpinnerStatus allContacts = new GenericSpinnerStatus();
        allContacts.statusId = "fl_customers_customers_all";
        allContacts.statusName = mContext.getResources().getString(R.string.customer_filters_type_all);
        mSuppliersStatusList.add(allContacts);

        GenericSpinnerStatus customersOnly = new GenericSpinnerStatus();
        customersOnly.statusId = "fl_customers_customers_only";
        customersOnly.statusName = mContext.getResources().getString(R.string.customer_filters_type_only_customers);
        mSuppliersStatusList.add(customersOnly);

        GenericSpinnerStatus suppliers = new GenericSpinnerStatus();
        suppliers.statusId = "fl_customers_suppliers_only";
        suppliers.statusName = mContext.getResources().getString(R.string.customer_filters_type_only_suppliers);
        mSuppliersStatusList.add(suppliers);

        GenericSpinnerStatus suppliersAndCustomers = new GenericSpinnerStatus();
        suppliersAndCustomers.statusId = "fl_customers_customers_both";
        suppliersAndCustomers.statusName = mContext.getResources().getString(R.string.customer_filters_type_both);
        mSuppliersStatusList.add(suppliersAndCustomers);
    }

    /**
     * Refills the existing adapters with fresh entries instead of creating new adapters, then
     * reapplies the selections from the current filters.
     */
    public void reloadSpinners() {
        loadLists();

        // The adapter holds the list it was built with, so clear and addAll change that list,
        // which afterwards has the same entries, in the same order, as the new
        // mArchivedStatusList.
        archivedStatusAdapter.clear();
        archivedStatusAdapter.addAll(mArchivedStatusList);
        archivedStatusAdapter.notifyDataSetChanged();

        supplierStatusAdapter.clear();
        supplierStatusAdapter.addAll(mSuppliersStatusList);
        supplierStatusAdapter.notifyDataSetChanged();

        setSpinnerFilters();
    }

    /**
     * With no filters set, nothing changes. Each list is scanned for the entry whose id equals the
     * stored status; an unmatched or null status leaves the spinner where it is.
     */
    public void setSpinnerFilters() {
        if(mAppFilters != null) {
            for(GenericSpinnerStatus status : mArchivedStatusList) {
                if (status.statusId.equals(mAppFilters.contactsFilters.archivedStatus)) {
                    archivedSpinner.setSelection(mArchivedStatusList.indexOf(status));
                }
            }
            for(GenericSpinnerStatus status : mSuppliersStatusList) {
                if (status.statusId.equals(mAppFilters.contactsFilters.supplierStatus)) {
                    supplierSpinner.setSelection(mSuppliersStatusList.indexOf(status));
                }
            }
        }
    }

    public void animateFilters(int finalValue) {
        animateFilters(finalValue,false);
    }

    public void animateFilters(int finalValue,Boolean instant) {

        // The start is this panel's top. 110dp converted to pixels is used only while getTop()
        // returns 0; at a density of 2.0 that is 220px.
        float position = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mContext.getResources().getDisplayMetrics());

        if(this.getTop() != 0) {
            position = this.getTop();
        }

        //Check final position
        switch(finalValue) {
            //Animation position to hide the filters
            case 0:

                mParentActivity.filtersViewStatus(false);

                break;

            //Animation position to show the filters
            case 1:

                position = position + this.getHeight();

                mParentActivity.filtersViewStatus(true);

                // Showing rebuilds the lists and selections so the spinners match the filters at
                // that moment.
                reloadSpinners();

                break;

            default:

                position = position + this.getHeight();
        }

        // Made visible before the slide starts, so the panel is already drawn as it is uncovered.
        if(finalValue==1) {
            this.setVisibility(VISIBLE);
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(mRemainingViewsToMove, "Y",position);

        // Instant still animates, but over 10 ms instead of 400 ms.
        if(instant) {
            animation.setDuration(10);
        }else {
            animation.setDuration(400);
        }

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        final int finalValueInListener = finalValue;

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hiding sets INVISIBLE only at the end, so the panel stays drawn while the other
                // views slide over it.
                if(finalValueInListener==0) {
                    setVisibility(INVISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animation.start();
    }

    /**
     * Implemented by the host. filtersViewStatus gets true when the panel is shown and false when
     * it is hidden, and getContext supplies the context used for resources.
     */
    public interface ICustomCustomersFilters {
        void filtersViewStatus(boolean isVisible);
        void setFilters(AppFilters appFilters);
        Context getContext();
    }
}
