/*
 * Signs the user in with an OAuth password grant, or registers an account and then signs in with
 * the same fields. It then walks a chain of callbacks before opening the dashboard. The token
 * answer stores both tokens, and findUser picks the matching user and stores its id. Companies,
 * currencies, tax rates and categories then load one after another, each success starting the next
 * request. A failure on companies, currencies or tax rates shows the login-failed toast and leaves
 * the user on the form, but a category failure still goes on to the last step, which sends any
 * stored push token, opens the dashboard and finishes this screen.
 */
package com.belrodor.android.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrodor.android.R;
import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.api.CompanyController;
import com.belrodor.android.common.fragments.TutorialSlidePageFragment;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.common.models.User;
import com.belrodor.android.common.services.FCMService;
import com.belrodor.android.costs.api.CategoryController;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs the user in, or registers a new account, then syncs users, rights, companies, customers,
 * projects, currencies, tax rates and cost categories before the dashboard opens, and sends the
 * push token kept in the preferences. The tutorial slides run above the form.
 */
public class LoginActivity extends FragmentActivity implements CompanyController.GetCompanies, CompanyController.GetCurrencies, CategoryController.GetCategories {

    /**
     * login, register and rememberPassword share these two fields. registerFields is the group
     * that register reveals on its first tap.
     */
    private EditText emailTxt;
    private EditText passwordTxt;
    private View registerFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailTxt = (EditText) findViewById(R.id.login_email);
        passwordTxt = (EditText) findViewById(R.id.login_password);
        registerFields = findViewById(R.id.register_fields);

        // Three tutorial slides, each a new fragment told its position. With this adapter
        // behaviour, only the slide on screen is resumed.
        ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                TutorialSlidePageFragment slide = new TutorialSlidePageFragment();
                slide.setPosition(position);
                return slide;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    /**
     * Checks the fields in order and stops at the first one that is blank after trimming, so at
     * most one toast is shown. Called with no fields, it returns true.
     */
    private boolean fieldsFilled(EditText... fields) {
        for (EditText field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    public void login(View view) {
        if (!fieldsFilled(emailTxt, passwordTxt)) return;
        // The e-mail is trimmed, but the password is sent as typed, so spaces in a password stay
        // part of it.
        final String email = emailTxt.getText().toString().trim();
        // Uses the "password" grant with the "write" scope, along with the consumer secret and key
        // from the app's resources.
        CustomRestAdapter.createAdapter(ApiCalls.class, this, true, false).login("password",
                passwordTxt.getText().toString(), email,
                getString(R.string.oauth_consumer_secret), getString(R.string.oauth_consumer_key), "write",
                new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject tokens, Response response) {
                        SharedPreferences.Editor editor = getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
                        editor.putString("access_token", tokens.get("access_token").getAsString());
                        editor.putString("refresh_token", tokens.get("refresh_token").getAsString());
                        // commit writes synchronously, so the tokens are in the preferences before
                        // findUser starts the next request.
                        editor.commit();
                        findUser(email);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loginFailed(error);
                    }
                });
    }

    /**
     * The signed-in user is the one with the e-mail address logged in with. Its server id names
     * the user's database file and is the creator id of what the user makes.
     */
    private void findUser(final String email) {
        // Loads the user list and takes the first user whose e-mail equals the login e-mail,
        // ignoring case.
        CustomRestAdapter.createAdapter(ApiCalls.class, this, true, true).getUsers(true, new Callback<ArrayList<User>>() {
            @Override
            public void success(ArrayList<User> users, Response response) {
                for (User user : users) {
                    if (user.email.equalsIgnoreCase(email)) {
                        MySQLiteHelper.resetDB();
                        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The same server id is stored under both userId and user_web_id.
                        // SplashActivity needs a non-empty userId, together with the access token,
                        // to skip this screen.
                        editor.putString("userId", user.id);
                        editor.putString("user_web_id", user.id);
                        editor.putBoolean("isLoggedIn", true);
                        // Filters that are already stored are kept; default AppFilters are written
                        // only when none exist yet.
                        if (!prefs.contains("appFilters"))
                            editor.putString("appFilters", new Gson().toJson(new AppFilters()));
                        editor.commit();
                        // Starts the chain that ends in getCategoriesSuccess. The return stops the
                        // search at the first match.
                        CompanyController.getInstance().updateCompanies(LoginActivity.this);
                        return;
                    }
                }
                // No user matched the e-mail, so this flow stores no user id and goes no further.
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFailed(error);
            }
        });
    }

