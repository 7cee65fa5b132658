// Stand-in for the ad SDK: an interstitial ad's parameters, its position id.
package com.vivo.mobilead.interstitial;

public class InterstitialAdParams {
	final String posId;

	InterstitialAdParams(String posId) {
		this.posId = posId;
	}

	public static class Builder {
		private final String posId;

		public Builder(String posId) {
			this.posId = posId;
		}

		public InterstitialAdParams build() {
			return new InterstitialAdParams(posId);
		}
	}
}
