// Stand-in for datatransport's Transformer (transport-api, an AAR).
package com.google.android.datatransport;

public interface Transformer<T, U> {
    U apply(T input);
}
