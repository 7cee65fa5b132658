// Stand-in for the host framework: the config the host hands its plug-ins, empty until the host
// fills it.
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
	public static JSONObject config = new JSONObject();
}
