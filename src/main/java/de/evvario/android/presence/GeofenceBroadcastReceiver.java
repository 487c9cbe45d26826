/*
 * Forwards each geofence broadcast Intent unchanged to PresenceIntentService, so the work runs in
 * that background service rather than inside onReceive.
 */
package de.evvario.android.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PresenceGeofenceBrRec", "get Broadcast Intent, call PresenceIntentService");
        PresenceIntentService.enqueueWork(context, intent);
    }
}
