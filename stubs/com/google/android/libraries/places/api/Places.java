// Small working replacement for Google Places (Places is not served in a usable form and needs Google's server): autocomplete over the place list in places.txt.
package com.google.android.libraries.places.api;

import android.content.Context;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Places {
    /** At most this many predictions answer one request. */
    private static final int MAX_RESULTS = 5;

    private static String apiKey;
    private static List<Place> places;

    private Places() {}

    public static synchronized void initialize(Context context, String key) {
        // Only the key is kept and the context is ignored, whereas the real Places.initialize uses
        // the context to set up the SDK.
        apiKey = key;
    }

    /** A client whose autocomplete searches places.txt; Places must be initialized first. */
    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        // The place list is read from places.txt into a static field on the first call and reused,
        // so every client searches the same list; a real PlacesClient sends each request to
        // Google's Places service instead.
        List<Place> all = loadPlaces();
        return request -> Tasks.forResult(
                FindAutocompletePredictionsResponse.newInstance(match(all, request.getQuery(), request.getLocationBias())));
    }

    /**
     * The places whose name or region holds the query, ignoring case: names that start with it
     * first, then places inside the bias area, then the file's order.
     */
    private static List<AutocompletePrediction> match(List<Place> all, String query, LocationBias bias) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Place place : all) {
                if (place.name.toLowerCase(Locale.ROOT).contains(q) || place.region.toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(place);
                }
            }
        }
        found.sort(Comparator
                .comparing((Place p) -> !p.name.toLowerCase(Locale.ROOT).startsWith(q))
                .thenComparing(p -> !inside(bias, p)));
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : found.subList(0, Math.min(MAX_RESULTS, found.size()))) {
            predictions.add(new AutocompletePrediction(place.name, place.region));
        }
        return predictions;
    }

    private static boolean inside(LocationBias bias, Place place) {
        if (!(bias instanceof RectangularBounds)) return false;
        LatLng sw = ((RectangularBounds) bias).getSouthwest();
        LatLng ne = ((RectangularBounds) bias).getNortheast();
        return place.latitude >= sw.latitude && place.latitude <= ne.latitude
                && place.longitude >= sw.longitude && place.longitude <= ne.longitude;
    }

    /** Reads places.txt (beside this class on the class path) once: "name|region|latitude|longitude" a line. */
    private static List<Place> loadPlaces() {
        if (places != null) return places;
        List<Place> list = new ArrayList<>();
        try (InputStream in = Places.class.getResourceAsStream("places.txt")) {
            if (in == null) throw new IllegalStateException("places.txt is not on the class path");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                list.add(new Place(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        places = list;
        return list;
    }

    private static final class Place {
        final String name;
        final String region;
        final double latitude;
        final double longitude;

        Place(String name, String region, double latitude, double longitude) {
            this.name = name;
            this.region = region;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
