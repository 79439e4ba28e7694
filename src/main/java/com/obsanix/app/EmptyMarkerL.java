/*
 * Declares an empty abstract class; it has no members at all.
 */
package com.obsanix.app;

public abstract class EmptyMarkerL {}
