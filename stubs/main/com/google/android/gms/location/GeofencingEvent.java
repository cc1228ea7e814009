// Stand-in for Google Play services' GeofencingEvent: reads the error code and the transition
// from the geofence intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "gms_error_code";
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";

    private final int errorCode;
    private final int geofenceTransition;

    private GeofencingEvent(int errorCode, int geofenceTransition) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
    }

    /**
     * A null intent throws here, whereas Play services returns null; triggering geofences and
     * location are never read.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }
}
