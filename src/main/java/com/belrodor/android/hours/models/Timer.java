/*
 * Models one work timer and runs it with a self-reposting Handler loop. Once a second the loop
 * recomputes elapsed seconds from startTime, posts a notification when an armed alarm is due, and
 * asks the owning HoursService to broadcast a refresh. The HoursService passed to setContext must
 * be set before the loop runs or before startTimer, stopTimer, toggleAlarm or addAlarmTime is
 * called, since each calls back into it. Alarm state is three fields: hasAlarm,
 * alarmDurationInSeconds and alarmTimeElapsed. The alarm fires when timeElapsed reaches the sum of
 * the last two.
 */
package com.belrodor.android.hours.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrodor.android.R;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.services.HoursService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Timer implements Serializable {
    private static final String TAG = "Timer";
    public HoursService context;
    public String idi;
    public String createdBy;
    public String companyId;
    public String customerId;
    public String customerName;
    public String projectId;
    public String projectName;
    public String description;
    public Date startTime;
    /**
     * Whole seconds since startTime, recomputed by each tick of the loop and by setStartTime.
     */
    public long timeElapsed;
    /**
     * The timeElapsed value at which the current alarm countdown began; the alarm is due once
     * timeElapsed reaches this plus alarmDurationInSeconds.
     */
    public long alarmTimeElapsed;
    public long alarmDurationInSeconds;
    public boolean hasAlarm;
    public boolean isRunning;

    public HoursService getContext() {
        return context;
    }

    public void setContext(HoursService context) {
        this.context = context;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Created without a Looper argument, so the loop runs on the looper of the thread that
     * constructs the Timer.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Integer division floors to whole seconds: a start 90,500 ms ago gives 90.
            timeElapsed = (Calendar.getInstance().getTimeInMillis()-startTime.getTime())/1000;
            // Example: armed at 600 s with a 900 s duration, the alarm fires on the first tick
            // where timeElapsed is at least 1500; with hasAlarm false this is skipped whatever the
            // numbers.
            if(timeElapsed >= alarmDurationInSeconds + alarmTimeElapsed && hasAlarm){
                Intent mainAlarm = new Intent(context, HoursHomeActivity.class);
                mainAlarm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainAlarm.putExtra("ID", 0);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainAlarm, 0);
                // Channels exist only from API 26; creating one whose id already exists doesn't
                // add a second channel.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("gekkonotify", "Gekko", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Gekko notifications");
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager != null)
                        notificationManager.createNotificationChannel(channel);
                }
                // The constructor names channel "alarm", but the later setChannelId call decides
                // the channel, which is the one created above.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "alarm")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(getCustomerProjectName())
                                .setContentText(context.getString(R.string.task_timeout_title))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(contentIntent)
                                .setColor(context.getResources().getColor(R.color.colorPrimary))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setAutoCancel(true)
                                .setChannelId("gekkonotify");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Fixed id 1, so a later alarm replaces this notification instead of stacking next
                // to it.
                notificationManager.notify(1, builder.build());
                // Clears hasAlarm so the following ticks don't post the notification again.
                resetAlarm();
                context.stopSelf();
            }
            context.refresh(idi);
            // Reposting itself keeps the loop alive until stopTimer or invalidateTimer removes the
            // pending callback.
            timerHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Starts with a random id, the company chosen in the "gekko" preferences (empty if none), the
     * start set to now and no alarm. It reads GekkoApplication's context, so that context must
     * already exist.
     */
    public Timer() {
        this.idi = UUID.randomUUID().toString();
        this.companyId = GekkoApplication.getAppContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        this.projectId = "";
        this.customerId = "";
        this.projectName = "";
        this.customerName = "";
        this.description = "";
        this.createdBy = "";
        this.startTime = Calendar.getInstance().getTime();
        this.timeElapsed = 0;
        this.alarmTimeElapsed = 0;
        this.alarmDurationInSeconds = 0;
        this.hasAlarm = false;
        this.isRunning = false;
    }

    public String getIdi() {
        return idi;
    }

    public void setIdi(String idi) {
        this.idi = idi;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Recomputes elapsed seconds at once, so callers see a matching value before the next tick.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        this.timeElapsed = (Calendar.getInstance().getTimeInMillis()-startTime.getTime())/1000;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public boolean isHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public long getAlarmDurationInSeconds() {
        return alarmDurationInSeconds;
    }

    public void setAlarmDurationInSeconds(long alarmDurationInSeconds) {
        this.alarmDurationInSeconds = alarmDurationInSeconds;
    }

    public long getAlarmTimeElapsed() {
        return alarmTimeElapsed;
    }

    public void setAlarmTimeElapsed(long alarmTimeElapsed) {
        this.alarmTimeElapsed = alarmTimeElapsed;
    }

    /**
     * The isRunning check keeps a second call from posting another copy of the self-reposting
     * runnable, which would tick twice per second.
     */
    public void startTimer(){
        if(!isRunning) {
            timerHandler.postDelayed(timerRunnable, 0);
            isRunning = true;
        }

        context.refresh(this.idi);

    }

    /**
     * startTime is left unchanged, so resuming needs the caller to move startTime forward by the
     * paused span, as HoursService.startTimer does.
     */
    public void stopTimer(){
        timerHandler.removeCallbacks(timerRunnable);
        isRunning = false;
        context.refresh(this.idi);
    }

    /**
     * Cycles the alarm in 15-minute steps: 0, 900, 1800 and so on up to 5400 s (30*60*3, 90
     * minutes). A call at 5400 turns the alarm off. Each step restarts the countdown from the
     * current elapsed time, then the change is broadcast and saved.
     */
    public void toggleAlarm(){
        if(alarmDurationInSeconds < 30*60*3) {
            this.hasAlarm = true;
            this.alarmDurationInSeconds = alarmDurationInSeconds + 15 * 60;
            this.alarmTimeElapsed = timeElapsed;
        }else{
            resetAlarm();
        }
        context.refresh(this.idi);
        context.saveTimers();
    }

    public void addAlarmTime(long seconds){
        if(this.hasAlarm){
            // Adds to what is left of the countdown. Armed at 100 s for 900 s, at 400 s there are
            // 600 s left; adding 300 gives 900 s counted from 400, so the alarm is due at 1300.
            this.alarmDurationInSeconds = alarmDurationInSeconds - (timeElapsed - alarmTimeElapsed) + seconds;
        }else{
            this.alarmDurationInSeconds = seconds;
        }
        this.hasAlarm = true;
        this.alarmTimeElapsed = timeElapsed;
        context.refresh(this.idi);
        context.saveTimers();
    }

    /**
     * Re-bases alarmTimeElapsed to now. It neither broadcasts nor saves, leaving that to the
     * callers.
     */
    public void resetAlarm(){
        this.hasAlarm = false;
        this.alarmDurationInSeconds = 0;
        this.alarmTimeElapsed = timeElapsed;
    }

    /**
     * Customer names longer than 13 characters keep their first 10 plus "..."; an empty customer
     * name yields an empty label even when a project is set.
     */
    public String getCustomerProjectName() {
        if(!customerName.equalsIgnoreCase("")){
            if(customerName.length() > 13){
                return customerName.substring(0,10)+"... | "+projectName;
            }else
                return customerName+" | "+projectName;
        }else
            return "";
    }

    /**
     * Stops the loop but leaves isRunning true, so a timer saved as running is restarted by
     * restoreTimer after reload.
     */
    public void invalidateTimer(){
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Posts without checking isRunning or an existing post, so it belongs only where the loop is
     * not already queued.
     */
    public void restoreTimer(){
        timerHandler.postDelayed(timerRunnable, 0);
    }

}
