// Stand-in for the Urban Airship push service's PushPreferences: not the real library. No push
// registration happens, so there is no push id and requests say device_push_disabled=true.
package com.urbanairship.push;

public class PushPreferences {

	/**
	 * No push id (APID): this device is never registered.
	 */
	public String getPushId() {
		return null;
	}
}
