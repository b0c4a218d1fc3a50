// Stand-in for Google Places' RectangularBounds (com.google.android.libraries.places, which no
// registry here serves). The app only passes it on, so it is the type alone.
package com.google.android.libraries.places.api.model;

public final class RectangularBounds implements LocationBias {
    private RectangularBounds() {
    }
}
