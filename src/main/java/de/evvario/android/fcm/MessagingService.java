/*
 * Receives push-service callbacks and turns valid data messages into notifications. A new
 * registration token is handed to AppInfo. Each incoming message is parsed by
 * NaonMessage.fromRemoteMessage and is shown only when that returns non-null. Tapping the
 * notification opens MainActivity. The message's action goes in the Intent action, and a fixed
 * string goes in the Intent type.
 */
package de.evvario.android.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.evvario.android.AppInfo;
import de.evvario.android.MainActivity;
import de.evvario.android.R;

public class MessagingService extends FirebaseMessagingService {
    public static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * Set as the Intent type of every notification tap Intent, while the message's own action goes
     * in the Intent action field.
     */
    public static final String INTENT_NOTIFICATION_TYPE = "notificationAction";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppInfo.notifyFCMRegistrationToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NaonMessage naonMessage = NaonMessage.fromRemoteMessage(remoteMessage);
        // Null covers both malformed data and well-formed types that are never shown, such as
        // update messages; either way it is only logged at debug level.
        if(naonMessage == null){
            Log.d(TAG, "get invalid message");
        } else {
            showNotification(naonMessage);
        }
    }

    private void showNotification(final NaonMessage naonMessage) {
        Log.d(TAG, "get Message, send Notification: " + naonMessage.toString());

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(naonMessage.getAction());
        intent.setType(INTENT_NOTIFICATION_TYPE);

        // Request code 0 with FLAG_UPDATE_CURRENT: Intents that match in action, type and
        // component share one PendingIntent, so two messages with the same action reuse it, while
        // different actions get separate ones.
        PendingIntent actionIntent = PendingIntent.getActivity(getApplicationContext(), 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id is the message type, which is "generic" for every message that
        // fromRemoteMessage returns.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, naonMessage.getChannel())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.naon_launcher))
                .setContentTitle(naonMessage.getTitle())
                .setContentText(naonMessage.getMessage())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(actionIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // NaonMessage does not override hashCode, so the id is its identity hash, which normally
        // differs per message; each message then adds a new notification instead of replacing the
        // last one.
        notificationManager.notify(naonMessage.hashCode(), builder.build());
    }

}
