// Stand-in for the ad SDK's interstitial ad, not the ad service: load() reports ready on the main
// thread (failed for an empty position id), and showAd() shows a placeholder Dialog with the word
// "Ad" whose click and dismissal are reported.
package com.vivo.mobilead.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

public class VivoInterstitialAd {
	private final Activity activity;
	private final InterstitialAdParams params;
	private final IAdListener listener;

	public VivoInterstitialAd(Activity activity, InterstitialAdParams params, IAdListener listener) {
		this.activity = activity;
		this.params = params;
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (params.posId == null || params.posId.isEmpty()) {
					listener.onAdFailed(new VivoAdError("no ad for position id '" + params.posId + "'"));
				} else {
					listener.onAdReady();
				}
			}
		});
	}

	public void showAd() {
		TextView text = new TextView(activity);
		text.setText("Ad");
		text.setTextSize(48);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0));
		text.setGravity(Gravity.CENTER);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onAdClick();
			}
		});
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(text);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				listener.onAdClosed();
			}
		});
		dialog.show();
		listener.onAdShow();
	}
}
