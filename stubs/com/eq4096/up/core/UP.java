// Stand-in for the host framework: the host's Activity and its default reply target.
package com.eq4096.up.core;

import android.app.Activity;

public class UP {
	public static Activity act;
	public static Object client;
}
