// Stand-in for the host framework's debug log: one log line a call.
package com.eq4096.up.debug;

import android.util.Log;

public class debug {
	public static void out(String s) {
		Log.d("UP", s);
	}
}
