// Stand-in for the ad SDK: what an interstitial ad reports.
package com.vivo.mobilead.listener;

import com.vivo.mobilead.model.VivoAdError;

public interface IAdListener {
	void onAdReady();
	void onAdShow();
	void onAdClick();
	void onAdClosed();
	void onAdFailed(VivoAdError error);
}
