/*
 * Holds one sound pad's playback settings and its list of resolved sound file names, which
 * SoundPadHandler and RandomizedSoundsHandler fill in.
 */
package com.calladex.core.game.ghml.parser;

import java.util.LinkedList;

/**
 * 
 * Data stub to hold properties of sound pad element from the GHML file
 * 
 *
 */
public class SoundPadStub {

	private boolean hotCold;
	private long interval;
	private boolean crossfade;
	private long crossfadeDuration;
	private LinkedList<String> sounds;
	
	public SoundPadStub() {
		
		hotCold = false;
		crossfade = false;
		// Crossfade starts off, with a 1000 duration that is used unless setCrossfadeDuration
		// changes it. The interval starts at 0.
		crossfadeDuration = 1000;
		
		sounds = new LinkedList<String>();
	}

	public boolean getHotCold() {
		
		return hotCold;
	}
	
	public void setHotCold(boolean hotCold) {
		
		this.hotCold = hotCold;
	}

	public long getInterval() {
		
		return interval;
	}
	
	public void setInterval(long interval) {
		
		this.interval = interval;
	}
	
	public boolean getCrossfade() {
		
		return crossfade;
	}
	
	public void setCrossfade(boolean crossfade) {
		
		this.crossfade = crossfade;
	}

	public long getCrossfadeDuration() {
		
		return crossfadeDuration;
	}
	
	public void setCrossfadeDuration(long crossfadeDuration) {
		
		this.crossfadeDuration = crossfadeDuration;
	}
	
	public void addSound(String pack, String name) {
		
		// Stores the full name from getResourceName, not the bare id; for example, pack p and
		// knock give p_audio.knock.mp3.
		sounds.add(ResourceStub.getResourceName(pack, name, ResourceStub.SOUND));
	}
		
	public LinkedList<String> getSounds() {
		
		// Returns the live list, so changes made by a caller alter this stub.
		return sounds;
	}

}
