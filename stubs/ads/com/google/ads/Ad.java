// Stand-in for the ad service's SDK, which no package registry serves: only the members the app calls.
package com.google.ads;

/** What an ad listener is told about. */
public interface Ad {
}
