package com.bugsense.trace;

import android.util.Log;

/**
 * Stands in for the crash-report service: an exception sent to it is logged, not reported.
 */
public class BugSenseHandler {

	public static void sendException(Exception e) {
		Log.e("BRIDENO", "BugSenseHandler exception", e);
	}
}
