/*
 * Describes a ghost's placement and visibility: its location, bearing, angle, visible and
 * proximity ranges, and paths to overlay images and a casebook video. Overlay bitmaps are loaded
 * lazily from case resources and cached. unloadResources recycles them, and the next getter then
 * loads them again.
 */
package com.calladex.core.game.logic;

import android.graphics.Bitmap;
import android.location.Location;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.controllers.LocationController;
import com.calladex.core.state.CaseResourcesStorage;

public class Ghost {

	private int id = -1;
	
	private Location location;
	
	/**
	 * These defaults apply unless set. getRadius takes the larger of the two, which is 30 with
	 * these defaults.
	 */
	private int visibleRange = 15;
	private int proximityRange = 30;
	private int bearing;
	private int angle;
	
	private String videoOverlayPath = null;
	private String photoOverlayPath = null;
	private String videoOverlayEffect = null;
	private String casebookVideoPath = null;
	
	private Bitmap cachedPhotoOverlay = null;
	private Bitmap cachedVideoOverlay = null;

	private Encounter encounter;
	
	public Ghost(Encounter encounter) {
		this.encounter = encounter;
	}
	
	public int getEncounterId() {
		return encounter.getId();
	}
	
	public Encounter getEncounter() {
		return encounter;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public int getRadius() {
		return Math.max(proximityRange, visibleRange);
	}
	
	public int getVisibleRange() {
		return visibleRange;
	}

	public void setVisibleRange(int visibleRadius) {
		this.visibleRange = visibleRadius;
	}

	public int getProximityRange() {
		return proximityRange;
	}

	public void setProximityRange(int proximityRadius) {
		this.proximityRange = proximityRadius;
	}

	public int getBearing() {
		return bearing;
	}

	public void setBearing(int bearing) {
		this.bearing = bearing;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public Bitmap getVideoOverlay() {
		if(cachedVideoOverlay == null)
			cachedVideoOverlay = CaseResourcesStorage.getResources().getImage(videoOverlayPath);
		return cachedVideoOverlay;
	}
	
	public String getVideoOverlayPath() {
		return videoOverlayPath;
	}

	public Bitmap getPhotoOverlay() {
		if(cachedPhotoOverlay == null)
			cachedPhotoOverlay = CaseResourcesStorage.getResources().getImage(photoOverlayPath);
		// The photo overlay is loaded and cached even when the setting makes this method return
		// the video overlay instead.
		return (CallaDexApplication.getApplication().useImageNotComposite())?getVideoOverlay():cachedPhotoOverlay;
	}

	public String getPhotoOverlayPath() {
		return photoOverlayPath;
	}

	public String getCasebookVideoPath() {
		return casebookVideoPath;
	}
	
	/**
	 * Falls back to the photo overlay path when no casebook video is set.
	 */
	public String getCasebookDisplayablePath() {
		return (casebookVideoPath == null)?getPhotoOverlayPath():casebookVideoPath;
	}

	public void setVideoOverlayPath(String videoOverlayPath) {
		this.videoOverlayPath = videoOverlayPath;
	}

	public void setVideoOverlayEffect(String videoOverlayEffect) {
		this.videoOverlayEffect = videoOverlayEffect;
	}
	
	public String getVideoOverlayEffect() {
		return videoOverlayEffect;
	}

	public void setPhotoOverlayPath(String photoOverlayPath) {
		this.photoOverlayPath = photoOverlayPath;
	}

	public void setCasebookVideoPath(String casebookVideoPath) {
		this.casebookVideoPath = casebookVideoPath;
	}
	
	public boolean hasVideoOverlay() {
		return videoOverlayPath != null;
	}
	
	public void loadResources() {
		
		// Only in debug builds, the ghost's location is passed to the location controller. Nothing
		// else is loaded here, since the bitmaps load on first use.
		if(CallaDexApplication.DEBUG) {
			LocationController.getLocationController(null).ghostLocation(location);
		}
		
	}
	
	/**
	 * Recycles each cached bitmap and clears its field, so a later getter loads a fresh bitmap
	 * instead of returning a recycled one.
	 */
	public synchronized void unloadResources() {

		if(cachedVideoOverlay != null) {
			cachedVideoOverlay.recycle();
			cachedVideoOverlay = null;
		}

		if(cachedPhotoOverlay != null) {
			cachedPhotoOverlay.recycle();
			cachedPhotoOverlay = null;
		}
		
	}
}
