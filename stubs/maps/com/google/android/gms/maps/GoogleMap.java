package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device; Robolectric has none. It holds only the members the map mode calls.
 */

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is drawn on it (polygons, circles, markers) and the target of the last camera update,
 * so that they can be read back.
 */
public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget;

	GoogleMap() {
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Moves the camera at once and reports the end of the animation after its duration, on the
	 * main thread, as the real map does.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		cameraTarget = update.target;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			}, durationMs);
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}
}
