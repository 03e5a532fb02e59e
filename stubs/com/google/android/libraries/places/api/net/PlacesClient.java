// Stand-in for Google Places' PlacesClient (Places is not served in a usable form): the autocomplete search that Places.createClient gives.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);
}
