/*
 * Declares an empty static run() that ShareService calls before building its notification.
 */
package com.obsanix.app;

public abstract class ForegroundHooks {
    public static void run() {}
}
