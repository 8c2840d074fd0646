package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private List<LatLng> points;

	public Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setStrokeColor(int color) {
	}

	public void setFillColor(int color) {
	}
}
