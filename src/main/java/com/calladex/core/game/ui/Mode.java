package com.calladex.core.game.ui;

import android.widget.RelativeLayout;

import com.calladex.core.game.logic.events.LocationEvent;

/**
 * Uniform UI Mode template. Defines required code for UI activity entities.
 *
 */
public interface Mode {
	/**
	 * Required getter for the overall RelativeLayout for this Mode.
	 * @return The RelativeLayout for this Mode.
	 */
	public RelativeLayout getMainframe();
	
	/**
	 * Required event function for passing LocationEvent objects to this Mode.
	 * @param event Event that triggered this function call.
	 */
	public void updateLocation(LocationEvent event);
}
