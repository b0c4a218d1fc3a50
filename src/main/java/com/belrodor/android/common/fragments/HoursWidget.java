/*
 * Shows a dashboard card with an hours count, invoiced and not-invoiced hours and a two-part ring
 * for a period passed in as fragment arguments. onCreateView parses the period, binds the views,
 * draws placeholders and starts an asynchronous HTTP request. The OkHttp callback stores the
 * results as strings in fields and posts refreshWidgetView to the UI thread, which turns decimal
 * hours into hours and minutes, toggles a warning while HoursService runs and calls drawCircle.
 * refreshDates repeats parse and fetch for a new bundle once the view exists. A click on the card
 * opens HoursHomeActivity.
 */
package com.belrodor.android.common.fragments;

import android.app.ActivityManager;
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
import com.belrodor.android.hours.activities.HoursHomeActivity;
import com.belrodor.android.hours.services.HoursService;
import com.belrodor.android.ui.CircleView;

import java.io.IOException;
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

public class HoursWidget extends Fragment{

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
    private String invoicedHours = "---";                              //Invoiced hours in string
    private String notInvoicedHours = "---";                           //Not invoiced hours in string
    private String countTotal = "--";                                  //Total hours count in string
    private TextView invoicedHoursTV, notInvoicedHoursTV, countTotalTV;
    private CircleView circleView;
    /**
     * Shown while HoursService appears among the running services, hidden otherwise.
     */
    private RelativeLayout widgetWarning;

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Sets no arguments; a bundle with startDate and endDate has to be attached before the view is
     * created, because onCreateView reads them through getArguments.
     */
    public static HoursWidget newInstance() {
        return new HoursWidget();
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
        view = inflater.inflate(R.layout.widget_hours, container, false);

        //Set Click Listener
        RelativeLayout footer = (RelativeLayout) view.findViewById(R.id.widget_container);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HoursHomeActivity.class);
                startActivity(intent);
                // Called right after startActivity so the new screen uses the given slide
                // animations instead of the default transition.
                getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        //--------------------Configure fullView chart with elements------------------------------------------------------------------------------------------------------
        //Get the views
        invoicedHoursTV = (TextView) view.findViewById(R.id.first_data_data);
        notInvoicedHoursTV = (TextView) view.findViewById(R.id.second_data_data);
        countTotalTV = (TextView) view.findViewById(R.id.circleText);
        circleView = (CircleView) view.findViewById(R.id.circle);
        widgetWarning = (RelativeLayout) view.findViewById(R.id.widget_warning);

