/*
 * Sliding filter panel for the bank transaction list, bound to the banksFilters inside a shared
 * AppFilters. init must run first, because it stores the parent callback and the sibling view that
 * moves, then sets each checkbox icon from the current flags. A tap toggles a flag in place,
 * repaints its icon, asks the parent to reapply filters and closes the panel. animateFilters opens
 * or closes the panel by sliding the sibling view below or over it and telling the parent the new
 * state.
 */
package com.belrodor.android.banks.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.util.OnSwipeTouchListener;

import java.text.NumberFormat;

public class BanksFiltersView extends RelativeLayout {

    private LayoutInflater mInflater;
    private ICustomBanksFilters mParentActivity;
    private Context mContext;
    /**
     * The sibling view whose Y position is animated; the panel itself never moves, it is revealed
     * or covered by this view.
     */
    private View mRemainingViewsToMove;
    private Company selectedCompany;
    /**
     * Set to two fixed fraction digits in init.
     */
    private NumberFormat decimalFormatter;

    /**
     * Callbacks to the host: filtersViewStatus gets true when the panel opens and false when it
     * closes, and setFilters is called after any flag changes.
     */
    public interface ICustomBanksFilters{
        Context getContext();
        void filtersViewStatus(boolean open);
        void setFilters();
    }

    /**
     * constructor
     * @param context
     */
    public BanksFiltersView(Context context) {
        super(context);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls in init can find them.
        mInflater.inflate(R.layout.banks_filter_layout, this, true);

    }

