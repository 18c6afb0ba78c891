// Stand-in for the Flurry analytics agent: not the real library. Analytics are not rebuilt;
// sessions are accepted and nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