        //Prepare data
        refreshWidgetView();
        // refreshWidgetView above shows placeholders first and needs every view found just above,
        // the warning layout included; this request fills the fields later from a background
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
        // Replaces the arguments, reparses the period and refetches; it uses the context and views
        // set in onCreateView, so it works only once the view exists.
        this.fragmentBundle = bundle;
        getDatesFromBundle();
        getDataFromAPI();
    }

    //--------------------Get Total from the API--------------------------------------------
    public void getDataFromAPI(){
        // getActivity is null while the fragment is detached, and then no request is sent.
        if(getActivity() != null ) {
            getStringFromAPI("/api/v4/hours/totals/?owner_company=");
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

                // If the status is not successful, the body is not valid JSON or a key is missing,
                // the fields are reset to the placeholders and the card is redrawn with them.
                try {
                    // A non-2xx status is turned into a JSONException so that the single catch
                    // below handles it like a malformed body.
                    if (!response.isSuccessful()) {
                        throw new JSONException("HTTP " + response.code());
                    }
                    //Parse response
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // getInt and getDouble accept numbers or numeric strings and throw
                    // JSONException otherwise; String.valueOf turns a double such as 7.5 into
                    // "7.5", which isNumeric later accepts.
                    countTotal = String.valueOf(jsonObject.getInt("total_count"));
                    invoicedHours = String.valueOf(jsonObject.getDouble("invoiced"));
                    notInvoicedHours = String.valueOf(jsonObject.getDouble("uninvoiced"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Resetting keeps hours of an earlier period from staying on screen after a
                    // failed refresh.
                    countTotal = "--";
                    invoicedHours = "---";
                    notInvoicedHours = "---";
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
                invoicedHours = "---";
                notInvoicedHours = "---";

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

    //--------------------Refresh view 'countTotal', 'notInvoicedHours', 'invoicedHours'------------
    public void refreshWidgetView(){

        // Checked on every refresh, so the warning follows the service's state at the moment of
        // each redraw.
        if(isMyServiceRunning(HoursService.class)){
            widgetWarning.setVisibility(View.VISIBLE);
        }else{
            widgetWarning.setVisibility(View.GONE);
        }

        //Set TextViews
        countTotalTV.setText(countTotal);
        if(isNumeric(notInvoicedHours)){
            // Decimal hours are split into whole hours and leftover minutes: 2.75 gives 2 and
            // (int) 165.0 % 60 = 45, shown as "2h 45m"; the casts truncate, so 1.99 gives 119.4
            // minutes and "1h 59m".
            int hours = (int) Float.parseFloat(notInvoicedHours);
            int min = (int) (Float.parseFloat(notInvoicedHours)*60)%60;
            notInvoicedHoursTV.setText(hours + "h " + min + "m");
        }else{
            notInvoicedHoursTV.setText(notInvoicedHours);
        }
        if(isNumeric(invoicedHours)){
            // Same conversion for the invoiced value: 0.5 gives 0 hours and 30 minutes, shown as
            // "0h 30m".
            int hours = (int) Float.parseFloat(invoicedHours);
            int min = (int) (Float.parseFloat(invoicedHours)*60)%60;
            invoicedHoursTV.setText(hours + "h " + min + "m");
        }else{
            invoicedHoursTV.setText(notInvoicedHours);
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
        int mainColor = context.getResources().getColor(R.color.yellow);
        circleView.setRingBackgroundColor(mainColor);

        //Fill color
        int transparentColor = context.getResources().getColor(R.color.black_alpha);
        int fillColor = context.getResources().getColor(R.color.white);
        circleView.setFillColor(transparentColor, fillColor);

        float invoicedPercentage;
        float notInvoicedPercentage;

        //Populate cicrle
        if (isNumeric(notInvoicedHours) && isNumeric(invoicedHours)) {
            // Shares are taken of the total hours: invoiced 6 and not invoiced 2 give a sum of 8,
            // so the first argument is 25 and the second is 75.
            float sum = Float.valueOf(notInvoicedHours) + Float.valueOf(invoicedHours);
            // A zero sum gives the same 100/0 split as the placeholder case and avoids a 0/0
            // division yielding NaN.
            if (sum == 0) {
                notInvoicedPercentage = 100;
                invoicedPercentage = 0;
                circleView.setPercentage(notInvoicedPercentage, invoicedPercentage);
            } else {

                // A zero value gets share 0, the same value the division would give.
                if (Float.valueOf(invoicedHours) != 0) {
                    invoicedPercentage = Float.valueOf(invoicedHours) / sum * 100;
                } else {
                    invoicedPercentage = 0;
                }
                if (Float.valueOf(notInvoicedHours) != 0) {
                    notInvoicedPercentage = Float.valueOf(notInvoicedHours) / sum * 100;
                } else {
                    notInvoicedPercentage = 0;
                }
                circleView.setPercentage(notInvoicedPercentage, invoicedPercentage);
            }
        }else{
            // Any non-numeric field, such as a placeholder, puts 100 in the first argument and 0
            // in the second.
            notInvoicedPercentage = 100;
            invoicedPercentage = 0;
            circleView.setPercentage(notInvoicedPercentage, invoicedPercentage);
        }
    }

    //--------------------Check if String is number-------------------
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

    /**
     * Returns true at the first running service whose component class name equals the given
     * class's fully qualified name, and false when none matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks the ActivityManager for its list without a size cap.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
