package com.sydadex.fastfield.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.utility.Utilities;

/**
 * One process-wide source of the device location. Screens that need a location call onResume to
 * start updates from the GPS and network providers and onPause to stop them; the last fix is kept
 * in between. Callers check the location permission before they call in.
 */
public class LocationServiceHelper {

    private static final String TAG = "LocationServiceHelper";

    // Updates at most every 5 seconds, or after 5 metres of movement.
    private static final long MIN_UPDATE_TIME_MS = 5000;
    private static final float MIN_UPDATE_DISTANCE_M = 5.0f;

    // A newer fix replaces a more accurate one once the kept fix is this old.
    private static final long FIX_EXPIRY_MS = 2 * 60 * 1000;

    private static LocationServiceHelper instance;

    private LocationManager mLocationManager;
    private Location mLocation;
    private boolean mUpdating = false;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            keepIfBetter(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationServiceHelper(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationServiceHelper(context);
        }
        return instance;
    }

    /**
     * Stops the updates and drops the helper with its last fix. The next getInstance starts over.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.onPause();
            instance = null;
        }
    }

    /**
     * Starts updates from every enabled provider, unless they are already running. Updates are
     * delivered on the main thread, so this may be called from any thread.
     */
    public synchronized void onResume() {
        if (mUpdating || mLocationManager == null) {
            return;
        }

        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, mLocationListener, Looper.getMainLooper());
                    mUpdating = true;
                    keepIfBetter(mLocationManager.getLastKnownLocation(provider));
                }
            }
        } catch (SecurityException ex) {
            Utilities.logError(TAG, "onResume() - location permission not granted: " + ex.getMessage());
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Stops the updates. The last fix stays available.
     */
    public synchronized void onPause() {
        if (mLocationManager != null && mUpdating) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mUpdating = false;
    }

    /**
     * The best fix received so far, or else the last location the providers know of; null when
     * there is none.
     */
    public synchronized Location getLocation() {
        if (mLocation == null && mLocationManager != null) {
            try {
                for (String provider : mLocationManager.getProviders(true)) {
                    keepIfBetter(mLocationManager.getLastKnownLocation(provider));
                }
            } catch (SecurityException ex) {
                Utilities.logError(TAG, "getLocation() - location permission not granted: " + ex.getMessage());
            }
        }
        return mLocation;
    }

    /**
     * The current location as stored in a form field, or null when there is no location.
     */
    public FastFieldLocation getLocationObject() {
        Location location = getLocation();
        if (location == null) {
            return null;
        }

        FastFieldLocation fastFieldLocation = new FastFieldLocation();
        fastFieldLocation.setLatitude(location.getLatitude());
        fastFieldLocation.setLongitude(location.getLongitude());
        // Location gives one accuracy radius in metres; it is stored for both directions.
        fastFieldLocation.setHorizontal_accuracy(location.getAccuracy());
        fastFieldLocation.setVertical_accuracy(location.getAccuracy());
        return fastFieldLocation;
    }

    /**
     * Keeps the new fix when there is none yet, or when it is not older than the kept one and is
     * either as accurate or taken after the kept one expired.
     */
    private synchronized void keepIfBetter(Location location) {
        if (location == null) {
            return;
        }
        if (mLocation == null
                || (location.getTime() >= mLocation.getTime()
                    && (location.getAccuracy() <= mLocation.getAccuracy()
                        || location.getTime() - mLocation.getTime() > FIX_EXPIRY_MS))) {
            mLocation = location;
        }
    }
}
