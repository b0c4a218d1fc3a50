/*
 * Fetches, creates and edits cars through the REST API and mirrors each server result into the
 * local database before telling the caller. Each public call first stores the delegate through
 * setDelegate and then builds a fresh ApiCalls adapter from the delegate's context. It hands
 * Retrofit an anonymous callback that captures that same delegate. On success the callback writes
 * to MySQLiteHelper, logs an analytics event for create and edit, and then calls the matching
 * success method; on failure it only calls the matching failure method, so nothing is written
 * locally when a request fails.
 */
package com.belrodor.android.trips.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.models.Transport;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton that syncs cars with the API and mirrors them into the local database. Results are
 * reported to the delegate passed to each call.
 */
public class TransportController {
    private TransportDelegate delegate;


    /**
     * getContext is called when the request is built and again inside the callbacks, so the
     * context must still be usable when the response arrives.
     */
    public interface TransportDelegate {
        Context getContext();
        void getTransportsSuccess();
        void getTransportsFailure();
        void addTransportSuccess();
        void addTransportFailure();
        void editTransportSuccess();
        void editTransportFailure();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TransportController getInstance() {
        if (instance == null) {
            instance = new TransportController();
        }
        return instance;
    }

    /**
     * Callbacks do not read this field: they report to the delegate passed to the call that
     * started them, even if a later call sets another one here.
     */
    public void setDelegate(TransportDelegate del) {
        delegate = del;
    }

    public void getTransports(final TransportDelegate delegate) {
        setDelegate(delegate);
        // The read call passes false as the third argument to createAdapter, while create and edit
        // pass true.
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                false,
                true);
        client.getTransports(new Callback<ArrayList<Transport>>() {
            @Override
            public void success(ArrayList<Transport> transports, Response response) {
                // deleteTransports runs before addTransports, so the stored cars are cleared and
                // then refilled with the server list; an empty list leaves none stored.
                MySQLiteHelper.getInstance(delegate.getContext()).deleteTransports();
                MySQLiteHelper.getInstance(delegate.getContext()).addTransports(transports);
                delegate.getTransportsSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.getTransportsFailure();
            }
        });
    }

    public void addTransport(final TransportDelegate delegate, final Transport transport) {
        setDelegate(delegate);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                true,
                true);
        client.addTransport(transport, new Callback<Transport>() {
            @Override
            public void success(Transport transport, Response response) {
                // The copy the server returns is stored, not the one that was sent. It is wrapped
                // in a one-element list because addTransports takes a list.
                ArrayList<Transport> toAdd = new ArrayList<>();
                toAdd.add(transport);
                MySQLiteHelper.getInstance(delegate.getContext()).addTransports(toAdd);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject properties = new JSONObject();
                try {
                    // TransportSerializer turns a JSON null company_profile into an empty string,
                    // so for such cars this flag is false.
                    properties.put("is company car", !transport.companyId.isEmpty());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Cars: create", properties );
                delegate.addTransportSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.addTransportFailure();
            }
        });
    }

    public void editTransport(final TransportDelegate delegate, final Transport transport) {
        setDelegate(delegate);
        ApiCalls client = CustomRestAdapter.createAdapter(
                ApiCalls.class,
                delegate.getContext(),
                true,
                true);
        // The id addresses the record in the request, and the whole object goes in the body.
        client.editTransport(transport.id, transport, new Callback<Transport>() {
            @Override
            public void success(Transport transport, Response response) {
                // As with create, the server's returned copy, not the edited object passed in, is
                // what gets stored.
                ArrayList<Transport> toAdd = new ArrayList<>();
                toAdd.add(transport);
                MySQLiteHelper.getInstance(delegate.getContext()).addTransports(toAdd);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject properties = new JSONObject();
                try {
                    properties.put("is company car", !transport.companyId.isEmpty());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track("Cars: edit", properties );
                delegate.editTransportSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                delegate.editTransportFailure();
            }
        });
    }

    public static TransportController instance;
}
