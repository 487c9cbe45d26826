/*
 * Robolectric tests of MainActivity start-up. One test checks that a plain launch creates the
 * generic channel, loads the backend root and registers one geofence once a home location and
 * location permission exist. The other takes the content intent from a notification posted by
 * MessagingService, launches the activity with it and checks the loaded URL. The helper reads the
 * last URL from the WebView that the activity set as its content view.
 */
package de.evvario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.location.LocationServices;

import de.evvario.android.fcm.MessagingService;
import de.evvario.android.fcm.MessagingServiceTest;
import de.evvario.android.presence.PresenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setContentView makes the WebView the only child of android.R.id.content, so child 0 is the
     * WebView. Its shadow reports the URL last passed to loadUrl.
     */
    static String loadedUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void startCreatesChannelLoadsBackendAndRegistersHomeGeofence() {
        Application application = RuntimeEnvironment.getApplication();
        // Permission and home location are set before the activity is built, because onCreate
        // refreshes the geofence. Without both, PresenceManagerTest shows that nothing is
        // registered and the count here would be 0.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new PresenceManager(application).setHomeLocation(52.52, 13.40);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets work posted there by the refresh run before the
        // registrations are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel("generic"));
        assertEquals(MainActivity.BACKEND_API_URL, loadedUrl(activity));
        // getGeofencingClient returns one client per application, so this reads the registrations
        // made during the activity's onCreate.
        assertEquals(1, LocationServices.getGeofencingClient(application).getRegistrations().size());
    }

    @Test
    public void tappedNotificationOpensItsActionOnTheBackend() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Notification notification = MessagingServiceTest.receive(service, "action", "/market/offer/7", "message", "m", "type", "generic").get(0);

        // The saved intent is what a tap would deliver: the action path plus the notification MIME
        // type that onCreate checks.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();

        assertEquals(MainActivity.BACKEND_API_URL + "/market/offer/7", loadedUrl(activity));
    }
}
