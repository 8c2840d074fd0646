/*
 * Draws the current case's area as a filled polygon on a Google map and, when the application
 * setting allows, each active ghost as a filled circle. refreshCase copies the case-area
 * coordinates, ghost positions and radii, and a colour into fields. addToMap and addGhostsToMap
 * then build map shapes from those fields. Later refreshCase calls push new points and colour into
 * the existing polygon and, when a map is passed, redraw the circles. The constructor loads the
 * data before any map exists, so addToMap can run once the map is ready.
 */
package com.calladex.core.game.ui.map;

import android.location.Location;
import android.util.Pair;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.ui.ResourceHelper;
import com.calladex.core.state.GameState;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;

public class CaseLocationOverlay {
    
    private int colour;
    /**
     * Case outline, still null until a current case with an area has been read; addToMap draws no
     * polygon while it is null.
     */
    private LatLng[] points;
    /**
     * Ghost centres; set to null when ghosts are hidden, which makes addGhostsToMap draw nothing.
     */
    private LatLng[] locs;
    /**
     * Radius for each entry of locs at the same index.
     */
    private int[] locRads;

    private Polygon polygon;
    /**
     * One circle per entry of locs; addGhostsToMap replaces the whole array on each call.
     */
    private Circle circles[];

    
    
    
    /**
     * No map is passed, so this only fills the fields.
     */
    public CaseLocationOverlay() {
        refreshCase(false, null);
    }
    
    /**
     * Reloads only when forced or when nothing has been loaded yet; with no current case or no
     * case area, the fields keep their previous values.
     */
    public void refreshCase(boolean force, GoogleMap map) {
        
        if (force || points == null) {
            Case currCase = GameState.getGameState().getCurrentCase();
            if (currCase != null && currCase.getCaseArea() != null) {
                // Add the case points
                Coordinate[] coords = currCase.getCaseArea().getCoordinates();
                points = new LatLng[coords.length];
                for (int i = 0; i < coords.length; i++) {
                    // Coordinate x is used as latitude and y as longitude.
                    points[i] = new LatLng(coords[i].x, coords[i].y);
                }

                // Add the ghosts
                if (CallaDexApplication.getApplication().getDisplayGhostsOnMap()) {
                    ArrayList<Pair> ghosts = currCase.getActiveGhostLocationInfo();
                    locs = new LatLng[ghosts.size()];
                    // Each Pair must hold a Location first and an Integer second, or the casts
                    // below throw ClassCastException.
                    locRads = new int[ghosts.size()];
                    for (int i = 0; i < locs.length; i++) {
                        Pair ghost = ghosts.get(i);
                        locs[i] = new LatLng(((Location)ghost.first).getLatitude(), ((Location)ghost.first).getLongitude());
                        locRads[i] = (Integer) ghost.second;
                    }
                } else {
                    locs = null;
                }

                // Set the colour
                colour = ResourceHelper.getColour(GameActivity.getContext(), (currCase.getState() == Case.STATE_COMPLETED) ? R.color.grey : R.color.purplered);
            }
        }

        // The polygon exists only after addToMap, so before that only the fields change.
        if (polygon != null) {
            polygon.setPoints(Arrays.asList(points));
            polygon.setStrokeColor(colour);
            polygon.setFillColor(ColorUtils.setAlphaComponent(colour, 50));
        }

        // The old circles are removed before redrawing so that repeated refreshes do not stack
        // duplicates on the map.
        if (circles != null && map != null) {
            for (int i = 0; i < circles.length; i++) {
                circles[i].remove();
            }
            addGhostsToMap(map);
        }
    }

    public void addToMap(GoogleMap map) {
        
        // Add the points if they haven't already
        if (points == null) {
            // On the first call, polygon and circles are still null, so this only loads the
            // fields.
            refreshCase(true, map);
        }

        // With no case area there is nothing to outline
        if (points != null) {
            polygon = map.addPolygon(new PolygonOptions().addAll(Arrays.asList(points)).strokeColor(colour).strokeWidth(2F).zIndex(0F).fillColor(ColorUtils.setAlphaComponent(colour, 50)));
        }

        // Add the ghosts
        addGhostsToMap(map);
    }

    /**
     * Uses locs, locRads and colour as last loaded by refreshCase.
     */
    public void addGhostsToMap(GoogleMap map) {
        if (locs != null) {
            circles = new Circle[locs.length];
            int minSize = CallaDexApplication.getApplication().getMapEncountersMinSize();
            for (int i = 0; i < locs.length; i++) {
                int radius = locRads[i];
                // A positive minimum raises small radii. For example, with a minimum of 30 a
                // radius of 10 becomes 30 metres, while a minimum of 0 leaves every radius as it
                // is.
                if (minSize > 0) {
                    radius = Math.max(minSize, radius);
                }
                // Alpha 130 makes ghost circles more opaque than the case polygon, which uses 50.
                circles[i] = map.addCircle(new CircleOptions().center(locs[i]).radius(radius).strokeColor(colour).strokeWidth(2F).zIndex(0F).fillColor(ColorUtils.setAlphaComponent(colour, 130)));
            }
        }
    }
}
