// Stand-in for the host framework's reply path: a Consumer<String> reply target receives the
// message; any other target only gets it logged.
package com.eq4096.up.core;

import com.eq4096.up.debug.debug;

import java.util.function.Consumer;

public class service_callback {
	@SuppressWarnings("unchecked")
	public static void callback(Object reply, String msg, int ret) {
		if (reply instanceof Consumer) {
			((Consumer<String>) reply).accept(msg);
		} else {
			debug.out("callback ret=" + ret + " " + msg);
		}
	}
}
