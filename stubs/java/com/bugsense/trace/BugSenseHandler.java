// Stand-in for the BugSense crash-report service (not served by any registry): sends nothing, only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "Crash reporting stand-in: session started, nothing is sent.");
	}
}
