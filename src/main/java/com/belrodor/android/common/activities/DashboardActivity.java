/*
 * Shows one calendar quarter's dashboard cards and a timeline, and steps a quarter back or forward
 * on the period buttons. onCreate sets quarterStart to the first day of the current quarter. It
 * then either adds the six card fragments or, after recreation, looks up the ones the fragment
 * manager restored. onStart and each period change build a new date bundle from quarterStart and
 * push it to every card. The activity marks itself running in GekkoApplication between onCreate
 * and onDestroy, and it receives the timeline's invite answers, reloading only the timeline on
 * success.
 */
package com.belrodor.android.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrodor.android.R;
import com.belrodor.android.common.api.NotificationsController;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.fragments.BanksWidget;
import com.belrodor.android.common.fragments.CostsWidget;
import com.belrodor.android.common.fragments.HoursWidget;
import com.belrodor.android.common.fragments.InvoicesWidget;
import com.belrodor.android.common.fragments.TimelineWidget;
import com.belrodor.android.common.fragments.TripsWidget;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The app's main screen: the dashboard cards of one quarter, with the previous and next quarter
 * a tap away, and the timeline of the selected company.
 */
public class DashboardActivity extends FragmentActivity implements NotificationsController.AcceptRejectAccountantInvite,
        NotificationsController.AcceptRejectTeamInvite, NotificationsController.SetNotificationSeenUnseen {

    /**
     * Always midnight on the first day of a quarter, and changePeriod moves it in whole quarters.
     * It is not kept in the saved state, so a recreated activity starts again at the current
     * quarter.
     */
    private Calendar quarterStart;
    private TimelineWidget timelineWidget;
    private HoursWidget hoursWidget;
    private CostsWidget costsWidget;
    private InvoicesWidget invoicesWidget;
    private BanksWidget banksWidget;
    private TripsWidget tripsWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        quarterStart = Calendar.getInstance();
        // Integer division rounds the month down to its quarter. May is month index 4, and 4 / 3 *
        // 3 = 3, so the start becomes April 1 at 00:00:00.
        quarterStart.set(quarterStart.get(Calendar.YEAR), quarterStart.get(Calendar.MONTH) / 3 * 3, 1, 0, 0, 0);
        // After recreation the fragment manager brings the cards back by itself. Adding them again
        // would put a second copy in each container, so this branch only looks them up by
        // container id.
        if (savedInstanceState == null) {
            timelineWidget = TimelineWidget.newInstance();
            hoursWidget = HoursWidget.newInstance();
            costsWidget = CostsWidget.newInstance();
            invoicesWidget = InvoicesWidget.newInstance();
            banksWidget = BanksWidget.newInstance();
            tripsWidget = TripsWidget.newInstance();
            // cards and containers pair by index, so both arrays must keep the same order and
            // length.
            Fragment[] cards = {timelineWidget, hoursWidget, costsWidget, invoicesWidget, banksWidget, tripsWidget};
            int[] containers = {R.id.timeline_widget, R.id.hours_widget, R.id.costs_widget, R.id.invoices_widget, R.id.banks_widget, R.id.trips_widget};
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < cards.length; i++) {
                // Each card gets its own new Bundle, because periodBundle builds one per call.
                cards[i].setArguments(periodBundle());
                transaction.add(containers[i], cards[i]);
            }
            // commitNow runs the transaction at once, so all six cards are added before onStart
            // refreshes them.
            transaction.commitNow();
        } else {
            FragmentManager fragments = getSupportFragmentManager();
            timelineWidget = (TimelineWidget) fragments.findFragmentById(R.id.timeline_widget);
            hoursWidget = (HoursWidget) fragments.findFragmentById(R.id.hours_widget);
            costsWidget = (CostsWidget) fragments.findFragmentById(R.id.costs_widget);
            invoicesWidget = (InvoicesWidget) fragments.findFragmentById(R.id.invoices_widget);
            banksWidget = (BanksWidget) fragments.findFragmentById(R.id.banks_widget);
            tripsWidget = (TripsWidget) fragments.findFragmentById(R.id.trips_widget);
        }
        showPeriod();
        // SplashActivity reads this flag to bring the existing dashboard forward instead of
        // opening another one; onDestroy clears it.
        GekkoApplication.setIsDashboardRunning(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from a module: its totals and the running-service warnings may have changed
        refreshCards(periodBundle());
    }

    @Override
    protected void onDestroy() {
        GekkoApplication.setIsDashboardRunning(false);
        super.onDestroy();
    }

    /**
     * The quarter's first and last second, in the form the cards read.
     */
    private Bundle periodBundle() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The end is the start plus three months, less one second. A quarter starting April 1 at
        // 00:00:00 ends June 30 at 23:59:59. Each call builds a fresh formatter and Bundle.
        Calendar end = (Calendar) quarterStart.clone();
        end.add(Calendar.MONTH, 3);
        end.add(Calendar.SECOND, -1);
        Bundle bundle = new Bundle();
        bundle.putString("startDate", format.format(quarterStart.getTime()));
        bundle.putString("endDate", format.format(end.getTime()));
        return bundle;
    }

    /**
     * The quarter number is month index / 3 + 1. October is index 9, and 9 / 3 + 1 = 4, which is
     * shown together with the year.
     */
    private void showPeriod() {
        ((TextView) findViewById(R.id.dashboard_period)).setText(getString(R.string.dashboard_quarter,
                quarterStart.get(Calendar.MONTH) / 3 + 1, quarterStart.get(Calendar.YEAR)));
    }

    /**
     * Public with an unused View parameter, the signature a layout click handler needs; the same
     * holds for the other button methods below.
     */
    public void previousPeriod(View view) {
        changePeriod(-3);
    }

    public void nextPeriod(View view) {
        changePeriod(3);
    }

    /**
     * Calendar.add carries into the year, so three months back from January gives October of the
     * year before, and the start stays on a quarter's first day.
     */
    private void changePeriod(int months) {
        quarterStart.add(Calendar.MONTH, months);
        showPeriod();
        refreshCards(periodBundle());
    }

    /**
     * Both onStart and changePeriod come here. It relies on every widget field set in onCreate, so
     * it must not run before that.
     */
    private void refreshCards(Bundle period) {
        timelineWidget.refreshWidget(period);
        hoursWidget.refreshDates(period);
        costsWidget.refreshDates(period);
        invoicesWidget.refreshDates(period);
        banksWidget.refreshWidget(period, true);
        tripsWidget.refreshDates(period);
    }

    public void openContacts(View view) {
        startActivity(new Intent(this, CustomersHomeActivity.class));
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void newCompany(View view) {
        startActivity(new Intent(this, SettingsActivity.class).putExtra("new_company", true));
    }

    @Override
    public void acceptRejectAccountantInviteSuccess(boolean accepted) {
        // Only the timeline is reloaded, with the quarter currently on screen.
        timelineWidget.refreshWidget(periodBundle());
    }

    @Override
    public void acceptRejectAccountantInviteFailure() {
        Toast.makeText(this, R.string.notifications_invite_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void acceptRejectTeamInviteSuccess(boolean accepted) {
        timelineWidget.refreshWidget(periodBundle());
    }

    @Override
    public void acceptRejectTeamInviteFailure() {
        Toast.makeText(this, R.string.notifications_invite_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The dashboard takes no action on seen/unseen answers, so both callbacks are empty.
     */
    @Override
    public void setNotificationSeenUnseenSuccess() {
    }

    @Override
    public void setNotificationSeenUnseenFailure() {
    }

    /**
     * NotificationsController builds its REST adapter from this context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
