package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
