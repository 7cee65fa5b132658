// Stand-in for the host framework's plug-in interface: only the members the plug-in implements.
package com.eq4096.up.core;

public interface IPlugin {
	String getInfo();
	void onResume(String src, Object reply);
	void onPause(String src, Object reply);
	void exec(String src, Object reply);
	void onDestroy(String src, Object reply);
	void onNewIntent(String src, Object reply);
	void onActivityResult(String src, Object reply);
}
