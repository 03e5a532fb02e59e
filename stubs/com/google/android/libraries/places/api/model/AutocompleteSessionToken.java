// Stand-in for Google Places' AutocompleteSessionToken (Places is not served in a usable form): groups one search's requests; carries nothing here.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() {}

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
