/*
 * Shows a dashboard card with an invoice count, net and VAT totals and a two-part ring for a
 * period passed in as fragment arguments. onCreateView parses the period, binds the views, draws
 * placeholders and starts an asynchronous HTTP request filtered by sender_company. The OkHttp
 * callback stores the three totals as strings in fields and posts refreshWidgetView to the UI
 * thread, which formats the amounts and calls drawCircle. refreshDates repeats the parse-and-fetch
 * path for a new bundle and relies on the context, views and formatter set in onCreateView. A
 * click on the card opens InvoicesHomeActivity.
 */
package com.belrodor.android.common.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.invoices.activities.InvoicesHomeActivity;
import com.belrodor.android.ui.CircleView;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoicesWidget extends Fragment{

    private Context context;                                           //Application context
    private Bundle fragmentBundle;                                     //Fragment's arguments bundle
    /**
     * Both stay null until a parse succeeds; getStringFromAPI formats them into the request URL.
     */
    private Date startQuarterDate, endQuarterDate;                     //ThreeMonths selected period dates
    /**
     * The placeholders fail isNumeric, so they are shown as they are and drawCircle falls back to
     * its 100/0 split; the callback restores them whenever a request fails.
     */
    private String netAmount = "---";                                  //Net amount in string
    private String vatAmount = "---";                                  //VAT amount in string
    private String countTotal = "--";                                  //Total invoices count in string
    /**
     * Created in onCreateView with the default locale and fixed at two fraction digits.
     */
    private NumberFormat decimalFormatter;                             //Formatter
    private TextView netAmountTV, vatAmountTV, countTotalTV;
    private CircleView circleView;

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Sets no arguments; a bundle with startDate and endDate has to be attached before the view is
     * created, because onCreateView reads them through getArguments.
     */
    public static InvoicesWidget newInstance() {
        return new InvoicesWidget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Declare a view
        View view;
        //Get Application Context
        context = GekkoApplication.getAppContext();

        //ThreeMonths dates from Fragment bundle
        fragmentBundle = getArguments();
        // The period is parsed before any request is built, since getStringFromAPI formats both
        // dates into the URL.
        getDatesFromBundle();

        //Inflate view from resources layout
        view = inflater.inflate(R.layout.widget_invoices, container, false);

        //Set Click Listener
        RelativeLayout footer = (RelativeLayout) view.findViewById(R.id.widget_container);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InvoicesHomeActivity.class);
                startActivity(intent);
                // Called right after startActivity so the new screen uses the given slide
                // animations instead of the default transition.
                getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        //--------------------Configure fullView chart with elements------------------------------------------------------------------------------------------------------
        //Get the views
        netAmountTV = (TextView) view.findViewById(R.id.first_data_data);
        vatAmountTV = (TextView) view.findViewById(R.id.second_data_data);
        countTotalTV = (TextView) view.findViewById(R.id.circleText);
        circleView = (CircleView) view.findViewById(R.id.circle);

        //Initialize formatter
        decimalFormatter = NumberFormat.getInstance();
        // With the minimum and maximum both at two fraction digits every amount shows exactly two
        // decimals: in an English locale "2500" becomes "2,500.00" and "19.9" becomes "19.90".
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        //Prepare data
        refreshWidgetView();
        // refreshWidgetView above fills the card with placeholders first and needs the views and
        // formatter just assigned; this request overwrites the fields later from a background
        // thread.
        getDataFromAPI();

        return view;
    }

    //--------------------Get Dates from Bundle----------------------------------------------
    private void getDatesFromBundle(){
        //Initialize SimpleDataFormat for parsing dates
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern matches the trailing Z as literal text, so the value is read in the device's
        // default time zone; on a ParseException the error is only logged and the date fields keep
        // their previous values.
        try{
            //Get the pair of dates
            startQuarterDate = formatter.parse(fragmentBundle.getString("startDate"));
            endQuarterDate = formatter.parse(fragmentBundle.getString("endDate"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    //--------------------Refresh fragment-------------------------
    public void refreshDates(Bundle bundle){
        // Replaces the arguments, reparses the period and refetches; it uses the context, views
        // and formatter set in onCreateView, so it works only once the view exists.
        this.fragmentBundle = bundle;
        getDatesFromBundle();
        getDataFromAPI();
    }

    //--------------------Get Total from the API--------------------------------------------
    public void getDataFromAPI(){
        // getActivity is null while the fragment is detached, and then no request is sent.
        if(getActivity() != null ) {
            getStringFromAPI("/api/v2/invoices/totals/?sender_company=");
        }
    }

    //--------------------Get Data from string-----------------------------------------------
    private void getStringFromAPI(String url) {
        //Get server API responses
        OkHttpClient client = new OkHttpClient();
        //Get the selected company slug
        String selectedCompany = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null);

        //API url
        String apiURL = Constants.kServerAddress;
        // The URL is the server address, a language segment, this path, the stored company slug
        // and the period as start_date and end_date in yyyy-MM-dd; the Locale.US formatter keeps
        // ASCII digits and the default time zone keeps the parsed calendar day.
        String language = "en";
        // Only a device language of nl or es is passed through, in the case Locale returns it;
        // every other language sends en.
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase("nl") &&
                !Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            language = "en";
        } else {
            language = Locale.getDefault().getLanguage();
        }

        //Format the period dates
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        //Build call url
        String yearURL = apiURL + language + url +
                            selectedCompany +
                            "&start_date=" + formatter.format(startQuarterDate) +
                            "&end_date=" + formatter.format(endQuarterDate);

        //Get access token
        String accessToken = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token", null);
        //Define request
        Request request = new Request.Builder()
                .url(yearURL)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        //Get request
        client.newCall(request).enqueue(new Callback() {
            // Runs on an OkHttp worker thread, so it only updates the string fields and leaves the
            // views to a task posted to the UI thread.
            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // On an error status, invalid JSON or a missing key, the fields are reset to the
                // placeholders and the card is redrawn with them.
                try {
                    // A non-2xx status is turned into a JSONException so that the single catch
                    // below handles it like a malformed body.
                    if (!response.isSuccessful()) {
                        throw new JSONException("HTTP " + response.code());
                    }
                    //Parse response
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // getString returns each value as text, numbers included; refreshWidgetView
                    // later decides with isNumeric whether to format it.
                    countTotal = jsonObject.getString("count");
                    netAmount = jsonObject.getString("total_net");
                    vatAmount = jsonObject.getString("total_vat");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Resetting keeps totals of an earlier period from staying on screen after a
                    // failed refresh.
                    countTotal = "--";
                    netAmount = "---";
                    vatAmount = "---";
                }

                //Refresh view on UIThread
                if (getActivity() != null){
                    // Views may only be touched on the main thread; if the fragment was detached
                    // in the meantime, the redraw is skipped and only the fields change.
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

                // Network errors and cancelled calls end here and reset the same fields as a bad
                // response does.
                countTotal = "--";
                netAmount = "---";
                vatAmount = "---";

                //Refresh view on UIThread
                if (getActivity() != null){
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

    //--------------------Refresh view 'countTotal', 'netAmount', 'vatAmount'------------
    public void refreshWidgetView(){

        //Set TextViews
        countTotalTV.setText(countTotal);
        // Numeric strings go through decimalFormatter, while placeholders are shown verbatim.
        if(isNumeric(vatAmount)) {
            vatAmountTV.setText(decimalFormatter.format(Double.valueOf(vatAmount)));
        } else {
            vatAmountTV.setText(vatAmount);
        }
        if(isNumeric(netAmount)) {
            netAmountTV.setText(decimalFormatter.format(Double.valueOf(netAmount)));
        } else {
            netAmountTV.setText(netAmount);
        }

        drawCircle();
    }

    //--------------------Draws Circle from data----------------------------------------------------------------
    public void drawCircle(){

        //Circle width
        circleView.setLineWidth(7);
        // The ring is zeroed first; the colors are set next and the final split is applied at the
        // end of the method.
        circleView.setPercentage(0,0);

        //Circle color
        int mainColor = context.getResources().getColor(R.color.blue_normal);
        circleView.setRingBackgroundColor(mainColor);

        //Fill color
        int transparentColor = context.getResources().getColor(R.color.black_alpha);
        int fillColor = context.getResources().getColor(R.color.white);
        circleView.setFillColor(transparentColor, fillColor);

        float invoicedPercentage;
        float requestedPercentage;

        //Populate cicrle
        if (isNumeric(vatAmount) && isNumeric(netAmount)) {
            // Shares are taken of the sum of both amounts: net 300 and VAT 100 give a sum of 400,
            // so the first argument is 25 and the second is 75.
            float sum = Float.valueOf(vatAmount) + Float.valueOf(netAmount);
            // A zero sum gives the same 100/0 split as the placeholder case and avoids a 0/0
            // division yielding NaN.
            if (sum == 0) {
                requestedPercentage = 100;
                invoicedPercentage = 0;
                circleView.setPercentage(requestedPercentage, invoicedPercentage);
            } else {

                // A zero amount gets share 0, the same value the division would give.
                if (Float.valueOf(netAmount) != 0) {
                    invoicedPercentage = Float.valueOf(netAmount) / sum * 100;
                } else {
                    invoicedPercentage = 0;
                }
                if (Float.valueOf(vatAmount) != 0) {
                    requestedPercentage = Float.valueOf(vatAmount) / sum * 100;
                } else {
                    requestedPercentage = 0;
                }
                circleView.setPercentage(requestedPercentage, invoicedPercentage);
            }
        }else{
            // Any non-numeric field, such as a placeholder, puts 100 in the first argument and 0
            // in the second.
            requestedPercentage = 100;
            invoicedPercentage = 0;
            circleView.setPercentage(requestedPercentage, invoicedPercentage);
        }
    }

    //--------------------Check if string a number-------------------
    public Boolean isNumeric(String string){

        try{
            // Double.parseDouble throws NumberFormatException for text like "---", which turns
            // into false; the parsed value itself is not kept.
            Double amount = Double.parseDouble(string);

            return true;
        }catch(NumberFormatException e){
            return false;
        }
    }
}
