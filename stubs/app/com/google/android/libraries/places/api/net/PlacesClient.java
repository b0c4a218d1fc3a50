// Stand-in for Google Places' PlacesClient (com.google.android.libraries.places, which no registry
// here serves). Autocomplete hands the query on to the device's geocoder (android.location.Geocoder):
// each address it finds becomes a prediction whose full text is the address line. The task
// completes when the geocoder answers; a geocoder error fails it with an ApiException.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesClient {
    private static final int MAX_RESULTS = 5;
    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(request.query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.setResult(response(addresses));
                }

                @Override
                public void onError(String message) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, message)));
                }
            });
        } else {
            try {
                source.setResult(response(geocoder.getFromLocationName(request.query, MAX_RESULTS)));
            } catch (IOException e) {
                source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
            }
        }
        return source.getTask();
    }

    private static FindAutocompletePredictionsResponse response(List<Address> addresses) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                String text = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                // The place id here is "latitude,longitude" text, or the address text when the
                // geocoder gives no coordinates, whereas the Places service returns its own place
                // identifiers.
                String placeId = address.hasLatitude() && address.hasLongitude() ? address.getLatitude() + "," + address.getLongitude() : text;
                predictions.add(new AutocompletePrediction(placeId, text));
            }
        }
        return new FindAutocompletePredictionsResponse(predictions);
    }
}
