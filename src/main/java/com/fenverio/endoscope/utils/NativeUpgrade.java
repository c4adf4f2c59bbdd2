/*
 * Loads the upgradejni native library on first use and exposes its upgrade-file sender.
 */
package com.fenverio.endoscope.utils;

public class NativeUpgrade {
	
	static {
		System.loadLibrary("upgradejni");
	}
	
	public native int SendUpgradeFile(String ipPort,String filePath);

}
