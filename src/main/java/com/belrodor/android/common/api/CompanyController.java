/*
 * Keeps the server's companies, company logos and currencies mirrored in the local SQLite cache
 * and reports each outcome through small callback interfaces. A refresh started by updateCompanies
 * runs as a chain: users first, then on success rights and companies, then customers and projects
 * for the selected company. Only the customer step's result reaches getCompaniesSuccess. The
 * delegate field is the shared state of that chain, since getContext and every chain callback read
 * it, so starting a second refresh redirects any refresh still in flight. Add, edit and logo calls
 * each take their own caller and, on success, refresh the company's cached row, track an analytics
 * event and then notify that caller.
 */
package com.belrodor.android.common.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanySettings;
import com.belrodor.android.common.models.Currency;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Serves as the users, rights and customer callback for its own refresh chain, so UserController
 * and CustomerController report back to this object rather than to the screen that asked.
 */
public class CompanyController implements UserController.UsersDelegate, UserController.RightsDelegate, CustomerController.GetCustomer {
    /**
     * Created lazily by getInstance without locking; the constructor is public too, so other
     * instances with their own delegate can exist beside this one.
     */
    public static CompanyController instance;
    /**
     * Null until setDelegate or updateCompanies runs; getContext and the refresh callbacks
     * dereference it without a check.
     */
    private GetCompanies delegate;

    public static CompanyController getInstance() {
        if (instance == null)
            instance = new CompanyController();
        return instance;
    }

    public CompanyController() {
    }

    public void setDelegate(GetCompanies delegate) {
        this.delegate = delegate;
    }

    /**
     * The delegate must be stored before getUsers is called, because every later step of the chain
     * reads it for its Context and to report the result.
     */
    public void updateCompanies(GetCompanies delegate) {
        setDelegate(delegate);
        UserController.getInstance().getUsers(this);
    }

