/*
 * Stand-in for Crashlytics (not served here): the kit that Fabric starts, reporting nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
