/*
 * Checks that LocationService writes the network location into the static geotag fields on request
 * and on each later update, and that it stops after destory. It uses the shadow location manager
 * to set the last known location and to send new fixes, then restores the static fields at the
 * end.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cysavan.android.gpulumera.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Builds a network-provider fix stamped with the current time.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void geotagFollowsTheNetworkLocationUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Coarse location is the permission that goes with the network provider.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        Location last = at(37.5, 127.0);
        // requestLocation is expected to take this last known fix at once, since the check follows
        // without idling.
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        // Static state is reset first so a value left by another test cannot pass the check.
        AppConfig.hasLocation = false;

        LocationService service = new LocationService(activity);
        service.init();
        service.requestLocation();
        assertTrue(AppConfig.hasLocation);
        assertEquals(37.5, AppConfig.location.getLatitude(), 1e-9);

        Location moved = at(35.1, 129.0);
        manager.simulateLocation(moved);
        // Simulated fixes reach listeners through the main looper, so idle is needed before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.1, AppConfig.location.getLatitude(), 1e-9);

        // After this call the service must stop receiving updates, so the next fix must not change
        // the static location.
        service.destory();
        manager.simulateLocation(at(33.5, 126.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.1, AppConfig.location.getLatitude(), 1e-9);
        // The service itself is the registered listener, so it must be missing from the manager's
        // list.
        assertFalse(manager.getLocationUpdateListeners().contains(service));
        AppConfig.hasLocation = false;
        AppConfig.location = null;
    }
}
