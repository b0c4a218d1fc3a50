/*
 * Shows trip totals (trip count, business km and private km) for a date range taken from the
 * fragment arguments, and draws the private/business split in a CircleView. onCreateView parses
 * the dates, renders the current values, then starts an asynchronous OkHttp request. Its callback
 * stores the three values as strings and posts refreshWidgetView to the UI thread. Tapping the
 * widget opens TripsHomeActivity, and refreshDates re-parses a new bundle and reloads. The
 * placeholder strings "--" and "---" also act as the non-numeric marker that refreshWidgetView and
 * drawCircle test with isNumeric.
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
import com.belrodor.android.trips.activities.TripsHomeActivity;
import com.belrodor.android.trips.services.GPSService;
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

public class TripsWidget extends Fragment {
	//VARIABLES
	// Default Screen Variables
	private Bundle fragmentBundle;
	private Context context;
	// Screen Specific Variables
	private TextView privateKmTV;
	private TextView businessKmTV;
	private TextView countTotalTV;

	private CircleView circleView;
	private NumberFormat decimalFormatter;
	/**
	 * Raw numbers from the response as strings, or placeholders. They are written on the OkHttp
	 * callback thread and read on the UI thread.
	 */
	private String privateKm = "---";
	private String businessKm = "---";
	private String countTotal = "--";

	/**
	 * Parsed from the "startDate" and "endDate" arguments. A failed parse leaves the field at its
	 * previous value.
	 */
	private Date startQuarterDate;
	private Date endQuarterDate;
	private RelativeLayout widgetWarning;

	// GETTERS AND SETTERS
	@Override
	public View getView() {
		return super.getView();
	}

	//CONSTRUCTOR
	public static TripsWidget newInstance() {
		return new TripsWidget();
	}

	@Override
	// The onCreate is called only once when the Fragment is created.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	//The onCreateView is called when the Fragment has to show the GUI for the first time.
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Default Screen Variables
		context = GekkoApplication.getAppContext();
		fragmentBundle = getArguments();
		// The dates must be parsed before getDataFromAPI, which formats them into the request URL.
		getDatesFromBundle();
		View view = inflater.inflate(R.layout.widget_trips, container, false);
		// Screen Specific Variables
		// Default UI workflow actions
		RelativeLayout widgetContainer = view.findViewById(R.id.widget_container);
		widgetContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent InvoiceIntent = new Intent(getActivity(), TripsHomeActivity.class);
				startActivity(InvoiceIntent);
				getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
			}
		});
		businessKmTV = view.findViewById(R.id.first_data_data);
		privateKmTV = view.findViewById(R.id.second_data_data);
		countTotalTV = view.findViewById(R.id.circleText);
		circleView = view.findViewById(R.id.circle);

		widgetWarning = view.findViewById(R.id.widget_warning);

		// Exactly one fraction digit in the default locale: 12.34 becomes "12.3" in English or
		// "12,3" in Dutch.
		decimalFormatter = NumberFormat.getInstance();
		decimalFormatter.setMaximumFractionDigits(1);
		decimalFormatter.setMinimumFractionDigits(1);
		// Shows the placeholders, or the values from an earlier load, until the request returns.
		refreshWidgetView();
		getDataFromAPI();
		return view;
	}

	private void getDatesFromBundle() {
		// The trailing 'Z' is matched as a literal character, so the time is read in the device's
		// default time zone.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		try {
			startQuarterDate = inputFormat.parse(fragmentBundle.getString("startDate"));
			endQuarterDate = inputFormat.parse(fragmentBundle.getString("endDate"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void refreshDates(Bundle bundle) {
		this.fragmentBundle = bundle;
		getDatesFromBundle();
		getDataFromAPI();
	}

	public void getDataFromAPI() {
		// Skips the request when the fragment is not attached to an activity.
		if (getActivity() != null) {
			String endpoint = "/api/v3/trips/totals/?owner_company=";
			getStringFromAPI(endpoint);
		}
	}

	private void getStringFromAPI(final String endpoint) {
		final OkHttpClient client = new OkHttpClient();
		String companyID = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null);
		String languageCode = "en";
		// The language path segment is "nl" or "es" when the device language matches; otherwise it
		// is "en", so a German device gets "en".
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl") || Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
			languageCode = Locale.getDefault().getLanguage();
		}
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The URL is the server address, then the language, the endpoint, the company ID, and
		// start_date and end_date formatted as yyyy-MM-dd in the US locale.
		String url = Constants.kServerAddress + languageCode + endpoint + companyID + "&start_date=" + (outputFormat.format(startQuarterDate)) + "&end_date=" + (outputFormat.format(endQuarterDate));

		String access_token = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token", null);
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept", "application/json")
				.addHeader("Authorization", "Bearer " + access_token)
				.build();

		// The request runs off the main thread, so both callbacks post view updates through
		// runOnUiThread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseString = response.body().string();
				try {
					// A non-2xx status is turned into a JSONException so that it takes the same
					// placeholder path as a malformed body.
					if (!response.isSuccessful()) {
						throw new JSONException("HTTP " + response.code());
					}
					JSONObject responseJSON = new JSONObject(responseString);
					// Keys are read in this order. If one is missing, the JSONException stops
					// here and the placeholders are shown instead.
					countTotal = String.valueOf(responseJSON.getInt("trip_count"));
					businessKm = String.valueOf(responseJSON.getDouble("total_business"));
					privateKm = String.valueOf(responseJSON.getDouble("total_private"));
				} catch (JSONException e1) {
					e1.printStackTrace();
					countTotal = "--";
					businessKm = "---";
					privateKm = "---";
				}
				// Updates the view only while the fragment is still attached.
				if (getActivity() != null) {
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
				countTotal = "--";
				businessKm = "---";
				privateKm = "---";
				if (getActivity() != null) {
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

	/**
	 * Walks the running services and returns true on the first one whose class name matches.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void refreshWidgetView() {
		// The warning is shown only while GPSService is running.
		if (isMyServiceRunning(GPSService.class)) {
			widgetWarning.setVisibility(View.VISIBLE);
		} else {
			widgetWarning.setVisibility(View.GONE);
		}
		countTotalTV.setText(countTotal);
		// Placeholders fail isNumeric and are shown as they are. Numbers are reformatted with "
		// km", so "12.0" becomes "12.0 km" in English.
		if (isNumeric(privateKm)) {
			privateKmTV.setText(decimalFormatter.format(Double.parseDouble(privateKm)) + " km");
		} else {
			privateKmTV.setText(privateKm);
		}
		if (isNumeric(businessKm)) {
			businessKmTV.setText(decimalFormatter.format(Double.parseDouble(businessKm)) + " km");
		} else {
			businessKmTV.setText(businessKm);
		}
		drawCircle();
	}

	/**
	 * Starts with a full private ring (100, 0). With two numeric values, each share becomes a
	 * percentage of their sum: 30 private and 10 business give sum 40 and setPercentage(75, 25). A
	 * zero sum keeps 100/0, which avoids dividing by zero.
	 */
	public void drawCircle() {
		circleView.setLineWidth(7);
		circleView.setPercentage(100, 0);
		circleView.setRingBackgroundColor(context.getResources().getColor(R.color.travel_orange));
		circleView.setFillColor(context.getResources().getColor(R.color.black_alpha), context.getResources().getColor(R.color.white));
		if (isNumeric(privateKm) && isNumeric(businessKm)) {
			float sum = (Float.valueOf(privateKm) + Float.valueOf(businessKm));
			if (sum == 0) {
				circleView.setPercentage(100, 0);
			} else {
				float businessPercentage = 0;
				if (Float.valueOf(businessKm) != 0) {
					businessPercentage = (Float.valueOf(businessKm) / sum) * 100;
				}
				float privatePercentage = 0;
				if (Float.valueOf(privateKm) != 0) {
					privatePercentage = (Float.valueOf(privateKm) / sum) * 100;
				}
				circleView.setPercentage(privatePercentage, businessPercentage);
			}
		} else {
			circleView.setPercentage(100, 0);
		}
	}

	/**
	 * True when Double.parseDouble accepts the string, so "3.5" is numeric and "---" is not.
	 */
	public Boolean isNumeric(String str) {
		try {
			Double.valueOf(Double.parseDouble(str));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
