package com.tapjoy;

/** Stand-in for TapJoy's video ad callback. */
public interface TapjoyVideoNotifier {
	void videoReady();
	void videoError(int statusCode);
	void videoComplete();
}
