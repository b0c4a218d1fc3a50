/*
 * Slide-down filter panel with a users spinner and a transports spinner. Each choice writes an id
 * into the shared AppFilters.tripsFilters, hands the whole AppFilters to the parent through
 * setFilters, and hides the panel. Showing and hiding work by animating the Y position of a
 * separate sibling view, and showing reloads both lists from the database. Each list starts with
 * an "all" placeholder, and the users list also ends with an add-user entry that opens a browser
 * screen instead of filtering. init must run before any other method here, and setUsersPermissions
 * must run before the clear-all button is used.
 */
package com.belrodor.android.trips.ui;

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
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.adapters.UsersSpinnerAdapter;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TripsFiltersView extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mInflater;
    private ICustomTripsFilters mParentActivity;

    /**
     * Both lists include the placeholder entries added by loadLists, so spinner positions index
     * straight into them.
     */
    private ArrayList<User> mUsersList;
    private ArrayList<Transport> mTransportsList;

    private Spinner usersSpinner;
    private Spinner transportsSpinner;

    /**
     * A plain ArrayAdapter, so each Transport is shown through its toString label.
     */
    private ArrayAdapter transportsAdapter;
    private com.belrodor.android.common.adapters.UsersSpinnerAdapter usersAdapter;

    private NumberFormat decimalFormatter;

    /**
     * Position of the last real user choice, used to put the spinner back when the add-user entry
     * is picked.
     */
    private int usersSpinnerLastPosition;

    /**
     * The sibling view whose Y moves; the panel itself is only shown or hidden.
     */
    private View mRemainingViewsToMove;
    /**
     * The same AppFilters object is changed in place and passed back to the parent on each change.
     */
    private AppFilters mAppFilters;
    private Boolean usersPermissions;

    public TripsFiltersView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_filter_layout, this, true);
    }

    public TripsFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_filter_layout, this, true);
    }

    public TripsFiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.trips_filter_layout, this, true);
    }

    public interface ICustomTripsFilters {
        public void filtersViewStatus(boolean isVisible);
        public void setFilters(AppFilters filters);
        public Context getContext();
    }

    public void init(View remainingViewsToMove, ICustomTripsFilters parentActivity, AppFilters appFilters) {
        mParentActivity = parentActivity;
        // The parent's context replaces the constructor's, because it is later cast to Activity to
        // start a screen and set its transition.
        mContext = mParentActivity.getContext();

        mRemainingViewsToMove = remainingViewsToMove;
        mAppFilters = appFilters;

        final RelativeLayout filtersContainer = findViewById(R.id.trips_filters_view);
        usersSpinnerLastPosition = 0;

        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        usersSpinner = (Spinner)findViewById(R.id.user_spinner);
        transportsSpinner = (Spinner)findViewById(R.id.transport_spinner);

        // The lists must exist before the adapters below wrap them.
        loadLists();

        usersAdapter = new com.belrodor.android.common.adapters.UsersSpinnerAdapter(mContext, R.layout.spinner_item_view_users, mUsersList);
        transportsAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_filters, mTransportsList);

        usersSpinner.setAdapter(usersAdapter);
        transportsSpinner.setAdapter(transportsAdapter);

        filtersContainer.setOnTouchListener(new OnSwipeTouchListener(mContext) {

            @Override
            public void onSwipeUp() {
                animateFilters(0);
            }
        });

        // Applies any saved user and transport ids to the spinners.
        setSpinnerFilters();

        TextView clearAllButton = findViewById(R.id.clear_all_filters);

        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // usersPermissions is unboxed here, so a null value throws.
                if(!usersPermissions)
                {
                    // only clear transports
                    mAppFilters.tripsFilters.transportId = "";
                }
                else
                {
                    // With permission, both ids are cleared and the users spinner returns to
                    // "all".
                    mAppFilters.tripsFilters.resetFilters();

                    usersSpinner.setSelection(0);
                }

                transportsSpinner.setSelection(0);

                mParentActivity.setFilters(mAppFilters);

                animateFilters(0);
            }
        });

        usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A sentinel id marks the "all" entry, which turns the user filter off.
                if(mUsersList.get(position).id.contains("0fakeUser0")) {
                    // all users selected
                    mAppFilters.tripsFilters.userId = "";
                    usersSpinnerLastPosition = position;
                }
                else {
                    // loadLists always appends the add-user entry last. With [All, Ann, Bob, Add
                    // user], picking position 3 opens the browser and puts the spinner back on the
                    // previous choice, for example 1.
                    if(position == mUsersList.size()-1) {
                        usersSpinner.setSelection(usersSpinnerLastPosition); // to be able to get back to last one

                        // BrowserActivity gets a title and a url built from the server address and
                        // the stored access token.
                        Intent newIntent = new Intent(mContext, BrowserActivity.class);

                        newIntent.putExtra("title", mContext.getResources().getString(R.string.fl_users_add_user));
                        newIntent.putExtra("url", Constants.kServerAddress + "en/accounts/login/access-token/" +
                                mContext.getSharedPreferences("gekko", 0)
                                        .getString("access_token", "") + "/?next=/accounts/users/#/invite/");

                        mContext.startActivity(newIntent);
                        ((Activity) mContext).overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    }
                    else {
                        mAppFilters.tripsFilters.userId = mUsersList.get(position).id;
                        usersSpinnerLastPosition = position;
                    }
                }

                // This runs on every selection, including the add-user entry, where the filters
                // are passed back unchanged.
                mParentActivity.setFilters(mAppFilters);

                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        transportsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 holds the "all" placeholder, whose sentinel id clears the transport
                // filter.
                if(mTransportsList.get(position).id.contains("0fakeTransport0")) {
                    // all transports selected
                    mAppFilters.tripsFilters.transportId = "";
                }
                else {
                    mAppFilters.tripsFilters.transportId = mTransportsList.get(position).id;
                }

                mParentActivity.setFilters(mAppFilters);

                animateFilters(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Only swaps the reference; the spinners keep their selection until setSpinnerFilters or
     * reloadSpinners runs.
     */
    public void reloadFilters(AppFilters appFilters)
    {
        mAppFilters = appFilters;
    }

    /**
     * The users list is built as "all" first, then the company's users, then add-user last. The
     * transports list has "all" first, then the company's transports.
     */
    public void loadLists() {
        mUsersList = MySQLiteHelper.getInstance(mContext).getUsersForCompanyId(mContext.getSharedPreferences("gekko", 0).getString("selected_company", ""));
        User allListsItem = new User();
        allListsItem.id = "0fakeUser0";
        allListsItem.display_name = getResources().getString(R.string.fl_trips_all);
        mUsersList.add(0, allListsItem);

        User addUser  =new User();
        addUser.id = "0addUser0";
        addUser.display_name = "Add user";

        mUsersList.add(addUser);

        mTransportsList = MySQLiteHelper.getInstance(mContext).getTransports(mContext.getSharedPreferences("gekko", 0)
                .getString("selected_company", ""), false);

        // The placeholder keeps the default "car" category, so its label comes from plateNumber,
        // which is why the "all" text goes there.
        Transport allList = new Transport();
        allList.id = "0fakeTransport0";
        allList.plateNumber = getResources().getString(R.string.fl_trips_all);

        mTransportsList.add(0, allList);
    }

    /**
     * Reloads the database lists, refills both adapters, and then selects the entries that match
     * the current filter ids again.
     */
    public void reloadSpinners() {
        loadLists();

        transportsAdapter.clear();
        transportsAdapter.addAll(mTransportsList);
        transportsAdapter.notifyDataSetChanged();

        usersAdapter.clear();
        usersAdapter.addAll(mUsersList);
        usersAdapter.notifyDataSetChanged();

        setSpinnerFilters();
    }

    /**
     * Without permission, the users spinner cannot be changed and is dimmed to 45% opacity.
     */
    public void setUsersPermissions(Boolean permission)
    {
        usersPermissions = permission;

        if(!usersPermissions) {
            usersSpinner.setEnabled(false);
            usersSpinner.setClickable(false);
            usersSpinner.setAlpha(0.45f);
        }
        else {
            usersSpinner.setEnabled(true);
            usersSpinner.setClickable(true);
            usersSpinner.setAlpha(1f);
        }
    }

    /**
     * Does nothing until mAppFilters is set. A saved id is found by linear search, and if it
     * matches no entry the current selection stays. An empty id selects position 0, the "all"
     * entry.
     */
    public void setSpinnerFilters()
    {
        if(mAppFilters != null) {
            if (!mAppFilters.tripsFilters.userId.isEmpty()) {
                for (User user : mUsersList) {
                    if (user.id.equals(mAppFilters.tripsFilters.userId))
                        usersSpinner.setSelection(mUsersList.indexOf(user));
                }
            } else {
                usersSpinner.setSelection(0);
            }

            if (!mAppFilters.tripsFilters.transportId.isEmpty()) {
                for (Transport transport : mTransportsList) {
                    if (transport.id.equals(mAppFilters.tripsFilters.transportId))
                        transportsSpinner.setSelection(mTransportsList.indexOf(transport));
                }
            } else {
                transportsSpinner.setSelection(0);
            }
        }
    }

    // 0 -> hide, 1 -> show
    public void animateFilters(int direction)
    {
        animateFilters(direction, false);
    }

    /**
     * The target Y starts at this view's top, or 110 dp when the top is still 0, as before layout.
     * Showing adds the panel height so the sibling moves below it; hiding sends the sibling back
     * up over the panel. For example, at density 2 with a top of 0 and a height of 300 px, showing
     * targets 520 and hiding targets 220.
     */
    public void animateFilters(int direction, Boolean immediately)
    {
        float newY = 0;

        float fixedTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, mContext.getResources
                ().getDisplayMetrics());

        newY = getTop() != 0 ? getTop() : fixedTop;

        switch (direction)
        {
            // Hiding only reports the status; the view becomes INVISIBLE when the animation ends.
            case 0:
                mParentActivity.filtersViewStatus(false);
                break;
            // Showing reloads both lists each time, so users or transports added elsewhere appear.
            case 1:
                newY += getHeight();
                mParentActivity.filtersViewStatus(true);
                reloadSpinners();
                break;
            // Any other direction moves the sibling down without a status callback, a reload or a
            // visibility change.
            default:
                newY += getHeight();
        }

        // The panel is made visible before the slide starts, so it is shown while the sibling
        // moves.
        if(direction == 1)
            setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(mRemainingViewsToMove, "Y", newY);

        // The immediate mode still runs a 10 ms animation instead of setting Y directly, so the
        // end listener runs the same way.
        if(immediately)
            animator.setDuration(10);
        else
            animator.setDuration(400);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(direction == 0)
                    setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }
}
