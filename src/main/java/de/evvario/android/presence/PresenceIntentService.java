/*
 * Handles geofence transition events in the background and reports presence to the market endpoint
 * as a JSON PUT. Entering the home fence sends presence true, and leaving it sends false. The
 * request reuses the cookie that the WebView CookieManager holds for that URL. Failures are
 * retried with exponential backoff, by recursion on the same worker thread. Every outcome, success
 * included, is only logged.
 */
package de.evvario.android.presence;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.evvario.android.AppInfo;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceIntentService extends JobIntentService {
    private final String TAG = PresenceIntentService.class.getSimpleName();
    /**
     * Every enqueueWork call for this service must use the same job id, so it is fixed here and
     * passed on each enqueue.
     */
    private static final int JOB_ID = 10000;
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    /**
     * Retry ceiling: counter runs from 0 to 9, so a request that keeps failing is tried ten times
     * in all.
     */
    private static final int MAX_RETRY = 9;
    /**
     * Built lazily by getClient and kept for the life of this service instance.
     */
    private OkHttpClient client;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PresenceIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent geofenceIntent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(geofenceIntent);
        // An event with an error carries no usable transition, so nothing is sent.
        if (geofencingEvent.hasError()) {
            debugInformation("Geofence Error", "with code: " + geofencingEvent.getErrorCode());
            return;
        }

        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            callMarketService(true, 0);
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            callMarketService(false, 0);
        } else {
            // Any other transition is only logged; the fences registered by PresenceManager ask
            // only for enter and exit.
            debugInformation("Geofence Error", "Received unknown Presence Intent " + geofencingEvent.getGeofenceTransition());
        }
    }

    private OkHttpClient getClient(){
        if(client != null) {
            return client;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Lets OkHttp retry a failed connection on its own, beneath the counter-based retries in
        // callMarketService.
        builder.retryOnConnectionFailure(true);
        client = builder.build();
        return client;
    }

    private String makePayload(boolean presence){
        try {
            String deviceId = AppInfo.getAppId(this,"android_");
            return new JSONObject()
                    .put("sourceId", deviceId)
                    .put(PresenceManager.KEY_PRESENCE, presence)
                    .toString();
        } catch (JSONException e) {
            Log.e(TAG, "can't build json request object with device id and presence state", e);
            // On failure the request still goes out, with an empty body.
            return "";
        }
    }

    private String getSecuredMarketCookie(){
        return CookieManager
                .getInstance()
                .getCookie(PresenceManager.MARKET_SERVICE_URI);
    }

    /**
     * counter is the number of attempts already made; onHandleWork starts it at 0.
     */
    private void callMarketService(boolean presence, int counter){
        try {
            // exponential backoff before each retry
            if (counter > 0) {
                // Worked delays: counter 1 waits 2000 ms, counter 2 waits 4000 ms, and counter 9
                // waits 512000 ms. Over all nine retries this adds up to 1022 seconds of sleep on
                // the worker thread.
                Thread.sleep((long) (Math.pow(2, counter) * 1000));
            }
            Log.i(TAG, "callMarketService, entering: " + presence);

            // A missing cookie returns at once without any retry, because no exception is thrown.
            if(getSecuredMarketCookie() == null) {
                debugInformation("Presence request failed", "invalid cookie");
                return;
            }

            Request request = new Request
                    .Builder()
                    .url(PresenceManager.MARKET_SERVICE_URI)
                    .addHeader("Cookie", getSecuredMarketCookie())
                    .addHeader("X-Requested-With", "naon-frontend")
                    .put(RequestBody.create(MEDIA_TYPE_JSON, makePayload(presence)))
                    .build();

            // execute blocks the thread; an IOException here falls into the catch and is retried.
            Response response = getClient().newCall(request).execute();
            // The body is not read; closing it hands the connection back to the pool.
            response.close();
            // The status code stays readable after close. A non-2xx code becomes an exception, so
            // it takes the same retry path as a network error.
            if(!response.isSuccessful()) throw new Exception("Request Failed with Code:  " + response.code());
            Log.i(TAG, "success: " + PresenceManager.MARKET_SERVICE_URI + " -> " + response.code());

            debugInformation(
                    presence ? "Du hast dein Zuhause betreten." : "Dein Zuhause wurde verlassen.",
                    "Market-Backend Request war erfolgreich." + ((counter>0) ? " (" + counter + ") Versuche." : "")
            );
        } catch (Exception e) {
            // An InterruptedException from the backoff sleep lands here too and is retried like
            // any other failure.
            if(counter < MAX_RETRY) {
                debugInformation("Can't make request" + e.getMessage() + ", retry", Integer.toString(counter));
                // The pre-increment passes counter + 1 to the next attempt.
                callMarketService(presence, ++counter);
            } else {
                debugInformation("Presence Request Failed", e.getMessage());
            }
        }
    }

    private void debugInformation(String info, String details) {
        Log.e(TAG, "Presence Info: " + info + " +++ Debug Information: " + details);
    }
}