    /**
     * constructor
     * @param context
     * @param attrs
     */
    public BanksFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mInflater.inflate(R.layout.banks_filter_layout, this, true);
    }

    /**
     * constructor
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public BanksFiltersView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mInflater.inflate(R.layout.banks_filter_layout, this, true);
    }

    /**
     * Init method
     *
     * @param remainingViewsToMove
     * @param parentActivity
     * @param filters
     */
    public void init(View remainingViewsToMove, ICustomBanksFilters parentActivity, final AppFilters filters){

        mParentActivity = parentActivity;
        // The parent's context replaces the constructor's; the swipe listener and the dp
        // conversion in animateFilters use it.
        mContext = parentActivity.getContext();

        mRemainingViewsToMove = remainingViewsToMove;

        // Format of numbers
        decimalFormatter = NumberFormat.getInstance();
        // NumberFormat.getInstance follows the default locale; with minimum and maximum both 2, a
        // value of 3.5 prints with two decimals, as 3.50 in an English locale.
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        final TextView positive = ((TextView) findViewById(R.id.fb_positive_amounts_check));
        // Each checkbox shows the check icon in green when its flag is on and the empty icon in
        // grey when it is off; every click handler below repaints with the same pair.
        if (filters.banksFilters.showPositive){
            positive.setText(R.string.icon_check);
            positive.setTextColor(getResources().getColor(R.color.green_normal));
        }
        else{
            positive.setText(R.string.icon_check_empty);
            positive.setTextColor(getResources().getColor(R.color.grey));
        }

        final TextView negative = ((TextView) findViewById(R.id.fb_negative_amounts_check));
        if (filters.banksFilters.showNegative){
            negative.setText(R.string.icon_check);
            negative.setTextColor(getResources().getColor(R.color.green_normal));
        }
        else{
            negative.setText(R.string.icon_check_empty);
            negative.setTextColor(getResources().getColor(R.color.grey));
        }

        // swipe up listener
        RelativeLayout filterListView = (RelativeLayout) findViewById(R.id.banks_filters_view);
        // Swiping up on the panel closes it, the same as animateFilters(0).
        filterListView.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            public void onSwipeUp() {
                animateFilters(0);
            }
        });

        positive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one of showPositive and showNegative stays true: turning positive off
                // while negative is off turns negative on first, so (true, false) becomes (false,
                // true).
                if (filters.banksFilters.showPositive){
                    if (!filters.banksFilters.showNegative){
                        // enable negative before disabling positive to avoid both to be disabled
                        TextView auxNegative = ((TextView) findViewById(R.id.fb_negative_amounts_check));
                        auxNegative.setText(R.string.icon_check);
                        auxNegative.setTextColor(getResources().getColor(R.color.green_normal));
                        filters.banksFilters.showNegative = true;
                    }
                    TextView aux = ((TextView) findViewById(R.id.fb_positive_amounts_check));
                    aux.setText(R.string.icon_check_empty);
                    aux.setTextColor(getResources().getColor(R.color.grey));
                    filters.banksFilters.showPositive = false;
                }
                else{
                    TextView aux = ((TextView) findViewById(R.id.fb_positive_amounts_check));
                    aux.setText(R.string.icon_check);
                    aux.setTextColor(getResources().getColor(R.color.green_normal));
                    filters.banksFilters.showPositive = true;
                }
                // The flag is changed in place on the shared filters object, so the parent reads
                // the new value in setFilters; the panel then slides closed.
                mParentActivity.setFilters();
                animateFilters(0);
            }
        });
        negative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pairing rule as the positive box, mirrored: turning negative off while
                // positive is off turns positive on, so (false, true) becomes (true, false).
                if (filters.banksFilters.showNegative){
                    if (!filters.banksFilters.showPositive){
                        // enable positive before disabling negative to avoid both to be disabled
                        TextView auxPositive = ((TextView) findViewById(R.id.fb_positive_amounts_check));
                        auxPositive.setText(R.string.icon_check);
                        auxPositive.setTextColor(getResources().getColor(R.color.green_normal));
                        filters.banksFilters.showPositive = true;
                    }
                    TextView aux = ((TextView) findViewById(R.id.fb_negative_amounts_check));
                    aux.setText(R.string.icon_check_empty);
                    aux.setTextColor(getResources().getColor(R.color.grey));
                    filters.banksFilters.showNegative = false;
                }
                else{
                    TextView aux = ((TextView) findViewById(R.id.fb_negative_amounts_check));
                    aux.setText(R.string.icon_check);
                    aux.setTextColor(getResources().getColor(R.color.green_normal));
                    filters.banksFilters.showNegative = true;
                }
                mParentActivity.setFilters();
                animateFilters(0);
            }
        });

        final TextView onlyUnassigned = ((TextView) findViewById(R.id.fb_only_unassigned));
        if (filters.banksFilters.onlyUnassigned){
            onlyUnassigned.setText(R.string.icon_check);
            onlyUnassigned.setTextColor(getResources().getColor(R.color.green_normal));
        }
        else{
            onlyUnassigned.setText(R.string.icon_check_empty);
            onlyUnassigned.setTextColor(getResources().getColor(R.color.grey));
        }
        // onlyUnassigned toggles on its own, with no pairing rule.
        onlyUnassigned.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filters.banksFilters.onlyUnassigned){
                    TextView aux = ((TextView) findViewById(R.id.fb_only_unassigned));
                    aux.setText(R.string.icon_check_empty);
                    aux.setTextColor(getResources().getColor(R.color.grey));
                    filters.banksFilters.onlyUnassigned = false;
                }
                else{
                    TextView aux = ((TextView) findViewById(R.id.fb_only_unassigned));
                    aux.setText(R.string.icon_check);
                    aux.setTextColor(getResources().getColor(R.color.green_normal));
                    filters.banksFilters.onlyUnassigned = true;
                }
                mParentActivity.setFilters();
                animateFilters(0);
            }
        });

    }

    /**
     * Method responsible to slide in/out the filters
     *
     * @param type
     */
    public void animateFilters(final int type){
        // 105 dp converted to pixels, for example 210 px at a density of 2.0; it is used only
        // while this view's top is still 0.
        float slideY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, mContext.getResources().getDisplayMetrics());
        if (getTop() != 0) {
            // Once the panel has a top position, that replaces the fixed offset, so the sibling is
            // placed relative to where the panel actually sits.
            slideY = getTop();
        }

        // Closing moves the sibling to the panel's top so it covers the panel; opening adds the
        // panel's height so the sibling sits just below it. With top 210 and height 300, open
        // gives 510 and close gives 210.
        switch (type){
            case 0:
                mParentActivity.filtersViewStatus(false);
                break;
            case 1:
                slideY += getHeight();
                mParentActivity.filtersViewStatus(true);
                break;
            default:
                slideY += getHeight();
                break;
        }

        // The panel becomes visible before the slide starts, so it shows while the sibling moves
        // down.
        if (type == 1){
            setVisibility(View.VISIBLE);
        }

        // slide animation
        ObjectAnimator animationSlideUp = ObjectAnimator.ofFloat(mRemainingViewsToMove, "Y", slideY);
        animationSlideUp.setDuration(400);
        animationSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSlideUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // On close the panel is hidden only at the end, so it stays visible while the
                // sibling slides over it.
                if (type == 0){
                    setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animationSlideUp.start();
    }
}
