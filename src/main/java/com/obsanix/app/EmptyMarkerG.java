/*
 * Declares an empty abstract class that holds no fields or methods.
 */
package com.obsanix.app;

public abstract class EmptyMarkerG {}
