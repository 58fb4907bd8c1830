/*
 * Keeps AppConfig.location up to date from the network provider. init must run first to fetch the
 * LocationManager. requestLocation then stores the last known fix and subscribes this object for
 * updates, and each non-null fix overwrites AppConfig.location and sets AppConfig.hasLocation.
 * destory unsubscribes. convertToDegree is a separate static helper that turns EXIF coordinate
 * text into decimal degrees.
 */
package com.cysavan.android.gpulumera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.cysavan.android.gpulumera.common.AppConfig;

/**
 * Network location for the geotag: the last fix goes into AppConfig.location.
 */
public class LocationService implements LocationListener {

    private final Activity activity;
    private LocationManager locationManager;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must come before requestLocation; otherwise locationManager is still null there.
     */
    public void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        try {
            // The cached fix may be null, and onLocationChanged ignores null, so AppConfig keeps
            // its old value.
            onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            // Updates come at most every 60000 ms, and only after a move of at least 100 metres.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // Without location permission (SecurityException) or when the network provider is
            // missing (IllegalArgumentException), the request fails here and only a stack trace is
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Opens the location settings; the activity gets request code 9 back.
     */
    public void checkLocationSettings() {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9);
    }

    public void destory() {
        // Safe to call before init, because without a manager there are no updates to remove.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // hasLocation is only ever set to true here, never cleared, so it stays true after the
            // first fix.
            AppConfig.location = location;
            AppConfig.hasLocation = true;
        }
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

    /**
     * EXIF degrees, minutes and seconds ("37/1,33/1,1234/100") as decimal degrees.
     */
    public static Double convertToDegree(String stringDMS) {
        // The limit of 3 splits into at most degrees, minutes and seconds; anything after a third
        // comma stays in the seconds part.
        String[] dms = stringDMS.split(",", 3);
        double result = 0;
        for (int i = 0; i < dms.length; i++) {
            String[] rational = dms[i].trim().split("/", 2);
            // A part without "/" is taken as a whole number. Any part that is not numeric makes
            // parseDouble throw NumberFormatException.
            double value = Double.parseDouble(rational[0]) / (rational.length > 1 ? Double.parseDouble(rational[1]) : 1);
            // Each part is divided by 60 raised to its index. For "37/1,33/1,1234/100": 37 + 33/60
            // + 12.34/3600 = 37.5534...
            result += value / Math.pow(60, i);
        }
        return result;
    }
}
