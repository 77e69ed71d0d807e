package com.zaltator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a notification status from its JSON string ("closed", "responded" or "timeout"). Any other
 * string gives no status.
 */
class NotificationTypeAdapter implements JsonDeserializer<Notification.NotificationType> {

    @Override
    public Notification.NotificationType deserialize(JsonElement json, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        for (Notification.NotificationType notificationType : Notification.NotificationType.values()) {
            if (notificationType.value.equals(value)) {
                return notificationType;
            }
        }
        return null;
    }
}
