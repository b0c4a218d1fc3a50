/*
 * Draws one selected day as a vertical 24-hour grid of half-hour slots, with the day's pending and
 * synced hours placed as coloured blocks by start time and duration. init builds the background
 * slots and the contents layer once, and refresh rebuilds the contents: it adds the now line, the
 * running timer and every hour, each shifted right into the first free column via overlapping.
 * Tapping an empty slot shows a one-hour placeholder, and tapping that or an existing hour opens
 * the shared add/edit view. setServiceConnection must supply the bound service before refresh for
 * the timer and the first automatic scroll to appear.
 */
package com.belrodor.android.hours.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomTimeline extends ScrollView {

    /**
     * Holds the last slot built by the loop in init; each click handler uses its own view
     * argument, not this field.
     */
    public RelativeLayout timeSlot;
    RelativeLayout mTimelineBackground;
    RelativeLayout mTimelineContents;
    RelativeLayout mTimelinePreAddView;
    /**
     * Recreated on each placeholder tap and handed to the add/edit view as the new entry.
     */
    Hour mTimelineAddHour;
    /**
     * Looked up from the root view in refresh, so refresh must run before either click handler or
     * refreshTimer uses it.
     */
    CustomAddEditView mTimelineAddView;
    HoursService mService;
    /**
     * Set only through setServiceConnection; while false, setupTimer and initialScroll do nothing.
     */
    boolean mBound = false;
    CustomTimerView mTimerView;
    private int mSlotsInsideHour = 2; //2 = hours are 2 (00), every (30)
    /**
     * Pixel height of one hour (52dp); every vertical position and scroll offset is a multiple or
     * fraction of it.
     */
    private int mHourDPInPixels;
    private int mInitialLeftMarginInPixels;
    private int mLeftMarginInPixels;
    private int mTopMarginInPixels;
    private int mBottomInsetInPixels;
    private int mDefaultHourWidthInPixels;
    /**
     * Column width for overlapping entries, about half the default width, so side-by-side entries
     * fit roughly two per screen.
     */
    private int mReducedHourWidthInPixels;
    private LayoutInflater mInflater;
    private CustomCalendarView.ICustomCalendar mParentActivity;
    private Context mContext;
    private Project mProject;
    private Customer mCustomer;
    private ArrayList<Hour> mHours;
    /**
     * Divisor that turns the default width into the reduced column width.
     */
    private int mDivideByHourWidth = 2;
    /**
     * Makes initialScroll jump only once per instance, even though refresh calls it every time.
     */
    private boolean hasScrolled;
    private Calendar mSelectedCal;
    /**
     * Highest column index returned by overlapping during the current refresh; it sets how wide
     * the background grows.
     */
    private int mMaxSpacesToMoveRight = 0;
    private int mReducedPadding;
    /**
     * Entry that comes first in mHours, not necessarily the earliest, because pending hours are
     * listed before synced ones.
     */
    private Hour firstHour;
    private Hour lastHour;

    public Hour getLastHour() {
        return lastHour;
    }

    /**
     * Only the context and inflater are set here; init must run before refresh, overlapping or any
     * scroll callback, since they use views that init creates.
     */
    public CustomTimeline(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public CustomTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public CustomTimeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void init(CustomCalendarView.ICustomCalendar parentActivity) {
        mParentActivity = parentActivity;
        mContext = mParentActivity.getContext();

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Worked example on a 1080 px wide screen at density 3: default width 918, gap 15, so
        // reduced width is 918/2 - 15/2 = 459 - 7 = 452 with integer division.
        mDefaultHourWidthInPixels = (int) (screenWidth * 0.85);
        mInitialLeftMarginInPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        mLeftMarginInPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        mHourDPInPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics()));
        mTopMarginInPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        mBottomInsetInPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        // Zero dp, so short entries get no vertical padding.
        mReducedPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));

        mReducedHourWidthInPixels = ((mDefaultHourWidthInPixels / mDivideByHourWidth) - (mLeftMarginInPixels / mDivideByHourWidth));

        mProject = mParentActivity.getProject();
        mSelectedCal = mParentActivity.getCalendar();

        String projectId = null;
        if (mProject != null) {
            projectId = mProject.id;
            mCustomer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(mProject.id);
        }

        // Pending hours come first and synced hours are appended, which fixes the drawing order
        // and which entries become firstHour and lastHour.
        mHours = MySQLiteHelper.getInstance(mContext).getPendingHours(mSelectedCal.getTime(), projectId, mParentActivity.appFilters());
        ArrayList<Hour> syncedHours = MySQLiteHelper.getInstance(mContext).getHours(mSelectedCal.getTime(), projectId, mParentActivity.appFilters());
        mHours.addAll(syncedHours);

        // Height of one half-hour slot: two of them make one hour row.
        int height = mHourDPInPixels / mSlotsInsideHour;

        mTimelineBackground = new RelativeLayout(getContext());
        // Starts at 1.4 times the default width so there is room to scroll sideways; clicks and
        // refresh widen it further when columns are added.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (mDefaultHourWidthInPixels * 1.4), ViewGroup.LayoutParams.WRAP_CONTENT);
        mTimelineBackground.setLayoutParams(layoutParams);

        // Builds 48 slots. Even slots keep their header showing the hour as two digits (slot 18
        // shows "09"), and odd slots are emptied so they draw no label.
        for (int i = 0; i < 24 * mSlotsInsideHour; i++) {
            timeSlot = (RelativeLayout) mInflater.inflate(R.layout.timeline_hour_slot, null, false);

            if (i % mSlotsInsideHour != 0) {
                timeSlot.removeAllViews();
            } else {
                TextView timeSlotHeader = (TextView) timeSlot.findViewById(R.id.time_slot_header);
                timeSlotHeader.setText(String.format("%02d", i / mSlotsInsideHour));
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);

            params.setMargins(0, height * i, 0, 0);
            timeSlot.setLayoutParams(params);

            // The slot index in the tag is the only link from a click back to a time of day.
            timeSlot.setTag(i);

            timeSlot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one placeholder exists, so it is removed from its old slot before being
                    // placed at the tapped one.
                    mParentActivity.hideCalendar();
                    mTimelineContents.removeView(mTimelinePreAddView);

                    int top = ((int) v.getTag()) * (mHourDPInPixels / mSlotsInsideHour) + mTopMarginInPixels;
                    // The placeholder is always one hour tall, minus the inset that leaves a
                    // visible gap between stacked blocks.
                    int height = mHourDPInPixels - mBottomInsetInPixels;

                    // A result of -1 means nothing overlaps, so full width is used. Otherwise the
                    // value is a column index and the placeholder takes the reduced width at that
                    // column's offset.
                    int numberOfHoursOverlapping = overlapping(top, height);
                    RelativeLayout.LayoutParams tvParams;
                    if (numberOfHoursOverlapping >= 0)
                    {
                        tvParams = new RelativeLayout.LayoutParams(mReducedHourWidthInPixels, height);
                        tvParams.setMargins((numberOfHoursOverlapping) * (mReducedHourWidthInPixels + mLeftMarginInPixels) + mInitialLeftMarginInPixels, top, 0, 0);
                    } else
                    {
                        tvParams = new RelativeLayout.LayoutParams(mDefaultHourWidthInPixels, height);
                        tvParams.setMargins(mInitialLeftMarginInPixels, top, 0, 0);
                    }

                    // The cast holds because the background is a direct child of this ScrollView,
                    // a FrameLayout, which turns the child's params into its own type when the
                    // child is added.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTimelineBackground.getLayoutParams();
                    layoutParams.width = Math.max((int) (mDefaultHourWidthInPixels * 1.4), (int) ((mMaxSpacesToMoveRight + 2) * ((double) mReducedHourWidthInPixels * 1.15)));
                    mTimelineBackground.setLayoutParams(layoutParams);
                    mTimelinePreAddView.setLayoutParams(tvParams);
                    mTimelinePreAddView.setTag(v.getTag());


                    mTimelineContents.addView(mTimelinePreAddView);

                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // commit writes synchronously, so the counter is stored before the handler
                    // returns.
                    editor.putInt("numberOfTimelinePresses", sharedPreferences.getInt("numberOfTimelinePresses", 0) + 1).commit();
                }
            });


            mTimelineBackground.addView(timeSlot);
        }

        addView(mTimelineBackground);

        // Entries go on this separate layer above the slots, so refresh can clear it without
        // touching the grid.
        mTimelineContents = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams layoutParams_full = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTimelineContents.setLayoutParams(layoutParams_full);

        mTimelineBackground.addView(mTimelineContents);

        // Reused placeholder. Its tag holds the tapped slot index, which the click handler below
        // turns back into a time.
        mTimelinePreAddView = (RelativeLayout) mInflater.inflate(R.layout.timeline_hour_pre_add, null, false);
        Drawable hourBackground_preEdit = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.timeline_item_white_rounded));
        DrawableCompat.setTint(hourBackground_preEdit, getResources().getColor(R.color.wine_normal));
        mTimelinePreAddView.findViewById(R.id.timeline_hour_content).setBackgroundDrawable(hourBackground_preEdit);

        mTimelinePreAddView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimelineAddHour = new Hour();

                if (mProject != null) {
                    mTimelineAddHour.setCustomerId(mCustomer.id);
                    mTimelineAddHour.setProjectId(mProject.id);
                }

                Calendar tempCal = (Calendar) mSelectedCal.clone();
                // The slot index becomes the hour and minute. Tag 19 gives 19/2 = 9.5, so the hour
                // is 9 and the fraction .5 times 60 gives 30 minutes.
                int hour = (int) ((float) (int) v.getTag() / mSlotsInsideHour);
                int minutes = (int) (((float) (int) v.getTag() / mSlotsInsideHour % 1) * 60);
                tempCal.set(Calendar.HOUR_OF_DAY, hour);
                tempCal.set(Calendar.MINUTE, minutes);

                mTimelineAddHour.setDate(tempCal.getTime());
                // New entries default to one hour, given in seconds like every timeElapsed value
                // here.
                mTimelineAddHour.setTimeElapsed(3600L);
                mTimelineAddHour.createdBy = mContext.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
                mTimelineAddView.setupAddView(mTimelineAddHour, false, CustomTimeline.this, mParentActivity);
                mTimelineAddView.animateAddView(1);
                mTimelineContents.removeView(mTimelinePreAddView);
            }
        });
        mTimelineContents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mParentActivity.hideCalendar();
                // Returning false lets the touch keep going to scrolling and child click handlers
                // after the calendar is hidden.
                return false;
            }
        });
    }


    /**
     * Any scroll drops the placeholder, so it never stays pointing at a slot the user has scrolled
     * away from.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        //remove preAddView on timeline
        mTimelineContents.removeView(mTimelinePreAddView);
    }

    /**
     * Rebuilds the contents layer for the selected day; pass false to redraw from the current
     * mHours without reading the database again.
     */
    public void refresh(boolean refreshHoursArray) {

        // Reset so the background width reflects only the columns used in this pass.
        mMaxSpacesToMoveRight = 0;

        mTimelineAddView = (CustomAddEditView) getRootView().findViewById(R.id.add_edit_view);
        mSelectedCal = mParentActivity.getCalendar();

        if (refreshHoursArray) {

            if (mProject != null) {
                mHours = MySQLiteHelper.getInstance(mContext).getPendingHours(mSelectedCal.getTime(), mProject.id, mParentActivity.appFilters());
                mHours.addAll(MySQLiteHelper.getInstance(mContext).getHours(mSelectedCal.getTime(), mProject.id, mParentActivity.appFilters()));
            } else {
                mHours = MySQLiteHelper.getInstance(mContext).getPendingHours(mSelectedCal.getTime(), null, mParentActivity.appFilters());
                mHours.addAll(MySQLiteHelper.getInstance(mContext).getHours(mSelectedCal.getTime(), null, mParentActivity.appFilters()));
            }
        }

        // This clears the now line, the timer view and every entry. Status-3 pulse loops stop once
        // their view has no parent.
        mTimelineContents.removeAllViews();

        firstHour = null;
        lastHour = null;

        Calendar cal = Calendar.getInstance();
        // The now line is drawn only when the selected day is today.
        if (sameDay(cal.getTime(), mSelectedCal.getTime())) {
            RelativeLayout nowIndicator = (RelativeLayout) mInflater.inflate(R.layout.timeline_hour_now_indicator, null, false);

            // Pixel offset of the current time: at 14:30 with 156 px per hour, 14*156 + 30*2.6 =
            // 2184 + 78 = 2262.
            int pixelsTop = (int) ((float) cal.get(Calendar.HOUR_OF_DAY) * mHourDPInPixels + (float) cal.get(Calendar.MINUTE) * ((float) mHourDPInPixels / 60));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginLeft = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
            params.setMargins(marginLeft, pixelsTop, 0, 0);
            nowIndicator.setLayoutParams(params);

            mTimelineContents.addView(nowIndicator);
        }

        mParentActivity.setupTimerButton(true);

        // The timer view is added before the hours, so overlapping shifts hours around it rather
        // than the reverse.
        setupTimer();

        for (final Hour h : mHours) {
            if (firstHour == null) {
                firstHour = h;
            }
            lastHour = h;

            int hourStatus = h.status;
            boolean isInvoiced = h.isInvoiced;

            final RelativeLayout timeLineHour = (RelativeLayout) mInflater.inflate(R.layout.timeline_hour_item, null, false);

            Drawable hourBackground = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.timeline_item_white_rounded));

            // Invoiced entries are lime green even when they have a project; otherwise entries
            // with a project are wine and entries without one are grey.
            if (isInvoiced)
                DrawableCompat.setTint(hourBackground, getResources().getColor(R.color.lime_green_normal));
            else if (h.projectId != null && !h.projectId.isEmpty())
                DrawableCompat.setTint(hourBackground, getResources().getColor(R.color.wine_normal));
            else
                DrawableCompat.setTint(hourBackground, getResources().getColor(R.color.grey));

            // Status 3 pulses the block between 0.7 and full alpha every 500 ms, with each
            // animation starting the other. The loop ends only when the view has been removed from
            // its parent. Status 4 is a steady 0.7 alpha.
            if (hourStatus == 3) {

                final ObjectAnimator grey = ObjectAnimator.ofFloat(timeLineHour.findViewById(R.id.timeline_hour_edit_content), "alpha", 0.7f);
                grey.setDuration(500);
                grey.setInterpolator(new AccelerateDecelerateInterpolator());
                grey.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        final ObjectAnimator fullAlpha = ObjectAnimator.ofFloat(timeLineHour.findViewById(R.id.timeline_hour_edit_content), "alpha", 1);
                        fullAlpha.setDuration(500);
                        fullAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
                        fullAlpha.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (timeLineHour.getParent() != null) {
                                    grey.start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        fullAlpha.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                grey.start();
            } else if (hourStatus == 4) {
                timeLineHour.findViewById(R.id.timeline_hour_edit_content).setAlpha(Float.valueOf(0.7f));
            }


            timeLineHour.findViewById(R.id.timeline_hour_edit_content).setBackgroundDrawable(hourBackground);

            TextView descriptionText = (TextView) timeLineHour.findViewById(R.id.timeline_hour_description_text);
            TextView customerText = (TextView) timeLineHour.findViewById(R.id.timeline_hour_customer_text);
            TextView projectText = (TextView) timeLineHour.findViewById(R.id.timeline_hour_project_text);

            descriptionText.setText(h.description);

            // Project and customer names are read from the database for each entry, not taken from
            // mProject.
            if (h.projectId != null && !h.projectId.isEmpty()) {
                Project tempProject = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(h.projectId);
                projectText.setText(tempProject.name);
                Customer tempCustomer = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(h.projectId);
                customerText.setText(tempCustomer.name);
            }

            // Entries of an hour or more show all three texts. Shorter ones show only the
            // description when a project is already fixed, or else only customer and project.
            if (h.timeElapsed >= 3600) {
                descriptionText.setVisibility(VISIBLE);
                customerText.setVisibility(VISIBLE);
                projectText.setVisibility(VISIBLE);
            } else if (mProject != null) {
                descriptionText.setVisibility(VISIBLE);
                customerText.setVisibility(GONE);
                projectText.setVisibility(GONE);
            } else {
                descriptionText.setVisibility(GONE);
                customerText.setVisibility(VISIBLE);
                projectText.setVisibility(VISIBLE);
            }

            TextView hoursText = (TextView) timeLineHour.findViewById(R.id.hours);
            // Seconds are rounded to whole minutes first, then split into h:mm. For 5430 s, 90.5
            // rounds to 91 minutes, giving 1:31.
            hoursText.setText((Math.round(h.timeElapsed / 60.0) / 60) + ":" + String.format("%02d", Math.round(h.timeElapsed / 60.0) % 60));

            timeLineHour.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status-3 entries ignore taps; all others open in the add/edit view in edit
                    // mode.
                    if (h.status != 3) {
                        mTimelineAddView.setupAddView(h, true, CustomTimeline.this, mParentActivity);
                        mTimelineAddView.animateAddView(1);
                    }
                }
            });

            // The vertical position comes from the start time. 09:15 is 9.25 hours times the hour
            // height, plus the top margin that the slot grid also uses.
            int top = (int) (((float) h.date.getHours() + (float) h.date.getMinutes() / 60) * mHourDPInPixels) + mTopMarginInPixels;
            int height = (int) (((float) h.timeElapsed / 3600) * mHourDPInPixels);
            // Very short entries are lifted to at least half an hour. With 156 px per hour, 900 s
            // gives 39 px, raised to 78, minus the inset.
            height = Math.max(height, (int) ((float) mHourDPInPixels / mSlotsInsideHour)) - mBottomInsetInPixels;

            // Called before this view is added, so it only sees the timer and entries placed
            // earlier in the list.
            int numberOfHoursOverlapping = overlapping(top, height);

            mMaxSpacesToMoveRight = Math.max(numberOfHoursOverlapping, mMaxSpacesToMoveRight);
            RelativeLayout.LayoutParams tvParams;
            if (numberOfHoursOverlapping >= 0) {
                tvParams = new RelativeLayout.LayoutParams(mReducedHourWidthInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvParams.setMargins((numberOfHoursOverlapping) * (mReducedHourWidthInPixels + mLeftMarginInPixels) + mInitialLeftMarginInPixels, top, 0, 0);
            } else {
                tvParams = new RelativeLayout.LayoutParams(mDefaultHourWidthInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvParams.setMargins(mInitialLeftMarginInPixels, top, 0, 0);
            }
            timeLineHour.setLayoutParams(tvParams);
            // The Hour tag is what makes overlapping count this view as an occupied block.
            timeLineHour.setTag(h);

            RelativeLayout editContent = timeLineHour.findViewById(R.id.timeline_hour_edit_content);

            if (h.timeElapsed < 3600) {
                //make padding less and make smaller text

                editContent.setPadding(mLeftMarginInPixels, mReducedPadding, mLeftMarginInPixels, mReducedPadding);

                projectText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                customerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

            }

            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) editContent.getLayoutParams();
            // The content height set here is the block extent that overlapping reads for later
            // entries.
            contentLayoutParams.height = height;
            editContent.setLayoutParams(contentLayoutParams);

            timeLineHour.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mParentActivity.hideCalendar();
                    return false;
                }
            });

            mTimelineContents.addView(timeLineHour);
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTimelineBackground.getLayoutParams();
        // The background is widened to fit the rightmost column. With a reduced width of 452 and
        // max column 2, (2+2)*452*1.15 is about 2079, which beats 1.4*918 = 1285.
        layoutParams.width = Math.max((int) (mDefaultHourWidthInPixels * 1.4), (int) ((mMaxSpacesToMoveRight + 2) * ((double) mReducedHourWidthInPixels * 1.15)));
        mTimelineBackground.setLayoutParams(layoutParams);

        initialScroll();
    }

    /**
     * The priority is the running timer's start hour if it matches the project filter and day,
     * then the current hour for today, then firstHour's hour, and 09:00 otherwise. It runs only
     * once and only after the service is bound.
     */
    public void initialScroll() {
        if (mBound && !hasScrolled) {
            ArrayList<Timer> timers = mService.getTimers();
            boolean scrolledToTimer = false;

            if (timers.isEmpty() == false) {
                Timer t = timers.get(0);
                if (mProject == null || t.projectId.equals(mProject.id)) {
                    if (sameDay(t.startTime, mSelectedCal.getTime())) {
                        scrollTo(0, mHourDPInPixels * t.startTime.getHours());
                        scrolledToTimer = true;
                    }
                }
            }

            if (!scrolledToTimer) {
                if (sameDay(mSelectedCal.getTime(), Calendar.getInstance().getTime())) {
                    scrollToNow();
                } else if (firstHour != null) {
                    scrollTo(0, mHourDPInPixels * firstHour.getDate().getHours());
                } else
                    scrollTo(0, mHourDPInPixels * 9);
            }

            hasScrolled = true;
        }
    }

    /**
     * True when both dates fall on the same day of the same year.
     */
    private boolean sameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public void scrollToDate(Date date) {
        // Scrolls with a 400 ms animation to two hours before the given hour, so the target sits
        // below the top edge.
        ObjectAnimator yScroller = ObjectAnimator.ofInt(this, "scrollY", mHourDPInPixels * (date.getHours() - 2));
        yScroller.setDuration(400);
        yScroller.start();
    }

    public void scrollToNow() {
        // Animates to the start of the current hour, ignoring minutes.
        ObjectAnimator yScroller = ObjectAnimator.ofInt(this, "scrollY", mHourDPInPixels * Calendar.getInstance().getTime().getHours());
        yScroller.setDuration(400);
        yScroller.start();
    }

    /**
     * Returns -1 when no Hour or Timer view vertically overlaps the range, and otherwise the
     * smallest column index whose horizontal band is free of every overlapping view. It also
     * narrows a lone overlapping neighbour to the reduced width as a side effect.
     */
    public int overlapping(int topMargin, int height) {
        List<View> viewList = new ArrayList<>();

        for (int i = 0; i < mTimelineContents.getChildCount(); i++) {
            View view = mTimelineContents.getChildAt(i);

            if (view.getTag() instanceof Hour || view.getTag() instanceof Timer) {
                // Every tagged child must contain the edit-content view, because its height, not
                // the wrapper's, gives the block's vertical extent.
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.timeline_hour_edit_content).getLayoutParams();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Half-open interval test: blocks that only touch at an edge do not count as
                // overlapping.
                if (topMargin < params.topMargin + contentParams.height && topMargin + height > params.topMargin)
                    viewList.add(view);
            }
        }

        // With exactly one neighbour it is narrowed so both fit side by side. With two or more,
        // they were already narrowed when placed.
        if (viewList.size() == 1) {
            RelativeLayout.LayoutParams tv1Params = (RelativeLayout.LayoutParams) viewList.get(0).getLayoutParams();
            tv1Params.width = mReducedHourWidthInPixels;
            viewList.get(0).setLayoutParams(tv1Params);
        }

        boolean moveCheckComplete = false;
        int spacesToShift = 0;
        // Tries columns 0, 1, 2 and so on, restarting the scan after each collision. With one
        // neighbour at column 0, column 0 collides and column 1 starts at reduced+gap+initial,
        // past its right edge, so 1 is returned.
        while (!moveCheckComplete) {
            moveCheckComplete = true;
            for (View v : viewList) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                int leftMargin = spacesToShift * (mReducedHourWidthInPixels + mLeftMarginInPixels) + mInitialLeftMarginInPixels;
                if (leftMargin < params.leftMargin + mReducedHourWidthInPixels && spacesToShift * (mLeftMarginInPixels + mReducedHourWidthInPixels) + mReducedHourWidthInPixels > params.leftMargin) {
                    spacesToShift++;
                    moveCheckComplete = false;
                    break;
                }
            }
        }

        if (viewList.isEmpty())
            spacesToShift = -1;

        return spacesToShift;
    }

    /**
     * Uses only the first timer, and shows it only if it is on the selected day and matches the
     * project filter; otherwise mTimerView is cleared to null.
     */
    public void setupTimer() {

        if (mBound) {
            ArrayList<Timer> timers = mService.getTimers();

            if (timers.isEmpty() == false) {
                Timer t = timers.get(0);


                if ((mProject != null && !t.projectId.equals(mProject.id)) || !sameDay(t.startTime, mSelectedCal.getTime()))
                    mTimerView = null;
                else {
                    mTimerView = new CustomTimerView(mContext);
                    mTimerView.init(t, mService, mBound, true, mParentActivity);

                    // The proposed top and height come from the layout params that init gave the
                    // timer view, and they feed the same collision check as hours.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTimerView.getLayoutParams();

                    int propsedTop = params.topMargin;
                    int proposedHeight = params.height;

                    int numberOfHoursOverlapping = overlapping(propsedTop, proposedHeight);
                    if (numberOfHoursOverlapping >= 0) {
                        // The timer's column offset is stepped by the default width, not the
                        // reduced one, and its width is left unchanged.
                        params.setMargins((numberOfHoursOverlapping) * (mDefaultHourWidthInPixels + mLeftMarginInPixels) + mInitialLeftMarginInPixels, params.topMargin, 0, 0);
                    } else {
                        params.setMargins(mInitialLeftMarginInPixels, params.topMargin, 0, 0);
                    }
                    mTimerView.setLayoutParams(params);

                    mTimelineContents.addView(mTimerView);
                }
            }
        }
    }

    /**
     * Updates an existing timer view in place when the first timer still matches the project
     * filter. If there is no view, it tries to create one through setupTimer.
     */
    public void refreshTimer() {
        if (mTimerView != null) {
            if (mBound) {
                ArrayList<Timer> timers = mService.getTimers();
                if (timers.isEmpty() == false) {
                    Timer t = timers.get(0);
                    if (mProject == null || t.projectId.equals(mProject.id)) {
                        mTimerView.refresh();
                        mTimelineAddView.refreshTimer();
                    }
                }
            }
        } else {
            setupTimer();
        }
    }

    /**
     * Must be called before refresh for the timer view and the initial scroll to appear, since
     * both check mBound.
     */
    public void setServiceConnection(HoursService service, boolean bound) {
        this.mService = service;
        this.mBound = bound;
    }
}
