/*
 * Renders a dashboard widget with the selected company's first bank account (IBAN, balance,
 * balance date, logo and a warning) plus the totals of sent invoices and unpaid costs. Bank
 * accounts are requested through BanksController, and its success callback reads them from the
 * local database. The two totals come from separate OkHttp requests whose callbacks write
 * pendingInvoices or pendingCosts on a background thread, then post refreshWidgetView to the UI
 * thread. refreshWidgetView draws from these shared fields whatever has arrived, showing "---" for
 * a total still pending or failed. The selected company and access token are read from the app's
 * shared preferences.
 */
package com.belrodor.android.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ATDownloadImageFromURL;
import com.belrodor.android.util.AsyncTaskRunner;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BanksWidget extends Fragment implements BanksController.GetBankAccounts, ATDownloadImageFromURL.GetImageFromURL {

    /**
     * The application context rather than the activity, so preference reads still work in network
     * callbacks after the fragment detaches.
     */
    private Context context;
    private RelativeLayout noBankConnectedLayout;
    /**
     * Null until bank accounts load, and read only while bankConnected is true.
     */
    private BankAccount defaultBankAccount = null;
    private Bundle fragmentBundle;

    /**
     * The "---" placeholder is not numeric, so refreshWidgetView shows it unformatted.
     */
    private String pendingInvoices = "---";
    private String pendingCosts = "---";

    private Boolean bankConnected = false;

    private TextView accountNumberTV;
    private TextView accountBalanceTV;
    private TextView pendingInvoicesTV;
    private TextView pendingCostsTV;
    private TextView lastUpdatedDateTV;
    private RelativeLayout widgetWarning;
    private ImageView bankLogoIV;

    /**
     * Always two fractional digits in the default locale; for example 1234.5 becomes "1,234.50"
     * under US formatting.
     */
    private NumberFormat decimalFormatter;

    @Override
    public View getView() {
        return super.getView();
    }

    // Factory method for creating the fragment
    public static BanksWidget newInstance() {
        return new BanksWidget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view;

        // The application context is also used for the preference reads in the network callbacks.
        context = GekkoApplication.getAppContext();
        fragmentBundle = this.getArguments();

        // Get the bank accounts from the API
        BanksController.getInstance().getBankAccounts(this, context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company",""));

        view = inflater.inflate(R.layout.widget_banks, parent, false);

        RelativeLayout widgetContainer = (RelativeLayout) view.findViewById(R.id.widget_container);

        // Add an onClickListener to open the banks activity
        widgetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent bankActivity = new Intent(getActivity(), BanksHomeActivity.class);
                startActivity(bankActivity);
                // The transition has to be set right after startActivity to apply to that launch.
                getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        noBankConnectedLayout = (RelativeLayout) view.findViewById(R.id.no_bank_account_layout);
        accountNumberTV = (TextView) view.findViewById(R.id.account_number);
        accountBalanceTV = (TextView) view.findViewById(R.id.first_data_data);
        pendingInvoicesTV = (TextView) view.findViewById(R.id.second_data_data);
        pendingCostsTV = (TextView) view.findViewById(R.id.third_data_data);
        lastUpdatedDateTV = (TextView) view.findViewById(R.id.last_date);
        widgetWarning = (RelativeLayout) view.findViewById(R.id.widget_warning);
        bankLogoIV = (ImageView) view.findViewById(R.id.bank_logo_image);

        // Built before getDataFromAPI so it exists before any callback can call refreshWidgetView.
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        // Get the data from the API
        getDataFromAPI();

        return view;
    }

    /**
     * When refreshData is false, the bank account data already held is kept; the two totals are
     * always fetched again.
     */
    public void refreshWidget(Bundle fragmentBundle, boolean refreshData) {
        if(refreshData)
            BanksController.getInstance().getBankAccounts(this, context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company",""));
        this.fragmentBundle = fragmentBundle;
        getDataFromAPI();
    }

    public void getDataFromAPI() {
        // Skipped while detached, because the callbacks need an activity to post UI updates.
        if(getActivity() != null) {
            // Get pending Invoices
            String invoicesSetUrl = "/api/v2/invoices/totals/?sender_company=";
            // The path prefixes double as keys: getStringFromAPI compares them with equals to
            // choose the filter and the field to write, so they must match those literals exactly.
            getStringFromAPI(invoicesSetUrl);

            // Get pending Costs
            String costsSetUrl = "/api/v2/costs/totals/?owner_company=";
            getStringFromAPI(costsSetUrl);
        }
    }

    private void getStringFromAPI(final String setUrl) {
        OkHttpClient client = new OkHttpClient();

        // Get the currently selected company
        final SharedPreferences settings = context.getSharedPreferences("gekko", context.MODE_PRIVATE);
        String selected_company = settings.getString("selected_company", null);

        // Only Dutch or Spanish device languages are used as-is; any other language, for example
        // German, falls back to "en".
        String languageCode = "en";
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl") || Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
            languageCode = Locale.getDefault().getLanguage();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // kServerAddress is joined directly to the language code, so it is expected to end with a
        // slash. Example result: kServerAddress + "en/api/v2/invoices/totals/?sender_company=" +
        // company + "&status=s".
        String url = Constants.kServerAddress;
        url = url.concat(languageCode);
        url = url.concat(setUrl);
        url = url + selected_company;

        // Add filter as query parameters
        if(setUrl.equals("/api/v2/invoices/totals/?sender_company=")) {
            // Add Status Filter 'Sent'
            url = url.concat("&status=s");
        }
        else if(setUrl.equals("/api/v2/costs/totals/?owner_company=")) {
            // Add 'not paid' filter
            url = url.concat("&payment_type=notpaid");
        }

        final String access_token = settings.getString("access_token", null);
        final Request request = new Request.Builder().url(url).addHeader("Accept","application/json").addHeader("Authorization","Bearer " + access_token).build();
        // enqueue returns at once, and the callbacks run on an OkHttp background thread, so views
        // are touched only inside runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    // An error status, a body that is not JSON or one without "total" resets this
                    // request's total to the placeholder, as a network failure does.
                    if(!response.isSuccessful())
                        throw new JSONException("HTTP " + response.code());
                    // org.json's getString also accepts a numeric value; for example a total of
                    // 1234.5 is stored as "1234.5".
                    jsonObject = new JSONObject(response.body().string());
                    if(setUrl.equals("/api/v2/invoices/totals/?sender_company=")) {
                        pendingInvoices = jsonObject.getString("total");
                    }
                    else if(setUrl.equals("/api/v2/costs/totals/?owner_company=")) {
                        pendingCosts = jsonObject.getString("total");
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    if(setUrl.equals("/api/v2/invoices/totals/?sender_company="))
                        pendingInvoices = "---";
                    else if(setUrl.equals("/api/v2/costs/totals/?owner_company="))
                        pendingCosts = "---";
                }

                // If the fragment has detached, the field is still updated but no redraw is
                // posted.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshWidgetView();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure resets only the total for this request, leaving the other one
                // as it was.
                if(setUrl.equals("/api/v2/invoices/totals/?sender_company=")) {
                    pendingInvoices = "---";
                }
                else if(setUrl.equals("/api/v2/costs/totals/?owner_company=")) {
                    pendingCosts = "---";
                }

                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshWidgetView();
                        }
                    });
                }
            }
        });
    }

    public void refreshWidgetView() {
        // defaultBankAccount is set whenever bankConnected is true, so the fields below can be
        // read.
        if(bankConnected) {
            noBankConnectedLayout.setVisibility(View.GONE);
            getBankLogo();

            // Set the iban
            accountNumberTV.setText(defaultBankAccount.iban);

            // Set the banks data
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String lastUpdated = sdf.format(defaultBankAccount.balance_date);
            lastUpdatedDateTV.setText(lastUpdated);
            String currencyDataString = getContext().getString(R.string.currency);
            // The balance string is parsed, formatted and prefixed with the currency resource; for
            // example "1500" becomes the currency sign plus "1,500.00" under US formatting.
            currencyDataString = currencyDataString.concat(decimalFormatter.format(Double.valueOf(defaultBankAccount.balance)));
            accountBalanceTV.setText(currencyDataString);

            // The warning shows only for an account whose tink_credential is null.
            if(defaultBankAccount.tink_credential == null)
                widgetWarning.setVisibility(View.VISIBLE);
            else
                widgetWarning.setVisibility(View.GONE);
        }
        else {
            noBankConnectedLayout.setVisibility(View.VISIBLE);
        }

        // Numeric totals get the currency prefix and two decimals; the placeholder or any other
        // text is shown raw.
        if(isNumeric(pendingInvoices)) {
            String currencyDataString = getContext().getString(R.string.currency);
            currencyDataString = currencyDataString.concat(decimalFormatter.format(Double.parseDouble(pendingInvoices)));
            pendingInvoicesTV.setText(currencyDataString);
        }
        else {
           pendingInvoicesTV.setText(pendingInvoices);
        }

        if(isNumeric(pendingCosts)) {
            String currencyDataString = getContext().getString(R.string.currency);
            currencyDataString = currencyDataString.concat(decimalFormatter.format(Double.parseDouble(pendingCosts)));
            pendingCostsTV.setText(currencyDataString);
        }
        else {
            pendingCostsTV.setText(pendingCosts);
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", and values with
     * surrounding whitespace, so these count as numeric.
     */
    public Boolean isNumeric(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch(NumberFormatException nfe) {

        }

        return false;
    }

    public void getBankLogo() {

        bankLogoIV.setVisibility(View.VISIBLE);

        String imageURL = defaultBankAccount.icon_url;

        // An empty icon URL hides the logo; otherwise the image is downloaded asynchronously
        // straight into bankLogoIV.
        if(!imageURL.isEmpty()) {
            AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner();
            asyncTaskRunner.executeAsync(new ATDownloadImageFromURL(this, imageURL, bankLogoIV));
        }
        else {
            bankLogoIV.setVisibility(View.GONE);
        }
    }

    @Override
    public void finishAsyncTask() {

    }

    @Override
    public void getBankAccountsSuccess() {
        // Get the bank accounts
        if(getContext() == null)
            return;

        // Reset first, so an empty account list shows the no-bank layout.
        bankConnected = false;

        ArrayList<BankAccount> bankAccounts = MySQLiteHelper.getInstance(getContext()).getBankAccounts(context.getSharedPreferences("gekko", context.MODE_PRIVATE).getString("selected_company",""));

        if(bankAccounts.size() > 0) {
            bankConnected = true;

            // Takes the first account only, just as get(0) would.
            for(BankAccount ba: bankAccounts) {
                defaultBankAccount = ba;
                break;
            }
        }

        refreshWidgetView();
    }

    @Override
    public void getBankAccountsFailure() {
        if(getContext() == null)
            return;

        // A failed request clears the account, and the widget falls back to the no-bank layout.
        bankConnected = false;
        defaultBankAccount = null;
        refreshWidgetView();
    }

    @Override
    public void startAsyncTask() {

    }
}
