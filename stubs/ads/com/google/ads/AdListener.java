// Stand-in for the ad service's SDK, which no package registry serves: only the members the app calls.
package com.google.ads;

/** Told what became of an ad request. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
