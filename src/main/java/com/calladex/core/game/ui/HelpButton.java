package com.calladex.core.game.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.HelpTipsController;

/**
 * This class contains code for initializing the help button. Pushing it shows the help tip for the active mode.
 *
 */
public class HelpButton extends ImageView {
	/**
	 * Constructor, will add to Activity.
	 * @param context Activity to add to.
	 */
	public HelpButton(Activity context){
		super(context);
	}
	
	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 */
	public HelpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 * @param defStyle Style to use for this view.
	 */
	public HelpButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Initializes the HelpButton in the supplied context.
	 * @param context Activity to add to.
	 * @param masterlayout Layout the button is added to.
	 * @return The instance of this class.
	 */
	public static HelpButton createAndAdd(final Activity context, RelativeLayout masterlayout) {
		HelpButton instance = new HelpButton(context);
		instance.setImageResource( R.drawable.ui_help_button );
		// Same rule as BrandIcon: the vertical centre sits one sixth of the screen height above
		// the bottom edge.
		instance.setPadding(0, 0, 0, context.getWindowManager( ).getDefaultDisplay( ).getHeight( ) / 6 - 
				context.getResources( ).getDrawable( R.drawable.ui_help_button ).getIntrinsicHeight( ) / 2 );
		// The tip follows the mode active at tap time, not at creation.
		instance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch ( GameActivity.getActiveMode( ) ) {
				case Casebook:
					GameActivity.getHelpTipsController( ).showTip( HelpTipsController.HelpTip.HELP_CASEBOOK, true );
					break;
				case Ghostview:
					GameActivity.getHelpTipsController( ).showTip( HelpTipsController.HelpTip.HELP_GHOSTVIEW, true );
					break;
				case Radar:
					GameActivity.getHelpTipsController( ).showTip( HelpTipsController.HelpTip.HELP_RADAR, true );
					break;
				case Map:
					GameActivity.getHelpTipsController( ).showTip( HelpTipsController.HelpTip.HELP_MAP, true );
					break;
				// In any other mode, a tap does nothing.
				default:
					break;
				}
			}
		});
		masterlayout.addView(
			instance,
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT ) {{
				// Anchored bottom left, opposite the BrandIcon at bottom right.
				this.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				this.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			}}
		);
		return instance;
	}
}
