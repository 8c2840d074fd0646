/*
 * Holds the listing data for one case: identity, texts, category, resource pack, location and
 * completion percentage, plus a database id and a randomly chosen location that are set later.
 * Everything except dbId and the random location is fixed by the constructor. A location at
 * exactly 0,0 is tagged with the provider "agnostic", and isAgnostic reads that tag back.
 */
package com.calladex.core.state;

import android.location.Location;

import java.util.UUID;

public class CaseInfo
{
	/**
	 * Stays -1 until setdbId is called.
	 */
	private int dbId = -1;
	private UUID uuid;
	private String name;
	private String locationName;
	private String author;
	private CaseCategory category;
	private String description;
	private String completion;
	private String resourcePack;
	private Location location;
	private String icon;
	private String pegi;
	private String pegiDescription;
	private int completePercent = 0;
	private String randomLocationAddress;
	private Location randomLocation;

	/**
	 * location must be non-null; for a 0,0 location the provider is changed on the caller's own
	 * Location object, so any other holder of that instance sees the tag too.
	 */
	public CaseInfo(UUID uuid, String name, String locationName, String author, CaseCategory category, String description, String completion, String resourcePack, Location location, String icon, String pegi, String pegiDescription, int completePercent)
	{
		this.uuid = uuid;
		this.name = name;
		this.locationName = locationName;
		this.author = author;
		this.category = category;
		this.description = description;
		this.completion = completion;
		this.resourcePack = resourcePack;
		// a case without coordinates can be played anywhere
		if(location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
			location.setProvider("agnostic");
		this.location = location;
		this.icon = icon;
		this.pegi = pegi;
		this.pegiDescription = pegiDescription;
		this.completePercent = completePercent;
	}

	public void updateDownloadProgress(int readDownloadProgress) {
	}

	public boolean isAgnostic()
	{
		return location.getProvider().equals("agnostic");
	}

	public String getCurrentDescription()
	{
		// Switches to the completion text only at exactly 100; at 99 the plain description is
		// still shown.
		return completePercent == 100 ? completion : description;
	}

	public UUID getUUID()
	{
		return uuid;
	}

	public String getStringUUID()
	{
		// Strips the hyphens, so "123e4567-e89b-12d3-a456-426614174000" becomes the 32-character
		// "123e4567e89b12d3a456426614174000".
		return uuid.toString().replaceAll("-","");
	}

	public String getName()
	{
		return name;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getCategory()
	{
		// Returns the enum constant's name, such as "Owned", not the enum value.
		return category.name();
	}

	public String getDescription()
	{
		return description;
	}

	public String getCompletion()
	{
		return completion;
	}

	public String getResourcePack() { return resourcePack; }

	public Location getLocation()
	{
		return location;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getPEGI()
	{
		return pegi;
	}

	public String getPEGIDescription()
	{
		return pegiDescription;
	}

	public int getCompletePercent()
	{
		return completePercent;
	}

	public int getdbId()
	{
		return dbId;
	}

	public void setdbId(int dbId)
	{
		this.dbId = dbId;
	}

	/**
	 * Address and location are replaced together, so the two always describe the same pick.
	 */
	public void setRandomLocationInfo(String addr, Location loc) {
		randomLocationAddress = addr;
		randomLocation = loc;
	}

	public String getRandomLocationAddress() {
		return randomLocationAddress;
	}

	public Location getRandomLocation() {
		return randomLocation;
	}

	public enum CaseCategory
	{
		Featured,
		Owned,
		Invited,
		Universal
	}
}
