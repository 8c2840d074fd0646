package com.calladex.core.game.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.state.GameState;

/**
 * UI element for selecting the directional arrow images for the ghostview.
 * 
 */
public class DirectionIndicator extends ImageView {
	public DirectionIndicator(Context context) {
		super(context);
	}
	
	public DirectionIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Selects the image based on the direction to the last active ghost in the current encounter, or if
	 * none is active for the closest ghost.
	 * @param bearing Current bearing of the device.
	 * @param tilt Current tilt of the device.
	 * @param hints Whether or not to show arrow hints (only in visual range).
	 */
	public void setDirection(double bearing, double tilt, boolean hints) {
		// The result lies in [-180, 180] for inputs within ±540. Negative means the ghost is to
		// the left. For example, ghost 10 and bearing 350 give -340, which becomes 20.
		double angleToGhostLocation = normalizeAngle(GameActivity.getBearingToActiveOrClosestGhost() - bearing);
		try {
			// Arrows appear only in VISUAL range with hints on. In every other case the image is
			// cleared.
			if ( GameState.getGameState().getCurrentRange() == GameState.Range.VISUAL && hints ) {
				// are we pointing exactly in the right direction?
				if( ( angleToGhostLocation < 30 && angleToGhostLocation > -30 ) && ( tilt <= 120 && tilt >= 60 ) ) {
					// target spotted
					this.setImageResource( R.drawable.ghostview_directional_arrow_on_target );
				// the ghost is more to the left
				} else if ( angleToGhostLocation < -30 ) {
					// Horizontal aim is corrected before tilt, so up and down arrows appear only
					// once the angle is within ±30.
					this.setImageResource( R.drawable.ghostview_directional_arrow_left );
				// more to the right
				} else if ( angleToGhostLocation > 30 ) {
					this.setImageResource( R.drawable.ghostview_directional_arrow_right );
				// point up
				} else if ( tilt < 90 ) {
					// At an angle of exactly ±30, or at a tilt of exactly 90 here, no branch runs
					// and the previous image stays.
					this.setImageResource( R.drawable.ghostview_directional_arrow_up );
				// point down
				} else if ( tilt > 90 ) {
					this.setImageResource( R.drawable.ghostview_directional_arrow_down );
				} // else no image
			} else {
				this.setImageDrawable( null );
			}
		} catch ( NullPointerException ex ) {
			// Any NullPointerException in the state lookup is printed, and the current image is
			// left unchanged.
			ex.printStackTrace();
		}
	}
	
	/** 
	 * Shifts the angle by one full turn if it lies outside of [-180, 180].
	 * @param angle Angle to perform range check on.
	 * @return Normalized angle.
	 */
	private double normalizeAngle(double angle) {
		// Only one shift is applied: -200 becomes 160, but -600 only becomes -240.
		if ( angle < -180 ) angle += 360;
		else if ( angle > 180 ) angle -= 360;
		return angle;
	}
}
