package com.obsanix.app;

import android.service.notification.NotificationListenerService;

/**
 * Notification-listener service; its access grant lets MusicPlugin enumerate active playback via
 * MediaSessionManager.
 */
public class VybaNotifListener extends NotificationListenerService {}
