/*
 * Stand-in for Crashlytics' crash reporting kit (not served by any registry here): it reports nothing.
 */
package com.crashlytics.android;

/**
 * Empty, unlike the real kit class, which offers logging and crash reporting methods.
 */
public class Crashlytics {
}
