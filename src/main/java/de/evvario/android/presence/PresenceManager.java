/*
 * Stores a home location and an on/off flag in SharedPreferences. It registers one circular
 * geofence around that location with the platform geofencing client, and transitions reach
 * GeofenceBroadcastReceiver. setHomeLocation only persists the data; nothing is registered until
 * refreshGeofence runs. refreshGeofence checks the flag and permission, rebuilds the fence from
 * stored coordinates, removes any existing registration and then adds it again. disableGeofence
 * clears the flag and removes the registration, and all client results are only logged.
 */
package de.evvario.android.presence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.evvario.android.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PresenceManager {
    private final static String TAG = PresenceManager.class.getSimpleName();

    public final static String KEY_PRESENCE            = "presence";
    /**
     * Coordinates are stored as strings from Double.toString and parsed back in restoreLocation.
     */
    private final static String KEY_PERSISTENT_LAT      = "presence_manager_home_lat";
    private final static String KEY_PERSISTENT_LON      = "presence_manager_home_lon";
    private final static String KEY_PERSISTENT_IS_ACTIVE = "presence_manager_is_active";
    final static String MARKET_SERVICE_URI    = String.format("%s/api/v1/presence/user", MainActivity.BACKEND_API_URL);
    private final static String HOME_LOCATION_ID = "home";
    /**
     * Radius in metres, the unit setCircularRegion takes.
     */
    private final static float PRESENCE_RADIUS   = 100.0F;

    /**
     * Cached so that removal and registration use the same PendingIntent; an equal Intent and
     * request code also match fences added by another instance.
     */
    private PendingIntent geofencePendingIntent;
    private GeofencingClient geofencingClient;
    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Holds at most the one home fence, since refreshHomeGeofence clears the list before adding.
     */
    private List<Geofence> geofences = new ArrayList<>();

    public PresenceManager(Context context) {
        this.context = context;
        // Private preferences file named after MainActivity's simple name.
        sharedPreferences = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    public boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isActive() {
        return sharedPreferences.getBoolean(KEY_PERSISTENT_IS_ACTIVE, false);
    }

    public void disableGeofence(){
        // The flag is cleared first, so a later refreshGeofence returns early even if the removal
        // fails.
        persistIsActive(false);
        unregisterGeofence();
        Log.d(TAG, "disabled geofence feature, set active = false");
    }

    private void persistIsActive(boolean isActive){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_PERSISTENT_IS_ACTIVE, isActive);
        // apply writes to disk asynchronously, but isActive sees the new value at once.
        editor.apply();
    }

    private void persistLocation(Double latitude, Double longitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PERSISTENT_LAT, latitude.toString());
        editor.putString(KEY_PERSISTENT_LON, longitude.toString());
        editor.apply();
        Log.i(TAG, "Persist Geofence Location");
    }

    private boolean restoreLocation(){
        Log.i(TAG, "try to restore the home location");
        try {
            // The default 999.9 lies outside the latitude range, so when nothing is stored
            // validateGeofence fails and false is returned.
            Double latitude = Double.parseDouble(sharedPreferences.getString(KEY_PERSISTENT_LAT, "999.9"));
            Double longitude = Double.parseDouble(sharedPreferences.getString(KEY_PERSISTENT_LON, "999.9"));

            if(!validateGeofence(latitude, longitude)){
                return false;
            }

            // Rebuilds the in-memory list only; registering it is left to refreshGeofence.
            refreshHomeGeofence(latitude, longitude);
        } catch (Exception e) {
            // Reached when a stored value does not parse as a double.
            return false;
        }
        return true;
    }

    /**
     * Example: (52.5, 13.4) passes and is stored; (95.0, 13.4) fails the latitude range and
     * nothing is persisted.
     */
    public void setHomeLocation(double latitude, double longitude) {
        if (!validateGeofence(latitude, longitude)) {
            Log.d(TAG, "no valid coords, can't set geo-fence for " + latitude + ", " + longitude);
            return;
        }
        if (!hasPermission()) {
            Log.d(TAG, "no permission, can't set geo-fence for " + latitude + ", " + longitude);
            return;
        }

        // Nothing is registered here; refreshGeofence has to be called afterwards for the fence to
        // take effect.
        persistIsActive(true);
        persistLocation(latitude, longitude);
    }

    private void refreshHomeGeofence(double lat, double lon){
        geofences.clear();
        // The request id "home" is fixed, responsiveness 0 asks for alerts as soon as possible,
        // and the fence never expires.
        geofences.add(new Geofence.Builder()
                .setRequestId(HOME_LOCATION_ID)
                .setCircularRegion(lat, lon, PRESENCE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(0)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        );
        Log.d(TAG, "refresh home geofence position success: " + geofences);
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With both initial triggers, registering fires an event at once: enter if the device is
        // inside the fence, exit if outside. Each refresh therefore sends a presence update.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for this receiver.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    public void refreshGeofence() {
        if(!isActive()){
            Log.i(TAG, "can't refresh geofence, geofencing is disabled");
            return;
        }

        if(!hasPermission()){
            Log.i(TAG, "can't refresh geofence, no location permission");
            return;
        }

        if(!restoreLocation()) {
            Log.i(TAG, "can't restore geofence location");
            return;
        }

        // A successful restoreLocation always adds one fence, so this is only a guard.
        if(geofences.isEmpty()) {
            Log.i(TAG, "can't refresh geofence, gefence is empty");
            return;
        }

        Log.i(TAG,"Refresh Geofence");
        // Removing first drops any earlier registration. Registration then follows on both success
        // and failure, so a failed removal does not block the new fence.
        geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "unregister geofence success");
                        registerGeofence();
                    }
                }
        ).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "unregister geofence failed", e);
                registerGeofence();
            }
        });
    }

    /**
     * Its only callers are in refreshGeofence, after hasPermission has passed.
     */
    @SuppressLint("MissingPermission")
    private void registerGeofence() {
        geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "register geofence success");
                    }
                }
        ).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "register geofence failed", e);
                    }
                }
        );
    }

    private void unregisterGeofence() {
        geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "unregister geofence success");
                    }
                }
        ).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(TAG, "unregister geofence failed", e);
                    }
                }
        );
    }

    private boolean validateGeofence(double lat, double lon) {
        // Bounds are inclusive; NaN fails every comparison and is rejected.
        return (lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0);
    }
}
