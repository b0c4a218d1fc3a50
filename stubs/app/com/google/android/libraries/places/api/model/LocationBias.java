// Stand-in for Google Places' LocationBias (com.google.android.libraries.places, which no registry
// here serves): the kind of area a query prefers; the geocoder stand-in takes none.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
