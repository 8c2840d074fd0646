package com.calladex.core.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calladex.core.R;
import com.calladex.core.state.GameState;

import java.util.ArrayList;
import java.util.Random;

/**
 * Meter image showing a value from 0 to 6. All instances share one static value and are refreshed
 * together.
 */
public class EMFMeter extends ImageView {
	// UI handler for graphical operations
	private Handler uiHandler;
	
	/// collection of all instances of this class
	private static ArrayList<EMFMeter> instances = new ArrayList<EMFMeter>();
	
	/** Random generator for toying with EMF. */
	private static Random randomGenerator = new Random(System.currentTimeMillis());
	
	/** Current minimum value for displaying the EMF meter. */
	private static int minValue = 0;
	
	/** Current maximum value for displaying the EMF meter. */
	private static int maxValue = 0;
	
	/** Current value for the EMF meter. */
	private static int currentValue = 0;
	
	/**
	 * Constructor.
	 * @param context Activity to add to.
	 */
	public EMFMeter( Context context ) {
		super( context );
		this.init();
	}
	
	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 */
	public EMFMeter( Context context, AttributeSet attrs ) {
		super( context, attrs );
		this.init();
	}

	/**
	 * Java wrapper for super.
	 * @param context Activity to add to.
	 * @param attrs AttributeSet of values.
	 * @param defStyle Style to use for this view.
	 */
	public EMFMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
	/**
	 * Initialization function, keeps track of the instance.
	 */
	private void init() {
		// Registration lets updateRange() refresh every meter ever constructed.
		EMFMeter.instances.add( this );
		// The Handler is bound to the constructing thread's looper, so posted image updates run on
		// that thread.
		this.uiHandler = new Handler();
		this.setImageResource( R.drawable.ui_emf0 );
	}
	
	/**
	 * Initializes the EMFMeter in the supplied context.
	 * @param context Activity to add to.
	 * @param masterlayout Layout the meter is added to.
	 */
	public static void createAndAdd( final Activity context, RelativeLayout masterlayout ) {
		// The radar is allowed 71.25% of the screen width. For example, 720 px gives 513.
		float width = context.getWindowManager( ).getDefaultDisplay().getWidth( ) * 0.7125f;
		float dimensionMainFrame = context.getResources().getDrawable( R.drawable.radar_background ).getIntrinsicWidth( );
		int dimensionSubElement = context.getResources().getDrawable( R.drawable.ui_emf0 ).getIntrinsicWidth( );
		int heightSubElement = context.getResources().getDrawable( R.drawable.ui_emf0 ).getIntrinsicHeight( );
		int newWidth;
		// scale the meter down when the radar does not fit the screen
		if ( dimensionMainFrame > width ) {
			float subWidth = dimensionSubElement;
			// The meter shrinks by the radar's ratio, minus 20 px. For example, 513 * (200 / 600)
			// = 171, so 151. Its height then scales by 151 / 200.
			newWidth = ( int )( width * ( subWidth / dimensionMainFrame ) ) - 20;
			heightSubElement = ( int )( newWidth / subWidth * heightSubElement );
		} else {
			// 0 marks "not scaled" and selects WRAP_CONTENT below.
			newWidth = 0;
		}
		
		EMFMeter meter = new EMFMeter( context );
		// Places the meter's vertical centre one sixth of the screen height below the top.
		int paddingTop = context.getWindowManager( ).getDefaultDisplay( ).getHeight( ) / 6 - heightSubElement / 2;
		meter.setPadding( 0, paddingTop, 0, 0 );
		RelativeLayout.LayoutParams params;
		if ( newWidth == 0 ) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		} else {
			// An explicit height must include the top padding, or the image would be clipped.
			params = new RelativeLayout.LayoutParams( newWidth, paddingTop + heightSubElement );
		}
		params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		masterlayout.addView( meter, params );
	}
	
	/**
	 * Converts the internally saved current range of the GameState to a single value.
	 */
	public static void updateRange() {
		// Use range to retrieve min and max values.
		switch( GameState.getGameState( ).getCurrentRange( ) ) {
		// NONE and VOID give 0. Ranges not listed keep the previous min and max.
		case NONE:
		case VOID:
			minValue = 0;
			maxValue = 0;
			break;
		case PROXIMITY:
			minValue = 1;
			maxValue = 2;
			break;
		case VISUAL:
			minValue = 5;
			maxValue = 6;
			break;
		default:
			break;
		}
		// add random ghost influence only if values are not the same.
		int meterValue = minValue;
		// The bound is max - min + 1, so min 5 and max 6 give 5 or 6 with equal odds.
		if ( minValue != maxValue ) meterValue += randomGenerator.nextInt( maxValue - minValue + 1 );
		
		// if values differ from old ones
		if ( meterValue != currentValue ) {
			// set current ui value
			currentValue = meterValue;
			
			// update all ui instances
			for ( final EMFMeter instance : instances ) {
				// UI refresh
				instance.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						int resource;
						// currentValue is read when the runnable runs, not when it is posted, so
						// all queued updates show the latest value.
						switch ( currentValue ) {
							case 0: resource = R.drawable.ui_emf0; break;
							case 1: resource = R.drawable.ui_emf1; break;
							case 2: resource = R.drawable.ui_emf2; break;
							case 3: resource = R.drawable.ui_emf3; break;
							case 4: resource = R.drawable.ui_emf4; break;
							case 5: resource = R.drawable.ui_emf5; break;
							case 6: resource = R.drawable.ui_emf6; break;
							default: resource = 0; break;
						}
						instance.setImageResource( resource );
						instance.invalidate();
					}
				});
			}
		}
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
	}
}
