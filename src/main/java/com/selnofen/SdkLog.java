/*
 * Each method returns without logging while EnvConfig.debug is false, and otherwise forwards tag
 * and message to the matching android.util.Log level; warn also passes the throwable.
 */
package com.selnofen;

import android.util.Log;

public class SdkLog {
	
	public static void info(String tag, String info) {	
		if (!EnvConfig.debug)
			return;
		Log.i(tag, info);
	}
	
	public static void error(String tag, String info) {	
		if (!EnvConfig.debug)
			return;
		Log.e(tag, info);
	}

	public static void warn(String tag, String info, Throwable e) {
		if (!EnvConfig.debug)
			return;
		Log.w(tag, info, e);
	}
	
	public static void debug(String tag, String info) {
		if (!EnvConfig.debug)
			return;
		Log.d(tag, info);
	}
}
