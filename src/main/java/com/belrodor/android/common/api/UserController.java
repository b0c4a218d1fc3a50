/*
 * Fetches the user list and the user rights from the REST API and replaces the matching local
 * database tables with the results. Callers pass a delegate that supplies the Context and receives
 * a success or failure callback when the request completes. Local data is changed only in the
 * success path. getInstance hands out one shared controller, and getUsers also records its caller
 * as the delegate that getContext reads.
 */
package com.belrodor.android.common.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.CompanyOwners;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserController
{
    /**
     * Filled lazily by getInstance, so callers of getInstance share this one controller and the
     * delegate stored in it.
     */
    public static UserController instance;

    public interface UsersDelegate
    {
        public void getUsersSuccess();
        public void getUsersFailure();
        public Context getContext();
    }

    public interface RightsDelegate
    {
        public void getRightsSuccess();
        public void getRightsFailure();
        public Context getContext();
    }

    /**
     * Set by setDelegate and by getUsers but not by getRights; getContext reads it.
     */
    private UsersDelegate delegate;

    public static UserController getInstance()
    {
        if(instance == null)
        {
            instance = new UserController();
        }

        return instance;
    }

    public Context getContext()
    {
        return delegate.getContext();
    }

    public void setDelegate(UsersDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * On success the user table is emptied and refilled. The signed-in user's row is then looked
     * up by the web id stored in preferences, and its company, premium flag, email, initials and
     * display name are copied into preferences before getUsersSuccess runs.
     */
    public void getUsers(final UsersDelegate caller)
    {
        this.setDelegate(caller);
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true)
                .getUsers(true, new Callback<ArrayList<User>>() {
                    @Override
                    public void success(ArrayList<User> users, Response response) {
                        // Delete runs before add so that the table holds exactly the server's list
                        // and the lookup below reads the fresh rows.
                        MySQLiteHelper.getInstance(caller.getContext()).deleteUsers();
                        MySQLiteHelper.getInstance(caller.getContext()).addUsers(users);
                        SharedPreferences prefs = caller.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        User currentUser = MySQLiteHelper.getInstance(caller.getContext()).getUser(prefs.getString("user_web_id", ""));
                        editor.putString("default_company", currentUser.default_company);
                        editor.putString("is_premium", currentUser.is_premium.toString());
                        editor.putString("email", currentUser.email);
                        editor.putString("initials", currentUser.initials);
                        editor.putString("display_name", currentUser.display_name);
                        // commit writes synchronously, so the delegate's success handler can read
                        // the new preference values at once.
                        editor.commit();
                        caller.getUsersSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getUsersFailure();
                    }
                });
    }

    public void getRights(final RightsDelegate caller)
    {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true)
                .getUserRights( new Callback<ArrayList<CompanyOwners>>() {
                    @Override
                    public void success(ArrayList<CompanyOwners> rights, Response response) {
                        // Both the company owners table and the user rights table are cleared, but
                        // only company owners are refilled from the response.
                        MySQLiteHelper.getInstance(caller.getContext()).deleteCompanyOwners();
                        MySQLiteHelper.getInstance(caller.getContext()).deleteUserRights();
                        MySQLiteHelper.getInstance(caller.getContext()).addCompanyOwners(rights);
                        caller.getRightsSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getRightsFailure();
                    }
                });
    }
}