    /**
     * Sends the company and, on success, caches the server's reply as a one-element list, so the
     * cached copy carries the server-assigned id that addCompanySuccess hands back.
     */
    public void addCompany(final AddCompany caller, Company company) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        apiCalls.addCompany(true, company, new Callback<Company>() {

            @Override
            public void success(Company company, Response response) {
                ArrayList<Company> companies = new ArrayList<Company>();
                // The creator of a new company is recorded locally as its owner before it is
                // cached; premium stays what the server answered.
                company.isOwner = true;
                companies.add(company);
                MySQLiteHelper.getInstance(caller.getContext()).addCompanies(companies);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Company Profiles: create");
                caller.addCompanySuccess(company.id);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addCompanyFailure();
            }
        });
    }

    /**
     * Uploads the file at the local path url as multipart data along with the company's id, name
     * and country; the company the server returns becomes the new cached row.
     */
    public void addCompanyLogo(final AddCompanyLogo caller, final Company company, String url) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        apiCalls.addCompanyLogo(company.id, company.name, company.country, new TypedFile("multipart/form-data", new File(url)), new Callback<Company>() {

            @Override
            public void success(Company joinedCompany, Response response) {
                ArrayList<Company> companies = new ArrayList<Company>();
                companies.add(joinedCompany);
                // Deleting before adding swaps the cached row for the server's copy instead of
                // adding the returned company beside the old one.
                MySQLiteHelper.getInstance(caller.getContext()).deleteCompany(joinedCompany);
                MySQLiteHelper.getInstance(caller.getContext()).addCompanies(companies);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Company Profiles: upload logo");
                caller.addCompanyLogoSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addCompanyLogoFailure();
            }
        });
    }

    /**
     * On success the caller's own Company object is changed: logoURL becomes empty before it is
     * re-cached. After that, downloadLogo returns early for this company.
     */
    public void deleteCompanyLogo(final DeleteCompanyLogo caller, final Company company) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        apiCalls.deleteCompanyLogo(company.id, new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                ArrayList<Company> companies = new ArrayList<Company>();
                company.logoURL = "";
                companies.add(company);
                MySQLiteHelper.getInstance(caller.getContext()).deleteCompany(company);
                MySQLiteHelper.getInstance(caller.getContext()).addCompanies(companies);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Company Profiles: delete logo");
                caller.deleteCompanyLogoSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.deleteCompanyLogoFailure();
            }
        });
    }

    /**
     * Runs two requests in sequence: the company first, then its settings keyed by cs.id, and
     * updates the cache only after both succeed. Either failure reports editCompanyFailure; if
     * only the settings call fails, the company edit stays on the server while the cache keeps the
     * old row.
     */
    public void editCompany(final EditCompany caller, final Company incCompany) {
        // The settings are read from the incoming company before any call, so the second request
        // sends what the caller edited rather than what the first reply holds.
        final CompanySettings cs = incCompany.companySettings;
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        apiCalls.editCompany(incCompany.id, true, incCompany, new Callback<Company>() {

            @Override
            public void success(final Company company, Response response) {
                ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
                apiCalls.editCompanySettings(cs.id, cs, new Callback<CompanySettings>() {

                    @Override
                    public void success(CompanySettings companySettings, Response response) {
                        company.companySettings = companySettings;
                        ArrayList<Company> companies = new ArrayList<Company>();
                        // Ownership and premium flags come from the incoming company, not from the
                        // server's reply, before the row is replaced.
                        company.isOwner = incCompany.isOwner;
                        company.isPremium = incCompany.isPremium;
                        companies.add(company);
                        MySQLiteHelper.getInstance(caller.getContext()).deleteCompany(company);
                        MySQLiteHelper.getInstance(caller.getContext()).addCompanies(companies);
                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                        mixpanel.track("Company Profiles: edit settings");
                        caller.editCompanySuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.editCompanyFailure();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                caller.editCompanyFailure();
            }
        });
    }

    /**
     * Fetches the logo asynchronously with a new OkHttpClient; with a null or empty logoURL it
     * returns at once and neither logo callback fires. OkHttp runs these callbacks on a background
     * thread, so a caller that touches UI must switch threads itself.
     */
    public void downloadLogo(final GetCompanies caller, final Context context, final Company company) {
        if (company.logoURL == null || company.logoURL.isEmpty()) {
            return;
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(company.logoURL)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {

            public void onFailure(Call call, IOException e) {
                if (caller != null)
                    caller.getLogoFailure();
            }

            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // A non-2xx reply is closed here to free its connection, and it counts as a
                // failure even though the request itself completed.
                if (!response.isSuccessful()) {
                    response.close();
                    if (caller != null)
                        caller.getLogoFailure();
                    return;
                }
                // Streams the body into the archive named by company.getCompanyLogo(); if this
                // throws IOException, the exception leaves onResponse and getLogoSuccess is not
                // called.
                ArchiverUnarchiver.archiveImage(response.body().byteStream(), company.getCompanyLogo(), context);
                if (caller != null)
                    caller.getLogoSuccess();
            }
        });

    }

    /**
     * Each row of the reply is a positional array of code, name and symbol; for example, a row of
     * three strings "EUR", "Euro", "€" becomes a Currency with those three fields. A null reply
     * stores an empty list and still reports success.
     */
    public void getCurrencies(final GetCurrencies caller) {
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        apiCalls.getCurrencies(new Callback<JsonArray>() {

            @Override
            public void success(JsonArray jsonArray, Response response) {
                ArrayList<Currency> currencies = new ArrayList<Currency>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        Currency currency = new Currency();
                        JsonArray jsonRow = (JsonArray) jsonArray.get(i);
                        currency.code = jsonRow.get(0).getAsString();
                        currency.name = jsonRow.get(1).getAsString();
                        currency.symbol = jsonRow.get(2).getAsString();
                        currencies.add(currency);
                    }
                }
                MySQLiteHelper.getInstance(caller.getContext()).addCurrencies(currencies);
                caller.getCurrenciesSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getCurrenciesFailure();
            }
        });
    }

    /**
     * Fulfils the delegate interfaces by borrowing the refresh delegate's Context, so
     * UserController and CustomerController get it only while a delegate is set.
     */
    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    /**
     * Fires the rights request and does not wait for it, since the rights callbacks are empty, and
     * requests the companies in parallel. On success the cached companies and settings are wiped
     * and replaced by the new list, and a logo download starts for each company.
     */
    @Override
    public void getUsersSuccess() {
        UserController.getInstance().getRights(this);
        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, delegate.getContext(), true, true);
        apiCalls.getCompanies(true, new Callback<ArrayList<Company>>() {

            @Override
            public void success(ArrayList<Company> companies, Response response) {
                MySQLiteHelper.getInstance(delegate.getContext()).clearCompanies();
                MySQLiteHelper.getInstance(delegate.getContext()).clearCompanySettings();
                MySQLiteHelper.getInstance(delegate.getContext()).addCompanies(companies);
                SharedPreferences sharedPreferences = delegate.getContext().getSharedPreferences("gekko", 0);
                Company sel = null;
                for (Company item : companies) {
                    // Matching is case-insensitive and the last match wins. With "c2" stored and
                    // companies c1 and c2, sel is c2 and the preference stays; with "c9" stored,
                    // sel stays null and the fallback below runs.
                    if (item.id.equalsIgnoreCase(sharedPreferences.getString("selected_company", "")))
                        sel = item;
                    downloadLogo(delegate, delegate.getContext(), item);
                }
                // A selection that is missing from the new list falls back to the stored
                // default_company, or an empty string when no default is stored.
                if (sel == null) {
                    SharedPreferences.Editor editor = delegate.getContext().getSharedPreferences("gekko", 0).edit();
                    editor.putString("selected_company", sharedPreferences.getString("default_company", ""));
                    editor.commit();
                }
                // The preference is read again after the possible commit, so customers and
                // projects load for the fallback company whenever the reset above ran.
                CustomerController.getInstance().getCustomerAndProjects(CompanyController.this, delegate.getContext().getSharedPreferences("gekko", 0).getString("selected_company", ""));
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.getCompaniesFailure();
            }
        });
    }

    @Override
    public void getUsersFailure() {
        delegate.getCompaniesFailure();
    }

    /**
     * Rights results change nothing in the refresh outcome, whether they succeed or fail.
     */
    @Override
    public void getRightsSuccess() {

    }

    @Override
    public void getRightsFailure() {

    }

    /**
     * This is the last link of the chain and the only place that reports getCompaniesSuccess.
     */
    @Override
    public void getCustomersSuccess() {
        delegate.getCompaniesSuccess();
    }

    @Override
    public void getCustomersFailure() {
        delegate.getCompaniesFailure();
    }

    /**
     * The logo callbacks come once per company that has a logo, on a background thread, and may
     * arrive after getCompaniesSuccess or getCompaniesFailure.
     */
    public interface GetCompanies {
        void getCompaniesSuccess();

        void getCompaniesFailure();

        void getLogoSuccess();

        void getLogoFailure();

        Context getContext();
    }

    public interface AddCompany {
        void addCompanySuccess(String companyId);

        void addCompanyFailure();

        Context getContext();
    }

    public interface AddCompanyLogo {
        void addCompanyLogoSuccess();

        void addCompanyLogoFailure();

        Context getContext();
    }

    public interface DeleteCompanyLogo {
        void deleteCompanyLogoSuccess();

        void deleteCompanyLogoFailure();

        Context getContext();
    }

    public interface EditCompany {
        void editCompanySuccess();

        void editCompanyFailure();

        Context getContext();
    }

    public interface GetCurrencies {
        void getCurrenciesSuccess();

        void getCurrenciesFailure();

        Context getContext();
    }
}
