package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
