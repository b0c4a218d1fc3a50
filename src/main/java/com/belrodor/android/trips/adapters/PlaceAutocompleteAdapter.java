/*
 * Feeds an autocomplete text view with place suggestions through the Filter returned by getFilter.
 * performFiltering runs off the UI thread: in premium mode it calls getAutocomplete, which sends a
 * Places prediction request with the current bounds and session token and blocks until it
 * finishes. Otherwise it yields a single row holding a localized prompt string and an empty place
 * id. publishResults then swaps mResultList on the UI thread, and getCount and getItem read from
 * that list.
 */
package com.belrodor.android.trips.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrodor.android.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> implements Filterable {

    private static final String TAG = "PlaceAutocomplete";

    private PlacesClient mGooglePlacesClient;
    private RectangularBounds mBounds;
    /**
     * Rows currently shown. It starts empty so getCount returns 0 before the first filter pass,
     * and publishResults replaces it wholesale.
     */
    private ArrayList<PlaceAutocomplete> mResultList;
    /**
     * Shared between the filter thread and the prediction success listener, and reset to null at
     * the start of each query.
     */
    private ArrayList<PlaceAutocomplete> gApiResultList;
    /**
     * Fixed at construction; it decides whether queries reach the Places API at all.
     */
    private boolean isPremium;
    private AutocompleteSessionToken mToken;

    public PlaceAutocompleteAdapter(Context context, int resource,
                                    PlacesClient googlePlacesClient,
                                    AutocompleteSessionToken token,
                                    RectangularBounds bounds, boolean isPremium) {
        super(context, resource);
        this.mGooglePlacesClient = googlePlacesClient;
        this.mBounds = bounds;
        this.isPremium = isPremium;
        this.mResultList = new ArrayList<>();
        this.mToken = token;
    }

    /**
     * Only requests built after this call use the new bounds; no query is re-run.
     */
    public void setBounds(RectangularBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        // mResultList becomes null after a query whose results carried no list, such as a failed
        // prediction request, so the count then falls back to 0.
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on every call, and each one reads the adapter's current
        // isPremium, bounds and token.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> resultList;
                    if(isPremium)
                    {
                        // Query the autocomplete API for the entered constraint
                        resultList = getAutocomplete(constraint);
                    }
                    else
                    {
                        // In non-premium mode the one row carries an empty place id, so its
                        // placeId cannot be used to look up a place.
                        resultList = new ArrayList<>();
                        resultList.add(new PlaceAutocomplete("",getContext().getResources().getString(R.string.show_autocomplete)));
                    }

                    // getAutocomplete returns null when the request fails, which leaves values
                    // null and count 0.
                    if (resultList != null) {
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The rows are swapped here, on the UI thread; a null constraint keeps them.
                if (constraint != null)
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                // Any non-empty result refreshes the list; zero rows invalidate it instead, which
                // tells the view the data is unavailable.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Runs on the filter's worker thread. Tasks.await throws if it is called on the main thread,
     * so this method must only be reached from performFiltering.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {

            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    // Call either setLocationBias() OR setLocationRestriction().
                    .setLocationBias(mBounds)
                    .setSessionToken(mToken)
                    .setQuery(constraint.toString())
                    .build();
        // The success listener runs on the thread that completes the task (inline executor) and
        // replaces gApiResultList wholesale; this filter thread waits for a task still running,
        // so the list returned is this query's. A failed query returns no list.
        gApiResultList = null;
        Task<FindAutocompletePredictionsResponse> task = mGooglePlacesClient.findAutocompletePredictions(request).addOnSuccessListener(Runnable::run, (response) -> {
            gApiResultList = new ArrayList<>();
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // Passing null as the style gives the full description text with no styling spans.
                gApiResultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
        }).addOnFailureListener((exception) -> {
        });
        try {
            // The isComplete check skips the wait when the task already finished. Either way the
            // success listener has run by the return, because it is attached with an inline
            // executor.
            if (!task.isComplete()) Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            // No predictions
        }

        return gApiResultList;
    }

    /**
     * One suggestion row. It is an inner class, so each instance is tied to an adapter.
     */
    public class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default row and the text put into the box on selection come from this
            // string, so description must not be null.
            return description.toString();
        }
    }
}
