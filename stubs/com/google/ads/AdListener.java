// Stand-in for the AdMob SDK (com.google.ads): no ad service can be reached here.
package com.google.ads;

/** The callbacks an ad view gives about its load request. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
