/*
 * Sends invoice operations to the server through a Retrofit adapter and reports each outcome to an
 * InvoiceDelegate, keeping a local SQLite copy of invoices in step with the server's replies. Each
 * public operation builds a fresh adapter from the caller's context and issues one asynchronous
 * request. On success it usually writes the returned invoice into MySQLiteHelper, logs a Mixpanel
 * event and then calls the matching success method; a failure calls the matching failure method.
 * Most operations also store the caller in the delegate field of the shared controller, but their
 * callbacks capture the caller directly. PDF download adds a second step: an OkHttp fetch of the
 * file URL, whose body is handed to ArchiverUnarchiver.
 */
package com.belrodor.android.invoices.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvoiceController {

    /**
     * Holds the controller returned by getInstance; it is created the first time getInstance runs
     * while the field is null.
     */
    public static InvoiceController instance;

    /**
     * Last delegate passed to setDelegate. deleteInvoice, editInvoice and downloadPDF read their
     * Context from it right after setting it. Callbacks use the captured caller instead, so a
     * later setDelegate does not redirect a pending reply.
     */
    private InvoiceDelegate delegate;

    /**
     * Returns the stored instance and creates it only when the field is null, so repeated calls
     * share one delegate field.
     */
    public static InvoiceController getInstance() {
        if (instance == null) {
            instance = new InvoiceController();
        }

        return instance;
    }

    public void setDelegate(InvoiceDelegate delegate) {
        InvoiceController.this.delegate = delegate;
    }

    /**
     * Receiver for outcomes: each operation reports through one method of its success/failure
     * pair. getContext supplies the Context for the adapters, the database helper and analytics.
     */
    public interface InvoiceDelegate {
        Context getContext();

        /**
         * Receives the id of the invoice that getInvoice has just stored locally.
         */
        void getInvoiceSuccess(String invoiceReference);

        void getInvoiceFailure();


        void getInvoicesSuccess();

        void getInvoicesFailure();


        void deleteInvoiceSuccess();

        void deleteInvoiceFailure();


        void editInvoiceSuccess();

        void editInvoiceFailure();


        /**
         * Receives the id of the invoice the server returned after creation.
         */
        void addInvoiceSuccess(String invoiceReference);

        void addInvoiceFailure();


        void markAsSentSuccess();

        void markAsSentFailure();


        /**
         * Receives the server's next invoice number for the invoice's year, as text.
         */
        void getInvoiceNumberSuccess(String data);

        void getInvoiceNumberFailure();


        /**
         * Receives the id field of the server's reply to the credit request.
         */
        void addCreditedInvoiceSuccess(String data);

        void addCreditedInvoiceFailure();


        void sendInvoiceSuccess();

        void sendInvoiceFailure();


        void downloadPDFSuccess();

        void downloadPDFFailure();
    }

    /**
     * Callbacks here report to the caller passed in, even if another call sets a different
     * delegate before the response arrives. The local copy is removed only after the server
     * confirms the delete.
     */
    public void deleteInvoice(final InvoiceDelegate caller, final Invoice invoice) {
        setDelegate(caller);

        // The adapter takes its Context from the field that was just set, which is caller at this
        // point.
        CustomRestAdapter.createAdapter(
                ApiCalls.class, delegate.getContext(), true, true).deleteInvoice(invoice.id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject data, Response response) {
                MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanelAPI.track("Invoices: delete");

                MySQLiteHelper.getInstance(caller.getContext()).deleteInvoice(invoice.id);
                caller.deleteInvoiceSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.deleteInvoiceFailure();
            }
        });
    }


    /**
     * Fetches one invoice and stores it through addInvoices before reporting; unlike most
     * operations, it leaves the shared delegate field untouched.
     */
    public void getInvoice(final InvoiceDelegate caller, final String invoiceID) {
        CustomRestAdapter.createAdapter(ApiCalls.class,
                caller.getContext(), false, true).getInvoice(invoiceID, new Callback<Invoice>() {
            @Override
            public void success(Invoice invoice, Response response) {
                // addInvoices takes a list, so the single result is wrapped in a one-element list;
                // the other callbacks follow the same pattern.
                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(invoice);
                MySQLiteHelper.getInstance(caller.getContext()).addInvoices(invoices);
                caller.getInvoiceSuccess(invoice.id);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getInvoiceFailure();
            }
        });
    }

    /**
     * Starts a paged fetch at page 1; the overload below requests the following pages itself.
     */
    public void getInvoices(InvoiceDelegate caller, String companyId, Date startDate, Date endDate) {
        getInvoices(caller, companyId, startDate, endDate, 1);
    }

    /**
     * Downloads every page of a company's invoices in the date range, 100 per request, and chains
     * one request per page from the success callback. For example, if the server splits 250
     * matches into pages of 100, 100 and 50, only the third reply, whose next is null, triggers
     * getInvoicesSuccess. A failure on any page reports getInvoicesFailure and stops the chain,
     * and pages already stored stay in place.
     */
    public void getInvoices(final InvoiceDelegate caller, final String companyId, final Date startDate, final Date endDate, final int pageNo) {
        // Both bounds are sent as day-only strings with ASCII digits, so the time of day in
        // startDate and endDate never reaches the server.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true)
                .getInvoices(companyId, sdf.format(startDate), sdf.format(endDate), pageNo, 100, new Callback<Invoice.InvoiceAPI>() {
                    @Override
                    public void success(Invoice.InvoiceAPI data, Response response) {
                        // A null previous marks the first page, so the old local rows for this
                        // company and range are deleted once, before any new page is added; later
                        // pages only append.
                        if (data.previous == null) {
                            MySQLiteHelper.getInstance(caller.getContext()).deleteInvoicesForCompany(companyId, startDate, endDate);
                        }

                        MySQLiteHelper.getInstance(caller.getContext()).addInvoices(data.results);
                        if (data.next == null) {
                            caller.getInvoicesSuccess();
                        } else {
                            // Recursing with the same arguments and pageNo + 1 keeps the range and
                            // the caller for the next page; each call rebuilds its own
                            // SimpleDateFormat.
                            getInvoices(caller, companyId, startDate, endDate, pageNo + 1);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getInvoicesFailure();
                    }
                });
    }


    /*
     *    ADD NEW INVOICE
     */

    public void addInvoice(final InvoiceDelegate caller, final Invoice newInvoice) {
        // The callbacks report to caller, even if another call sets a different delegate before
        // the response arrives.
        setDelegate(caller);
        // The draft is posted whole, and on success the invoice returned by the server, not
        // newInvoice, is the one stored.
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).addInvoice(newInvoice, new Callback<Invoice>() {
            @Override
            public void success(Invoice invoice, Response response) {
                SharedPreferences sharedPreferences = caller.getContext().getApplicationContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The launch_count value is read, raised by one and committed synchronously each
                // time an invoice is created; a missing key starts from 0, so the first creation
                // writes 1.
                long launchCount = sharedPreferences.getLong("launch_count", 0);
                editor.putLong("launch_count", ++launchCount);
                editor.commit();

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject mixMap = new JSONObject();
                // All properties share one try block: if a put throws, the remaining keys are
                // skipped and the event is still tracked with the keys added so far.
                try {
                    mixMap.put("number", newInvoice.invoiceNumber);
                    // The date is formatted with the device locale here, unlike the US-locale
                    // format used for the invoice list query.
                    mixMap.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(newInvoice.date));
                    mixMap.put("payment term", newInvoice.paymentTerm);
                    mixMap.put("has project", !newInvoice.projectId.isEmpty());
                    mixMap.put("has project reference", !newInvoice.projectReference.isEmpty());
                    mixMap.put("is paid up front", newInvoice.paidUpFront);
                    mixMap.put("is vat reversed charge", newInvoice.vatReversedCharge);
                    mixMap.put("number of lines", newInvoice.invoiceLines.size());
                    mixMap.put("total amount", newInvoice.totalAmount);
                    mixMap.put("currency", newInvoice.currency);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mixpanel.track("Invoices: create", mixMap);

                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(invoice);
                MySQLiteHelper.getInstance(caller.getContext()).addInvoices(invoices);
                MySQLiteHelper.getInstance(caller.getContext()).deleteInvoice(newInvoice.id);//Delete invoice preview from the invoice list
                caller.addInvoiceSuccess(invoice.id);
            }

            @Override
            public void failure(RetrofitError error) {
                //Saving locally the failed invoice
                newInvoice.localStatus = 2;
                // localStatus is set to 2 before saving, so this stored row differs from the
                // copies written on success; the failure path of editInvoice writes 0 instead.
                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(newInvoice);
                MySQLiteHelper.getInstance(caller.getContext()).addInvoices(invoices);

                caller.addInvoiceFailure();
            }
        });
    }


    /*
     *    MARK AS SENT
     */

    public void markAsSent(final InvoiceDelegate caller, final Invoice markedInvoice) {
        setDelegate(caller);
        // Only the id is sent. The analytics total comes from the local markedInvoice, while the
        // database receives the invoice the server returned.
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).markAsSentInvoice(markedInvoice.id, new Callback<Invoice>() {
            @Override
            public void success(Invoice invoice, Response response) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject mixMap = new JSONObject();
                try {
                    mixMap.put("total", markedInvoice.totalAmount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mixpanel.track("Invoices: mark as sent", mixMap);

                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(invoice);
                MySQLiteHelper.getInstance(caller.getContext()).addInvoices(invoices);
                caller.markAsSentSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.markAsSentFailure();
            }
        });
    }


    /*
     *   ACTUALIZA UNA INVOICE QUE ESTE EN EL SERVIDOR
     */

    public void editInvoice(final InvoiceDelegate delegate, final Invoice invoice) {
        setDelegate(delegate);
        // The parameter named delegate shadows the field, so the callbacks below use the caller
        // passed in, while this.delegate is the field just set to that same object.
        CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true).editInvoice(invoice.id, invoice, new Callback<Invoice>() {
            @Override
            public void success(Invoice invoiceReturn, Response response) {

                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(invoiceReturn);
                // The server's reply is stored before analytics run, and the Mixpanel properties
                // are read from invoiceReturn, whereas addInvoice reads them from the submitted
                // draft.
                MySQLiteHelper.getInstance(delegate.getContext()).addInvoices(invoices);

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject mixMap = new JSONObject();
                try {
                    mixMap.put("number", invoiceReturn.invoiceNumber);
                    mixMap.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(invoiceReturn.date));
                    mixMap.put("payment term", invoiceReturn.paymentTerm);
                    mixMap.put("has project", !invoiceReturn.projectId.isEmpty());
                    mixMap.put("has project reference", !invoiceReturn.projectReference.isEmpty());
                    mixMap.put("is paid up front", invoiceReturn.paidUpFront);
                    mixMap.put("is vat reversed charge", invoiceReturn.vatReversedCharge);
                    mixMap.put("number of lines", invoiceReturn.invoiceLines.size());
                    mixMap.put("total amount", invoiceReturn.totalAmount);
                    mixMap.put("currency", invoiceReturn.currency);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mixpanel.track("Invoices: edit", mixMap);

                delegate.editInvoiceSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the submitted invoice is written locally with localStatus 0 through
                // addInvoices, so the edited values stay on the device.
                invoice.localStatus = 0;
                ArrayList<Invoice> invoices = new ArrayList<>();
                invoices.add(invoice);
                MySQLiteHelper.getInstance(delegate.getContext()).addInvoices(invoices);

                delegate.editInvoiceFailure();
            }
        });
    }

    public void getNextInvoiceNumber(final InvoiceDelegate caller, final Invoice invoice) {
        setDelegate(caller);

        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);

        // The body is a JSON object with a single year field, taken from invoice.date through a
        // Calendar in the device's default time zone.
        JsonObject jsonObject = new JsonObject();
        Calendar cal = Calendar.getInstance();
        cal.setTime(invoice.date);
        jsonObject.addProperty("year", cal.get(Calendar.YEAR));
        apiCalls.getNextInvoiceNumber(invoice.companyId, jsonObject, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                // getAsString expects the reply to be a single JSON primitive; the number is
                // passed on as text without being parsed.
                String stringObject = jsonElement.getAsString();
                caller.getInvoiceNumberSuccess(stringObject);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getInvoiceNumberFailure();
            }
        });
    }

    public void addCreditedInvoice(final InvoiceDelegate caller, final Invoice invoice) {
        setDelegate(caller);

        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);

        // The credit request carries an empty JSON object, so the invoice id in the call is the
        // only input supplied.
        JsonObject jsonObject = new JsonObject();
        apiCalls.addCreditedInvoice(invoice.id, jsonObject, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject object, Response response) {
                // The reference is read from the reply's id field. Nothing is stored locally here,
                // so the credited invoice reaches the database only if it is fetched later, for
                // example through getInvoice.
                String invoiceReference = object.get("id").getAsString();
                caller.addCreditedInvoiceSuccess(invoiceReference);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addCreditedInvoiceFailure();
            }
        });
    }

    public void sendInvoice(final InvoiceDelegate caller, final JsonObject object) {
        setDelegate(caller);

        ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);

        // object must contain invoiceId, which serves as the path id; the whole object is also
        // sent unchanged as the body.
        apiCalls.sendInvoice(object.get("invoiceId").getAsString(), object, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject mixMap = new JSONObject();
                try {
                    // Values are copied from the request body under the keys it used, including
                    // attatchUbl as it stands; has_attached_documents is logged as false on every
                    // send.
                    mixMap.put("recipient", object.get("recipients"));
                    mixMap.put("invoice number", object.get("invoiceId"));
                    mixMap.put("has_attached_documents", false);
                    mixMap.put("has_attached_costs", object.get("attach_cost"));
                    mixMap.put("has_attached_hours", object.get("attach_hours"));
                    mixMap.put("has_attached_ubl", object.get("attatchUbl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mixpanel.track("Invoices: send", mixMap);

                caller.sendInvoiceSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.sendInvoiceFailure();
            }
        });
    }

    /**
     * Picks one of two download routes depending on whether the invoice id contains PREVIEW,
     * archives the file on the device, and reports through downloadPDFSuccess or
     * downloadPDFFailure.
     */
    public void downloadPDF(final InvoiceDelegate caller, final Invoice invoice) {
        setDelegate(caller);

        // A preview id uses the filePDF URL already on the invoice; any other id first refetches
        // the invoice from the server to get its filePDF.
        if (invoice.id.contains("PREVIEW")) {
            // When filePDF is empty, failure is reported to the delegate.
            if (!invoice.filePDF.isEmpty()) {
                // A new cookie manager that accepts all cookies is attached through
                // JavaNetCookieJar, so cookies set during this request's redirects are sent back;
                // the manager is discarded after the call.
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                OkHttpClient client = new OkHttpClient();

                JavaNetCookieJar javaNetCookieJar = new JavaNetCookieJar(cookieManager);
                client = client.newBuilder().cookieJar(javaNetCookieJar).build();

                Request request = new Request.Builder()
                        .url(invoice.filePDF)
                        .build();

                // OkHttp runs these callbacks on a background thread, so the delegate methods
                // below are not called on the main thread. Only a body with a successful HTTP
                // status is archived.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        caller.downloadPDFFailure();
                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        // Preview files are archived as PDF with no extension check, unlike the
                        // other route. Below Lollipop, every download ends in failure.
                        if (response.isSuccessful() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            boolean success = ArchiverUnarchiver.archivePDF(response.body().byteStream(), invoice, caller.getContext());
                            if (success) {
                                caller.downloadPDFSuccess();
                            } else {
                                caller.downloadPDFFailure();
                            }
                        } else {
                            // The body is closed on this path because nothing reads it, which
                            // releases the connection.
                            response.body().close();
                            caller.downloadPDFFailure();
                        }
                    }
                });
            } else {
                // This runs synchronously inside downloadPDF, through the field that was just set
                // to caller.
                delegate.downloadPDFFailure();
            }
        } else {
            // The reply's invoice shadows the parameter, so the URL and the archiving below use
            // the server's copy rather than the one passed in.
            CustomRestAdapter.createAdapter(ApiCalls.class, delegate.getContext(), true, true).getInvoice(invoice.id, new Callback<Invoice>() {
                @Override
                public void success(final Invoice invoice, Response response) {
                    if (!invoice.filePDF.isEmpty()) {
                        // This client has no cookie jar, unlike the client on the preview route.
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(invoice.filePDF)
                                .build();

                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                caller.downloadPDFFailure();
                            }

                            @Override
                            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                // An error status is a failure. Any URL containing ".pdf" is stored
                                // as a PDF. Every other URL is stored as an invoice image.
                                if (response.isSuccessful() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && invoice.filePDF.contains(".pdf")) {
                                    boolean success = ArchiverUnarchiver.archivePDF(response.body().byteStream(), invoice, caller.getContext());
                                    if (success) {
                                        caller.downloadPDFSuccess();
                                    } else {
                                        caller.downloadPDFFailure();
                                    }
                                } else if (response.isSuccessful() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !invoice.filePDF.contains(".pdf")) {
                                    // For example, a filePDF ending in .png is archived here as an
                                    // invoice image, yet success is still reported through
                                    // downloadPDFSuccess.
                                    boolean success = ArchiverUnarchiver.archiveInvoiceImage(response.body().byteStream(), invoice, caller.getContext());
                                    if (success) {
                                        caller.downloadPDFSuccess();
                                    } else {
                                        caller.downloadPDFFailure();
                                    }
                                } else {
                                    response.body().close();
                                    caller.downloadPDFFailure();
                                }
                            }
                        });
                    } else {
                        // An empty filePDF on the fetched invoice ends the download before any
                        // HTTP request is made.
                        caller.downloadPDFFailure();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    caller.downloadPDFFailure();
                }
            });
        }
    }
}
