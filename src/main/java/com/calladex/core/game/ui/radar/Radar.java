package com.calladex.core.game.ui.radar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.arbox.AngleAverageFilter;
import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.EMFMeter;
import com.calladex.core.game.ui.HelpButton;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;
import com.calladex.core.state.GameState;

import java.util.ArrayList;

/**
 * Radar screen of the game: draws the current case's active ghosts around the player and turns the
 * radar with the phone's compass heading, built from accelerometer and magnetic field readings.
 */
public class Radar extends Activity implements Mode, SensorEventListener
{
	protected static final String TAG = "Radar";
	
	protected RadarControl radarControl;
	/**
	 * Not attached to any view here; onResume hands it to the shared action button, which belongs
	 * to GameActivity.
	 */
	private OnClickListener zoomInClickListener ;
	
	// holds the ghosts that we're currently drawing on the radar. The ghosts
	// are in the 'active ghosts' list retrieved from current case and add to
	// this list on update location
	private ArrayList<Ghost> visibleGhosts = new ArrayList<Ghost>();
	
	// filter out the jitter in the azimuth sensor readings
	private AngleAverageFilter azimuthFilter = new AngleAverageFilter(30);
	
	private RelativeLayout mainframe = null;
	
	private float[] magnet = new float[3];
	private float[] accel = new float[3];
	private float[] rotationMatrix = new float[9];
	private float[] accMagOrientation = new float[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		System.gc();
		
		setContentView(R.layout.radar);
		
		mainframe = (RelativeLayout)findViewById(R.id.radar_mainframe);
		
		// this method already exists in the game activity but since the control where the
		// radar is drawing is a child view of the radar activity, we need to setVolumeControlStream
		// here also, otherwise, using the hardware keys for volume won't adjust the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		EMFMeter.createAndAdd(this, mainframe);
		HelpButton.createAndAdd(this, mainframe);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// padding
		int padding = getResources().getDimensionPixelOffset(R.dimen.radar_padding);
		
		// radar control
		radarControl = new RadarControl(this, visibleGhosts);
		radarControl.setPadding(padding, padding, padding, padding);
		// Added after the layout is inflated, so it sits above the zoom-out image until that image
		// is brought to front below.
		mainframe.addView(radarControl, params);
		
		// sound controller
		final UISoundController uiSound = GameActivity.getUiSoundController();
		
		// zoom out
		final ImageView zoomOut = (ImageView)findViewById(R.id.radar_zoom_out);
		zoomOut.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				uiSound.playOnce(uiSound.GENERIC_ZOOM_OUT);
				radarControl.updateGhosts(-1);
			}});
		mainframe.bringChildToFront(zoomOut);
		
		// zoom in listener
		zoomInClickListener = new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				uiSound.playOnce(uiSound.GENERIC_ZOOM_IN);
				radarControl.updateGhosts(1);
			}
		};
	}	

	@Override
	protected void onResume()
	{
		// A fresh 15-sample filter on every resume, so headings from before the pause are not
		// averaged into the new ones.
		azimuthFilter = new AngleAverageFilter(15);
		
		// get sensor manager
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// to get the current azimuth orientation (to know in which direction the phone is facing) we'll need both
		// the accelerometer and the magnetic feld sensor registered to their respective listeners
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		
		// config action button
		ModeButton actionButton = GameActivity.getActionButton();
		actionButton.setState(ModeButton.State.PASSIVE);
		// The action button is shared between modes, so its icon and listener are set again on
		// every resume.
		actionButton.setFunction(R.drawable.radar_zoom_in, zoomInClickListener);
		
		// Gives the zoom-out image the action button's size and padding, pinned bottom right.
		LayoutParams params = new LayoutParams(actionButton.getWidth(), actionButton.getHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		ImageView zoomOut = (ImageView)findViewById(R.id.radar_zoom_out);
		zoomOut.setLayoutParams(params);
		zoomOut.setPadding(actionButton.getPaddingLeft(),
						   actionButton.getPaddingTop(),
						   actionButton.getPaddingRight(),
						   actionButton.getPaddingBottom());
		
		radarControl.pingNextTime();
		radarControl.resume();
		
		mainframe.setVisibility(View.VISIBLE);
		
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		radarControl.pause();
		mainframe.setVisibility(View.GONE);
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		radarControl.releaseControl();
		((RelativeLayout)findViewById(R.id.radar_mainframe)).removeView(radarControl);
		radarControl = null;
		
		super.onDestroy();
	} // onDestroy()

	@Override
	public void updateLocation(LocationEvent locationEvent) 
	{
		// RadarControl draws from this same list, so it stays locked while the list is cleared and
		// refilled.
		radarControl.lockDrawGhosts();
		
		visibleGhosts.clear();
		
		try
		{
			// With no game state or current case the NPE is swallowed and the radar shows no
			// ghosts.
			visibleGhosts.addAll(GameState.getGameState().getCurrentCase().getActiveGhosts());
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
		}
		
		radarControl.unlockDrawGhosts();
		radarControl.updateLocation(locationEvent);
	}
	
	public void refresh()
	{
		radarControl.lockDrawGhosts();
		visibleGhosts.clear();
		// No null guard here: this needs a current case.
		visibleGhosts.addAll(GameState.getGameState().getCurrentCase().getActiveGhosts());
		radarControl.unlockDrawGhosts();
		radarControl.refresh();
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, accel, 0, 3);
				// Returns false when no matrix can be built; accMagOrientation then keeps the last
				// good values and the azimuth below repeats them.
				if (SensorManager.getRotationMatrix(rotationMatrix, null, accel, magnet))
		            SensorManager.getOrientation(rotationMatrix, accMagOrientation);
				// Azimuth is in radians from -π to π; e.g. -π/2 becomes -90 degrees before
				// filtering.
				radarControl.setAzimuth((float)azimuthFilter.getFilteredValue(accMagOrientation[0] * 180f / Math.PI));
			break;
			
	        case Sensor.TYPE_MAGNETIC_FIELD:
	        	// Only cached; the heading is recomputed on the next accelerometer event.
	        	System.arraycopy(event.values, 0, magnet, 0, 3);
	        break;
		}
		
	} // onSensorChanged()

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { } // onAccuracyChanged()

	@Override
	public void onBackPressed() 
	{
		GameActivity.backPressed();
	} // onBackPressed()

	@Override
	public RelativeLayout getMainframe() 
	{
		return mainframe;
	}

} // class Radar
