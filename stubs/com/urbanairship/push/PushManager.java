// Stand-in for the Urban Airship push service's PushManager: not the real library. The push
// service is not rebuilt; this device never registers for push, so it has no push id.
package com.urbanairship.push;

public class PushManager {

	private static PushManager instance = new PushManager();

	private PushPreferences preferences = new PushPreferences();

	public static PushManager shared() {
		return instance;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
