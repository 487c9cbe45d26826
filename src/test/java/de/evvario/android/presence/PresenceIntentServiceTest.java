/*
 * Robolectric tests of the geofence path. GeofenceBroadcastReceiver turns a transition intent into
 * a job for PresenceIntentService, whose work sends a PUT to the backend reporting presence true
 * on enter and false on exit. A MockWebServer listens on the port of BACKEND_API_URL, and the
 * WebView cookie store holds a session cookie that the request must carry. Nothing is sent on a
 * geofence error or without a cookie, and a 500 reply is followed by one more attempt.
 */
package de.evvario.android.presence;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.evvario.android.AppInfo;
import de.evvario.android.MainActivity;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenceIntentServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final MockWebServer backend = new MockWebServer();

    @Before
    public void startBackend() throws Exception {
        // Only the port is taken from BACKEND_API_URL, so with the default that port 8080 must be
        // free while tests run. The service's requests then reach this server.
        backend.start(HttpUrl.get(MainActivity.BACKEND_API_URL).port());
        // The cookie goes into the CookieManager shared with the WebView, and
        // assertPresenceReported expects exactly this value in the request's Cookie header.
        CookieManager.getInstance().setCookie(MainActivity.BACKEND_API_URL, "SESSION=abc");
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    /** The intent that the location service sends through the geofence's PendingIntent. */
    private static Intent transition(int transition) {
        // Only the transition extra is set, and GeofencingEvent.fromIntent reads a missing error
        // code as no error.
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
    }

    /** Runs the service's work as the job scheduler does. */
    private void runWork(Intent intent) {
        // Calling onHandleWork directly runs the work on the test thread, so its requests are
        // already recorded when it returns. The retry test counts requests immediately afterwards
        // and relies on this.
        Robolectric.setupService(PresenceIntentService.class).onHandleWork(intent);
    }

    private RecordedRequest assertPresenceReported(boolean presence) throws Exception {
        // takeRequest returns recorded requests in arrival order, so two calls in a row read the
        // first and then the second attempt.
        RecordedRequest request = backend.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/api/v1/presence/user", request.getPath());
        assertEquals("SESSION=abc", request.getHeader("Cookie"));
        assertEquals("naon-frontend", request.getHeader("X-Requested-With"));
        // The body must match exactly, field order included. sourceId is the installation id with
        // the "android_" prefix, giving for example {"sourceId":"android_" + the stored UUID +
        // "","presence":true}.
        assertEquals("{\"sourceId\":\"" + AppInfo.getAppId(application, "android_") + "\",\"presence\":" + presence + "}",
                request.getBody().readUtf8());
        return request;
    }

    @Test
    public void enterIsEnqueuedAndReportedAsPresent() throws Exception {
        new GeofenceBroadcastReceiver().onReceive(application, transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        // The receiver only schedules the work. The pending job shows that it targets
        // PresenceIntentService, and the test then runs that work by hand with the same intent.
        List<JobInfo> jobs = application.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(PresenceIntentService.class.getName(), jobs.get(0).getService().getClassName());

        backend.enqueue(new MockResponse());
        runWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        assertPresenceReported(true);
    }

    @Test
    public void nothingIsSentWithoutCookieOrOnGeofenceError() {
        // Error code 1000 makes the event report an error. The second run has a valid transition
        // but no cookie after removeAllCookies, and the count of 0 covers both runs.
        runWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        CookieManager.getInstance().removeAllCookies(null);
        runWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(0, backend.getRequestCount());
    }

    @Test
    public void failedReportIsRetriedAfterBackoff() throws Exception {
        // Responses are served in order, so the first attempt gets a 500 with a body and the
        // second gets 200.
        backend.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        backend.enqueue(new MockResponse());
        runWork(transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(2, backend.getRequestCount());
        assertPresenceReported(false);
        // The failed response is closed, so the retry reuses its pooled connection.
        assertEquals(1, assertPresenceReported(false).getSequenceNumber());
    }
}
