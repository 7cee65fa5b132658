/*
 * Holds one ad slot's state: its container view, loaded ad object, readiness, configs, the pending
 * request and reply target, and its weighted-selection range.
 */
package com.eq4096.up.vivoad;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ADInfo {
	public ViewGroup container;
	public Object ad;
	public boolean ready = false;
	public int max = 0;
	public JSONObject adconfig;
	public JSONObject config;
	public JSONObject req;
	public Object callback;
	public int count_a;
	public int count_b;
	public Object listen;
	
	public void destroy() {
		container.setVisibility(View.GONE);
	}
}
