/*
 * OkHttp interceptor that retries a request rejected with 401 using a newer access token, and
 * reports every other failed response to Sentry. On a 401 it takes a process-wide lock, reuses a
 * token that another thread has already stored, or else calls the blocking refreshAuthToken. It
 * then saves the new tokens in the gekko preferences and replays the request once. If the refresh
 * fails with 400 and the context is an Activity, a session-expired dialog clears the login state
 * and opens LoginActivity.
 */
package com.belrodor.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.LoginActivity;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class CustomInterceptor implements Interceptor {
        Context context;
        /**
         * Static, so every instance shares it. Concurrent 401s therefore refresh one at a time,
         * and later ones normally find the new token at the check below.
         */
        private static final Object REFRESH_LOCK = new Object();

        public CustomInterceptor(Context c){
            context = c;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request originalRequest = chain.request();
            // Captured before the first attempt so that, after a 401, the code can tell whether
            // this request carried a token that is now stale.
            String sentToken = originalRequest.header("Authorization");
            Response response = chain.proceed(originalRequest);

            //make a new request to relogin, blocking
            if (response.code() == 401) {
                synchronized (REFRESH_LOCK) {
                SharedPreferences preferences = context.getSharedPreferences("gekko", Context.MODE_PRIVATE);
                String currentToken = preferences.getString("access_token", "");
                // A stored token that differs from the one sent means another thread refreshed
                // while this one waited. For example, if the request sent "Bearer A" and B is now
                // stored, it is replayed with "Bearer B" without a second refresh. An empty stored
                // token skips this shortcut.
                if (!currentToken.isEmpty() && !("Bearer " + currentToken).equals(sentToken)) {
                    // The 401 response is closed before proceed is called again on the same chain.
                    response.close();
                    return chain.proceed(originalRequest.newBuilder()
                            .header("Authorization", "Bearer " + currentToken)
                            .build());
                }
                String refreshToken = preferences.getString("refresh_token", null);
                // A separate ApiCalls instance is built just for the refresh call, with both
                // boolean arguments set to true.
                ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, context, true, true);


                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject = apiCalls.refreshAuthToken(
                            context.getString(R.string.oauth_consumer_key),
                            context.getString(R.string.oauth_consumer_secret),
                            "refresh_token",//constant
                            refreshToken,
                            "write");
                }catch (RetrofitError error){
                    // Only a 400 from the token route leads to the session-expired dialog. Any
                    // other error skips it and goes straight to returning the original 401.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.session_expired))
                                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Clears the stored user id and access token and
                                                    // marks the user logged out. commit writes
                                                    // synchronously, before the database reset and the
                                                    // activity switch.
                                                    SharedPreferences.Editor editor = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
                                                    editor.putString("userId", "");
                                                    editor.putString("access_token", "");
                                                    editor.putBoolean("isLoggedIn", false);
                                                    editor.commit();
                                                    MySQLiteHelper.resetDB();

                                                    MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN").reset();
                                                    Intent i = new Intent(context, LoginActivity.class);
                                                    // NEW_TASK combined with CLEAR_TASK drops the
                                                    // existing back stack, so the login screen starts a
                                                    // fresh task.
                                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    context.startActivity(i);
                                                    ((Activity)context).finish();
                                                }
                                            }).show();
                                }
                            });

                        }
                    }
                    // After any refresh failure, the caller gets the original 401 response
                    // unchanged.
                    return response;
                }


                SharedPreferences.Editor editor = preferences.edit();
                // The token reply must contain both fields, and both are saved before the retry.
                editor.putString("access_token", jsonObject.get("access_token").getAsString());
                editor.putString("refresh_token", jsonObject.get("refresh_token").getAsString());
                editor.commit();

                // Re-read from preferences, which commit has already updated, so the retry carries
                // the token just saved.
                String freshToken = preferences.getString("access_token","");
                //retry the request with the new token
                Request newRequest  = originalRequest.newBuilder()
                        .header("Authorization", "Bearer " + freshToken)
                        .build();
                response.close();
                return chain.proceed(newRequest);
                }
            }else if(!response.isSuccessful()){
                    Sentry.getContext().setUser(new UserBuilder().setEmail(context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("email","")).build());
                    Sentry.getContext().addExtra("premium", context.getSharedPreferences("gekko",Context.MODE_PRIVATE).getString("is_premium",""));
                    Sentry.getContext().addExtra("company", context.getSharedPreferences("gekko",Context.MODE_PRIVATE).getString("selected_company",""));
                    Sentry.getContext().addExtra("Request", originalRequest.toString());
                    Sentry.getContext().addExtra("Response", response.toString());
                    // bodyToJSON yields null for bodies that are not a JSON object, such as the
                    // form-encoded login body.
                    Sentry.getContext().addExtra("Request body", bodyToJSON(originalRequest));
                    // copy reads at most 10240 bytes, so the full body stays readable through the
                    // returned response.
                    Sentry.capture("JSON:" + copy(response.body(), 10240).string());
                }

            return response;
        }


        /**
         * Writes the request body into a buffer and decodes it as UTF-8. It returns an empty
         * string when there is no body and a fixed error text if writing fails.
         */
        private static String bodyToString(final Request request){
            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                if (copy.body() == null) return "";
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException e) {
                return "Error parsing request body";
            }
        }
    /**
     * Serialises the body twice, once for the check and once for parsing. An empty body also ends
     * as null, because JSONObject rejects the empty string.
     */
    private static JSONObject bodyToJSON(final Request request){
        try {
            if (!bodyToString(request).equalsIgnoreCase("Error parsing request body")){
                return new JSONObject(bodyToString(request));
            }
            else{
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * request asks the source to buffer up to byteCount bytes, and cloning that buffer copies them
     * without consuming the original. A 50 KB body thus yields a 10240-byte copy, while a 2 KB
     * body is copied whole.
     */
    private ResponseBody copy(ResponseBody responseBody, long byteCount) throws IOException {
        BufferedSource source = responseBody.source();
        source.request(byteCount);
        Buffer clone = new Buffer();
        clone.write(source.buffer().clone(), Math.min(byteCount, source.buffer().size()));
        return ResponseBody.create(responseBody.contentType(), clone.size(), clone);
    }
}
