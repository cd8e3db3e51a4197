// Stand-in for Google Play services' CameraUpdate: computes the camera a move ends at.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
