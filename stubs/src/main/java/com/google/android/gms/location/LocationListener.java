// Stand-in for Google Play services' location listener (not available at this API level).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
