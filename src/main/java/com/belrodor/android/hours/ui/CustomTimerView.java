/*
 * A RelativeLayout card that shows a running timer's description, project, customer and elapsed
 * time, either placed on a day timeline by start time and length or as a full-width bar. The
 * constructors inflate the item layout and hide the view, and the five-argument init fills the
 * texts, wires the click handlers and sets layout params. refresh and animateTimerView read the
 * timer and pixel sizes that this init stores, so calling them before it leaves refresh doing
 * nothing and animateTimerView using zero sizes. Edits go through the CustomAddEditView found in
 * the root view.
 */
package com.belrodor.android.hours.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.Timer;
import com.belrodor.android.hours.services.HoursService;

public class CustomTimerView extends RelativeLayout {
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean mIsInTimeline;

    /**
     * The Timer being shown. It stays null until the five-argument init, and refresh checks for
     * that.
     */
    private Timer t;
    /**
     * Parent callback that supplies the context, is told to hide the calendar on touch, and is
     * passed on to the add/edit view.
     */
    private CustomCalendarView.ICustomCalendar mParentActivity;

    /**
     * Pixel sizes computed in the five-argument init. mHourDPInPixels is the height of one hour on
     * the timeline and sets both the top offset and the card height.
     */
    private int mDefaultHourWidthInPixels;
    private int mInitialLeftMarginInPixels;
    private int mHourDPInPixels;
    private int mTopMarginInPixels;
    private int mBottomInsetInPixels;

