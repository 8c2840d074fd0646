/*
 * Holds the settings of one encounter read from the GHML file: text and range values, a location,
 * a sound pad, a link to another EncounterStub, and resource names. Resource names are turned into
 * full file names as they are set. Bearing and angle are adjusted on the way in, so the getters
 * return values that were already adjusted when stored.
 */
package com.calladex.core.game.ghml.parser;

import android.location.Location;

import java.util.Random;

/**
 * 
 * Data stub to hold properties of encounter from the GHML file
 * 
 */
public class EncounterStub {

	private String name;
	private String postName;
	private String description;
	private String postDescription;
	private int bearing;
	private int angle;
	private String entranceSound;
	private String zoneEntranceSound;
	private int soundRange;
	private int visualRange;
	private String cameraOverlayId;
	private String cameraOverlayEffect;
	private String photoOverlayId;
	private String casebookVideoId;
	private Location location;
	private SoundPadStub soundPadStub;
	private EncounterStub exclusive;
	
	/**
	 * Starts with a random bearing from 0 to 358 and a flat angle. This random bearing is stored
	 * as it is, without the 90 degree offset that setBearing adds.
	 */
	public EncounterStub() {
		
		Random rand = new Random();
		bearing = rand.nextInt(359);
		angle = 0;
	}
	
	public void setName(String name) {
		
		this.name = name;
	}
	
	public void setPostName(String postName) {
		
		this.postName = postName;
	}
	
	public String getName() {
		
		return name;
	}
	
	public String getPostName() {
		
		return postName;
	}
	
	public void setDescription(String description) {
		
		this.description = description;
	}
	
	public void setPostDescription(String postDescription) {
		
		this.postDescription = postDescription;
	}
	
	public String getDescription() {
		
		return description;
	}
	
	public String getPostDescription() {
		
		return postDescription;
	}
	
	public void setLocation(Location location) {
		
		this.location = location;
	}
	
	public Location getLocation() {
		
		return location;
	}
	
	public void setSoundPadStub(SoundPadStub soundPadStub) {
		
		this.soundPadStub = soundPadStub;
	}
	
	public SoundPadStub getSoundPadStub() {
		
		return soundPadStub;
	}

	public void setSoundRange(int soundRange) {
		
		this.soundRange = soundRange;
	}

	public int getSoundRange() {
		
		return soundRange;
	}
	
	/**
	 * Adds 90, then subtracts 360 until the value is below 360; for example, heading 300 gives
	 * 390, then 30. Only values at or above 360 are wrapped, so a heading below -90 leaves a
	 * negative bearing.
	 */
	public void setBearing(int heading) {
		
		this.bearing = heading+90;
		while(bearing >= 360) {
			bearing -= 360;
		}
	}
	
	/**
	 * Bearing with a 90 degree offset, kept below 360
	 */
	public int getBearing() {
		

		return bearing;
	}
	
	/**
	 * Clamps the value to the range -45 to 45 and stores it negated; for example, 60 is clamped to
	 * 45 and stored as -45, while -10 is stored as 10.
	 */
	public void setAngle(int value) {
		
		if(value > 45)  {
			
			value = 45;
		}
		
		if(value < -45) {
			
			value = -45;
		}
		
		angle = value * -1;
	}
	
	public int getAngle() {
		
		return angle;
	}

	public void setCameraOverlayId(String pack, String name) {
		
		// Stores the full image file name built by ResourceStub.getResourceName, not the bare id.
		// The photo overlay, video and sound setters below do the same with their own resource
		// type.
		cameraOverlayId = ResourceStub.getResourceName(pack, name, ResourceStub.IMAGE);
	}
	
	public String getCameraOverlayId() {
		
		return cameraOverlayId;
	}

	public void setCameraOverlayEffect(String cameraOverlayEffect) {
		
		this.cameraOverlayEffect = cameraOverlayEffect;
	}
	
	public String getCameraOverlayEffect() {
		
		return cameraOverlayEffect;
	}

	public void setPhotoOverlayId(String pack, String name) {
		
		photoOverlayId = ResourceStub.getResourceName(pack, name, ResourceStub.IMAGE);
	}
	
	public String getPhotoOverlayId() {
		
		return photoOverlayId;
	}

	public void setCasebookVideoId(String pack, String name) {
		
		casebookVideoId = ResourceStub.getResourceName(pack, name, ResourceStub.VIDEO);
	}
	
	public String getCasebookVideoId() {
		
		return casebookVideoId;
	}

	public void setVisualRange(int visualRange) {
		
		this.visualRange = visualRange;
	}
	
	public int getVisualRange() {
		
		return visualRange;
	}

	public void setEntranceSound(String pack, String name) {
		
		entranceSound = ResourceStub.getResourceName(pack, name, ResourceStub.SOUND);
	}

	public String getEntranceSound() {
		
		return entranceSound;
	}

	public void setZoneEntranceSound(String pack, String name) {
		
		zoneEntranceSound = ResourceStub.getResourceName(pack, name, ResourceStub.SOUND);
	}

	public String getZoneEntranceSound() {
		
		return zoneEntranceSound;
	}
	
	public void setExclusiveEncounter(EncounterStub exclusive) {
		
		// Only keeps the reference, with no checks, and it may be left null.
		this.exclusive = exclusive;
	}
	
	public EncounterStub getExclusiveEncounter() {
		
		return exclusive;
	}
}
