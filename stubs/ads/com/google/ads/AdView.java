// Stand-in for the ad service's SDK, which no package registry serves: only the members the app calls.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** A banner. There is no ad server to reach, so every load fails and the banner shows nothing. */
public class AdView extends View implements Ad {
	private AdListener mAdListener;

	/**
	 * Size and unit id are ignored, unlike the real AdView.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (mAdListener != null) {
			mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
		}
	}
}
