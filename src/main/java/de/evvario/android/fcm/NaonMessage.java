/*
 * Turns the key/value data of a push message into a value holding text, type, action and title,
 * and returns null for anything that should not become a notification. Only type "generic" with a
 * non-empty action and message yields an object. The type also serves as the notification channel
 * id.
 */
package de.evvario.android.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NaonMessage {
    public static final String NOTIFICATION_CHANNEL_GENERIC = "generic";

    private String message, type, action, title;

    private NaonMessage(String message, String type, String action, String title) {
        this.message = message;
        this.type = type;
        this.action = action;
        this.title = title;
    }

    public static NaonMessage fromRemoteMessage(RemoteMessage message){
        String action = getOrDefault(message.getData(), "action", "");
        String messageText = getOrDefault(message.getData(), "message", "");
        String type = getOrDefault(message.getData(), "type", "");
        // Title falls back to the type, so a generic message without a title shows "generic" as
        // its title.
        String title = getOrDefault(message.getData(), "title", type);

        // Missing keys already became "" above, so absent and empty values are rejected alike.
        if(action.isEmpty() || messageText.isEmpty() || type.isEmpty()) {
            return null;
        }

        switch (type) {
            case NOTIFICATION_CHANNEL_GENERIC:
                return new NaonMessage(messageText, type, action, title);
            case "update":
                // update messages are not turned into notifications
                break;
        }

        // Reached for "update" and for any unknown type.
        return null;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public String getChannel() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString(){
        return type  + ": " + message + " [" + action + "]";
    }

    /**
     * Only a missing key (null) gets the default; a present empty string is returned as is.
     */
    private static String getOrDefault(Map<String,String> map, String key, String defaultValue) {
        String result = map.get(key);
        return (result == null) ? defaultValue : result;
    }

}
