/*
 * Process-wide holder of the case being played and the current Range. loadCase swaps cases under
 * the instance lock, and getCompleted and inRange return false while no case is loaded.
 */
package com.calladex.core.state;

import android.location.Location;

import com.calladex.core.game.logic.Case;

import java.util.UUID;

public final class GameState
{
	private static GameState instance = null;

	public enum Range
	{
		VOID,
		NONE,
		PROXIMITY,
		VISUAL
	}
	
	private Case currentCase = null;
	/**
	 * Set back to VOID by each loadCase call that changes or clears the case.
	 */
	private Range range = Range.VOID;

	private GameState()
	{
	}
	
	synchronized public static GameState getGameState()
	{
		if(instance == null)
			instance = new GameState();
		
		return instance;
	}
	
	public void setCurrentRange(Range r)
	{
		range = r;
	}
	
	public Range getCurrentRange()
	{
		return range;
	}

	public boolean inRange(Location location)
	{
		return (currentCase == null) ? false : currentCase.contains(location);
	}
	
	public Case getCurrentCase()
	{
		return currentCase;
	}

	public boolean getCompleted()
	{
		return (currentCase != null) && (currentCase.getState() == Case.STATE_COMPLETED);
	}
	
	synchronized public void loadCase(UUID uuid)
	{
		if(currentCase != null) {
			// if the case is already loaded, return immediately
			if(currentCase.getUUID().equals(uuid))
				return;
			
			// The old case is closed before the new one is built, so if the new Case's init
			// throws, no case is loaded.
			currentCase.closeCase();
			currentCase = null;
		}
		
		// a null UUID only closes the current case
		if(uuid != null) {
			Case newCase = new Case(uuid);
			newCase.init();
			
			// remember as the last case
			AccountPreferences.getAccountPreferences()
			.setLastCase(uuid)
			.save();

			currentCase = newCase;
		}

		// The early return for the same UUID skips this reset, so reloading the current case keeps
		// its range.
		range = Range.VOID;
	}
}
