// Stand-in for the ad SDK: the error that onAdFailed carries.
package com.vivo.mobilead.model;

public class VivoAdError {
	private final String msg;

	public VivoAdError(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "VivoAdError: " + msg;
	}
}
