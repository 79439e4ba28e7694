/*
 * Declares an abstract class with nothing inside its body.
 */
package com.obsanix.app;

public abstract class EmptyMarkerQ {}
