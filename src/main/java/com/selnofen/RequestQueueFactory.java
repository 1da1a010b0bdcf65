/*
 * Builds a netroid RequestQueue, deriving the user agent when none is given.
 */
package com.selnofen;

import android.content.Context;
import android.content.pm.PackageManager;

import com.duowan.mobile.netroid.RequestQueue;

/**
 * Makes the netroid queue that downloads run on. With no user agent given, the app's package
 * name and version code name the client.
 */
public class RequestQueueFactory {

	public static RequestQueue create(Context context, String userAgent) {
		if (userAgent == null) {
			userAgent = context.getPackageName();
			try {
				// Gives, for example, app.pkg/42 for version code 42.
				userAgent += "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// Without package info the agent is the bare package name.
				SdkLog.warn("sdk", "[RequestQueueFactory] no package info", e);
			}
		}
		return new RequestQueue(4, userAgent);
	}
}
