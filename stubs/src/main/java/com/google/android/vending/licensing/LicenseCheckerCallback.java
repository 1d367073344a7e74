/*
 * Stand-in for the market's licensing library (the licence server can't be had here).
 * The answer a license check gives, on the main thread.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(String error);
}
