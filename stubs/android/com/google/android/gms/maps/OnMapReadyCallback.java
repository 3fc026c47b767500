// Stand-in for Google's OnMapReadyCallback, for this host without Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
