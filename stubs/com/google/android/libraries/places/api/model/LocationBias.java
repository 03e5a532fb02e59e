// Stand-in for Google Places' LocationBias (Places is not served in a usable form): an area that results inside come first from.
package com.google.android.libraries.places.api.model;

public interface LocationBias {}
