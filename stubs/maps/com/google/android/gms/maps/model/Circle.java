package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import java.util.List;

/**
 * Removing a circle takes it off the map's list of circles.
 */
public final class Circle {

	private final List<Circle> map;
	private LatLng center;
	private double radius;

	public Circle(CircleOptions options, List<Circle> map) {
		this.map = map;
		center = options.center;
		radius = options.radius;
	}

	public void remove() {
		map.remove(this);
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getRadius() {
		return radius;
	}
}
