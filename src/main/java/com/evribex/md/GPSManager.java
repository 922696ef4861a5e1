/*
 * Gives SettingsManager the phone's GPS location in two steps. It stores the last known fix at
 * once, which can be null, and then asks for one fresh update on the main looper that replaces it.
 * It returns early without fine location permission, without a location service, or when no GPS
 * provider exists.
 */
package com.evribex.md;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Hands the phone's location to SettingsManager: the last known fix at once, then a fresh one when
 * it comes. Without fine location access it does nothing.
 */
public class GPSManager {

    public static void updateLocation(Activity activity) {
        // Both location calls below need this permission.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // getAllProviders lists known providers whether or not they are enabled, so a disabled GPS
        // still passes this check.
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return;
        }
        SettingsManager.instance().saveGPSLocation(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        // A single update is delivered once and the listener is then dropped; the main looper runs
        // the callback on the UI thread whatever thread called here.
        manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                SettingsManager.instance().saveGPSLocation(location);
            }

            // Only the location itself is used; status and provider changes are ignored.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
