/*
 * Builds typed Retrofit services for the app's server. createAdapter sets up an OkHttp client
 * whose timeouts depend on whether a user is waiting, and adds token handling only for
 * authenticated calls. It points the endpoint at the server address plus a language segment. It
 * plugs in the Gson from createGson, so the listed models go through their registered serializers.
 * createGson is public and can also be used on its own to read or write models the same way.
 */
package com.belrodor.android.api;

import android.content.Context;

import com.belrodor.android.Constants;
import com.belrodor.android.banks.api.BankAccountSerializer;
import com.belrodor.android.banks.api.BankTransactionSerializer;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.api.CustomerSerializer;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.costs.api.CostSerializer;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.hours.api.HourSerializer;
import com.belrodor.android.hours.api.HoursDayTotalSerializer;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.invoices.api.InvoiceSerializer;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.trips.api.LocationSerializer;
import com.belrodor.android.trips.api.TransportSerializer;
import com.belrodor.android.trips.api.TripSerializer;
import com.belrodor.android.trips.models.Location;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit.Ok3Client;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the Retrofit client of the app's server: the address in Constants plus the language
 * segment ("nl", "es", else "en"), and a Gson that knows every model serializer.
 */
public class CustomRestAdapter {

    /**
     * @param interactive the user waits for the answer: short timeouts. Syncs and uploads get
     *                    long ones.
     * @param authenticated the request carries the user's access token, and CustomInterceptor
     *                      renews it when the server refuses it. Login and sign-up don't.
     */
    public static <T> T createAdapter(Class<T> service, final Context context, boolean interactive, final boolean authenticated) {
        // Seconds, used for connect, read and write alike: 30 when the user waits, 120 for
        // background syncs and uploads.
        int timeout = interactive ? 30 : 120;
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);
        // Only authenticated clients get the interceptor; login and sign-up calls go out without
        // it.
        if (authenticated) {
            client.addInterceptor(new CustomInterceptor(context));
        }

        // Only Dutch and Spanish get their own segment. Any other language, e.g. "de" or "fr",
        // falls back to "en", so the endpoint becomes kServerAddress followed by "en".
        String language = Locale.getDefault().getLanguage();
        if (!language.equalsIgnoreCase("nl") && !language.equalsIgnoreCase("es")) {
            language = "en";
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Constants.kServerAddress + language)
                .setClient(new Ok3Client(client.build()))
                .setConverter(new GsonConverter(createGson()))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs for every request, so the token is read from the preferences each time,
                    // and a token renewed after the adapter was built is still sent. With no
                    // stored token the header is "Bearer " with nothing after it.
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Accept", "application/json");
                        if (authenticated) {
                            request.addHeader("Authorization", "Bearer " + context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token", ""));
                        }
                    }
                })
                .build();
        // Each call builds a fresh client and adapter; nothing is cached between calls.
        return restAdapter.create(service);
    }

    /**
     * Fields marked SkipSerialization are read from the server but never sent.
     */
    public static Gson createGson() {
        // The models listed here go through their own adapter; any other type falls back to Gson's
        // default field mapping.
        return new GsonBuilder()
                .registerTypeAdapter(Customer.class, new CustomerSerializer())
                .registerTypeAdapter(Cost.class, new CostSerializer())
                .registerTypeAdapter(Invoice.class, new InvoiceSerializer())
                .registerTypeAdapter(Hour.class, new HourSerializer())
                .registerTypeAdapter(HoursDayTotal.class, new HoursDayTotalSerializer())
                .registerTypeAdapter(Trip.class, new TripSerializer())
                .registerTypeAdapter(Transport.class, new TransportSerializer())
                .registerTypeAdapter(Location.class, new LocationSerializer())
                .registerTypeAdapter(BankAccount.class, new BankAccountSerializer())
                .registerTypeAdapter(BankTransaction.class, new BankTransactionSerializer())
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    // This is only a serialization strategy, so marked fields are still filled
                    // when a response is parsed. It can see the annotation because
                    // SkipSerialization has runtime retention.
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getAnnotation(SkipSerialization.class) != null;
                    }

                    // No whole class is ever skipped; exclusion is decided field by field.
                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
    }
}
