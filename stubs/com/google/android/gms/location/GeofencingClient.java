// Stand-in for Google Play services' GeofencingClient, which needs Google Play services on a device.
// It keeps each request for its PendingIntent, where the device would watch it; whoever plays the
// device reads them and sends a GeofencingEvent through that PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class GeofencingClient {
    private final Map<PendingIntent, GeofencingRequest> registrations = new HashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        registrations.put(pendingIntent, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        registrations.remove(pendingIntent);
        return Tasks.forResult(null);
    }

    public Map<PendingIntent, GeofencingRequest> getRegistrations() {
        return registrations;
    }
}
