package com.calladex.core.game.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.controllers.LocationController;
import com.calladex.core.state.GameState;

import java.util.ArrayList;

/**
 * This class contains code for badging the indicated brand (using the configuration variable "UIBrand").
 * When used in debug mode, pushing the icon will trigger an ad hoc location event for testing/debugging
 * purposes.
 * 
 */
public class BrandIcon extends ImageView {
	/**
	 * Constructor, will add to Activity.
	 * @param context Activity to add to.
	 */
	public BrandIcon(Activity context){
		super(context);
	}
	
	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 */
	public BrandIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 * @param defStyle Style to use for this view.
	 */
	public BrandIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Initializes the BrandIcon in the supplied context.
	 * @param context Activity to add to.
	 * @param masterlayout Layout the icon is added to.
	 * @return The instance of this class.
	 */
	public static BrandIcon createAndAdd(final Activity context, RelativeLayout masterlayout) {
		BrandIcon instance = new BrandIcon(context);
		instance.setImageResource( 
				CallaDexApplication.getApplication().getUIBrand() );
		// Bottom padding places the icon's vertical centre one sixth of the screen height above
		// the bottom edge. For example, height 1200 and a 96 px drawable give 200 - 48 = 152.
		instance.setPadding(0, 0, 0, context.getWindowManager().getDefaultDisplay( ).getHeight() / 6 - 
				context.getResources( ).getDrawable( 
						CallaDexApplication.getApplication().getUIBrand() ).getIntrinsicHeight( ) / 2 );
		// The click listener is attached only in debug builds. Otherwise taps do nothing.
		if ( CallaDexApplication.DEBUG ) {
			instance.setOnClickListener(new View.OnClickListener() {
				
				// Filled lazily on the first tap and never reloaded, so it keeps the ghosts of the
				// case that was active at that moment.
				private ArrayList<Location> locs = null;
				
				@Override
				public void onClick(View v) {
					if ( this.locs == null ) {
						this.locs = GameState.getGameState().getCurrentCase().getAllGhostLocations();
					}
					// Takes the first location, spoofs it and appends it again, so repeated taps
					// cycle through all ghosts. An empty list throws IndexOutOfBoundsException
					// here.
					Location ghost = locs.remove(0);
					LocationController.getLocationController( null ).ghostLocation(ghost);
					Log.e("TAG",">> spoofing location for: " + ghost.getProvider());
					locs.add(ghost);
				}
			});
		}
		masterlayout.addView(
			instance,
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT ) {{
				// Double-brace initialisation: an anonymous LayoutParams subclass that anchors the
				// icon to the bottom right corner.
				this.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				this.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			}}
		);
		return instance;
	}
}
