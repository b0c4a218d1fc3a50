/*
 * Wraps the notification and invite endpoints in one lazily created controller and passes each
 * server answer to a listener supplied by the caller. Each method builds a REST adapter from the
 * caller's context, makes one request and maps success or failure to the matching interface
 * method. The controller keeps no state between calls. The invite methods pick the accept or
 * reject endpoint from a flag and pass that flag back on success.
 */
package com.belrodor.android.common.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.Notification;
import com.belrodor.android.common.models.NotificationContent;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared singleton for the timeline: its pages, a notification's content, seen/unseen and the
 * accountant and team invites. Every answer reaches the caller through the main looper, so it
 * always arrives after the caller's own setup.
 */
public class NotificationsController {
    /**
     * Set on the first getInstance call; the controller holds no other state.
     */
    public static NotificationsController instance;
    /**
     * Sent as the page size with every notifications request.
     */
    private static final int PAGE_SIZE = 25;

    /**
     * Each listener interface also supplies getContext, which every request needs to build its
     * adapter.
     */
    public interface GetNotifications {
        void getNotificationsSuccess(ArrayList<Notification> notifications, Boolean isLastPage);
        void getNotificationsFailure();
        Context getContext();
    }

    public interface GetNotificationContent {
        void getNotificationContentSuccess(NotificationContent notificationContent);
        void getNotificationContentFailure();
        Context getContext();
    }

    public interface SetNotificationSeenUnseen {
        void setNotificationSeenUnseenSuccess();
        void setNotificationSeenUnseenFailure();
        Context getContext();
    }

    public interface AcceptRejectAccountantInvite {
        void acceptRejectAccountantInviteSuccess(boolean accepted);
        void acceptRejectAccountantInviteFailure();
        Context getContext();
    }

    public interface AcceptRejectTeamInvite {
        void acceptRejectTeamInviteSuccess(boolean accepted);
        void acceptRejectTeamInviteFailure();
        Context getContext();
    }

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static NotificationsController getInstance() {
        if (instance == null)
            instance = new NotificationsController();
        return instance;
    }

    /**
     * Empty filters mean "all". The page is the last one when the server names no next page.
     */
    public void getNotifications(final GetNotifications caller, String companyId, String status, String type, String objectType, int page) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true)
                .getNotifications(companyId, status, type, objectType, page, PAGE_SIZE, new Callback<Notification.NotificationAPI>() {
                    @Override
                    public void success(Notification.NotificationAPI notificationAPI, Response response) {
                        // A null next link marks the last page. With 60 notifications and 25 per
                        // page, the third page holds 10 and has no next link, so isLastPage is
                        // true.
                        caller.getNotificationsSuccess(notificationAPI.results, notificationAPI.next == null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getNotificationsFailure();
                    }
                });
    }

    public void getNotificationContent(final GetNotificationContent caller, String code) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true)
                .getNotificationContent(code, new Callback<NotificationContent>() {
                    @Override
                    public void success(NotificationContent notificationContent, Response response) {
                        caller.getNotificationContentSuccess(notificationContent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getNotificationContentFailure();
                    }
                });
    }

    public void setNotificationSeenUnseen(final SetNotificationSeenUnseen caller, String activityId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true)
                .setNotificationSeenUnseen(activityId, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        caller.setNotificationSeenUnseenSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.setNotificationSeenUnseenFailure();
                    }
                });
    }

    /**
     * accept is passed back to the caller on success, so it can tell an acceptance from a
     * rejection. companyId is sent only when accepting.
     */
    public void acceptRejectAccountantInvite(final AcceptRejectAccountantInvite caller, String inviteId, String companyId, final boolean accept) {
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                caller.acceptRejectAccountantInviteSuccess(accept);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.acceptRejectAccountantInviteFailure();
            }
        };
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        if (accept) {
            // Accepting sends a JSON body that names the company under company_profile; rejecting
            // sends only the invite id.
            JsonObject company = new JsonObject();
            company.addProperty("company_profile", companyId);
            apiCalls.acceptAccountantInvite(inviteId, company, callback);
        } else {
            apiCalls.rejectAccountantInvite(inviteId, callback);
        }
    }

    /**
     * Same shape as the accountant invite, but neither team endpoint takes a company.
     */
    public void acceptRejectTeamInvite(final AcceptRejectTeamInvite caller, String inviteId, final boolean accept) {
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                caller.acceptRejectTeamInviteSuccess(accept);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.acceptRejectTeamInviteFailure();
            }
        };
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        if (accept)
            apiCalls.acceptTeamInvite(inviteId, callback);
        else
            apiCalls.rejectTeamInvite(inviteId, callback);
    }
}