    /**
     * A 400 status reads as wrong credentials. A failure with no response, such as a network
     * error, or any other status gives the generic message.
     */
    private void loginFailed(RetrofitError error) {
        if (error.getResponse() != null && error.getResponse().getStatus() == 400)
            Toast.makeText(this, R.string.login_wrong_credentials, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The first tap shows the sign-up fields; the next one creates the account and logs in.
     */
    public void register(View view) {
        // Hidden and gone both count as not visible, so the first tap only reveals the sign-up
        // fields.
        if (registerFields.getVisibility() != View.VISIBLE) {
            registerFields.setVisibility(View.VISIBLE);
            return;
        }
        EditText companyTxt = (EditText) findViewById(R.id.register_company_name);
        EditText nameTxt = (EditText) findViewById(R.id.register_full_name);
        if (!fieldsFilled(companyTxt, nameTxt, emailTxt, passwordTxt)) return;
        // The account is created with the device's language and country codes. On success,
        // login(null) signs in with the e-mail and password still in the form; it never reads the
        // View.
        CustomRestAdapter.createAdapter(ApiCalls.class, this, true, false).register(
                companyTxt.getText().toString().trim(), nameTxt.getText().toString().trim(),
                emailTxt.getText().toString().trim(), passwordTxt.getText().toString(),
                Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(),
                new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        login(null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(LoginActivity.this, R.string.register_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Needs only the e-mail, and shows a toast for either outcome.
     */
    public void rememberPassword(View view) {
        if (!fieldsFilled(emailTxt)) return;
        CustomRestAdapter.createAdapter(ApiCalls.class, this, true, false).rememberPassword(
                emailTxt.getText().toString().trim(), new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        Toast.makeText(LoginActivity.this, R.string.password_reset_sent, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void getCompaniesSuccess() {
        // Step two of the chain: once companies are loaded, currencies are requested next.
        CompanyController.getInstance().getCurrencies(this);
    }

    @Override
    public void getCompaniesFailure() {
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The logo callbacks come with the GetCompanies interface; the login flow ignores them.
     */
    @Override
    public void getLogoSuccess() {
    }

    @Override
    public void getLogoFailure() {
    }

    @Override
    public void getCurrenciesSuccess() {
        // Step three: the tax rates are saved to the local database, then categories are requested
        // for the company in selected_company, or an empty id when none is stored.
        CustomRestAdapter.createAdapter(ApiCalls.class, this, true, true).getTaxRates(new Callback<ArrayList<TaxRate>>() {
            @Override
            public void success(ArrayList<TaxRate> taxRates, Response response) {
                MySQLiteHelper.getInstance(LoginActivity.this).addTaxRates(taxRates);
                CategoryController.getInstance().getCategories(LoginActivity.this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
            }

            @Override
            public void failure(RetrofitError error) {
                // A tax-rate failure reuses the companies failure toast and stops the chain here.
                getCompaniesFailure();
            }
        });
    }

    @Override
    public void getCurrenciesFailure() {
        getCompaniesFailure();
    }

    @Override
    public void getCategoriesSuccess() {
        // The push token is sent only if one has been stored. finish removes this screen, so Back
        // from the dashboard does not return to the login form.
        if (getSharedPreferences("gekko", Context.MODE_PRIVATE).contains("fcm_token")) FCMService.sendToken(this);
        startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
        finish();
    }

    @Override
    public void getCategoriesFailure() {
        // The app works without them; the costs home fetches them again
        getCategoriesSuccess();
    }

    /**
     * The controllers build their REST adapters from this context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
