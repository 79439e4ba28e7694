/*
 * Returns a new Notification.Builder for the given context and channel id, which ShareService
 * uses.
 */
package com.obsanix.app;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
