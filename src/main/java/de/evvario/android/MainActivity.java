/*
 * Builds the app's screen. It registers the notification channel used by posted messages and shows
 * a JavaScript-enabled WebView on the backend. When the activity is started from a tapped
 * notification, it opens the path carried in the intent's action instead of the backend root. Each
 * creation ends by asking PresenceManager to refresh the home geofence.
 */
package de.evvario.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import de.evvario.android.fcm.MessagingService;
import de.evvario.android.fcm.NaonMessage;
import de.evvario.android.presence.PresenceManager;

/**
 * Shows the market backend in a WebView, where the user signs in, and opens the actions of tapped
 * notifications.
 */
public class MainActivity extends Activity {
    /**
     * Read from a JVM system property, falling back to localhost on port 8080. The tests start
     * their mock backend on this URL's port.
     */
    public static final String BACKEND_API_URL = System.getProperty("backend.url", "http://localhost:8080");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MessagingService posts on the channel named by the message type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 (O). The channel's id and visible name are both the
            // generic constant, and repeating this call on every onCreate updates that one channel
            // rather than adding another.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NaonMessage.NOTIFICATION_CHANNEL_GENERIC, NaonMessage.NOTIFICATION_CHANNEL_GENERIC,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = BACKEND_API_URL;
        if (MessagingService.INTENT_NOTIFICATION_TYPE.equals(getIntent().getType())) {
            // An action such as "/market/offer/7" resolves to BACKEND_API_URL followed by that
            // path. The type check means ordinary launches keep the backend root.
            url = URI.create(BACKEND_API_URL + "/").resolve(getIntent().getAction()).toString();
        }
        webView.loadUrl(url);

        new PresenceManager(this).refreshGeofence();
    }
}
