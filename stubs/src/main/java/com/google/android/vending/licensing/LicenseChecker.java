/*
 * Stand-in for the market's licensing library (the licence server can't be had here).
 * It holds no key and asks no server: every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker {
	private final Handler handler;

	public LicenseChecker(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Answers later on the main thread, as a server's answer would come.
	 */
	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}
}