    /**
     * Each constructor inflates timeline_timer_item straight into this layout and starts GONE, so
     * nothing shows until init makes it visible.
     */
    public CustomTimerView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.timeline_timer_item, this, true);
        setVisibility(GONE);
    }

    public CustomTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.timeline_timer_item, this, true);
        setVisibility(GONE);
    }

    public CustomTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.timeline_timer_item, this, true);
        setVisibility(GONE);
    }

    /**
     * Stores only the parent and its context. No timer or sizes are set, so refresh stays a no-op
     * after this call.
     */
    public void init(CustomCalendarView.ICustomCalendar parent) {
        mContext = parent.getContext();
        mParentActivity = parent;
    }

    public void init(final Timer time, final HoursService service, final boolean isBound, boolean isInTimeline, CustomCalendarView.ICustomCalendar parent) {
        this.mContext = parent.getContext();
        this.mParentActivity = parent;
        // Uses 85% of the full screen width from system metrics, not the parent's width.
        mDefaultHourWidthInPixels = (int)((Resources.getSystem().getDisplayMetrics().widthPixels) * 0.85);
        mInitialLeftMarginInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,getResources().getDisplayMetrics());
        mHourDPInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,getResources().getDisplayMetrics());
        mTopMarginInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,getResources().getDisplayMetrics());
        mBottomInsetInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,getResources().getDisplayMetrics());

        t = time;
        mIsInTimeline = isInTimeline;

        setVisibility(VISIBLE);

        // The drawable is wrapped before tinting so that the blue tint applies through the compat
        // wrapper.
        Drawable wrappedDrawable = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.timeline_item_white_rounded));
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.projects_blue));
        findViewById(R.id.timeline_hour_edit_content).setBackgroundDrawable(wrappedDrawable);

        ((TextView)findViewById(R.id.timeline_hour_description_text)).setText(time.description);
        // An empty projectId shows the assign prompt. Otherwise either database lookup may return
        // null, and that text view is then left as inflated.
        if(!time.projectId.isEmpty()){
            Project p = MySQLiteHelper.getInstance(mContext).getProjectForProjectId(time.projectId);
            if(p != null)
                ((TextView)findViewById(R.id.timeline_hour_project_text)).setText(p.name);
            Customer c = MySQLiteHelper.getInstance(mContext).getCustomerForProjectId(time.projectId);
            if(c != null)
                ((TextView)findViewById(R.id.timeline_hour_customer_text)).setText(c.name);
        }
        else {
            ((TextView)findViewById(R.id.timeline_hour_project_text)).setText(R.string.assign_to_project);
            ((TextView)findViewById(R.id.timeline_hour_customer_text)).setText("");
        }

        // Splits elapsed seconds into h:mm:ss, for example 3725 gives 1:02:05. Hours are not
        // padded or capped at 24.
        String hours = (time.timeElapsed / 3600) + ":" + String.format("%02d", (time.timeElapsed % 3600) / 60) + ":" + String.format("%02d", time.timeElapsed % 60);

        ((TextView)findViewById(R.id.hours)).setText(hours);

        // Tapping the card opens the add/edit view for this timer with action 1.
        findViewById(R.id.timer_main_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAddEditView addEditView = (CustomAddEditView)getRootView().findViewById(R.id.add_edit_view);
                addEditView.setupAddView(time, service, isBound, null, mParentActivity);
                addEditView.animateAddView(1);
            }
        });

        ((Button) findViewById(R.id.timeline_hour_edit_add_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a project set, the service stops and uploads the timer. Without one, the
                // editor opens and a warning dialog is shown above it.
                if(!time.projectId.isEmpty()) {
                    service.stopAndUploadTimer(mContext);
                }
                else {
                    CustomAddEditView addEditView = (CustomAddEditView)getRootView().findViewById(R.id.add_edit_view);
                    addEditView.setupAddView(time, service, isBound, null, mParentActivity);
                    addEditView.animateAddView(1);

                    // The OK button only dismisses the dialog.
                    new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.no_project_warning)).setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Dismissed
                        }
                    }).show();
                }
            }

        });

        int desiredHeight = 0;
        if(isInTimeline) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mDefaultHourWidthInPixels,
                    LayoutParams.WRAP_CONTENT);

            // The offset grows with the time of day. A start of 9:30 gives 9.5 hours × 52dp +
            // 10dp, so the card lines up with its hour row.
            int topMarginInPixels = (int)((t.startTime.getHours() + t.startTime.getMinutes() / 60f) * mHourDPInPixels + mTopMarginInPixels);

            params.setMargins(mInitialLeftMarginInPixels , topMarginInPixels, 0, 0);

            float timeInHours = t.timeElapsed / 3600f;
            // Height is at least one hour, minus a small inset so stacked cards leave a gap. For
            // example, 1800 seconds is 0.5h = 26dp, which is raised to 52dp and then becomes 49dp.
            desiredHeight = Math.max((int) (timeInHours * mHourDPInPixels), mHourDPInPixels) - mBottomInsetInPixels;

            setLayoutParams(params);
        }
        else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // Outside the timeline the bar spans the width and gets a very large top margin that
            // puts it far below the parent's content. Its height is fixed at one hour.
            params.setMargins(mTopMarginInPixels, 10000 , mTopMarginInPixels, 0);
        desiredHeight = mHourDPInPixels;
            setLayoutParams(params);
        }

        // Tagging the view with the timer lets it be read back from the view.
        setTag(time);

        // The computed height goes on the inner content layout, because this view itself wraps its
        // content.
        RelativeLayout contentLayout = (RelativeLayout)findViewById(R.id.timeline_hour_edit_content);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
        layoutParams.height = desiredHeight;
        contentLayout.setLayoutParams(layoutParams);

        // Any touch hides the parent calendar. Returning false lets the click listeners still
        // receive the event.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mParentActivity.hideCalendar();
                return false;
            }
        });
    }

    /**
     * Reads timeElapsed from the same Timer object given to init, so the text follows changes made
     * to that object elsewhere.
     */
    public void refresh() {
        if(t != null) {
            String hours = (t.timeElapsed / 3600) + ":" + String.format("%02d", (t.timeElapsed % 3600) / 60) + ":" + String.format("%02d", t.timeElapsed % 60);
            ((TextView)findViewById(R.id.hours)).setText(hours);

            if (mIsInTimeline) {
                // In timeline mode the card fades to 0.6 alpha over 500ms. When that ends, a
                // second animator brings it back to 1, making a one-second pulse on each refresh.
                ObjectAnimator timerAnim = ObjectAnimator.ofFloat(findViewById(R.id.timeline_hour_edit_content), "alpha", 0.6f);
                timerAnim.setDuration(500);
                timerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                timerAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator diminish) {

                    }

                    @Override
                    public void onAnimationEnd(Animator diminish) {
                        ObjectAnimator timerAnim = ObjectAnimator.ofFloat(findViewById(R.id.timeline_hour_edit_content), "alpha", 1f);
                        timerAnim.setDuration(500);
                        timerAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                        timerAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator restore) {

                            }

                            @Override
                            public void onAnimationEnd(Animator restore) {

                            }

                            @Override
                            public void onAnimationCancel(Animator restore) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator restore) {

                            }
                        });
                        timerAnim.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator diminish) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator diminish) {
                        
                    }
                });
                timerAnim.start();
            }
        }
    }

    /**
     * Slides the view vertically. Action 0 moves it to the root's bottom edge, out of sight, and
     * any other value moves it to a resting spot near the bottom. Action 1 also makes it visible
     * first.
     */
    public void animateTimerView(int action) {
        int height = 0;

        // On API 17 and up, the gap between the real and usable display height measures the system
        // bars. For example, 1920 real and 1794 usable gives 126. mContext must be an Activity for
        // these casts.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

            int usableHeight = dm.heightPixels;

            ((Activity)mContext).getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            int realHeight = dm.heightPixels;
            if (realHeight > usableHeight)
                height = realHeight - usableHeight;
            else
                height = 0;
        }

        // The rest position leaves room for one hour row, 60dp and the bar gap. With root 1920,
        // hour 156px, 60dp = 180px and gap 126, targetY is 1458.
        float targetY = getRootView().getHeight() - (mHourDPInPixels + (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics())) + height);
        if(action == 0)
            targetY = getRootView().getHeight();

        if(action == 1) {
            // A view still at y 0 jumps to the bottom edge first, so it slides up from below
            // instead of down from the top.
            if(getY() == 0)
                setY(getRootView().getHeight());

            setVisibility(VISIBLE);
        }

        // Animates the "Y" property, meaning absolute position rather than translation, over
        // 400ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "Y", targetY);
        objectAnimator.setDuration(400);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        objectAnimator.start();
    }
}
