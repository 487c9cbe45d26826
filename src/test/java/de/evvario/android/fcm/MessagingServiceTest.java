/*
 * Robolectric tests of MessagingService covering three things: token storage through AppInfo's
 * preferences, the notification posted for a valid generic data message, and the messages that
 * post nothing. The receive helper builds a RemoteMessage from alternating key and value strings
 * and passes it to onMessageReceived. It then returns every notification the notification manager
 * holds, so within one test its result can grow across calls.
 */
package de.evvario.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import de.evvario.android.AppInfo;
import de.evvario.android.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final MessagingService service = Robolectric.setupService(MessagingService.class);

    /** Hands the service a data message as Firebase does; keys and values alternate. */
    public static List<Notification> receive(MessagingService service, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Strings pair up from the start, so ("type", "generic") adds data type=generic. An odd
        // count fails on the last key, because each step reads data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        // This returns every notification currently posted, not only one from this message. That
        // is why the invalid-message test checks the size after its last call only.
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void newTokenIsKeptWhereAppInfoKeepsIt() {
        service.onNewToken("token-1");
        assertEquals("token-1", AppInfo.getPreferences(service).getString(AppInfo.KEY_FCM_REGISTRATION_TOKEN, null));
    }

    @Test
    public void genericMessagePostsNotificationThatOpensItsAction() {
        List<Notification> posted = receive(service, "action", "/market/offer/7", "message", "New offer", "type", "generic", "title", "Market");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("generic", notification.getChannelId());
        assertEquals("Market", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New offer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/market/offer/7", intent.getAction());
        // This type marks the intent as coming from a notification, so MainActivity treats the
        // action as a backend path.
        assertEquals(MessagingService.INTENT_NOTIFICATION_TYPE, intent.getType());
    }

    @Test
    public void typeIsTheTitleWhenTitleIsMissing() {
        Notification notification = receive(service, "action", "/a", "message", "m", "type", "generic").get(0);
        assertEquals("generic", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void invalidMessagesPostNothing() {
        // Each call leaves out or spoils one part: no action, no message, no type, an empty
        // action, then the types update and promotion. Since receive returns all posted
        // notifications, the final empty list shows that none of the six posted anything.
        receive(service, "message", "m", "type", "generic");
        receive(service, "action", "/a", "type", "generic");
        receive(service, "action", "/a", "message", "m");
        receive(service, "action", "", "message", "m", "type", "generic");
        receive(service, "action", "/a", "message", "m", "type", "update");
        assertEquals(0, receive(service, "action", "/a", "message", "m", "type", "promotion").size());
    }
}
