/*
 * Holds one piece of evidence for an encounter, with its location, time and image path, and tracks
 * the image upload with bit flags. getSyncingImage marks the image as in progress and returns it.
 * setSynchingComplete merges the in-progress bits into the sync state on success and clears them
 * in either case.
 */
package com.calladex.core.game.logic;

import android.location.Location;

import java.sql.Timestamp;

public class Evidence {

	protected static final int NONE = 0x00000000;
	
	protected static final int IMAGE_SYNCED = 0x00000001;
	
	private int id = -1;
	private int syncState = NONE;
	private int inProgressSyncState = NONE;
	
	private int encounterId;
	private Location location;
	private String datetime;
	private String image;
	
	public Evidence(int encounterId) {
		this.encounterId = encounterId;
	}
	
	public int getEncounterId() {
		return encounterId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public void setDateTime(String datetime) {
		this.datetime = datetime;
	}
	
	public void setDateTime(long datetime) {
		this.datetime = new Timestamp(datetime).toString();
	}

	public String getDatetime() {
		return datetime;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}
	
	public int getSyncState() {
		return syncState;
	}
	
	/**
	 * Sets or clears the given flag bits and leaves the other bits unchanged.
	 */
	public void setSynced(boolean synced, int stateFlag) {
		if(synced)
			syncState |= stateFlag;
		else
			syncState &= ~stateFlag;
	}

	// should return null if IMAGE_SYNCED already set
	public String getSyncingImage() {
		if(image != null && (syncState & IMAGE_SYNCED) == NONE)
		{
			inProgressSyncState |= IMAGE_SYNCED;
			return image;
		}
		return null;
	}
	
	/**
	 * Example: syncState is 0 and an image is set. getSyncingImage returns the image and sets the
	 * in-progress bit, success makes syncState 1, and the next getSyncingImage returns null. On
	 * failure the in-progress bit is dropped, so the image is offered again.
	 */
	public void setSynchingComplete(boolean success) {
		if(success)
			syncState |= inProgressSyncState;
		inProgressSyncState = NONE;
	}
	
	/**
	 * Evidence without an image counts as synced.
	 */
	public boolean isSynced() {
		return (image == null || (syncState & IMAGE_SYNCED ) != NONE);
	}

}
