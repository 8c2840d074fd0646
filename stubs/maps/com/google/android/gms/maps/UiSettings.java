package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
