/*
 * Sends a receipt photo through two server calls in turn on one new thread: the photo as a base64
 * JPEG inside a TEXT_DETECTION request, then the recognized textAnnotations together with the
 * company's country and tax rates for analysis. Both request bodies and the access token are
 * prepared on the calling thread before the thread starts, so only the network work runs in the
 * background. Both calls go through post, which sends the stored token and turns a non-2xx status
 * into a runtime error. The delegate then gets getOcrResultSuccess with both JSON answers, or
 * getOcrResultFailure with a reason chosen by where the thread stopped.
 */
package com.belrodor.android.common.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.belrodor.android.Constants;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.TaxRate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Smart Scan. The receipt picture goes to the server's text recognition, which answers with the
 * words and their boxes (element 0 of textAnnotations is the whole text); those go with the
 * company's country and tax rates to the server's analysis, which answers with the total, date,
 * tax and supplier VAT-id candidates. The delegate is called on a background thread.
 */
public class OcrController {

    /**
     * getContext is used only to read the access token from the "gekko" preferences.
     */
    public interface OcrDelegate {
        void getOcrResultSuccess(JsonObject googleResults, JsonObject analyzeResults);

        void getOcrResultFailure(int failureReason);

        Context getContext();
    }

    private static OcrController instance;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static OcrController getInstance() {
        if (instance == null) {
            instance = new OcrController();
        }
        return instance;
    }

    /**
     * picture, company and taxRates must be non-null, since each is read here on the calling
     * thread.
     */
    public void getOcrResult(final OcrDelegate delegate, Bitmap picture, Company company, ArrayList<TaxRate> taxRates) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Gson parses the template leniently, so the unquoted keys and single quotes are accepted.
        final JsonObject request = JsonParser.parseString("{requests:[{features:[{type:'TEXT_DETECTION'}]}]}").getAsJsonObject();
        JsonObject image = new JsonObject();
        // NO_WRAP keeps the base64 text on one line, so the JSON string carries no line breaks.
        image.addProperty("content", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        // Gives the single request entry the shape {features:[...], image:{content:...}}.
        request.getAsJsonArray("requests").get(0).getAsJsonObject().add("image", image);

        final JsonObject analysis = new JsonObject();
        analysis.addProperty("country", company.country);
        JsonArray rates = new JsonArray();
        for (TaxRate rate : taxRates) {
            rates.add(rate.taxRate);
        }
        analysis.add("tax_rates", rates);
        // An absent token becomes "" and is sent as a bare "Bearer ".
        final String token = delegate.getContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token", "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject text = post("api/v2/ocr/annotate/", request, token);
                    JsonArray responses = text.getAsJsonArray("responses");
                    // A missing or empty responses array, or a first response without
                    // textAnnotations, ends here, and the analysis call is not made.
                    if (responses == null || responses.size() == 0 || !responses.get(0).getAsJsonObject().has("textAnnotations")) {
                        delegate.getOcrResultFailure(Constants.kOCRFailureNoText);
                        return;
                    }
                    analysis.add("textAnnotations", responses.get(0).getAsJsonObject().get("textAnnotations"));
                    // The analysis call runs before the success callback, so its failure is
                    // reported through the catch blocks instead.
                    delegate.getOcrResultSuccess(text, post("api/v2/ocr/analyze/", analysis, token));
                } catch (IOException e) {
                    delegate.getOcrResultFailure(Constants.kOCRFailureNetworkError);
                } catch (RuntimeException e) {
                    delegate.getOcrResultFailure(Constants.kOCRFailureBadRequest);
                }
            }
        }).start();
    }

    private static JsonObject post(String path, JsonObject body, String token) throws IOException {
        Request request = new Request.Builder()
                .url(Constants.kServerAddress + path)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        // A new client for each call; only the read timeout is raised, to 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        // try-with-resources closes the response, including when an error is thrown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            // The body must be a JSON object; anything else throws a RuntimeException, which is
            // reported as a bad request.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
