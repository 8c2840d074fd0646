package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	final List<LatLng> points = new ArrayList<LatLng>();

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		return this;
	}

	public PolygonOptions zIndex(float zIndex) {
		return this;
	}

	public PolygonOptions fillColor(int color) {
		return this;
	}
}
