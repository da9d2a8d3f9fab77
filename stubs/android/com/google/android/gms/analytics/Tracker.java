// Stand-in for Google Analytics' tracker (play-services-analytics is not served): it sends
// nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setClientId(String clientId) {
	}

	public void setScreenName(String screenName) {
	}

	/** Drops the hit that HitBuilders built. */
	public void send(Map<String, String> hit) {
	}
}
