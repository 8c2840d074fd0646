/*
 * Draws the player's position as a trail of four markers, the newest full-size and each older one
 * smaller and darker, plus a circle sized by the reported accuracy. Trail positions live in a
 * static array shared by all instances, so a new overlay continues the existing trail. setLocation
 * shifts the trail by one place and moves any markers already on the map. The marker bitmaps are
 * built once, from the drawable given to the first instance, and then reused.
 */
package com.calladex.core.game.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calladex.core.CallaDexApplication;

public class PlayerLocationOverlay {

  private final Marker[] markers;
  private Circle accuracy;
  private Location location;
  private static final int numMarkers = 4;
  /**
   * Static and built only while null, so drawables passed to later instances are not drawn.
   */
  private static Bitmap[] markerImages;
  /**
   * Index 0 is the newest position; higher indices are older.
   */
  private static final LatLng[] markerLatLngs = new LatLng[numMarkers];

  public PlayerLocationOverlay(Drawable d) {

    markers = new Marker[numMarkers];

    // Set up the position
    Location defloc = new Location("");
    defloc.setLatitude(CallaDexApplication.getApplication().getDefaultLatitude());
    defloc.setLongitude(CallaDexApplication.getApplication().getDefaultLongitude());
    LatLng newLoc = new LatLng(defloc.getLatitude(), defloc.getLongitude());
    location = defloc;
    // Shifts the existing trail down by one and fills empty slots with the default. On the first
    // construction all four slots hold the default; an existing trail A, B, C, D becomes default,
    // A, B, C.
    for (int i = numMarkers - 1; i > 0; --i) {
      if ((markerLatLngs[i] = markerLatLngs[i - 1]) == null) {
        markerLatLngs[i] = newLoc;
      }
    }
    markerLatLngs[0] = newLoc;

    if (markerImages == null) {
      markerImages = new Bitmap[numMarkers];
      int width = d.getIntrinsicWidth();
      int height = d.getIntrinsicHeight();
      Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      Canvas c = new Canvas(b);
      d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
      d.draw(c);
      markerImages[0] = b;

      // Now the behind images
      for (int i = 1; i < numMarkers; i++) {
        b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        c = new Canvas(b);
        // The canvas keeps full size while the drawing shrinks by 0.6 to the power i. For example,
        // i = 1 gives 0.6, i = 2 gives 0.36 and i = 3 gives about 0.22, drawn from the top-left
        // corner.
        c.scale((float) Math.pow(0.6, i), (float) Math.pow(0.6, i));
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Each channel is multiplied by 75, 50 or 25 out of 255 for i = 1, 2 or 3, then 0x44 is
        // added, so older markers get darker.
        d.setColorFilter(new LightingColorFilter(Color.rgb(100 - (25 * i), 100 - (25 * i), 100 - (25 * i)), 0xff444444));
        d.draw(c);
        // Clears the filter so the next pass and later users of the drawable draw unfiltered.
        d.setColorFilter(null);
        markerImages[i] = b;
      }
    }
  }

  public void addToMap(GoogleMap googleMap) {

    // Markers are added oldest first. zIndex numMarkers - i puts the newest marker, at zIndex 4,
    // on top.
    for (int i = markers.length - 1; i >= 0; i--) {
      markers[i] = googleMap.addMarker(new MarkerOptions().position(markerLatLngs[i])
          .anchor(0.5F, 0.5F).zIndex(numMarkers - i)
          .icon(BitmapDescriptorFactory.fromBitmap(markerImages[i])));
    }
    // The 1000-metre radius holds until the first setLocation replaces it with the fix's accuracy.
    accuracy = googleMap.addCircle(new CircleOptions().center(markerLatLngs[0]).radius(1000)
        .strokeColor(Color.argb(100, 0x50, 0x00, 0x50)).strokeWidth(3F).zIndex(0F)
        .fillColor(Color.argb(20, 0x50, 0x00, 0x50)));
  }

  public LatLng getLocation() {

    // Returns the default location until the first update arrives.
    return markerLatLngs[0];
  }

  public void setLocation(Location location) {

    this.location = location;
    LatLng newLoc = new LatLng(location.getLatitude(), location.getLongitude());
    // The oldest position drops off the end.
    for (int i = numMarkers - 1; i > 0; --i) {
      markerLatLngs[i] = markerLatLngs[i - 1];
    }
    markerLatLngs[0] = newLoc;

    // Markers stay null until addToMap, so updates before that only move the stored positions.
    for (int i = markers.length - 1; i >= 0; i--) {
      if (null != markers[i]) {
        markers[i].setPosition(markerLatLngs[i]);
      }
    }

    if (null != accuracy) {
      accuracy.setCenter(newLoc);
      // getAccuracy is in metres, the same unit as the circle radius.
      accuracy.setRadius(this.location.getAccuracy());
    }
  }
}
