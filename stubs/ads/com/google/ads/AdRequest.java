// Stand-in for the ad service's SDK, which no package registry serves: only the members the app calls.
package com.google.ads;

/** One request for an ad. */
public class AdRequest {
	/** Marks the emulator as a test device. */
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/** Why no ad came. */
	public enum ErrorCode {
		/**
		 * The real SDK's enum has more codes, such as NO_FILL.
		 */
		NETWORK_ERROR
	}

	/** Test devices only matter to an ad server, and there is none to tell. */
	public void addTestDevice(String testDevice) {
	}
}
