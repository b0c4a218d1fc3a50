// Stand-in for Google Places' AutocompleteSessionToken (com.google.android.libraries.places, which
// no registry here serves). The app only passes it on, so it is the type alone.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() {
    }
}
