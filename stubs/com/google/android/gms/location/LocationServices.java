// Stand-in for Google Play services' LocationServices, which needs Google Play services on a device.
// One GeofencingClient per application plays the device's location service.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {
    private static final Map<Context, GeofencingClient> CLIENTS = new WeakHashMap<>();

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        GeofencingClient client = CLIENTS.get(application);
        if (client == null) {
            client = new GeofencingClient();
            CLIENTS.put(application, client);
        }
        return client;
    }
}
