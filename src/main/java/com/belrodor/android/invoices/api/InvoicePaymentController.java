/*
 * Wraps the invoice-payment REST calls and keeps the local SQLite copy in step with the server's
 * answers. Each public method builds a service from CustomRestAdapter using the Context of the
 * delegate it is given, starts an asynchronous request, and on success stores or deletes the
 * returned payments through MySQLiteHelper before calling the matching success method on that
 * delegate. Delete, add and edit also record a Mixpanel event. Four methods store their delegate
 * in the shared field first; the rest use only their argument.
 */
package com.belrodor.android.invoices.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvoicePaymentController {

    /**
     * Callback contract for callers, with one success/failure pair per request. getContext
     * supplies the Context used to build the adapter, open the SQLite helper and get the Mixpanel
     * instance.
     */
    public interface InvoicePaymentDelegate {
        public void getInvoicePaymentSuccess();
        public void getInvoicePaymentFailure();
        public void getInvoicePaymentsSuccess();
        public void getInvoicePaymentsFailure();
        public void addInvoicePaymentSuccess();
        public void addInvoicePaymentFailure();
        public void editInvoicePaymentSuccess();
        public void editInvoicePaymentFailure();
        public void deleteInvoicePaymentSuccess();
        public void deleteInvoicePaymentFailure();
        public void getMolliePaymentLinkSuccess(String paymentLink);
        public void getMolliePaymentLinkFailure(RetrofitError error);
        public void getMolliePaymentsLeftSuccess(JsonObject paymentsLeft);
        public void getMolliePaymentsLeftFailure();
        public void getMollieConnectionStatusSuccess(int connectionStatus);
        public void getMollieConnectionStatusFailure(RetrofitError error);
        public Context getContext();
    }
    /**
     * Shared across calls on the singleton. Only deleteInvoicePayment, getInvoicePayment,
     * addInvoicePayment and editInvoicePayment overwrite it, and each reads it only for getContext
     * right after setting it.
     */
    private InvoicePaymentDelegate delegate;
    public static InvoicePaymentController instance;
    /**
     * Created lazily on the first call; every later call returns that same object.
     */
    public static InvoicePaymentController getInstance(){
        if(instance == null)
            instance = new InvoicePaymentController();

        return instance;
    }

    public void setDelegate(InvoicePaymentDelegate delegate) {
        this.delegate = delegate;
    }

   /**
    * On success the payment is tracked, removed from the local database by payment.id and
    * reported. On failure the local row is left as it was.
    */
   public void deleteInvoicePayment(final InvoicePaymentDelegate delegate, final InvoicePayment payment) {
       setDelegate(delegate);
       // this.delegate has just been set to the argument, so this is the caller's Context. The
       // methods that set the delegate pass true as the third adapter argument; the others pass
       // false.
       ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
       service.deleteInvoicePayment(payment.id, new Callback<JsonObject>() {
            // These callbacks report to the delegate passed to this call, even if another call
            // has since replaced the shared one.
            public void success(JsonObject o, Response response) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Invoices: delete payment");
                MySQLiteHelper.getInstance(delegate.getContext()).deleteInvoicePayment(payment.id);
                delegate.deleteInvoicePaymentSuccess();
            }

            public void failure(RetrofitError error) {
                delegate.deleteInvoicePaymentFailure();
            }
        });
    }

    public void getInvoicePayment(final InvoicePaymentDelegate delegate, String id) {
        setDelegate(delegate);
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
        service.getInvoicePayment(id, new Callback<InvoicePayment>() {
            public void success(InvoicePayment payment, Response response) {
                // addInvoicePayments takes a list, so the single payment is wrapped in a
                // one-element list.
                ArrayList<InvoicePayment> payments = new ArrayList();
                payments.add(payment);
                MySQLiteHelper.getInstance(delegate.getContext()).addInvoicePayments(payments);
                delegate.getInvoicePaymentSuccess();
            }

            public void failure(RetrofitError error) {
                delegate.getInvoicePaymentFailure();
            }
        });
    }

    /**
     * Fetches every payment and stores the whole response locally. The shared delegate is not
     * changed.
     */
    public void getInvoicePayments(final InvoicePaymentDelegate caller) {
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        service.getInvoicePayments(new Callback<ArrayList<InvoicePayment>>() {
            public void success(ArrayList<InvoicePayment> payments, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).addInvoicePayments(payments);
                caller.getInvoicePaymentsSuccess();
            }

            public void failure(RetrofitError error) {
                caller.getInvoicePaymentsFailure();
            }
        });
    }

    /**
     * Overload for one invoice, sending invoiceId to getInvoicePaymentsforInvoice instead of
     * fetching everything.
     */
    public void getInvoicePayments(final InvoicePaymentDelegate caller, String invoiceId) {
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        service.getInvoicePaymentsforInvoice(invoiceId, new Callback<ArrayList<InvoicePayment>>() {
            public void success(ArrayList<InvoicePayment> payments, Response response) {
                // Clearing comes before inserting so the stored rows are the ones just received.
                // In the reverse order the new rows would be deleted right after being added.
                MySQLiteHelper.getInstance(caller.getContext()).deleteInvoicePayments();
                MySQLiteHelper.getInstance(caller.getContext()).addInvoicePayments(payments);
                caller.getInvoicePaymentsSuccess();
            }

            public void failure(RetrofitError error) {
                caller.getInvoicePaymentsFailure();
            }
        });
    }

    public void getMolliePaymentLink(final InvoicePaymentDelegate caller, String invoiceId) {
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        service.getMolliePaymentLink(invoiceId, new Callback<JsonObject>() {
            public void success(JsonObject o, Response response) {
                // A response without "url" makes get return null, and this line then throws.
                String paymentLink = o.get("url").getAsString();
                caller.getMolliePaymentLinkSuccess(paymentLink);
            }

            public void failure(RetrofitError error) {
                caller.getMolliePaymentLinkFailure(error);
            }
        });
    }

    /**
     * The response body is ignored and the HTTP status code is reported instead, so a reply with
     * status 200 reaches the caller as 200.
     */
    public void getMollieConnectionStatus(final InvoicePaymentDelegate caller, String invoiceId) {
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        service.getMollieConnectionStatus(invoiceId, new Callback<JsonObject>() {
            public void success(JsonObject o, Response response) {
                caller.getMollieConnectionStatusSuccess(response.getStatus());
            }

            public void failure(RetrofitError error) {
                caller.getMollieConnectionStatusFailure(error);
            }
        });
    }

    public void getMolliePaymentsLeft(final InvoicePaymentDelegate caller, String invoiceId) {
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
        service.getMolliePaymentsLeft(invoiceId, new Callback<JsonObject>() {
            public void success(JsonObject o, Response response) {
               // The body is passed on unchanged, and reading its fields is left to the caller.
               caller.getMolliePaymentsLeftSuccess(o);
            }

            public void failure(RetrofitError error) {
               caller.getMolliePaymentsLeftFailure();
            }
        });
    }

    /**
     * The payment returned by the server is stored, not the argument, so the local row carries
     * whatever the server assigned, such as its id.
     */
    public void addInvoicePayment(final InvoicePaymentDelegate caller, InvoicePayment invoicePayment) {
        setDelegate(caller);
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
        service.addInvoicePayment(invoicePayment, new Callback<InvoicePayment>() {
            public void success(InvoicePayment payment, Response response) {
                ArrayList<InvoicePayment> payments = new ArrayList();
                payments.add(payment);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                // The event is sent with an empty properties object.
                mixpanel.track("Invoices: add payment", new JSONObject());
                MySQLiteHelper.getInstance(caller.getContext()).addInvoicePayments(payments);
                caller.addInvoicePaymentSuccess();
            }

            // Success and failure both report to the captured caller.
            public void failure(RetrofitError error) {
                caller.addInvoicePaymentFailure();
            }
        });
    }

    /**
     * Sends the changed payment under its id. The server's returned copy is then stored through
     * the same addInvoicePayments call that add uses, before the event is tracked and the caller
     * is notified.
     */
    public void editInvoicePayment(final InvoicePaymentDelegate delegate, InvoicePayment invoicePayment) {
        setDelegate(delegate);
        ApiCalls service = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
        service.editInvoicePayment(invoicePayment.id, invoicePayment, new Callback<InvoicePayment>() {
            public void success(InvoicePayment payment, Response response) {
                ArrayList<InvoicePayment> payments = new ArrayList();
                payments.add(payment);
                MySQLiteHelper.getInstance(delegate.getContext()).addInvoicePayments(payments);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Invoices: edit payment", new JSONObject());
                delegate.editInvoicePaymentSuccess();
            }

            public void failure(RetrofitError error) {
                delegate.editInvoicePaymentFailure();
            }
        });
    }
}
