package com.google.android.gms.common;

import android.app.NotificationChannel;

public abstract class e_2 {
    /**
     * Makes a notification channel. NotificationChannel exists from API 26.
     */
    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
