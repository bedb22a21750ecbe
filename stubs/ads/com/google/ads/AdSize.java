// Stand-in for the ad service's SDK, which no package registry serves: only the members the app calls.
package com.google.ads;

/** An ad's size. */
public class AdSize {
	/** 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(50);

	/**
	 * Unlike the real AdSize, no width.
	 */
	private final int mHeight;

	private AdSize(int height) {
		mHeight = height;
	}

	/** The height in dp. */
	public int getHeight() {
		return mHeight;
	}
}
