/*
 * Robolectric tests of PresenceManager. They check when setting a home location turns presence on,
 * when refreshGeofence registers the home geofence with the geofencing client, and that
 * disableGeofence turns presence off and removes the geofence. The registrations map is the
 * client's own map for this application, read after each step. Refresh and disable are followed by
 * idling the main looper so that work posted there finishes before the assertions. Location
 * permission is granted or denied through the application shadow.
 */
package de.evvario.android.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.evvario.android.AppInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final PresenceManager presenceManager = new PresenceManager(application);
    /**
     * Fetched once per test, because the client hands out its own map, so later registrations and
     * removals show up here without fetching it again.
     */
    private final Map<PendingIntent, GeofencingRequest> registrations = LocationServices.getGeofencingClient(application).getRegistrations();

    private void grantPermission() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void refresh() {
        presenceManager.refreshGeofence();
        // Idling lets work posted to the main looper by the refresh complete before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeLocationTurnsPresenceOnOnlyWhenValidAndPermitted() {
        // Without location permission, even a valid location leaves presence off.
        presenceManager.setHomeLocation(52.52, 13.40);
        assertFalse(presenceManager.hasPermission());
        assertFalse(presenceManager.isActive());

        grantPermission();
        // Latitude 90.1 lies just beyond the ±90 range and longitude -180.1 just beyond ±180, so
        // both are rejected even with permission. The pair 52.52, 13.40 lies inside both ranges
        // and turns presence on.
        presenceManager.setHomeLocation(90.1, 13.40);
        presenceManager.setHomeLocation(52.52, -180.1);
        assertFalse(presenceManager.isActive());

        presenceManager.setHomeLocation(52.52, 13.40);
        assertTrue(presenceManager.isActive());
    }

    @Test
    public void refreshRegistersHomeGeofenceForTheReceiver() {
        grantPermission();
        presenceManager.setHomeLocation(52.52, 13.40);
        refresh();

        assertEquals(1, registrations.size());
        Map.Entry<PendingIntent, GeofencingRequest> registration = registrations.entrySet().iterator().next();
        assertEquals(GeofenceBroadcastReceiver.class.getName(),
                shadowOf(registration.getKey()).getSavedIntent().getComponent().getClassName());
        assertEquals(1, registration.getValue().getGeofences().size());
        Geofence home = registration.getValue().getGeofences().get(0);
        // A delta of 0 means the coordinates must come back exactly as given.
        assertEquals(52.52, home.getLatitude(), 0);
        assertEquals(13.40, home.getLongitude(), 0);
        // The geofence is a 100 m circle watched for both entering and leaving, so the transition
        // bits are 1 | 2 = 3.
        assertEquals(100.0F, home.getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, home.getTransitionTypes());
    }

    @Test
    public void refreshRegistersNothingWithoutPresencePermissionOrLocation() {
        grantPermission();
        // With permission but no home location, nothing registers. Writing PresenceManager's
        // active flag straight into the shared preferences still registers nothing, so refresh
        // also needs a stored location.
        refresh();
        assertTrue(registrations.isEmpty());

        AppInfo.getPreferences(application).edit().putBoolean("presence_manager_is_active", true).apply();
        refresh();
        assertTrue(registrations.isEmpty());

        presenceManager.setHomeLocation(52.52, 13.40);
        // Flag, location and permission are all present at this point, and then permission is
        // revoked, so this last case tests the permission check alone.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        refresh();
        assertTrue(registrations.isEmpty());
    }

    @Test
    public void disableTurnsPresenceOffAndRemovesGeofence() {
        grantPermission();
        presenceManager.setHomeLocation(52.52, 13.40);
        refresh();

        // Disable also needs the looper idled before the map is checked. The final refresh shows
        // that the off state persists and prevents re-registration.
        presenceManager.disableGeofence();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(presenceManager.isActive());
        assertTrue(registrations.isEmpty());

        refresh();
        assertTrue(registrations.isEmpty());
    }
}
