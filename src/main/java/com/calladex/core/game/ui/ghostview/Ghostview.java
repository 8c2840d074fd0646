/*
 * Shows the camera mode in which the nearest in-range ghost is drawn over the live camera preview
 * and can be photographed. Location updates choose the ghost and fix its position relative to the
 * player. Orientation callbacks from the ARBox are posted to the handler as COORD_CHANGED
 * messages, where that position is projected to the screen, the overlay is moved, the camera
 * button blinks and first sightings are reported. takePicture hands a compositor to the camera
 * preview, and its result messages come back through the same handler. On success the photo is
 * recorded as evidence with the current case and the casebook opens; on failure a tip is shown.
 * onResume attaches the views and starts the sensors, and onPause detaches them and stops the
 * sensors.
 */
package com.calladex.core.game.ui.ghostview;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.arbox.ARBox;
import com.calladex.core.game.arbox.ARBoxBasic;
import com.calladex.core.game.arbox.ARBoxGyro;
import com.calladex.core.game.arbox.Coord2D;
import com.calladex.core.game.arbox.Coord3D;
import com.calladex.core.game.controllers.HelpTipsController;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.logic.events.GhostPhotoTakenEvent;
import com.calladex.core.game.logic.events.GhostSeenEvent;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.BrandIcon;
import com.calladex.core.game.ui.DirectionIndicator;
import com.calladex.core.game.ui.EMFMeter;
import com.calladex.core.game.ui.HelpButton;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;
import com.calladex.core.state.GameState;

/**
 * getMainframe and updateLocation are the Mode callbacks, and onCoordChanged is the ARBox
 * callback.
 */
public class Ghostview extends AppCompatActivity implements Mode, ARBox.CoordListener {
	/**
	 * Handler message codes: COORD_CHANGED reruns placement, and COMPLETE_PHOTO finishes a photo
	 * and opens the casebook at the encounter id carried in arg1.
	 */
	private static final int COORD_CHANGED = 42;
	private static final int COMPLETE_PHOTO = 43;
	private GhostFXGLSurfaceView glView = null;
	private Camera2Preview camPreview = null;
	private ARBox arBox;
	private DirectionIndicator directionIndicator;
	/**
	 * Ghost chosen by updateLocation for display; null when no ghost with an overlay is in range.
	 */
	protected Ghost visibleGhost;
	/**
	 * Copy of visibleGhost taken when the shutter fires, so the saved-photo handling refers to the
	 * photographed ghost even if visibleGhost changes meanwhile.
	 */
	protected Ghost photoGhost;
	/**
	 * Set by updateLocation when it places a ghost and cleared by takePicture; coordChanged
	 * positions the overlay only while it is true.
	 */
	private boolean showGhost = false;
	private Coord2D screenCoord = new Coord2D(0, 0);
	/**
	 * Screen position from the previous orientation update; null means the ghost was not on
	 * screen, so the next on-screen update counts as a first sighting.
	 */
	private Coord2D lastScreenCoord = null;
	/**
	 * Ghost position relative to the player, as passed to arBox.worldToScreen; null until
	 * updateLocation places a ghost.
	 */
	private Coord3D ghostCoord;
	/**
	 * Filled by arBox.getOrientationRaw; index 1 is read as pitch and index 2 as roll.
	 */
	private float[] rawOrientation = new float[3];
	private double ghostBearing;
	private double ghostAngle;
	private RelativeLayout mainframe = null;
	private ProgressBar photoProgress;
	private ModeButton cameraButton;
	private View.OnClickListener cameraClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ghostview);
		mainframe = (RelativeLayout) findViewById(R.id.ghostview_mainframe);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add EMF meter progress bar to this mode
		EMFMeter.createAndAdd(this, mainframe);
		// add help button to this mode
		HelpButton.createAndAdd(this, mainframe);
		// add app brand icon to this mode
		BrandIcon.createAndAdd(this, mainframe);

		// Uses the gyroscope-based ARBox when the device lists any gyroscope, and falls back to
		// ARBoxBasic otherwise.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		int sensorCount = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size();
		if (sensorCount > 0) {
			arBox = new ARBoxGyro((SensorManager) getSystemService(SENSOR_SERVICE), this);
		} else {
			arBox = new ARBoxBasic((SensorManager) getSystemService(SENSOR_SERVICE), this, 15);
		}
		// Used by the action button once onResume wires it; the direction indicator reaches it
		// through cameraButton.performClick.
		cameraClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		};

		// The progress bar starts hidden, and its visibility also serves as the photo-in-progress
		// flag that takePicture checks.
		photoProgress = (ProgressBar) findViewById(R.id.progress_bar);
		photoProgress.bringToFront();
		photoProgress.setVisibility(View.INVISIBLE);
		// add direction indicator under photo progress indicator
		RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		indicatorLayoutParams.setMargins(10, 35, 0, 10);
		indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		directionIndicator = new DirectionIndicator(this);
		mainframe.addView(directionIndicator, indicatorLayoutParams);
		directionIndicator.bringToFront();
		directionIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraButton.performClick();
			}
		});
		// Both views are created once here but attached only in setupView, so every resume adds
		// them and every pause removes them again.
		glView = new GhostFXGLSurfaceView(this);
		camPreview = new Camera2Preview(this, handler);
	}

	/**
	 * Every UI change from compositor results, the evidence thread and orientation callbacks goes
	 * through this handler. Unknown codes return false and fall through to the handler's own
	 * handling.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case COORD_CHANGED:
					coordChanged();
					break;
				// Final step of a successful photo: reset the progress state, then open the
				// casebook at the encounter in arg1.
				case COMPLETE_PHOTO:
					Ghostview.this.photoTaken();
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.openCasebook(msg.arg1);
					break;
				case Camera2ImageCompositor.PHOTO_TAKEN:
				case 101:
					// handled without any action
					break;
				case Camera2ImageCompositor.COMPOSITE_SAVED:
					// image saved successfully
					final String imgpath = (String) msg.obj;
					// With an active case the photo is first sent as evidence; without one the
					// photo completes at once.
					if (GameState.getGameState().getCurrentCase() != null) {

						// wait for the evidence in a separate thread so the UI is not blocked
						Thread t = new Thread() {
							public void run() {
								// Runs off the handler's thread, so it reaches the UI only through
								// the COMPLETE_PHOTO message at the end.
								int encounter = photoGhost.getEncounterId();
								GameState.getGameState().getCurrentCase().sendEvent(new GhostPhotoTakenEvent(encounter, imgpath, GameActivity.getCurrentLocation()));
								// poll until the evidence has been recorded
								while(!GameState.getGameState().getCurrentCase().hasEvidence(encounter)) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
										return;
									}
								}
								Ghostview.this.handler.sendMessage(Ghostview.this.handler.obtainMessage(Ghostview.COMPLETE_PHOTO, photoGhost.getEncounterId(), -1));
								super.run();
							}
						};
						t.start();
					} else {
						Ghostview.this.handler.sendMessage(Ghostview.this.handler.obtainMessage(Ghostview.COMPLETE_PHOTO, photoGhost.getEncounterId(), -1));
					}
					break;
				// Each compositor failure shows its own tip and calls photoTaken, which hides the
				// progress bar so takePicture accepts a new shot.
				case Camera2ImageCompositor.PHOTO_FAILED:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.PHOTO_FAILED_TIP);
					Ghostview.this.photoTaken();
					break;
				case Camera2ImageCompositor.PHOTO_OUTOFMEMORY:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.PHOTO_OOM_TIP);
					Ghostview.this.photoTaken();
					break;
				case Camera2ImageCompositor.PHOTO_NOMEDIA:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.PHOTO_NOMEDIA_TIP);
					Ghostview.this.photoTaken();
					break;
				case Camera2ImageCompositor.COMPOSITE_FAILED:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.COMPOSITE_FAILED_TIP);
					Ghostview.this.photoTaken();
					break;
				case Camera2ImageCompositor.COMPOSITE_OUTOFMEMORY:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.COMPOSITE_OOM_TIP);
					Ghostview.this.photoTaken();
					break;
				case Camera2ImageCompositor.COMPOSITE_NOMEDIA:
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.COMPOSITE_NOMEDIA_TIP);
					Ghostview.this.photoTaken();
					break;
				// Only a tip is shown here; the photo progress state is left unchanged.
				case Camera2Preview.CAMERA_UNAVAILABLE:
					// camera unavailable
					GameActivity.getHelpTipsController().hideAllTips();
					GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.CAMERA_UNAVAILABLE_TIP);
					break;
				default:
					return false;
			}
			return true;
		}
	});

	/**
	 * Re-adds the views that tearDownView removed, then restores the overlay image for a ghost
	 * chosen before the pause.
	 */
	private void setupView() {
		FrameLayout cameraView = (FrameLayout) findViewById(R.id.cameraview);
		cameraView.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		cameraView.addView(camPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// set ghost image and bring progress indicators to front
		photoProgress.bringToFront();
		directionIndicator.bringToFront();
		glView.setVisibility(View.VISIBLE);
		glView.onResume();
		if (visibleGhost != null) {
			glView.setGhostImage(visibleGhost.getVideoOverlay(), visibleGhost.getVideoOverlayEffect());
		}
	}

	/**
	 * Removing all children lets the next setupView add the same view objects again, since an
	 * Android view can have only one parent.
	 */
	private void tearDownView() {
		glView.onPause();
		// hide views
		glView.setVisibility(View.GONE);
		// reset camera views
		FrameLayout frame = (FrameLayout) findViewById(R.id.cameraview);
		frame.removeAllViews();
	}

	/**
	 * Views are attached before the ARBox is sized from the GL view, but the size may still be 0
	 * before layout; coordChanged takes it again in that case.
	 */
	@Override
	protected void onResume() {
		setupView();
		// (re)connect the action button
		cameraButton = GameActivity.getActionButton();
		cameraButton.setState(ModeButton.State.PASSIVE);
		cameraButton.setFunction(R.drawable.ghostview_camera_button, cameraClickListener);
		// blink if the ghost was on screen
		if (lastScreenCoord != null) {
			cameraButton.setBlinking(true);
		}
		// resize based on the GlView
		arBox.setWidth(glView.getWidth());
		arBox.setHeight(glView.getHeight());
		// start listening to orientation
		arBox.resume();
		// show this view and any associated views
		mainframe.setVisibility(View.VISIBLE);
		super.onResume();
		if (directionIndicator != null) {
			directionIndicator.bringToFront();
			directionIndicator.postInvalidate();
		}
		camPreview.onResume();
	}

	/**
	 * Only logs the request code, the permissions and the grant results; nothing acts on them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		Log.e("TAG", "onRequestPermissionsResult: " + requestCode);
		for (String s : permissions) {
			Log.e("TAG", s);
		}
		for (int i : grantResults) {
			Log.e("TAG", "" + i);
		}
	}

	/**
	 * Reverses onResume: the views are detached and the sensors stopped before the preview is
	 * paused.
	 */
	@Override
	protected void onPause() {
		tearDownView();
		// stop listening to orientation
		arBox.pause();
		// reset screen coords so we don't blink the button/etc without a ghost
		lastScreenCoord = null;
		// hide all views
		mainframe.setVisibility(View.GONE);
		camPreview.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning takePicture's result leaves a refused shot's camera-key event unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
			return takePicture();
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns true only when a shot is started. It is synchronized with photoTaken, so the
	 * progress-bar check and set cannot interleave with its reset.
	 */
	public boolean takePicture() {
		synchronized (this) {
			float[] ghostPosition = glView.getGhostPosition();
			// only accept the picture if it will contain an overlay that is rendered (mostly) in the visible capture area
			if (photoProgress.getVisibility() != View.VISIBLE && camPreview.hasCamera() && visibleGhost != null && ghostPosition[0] >= 0 && ghostPosition[1] >= 0 && ghostPosition[0] < glView.getWidth() && ghostPosition[1] <= glView.getHeight()) {
				// take the photo
				photoGhost = visibleGhost;
				// show progress indicator
				photoProgress.setVisibility(View.VISIBLE);
				// A null cameraButton, for example after nullActionButton, is tolerated here by
				// catching the exception.
				try {
					cameraButton.action(true);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				Camera2ImageCompositor compositor = new Camera2ImageCompositor(handler, CallaDexApplication.getApplication().getCameraMono());
				// calculate offsets from scene coordinates
				Size realPhotoSize = camPreview.getPhotoSize();
				// Scales the overlay position from GL-view pixels to photo pixels; x 540 in a
				// 1080-wide view with a 4000-wide photo gives targetX 2000.
				int targetX = (int) (realPhotoSize.getWidth() * (ghostPosition[0] / glView.getWidth()));
				int targetY = (int) (realPhotoSize.getHeight() * (ghostPosition[1] / glView.getHeight()));
				compositor.setGhost(photoGhost, targetX, targetY);
				camPreview.takePhoto(compositor);
				// change help message
				GameActivity.getHelpTipsController().hideAllTips();
				GameActivity.getHelpTipsController().showTip(HelpTipsController.HelpTip.PHOTO_TAKEN_TIP);
				// The overlay is not positioned again until updateLocation sets showGhost, which
				// it does only for a different ghost or after ghostCoord is cleared.
				showGhost = false;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Resets the photo-in-progress state set by takePicture; it runs after COMPLETE_PHOTO and
	 * after each compositor failure message.
	 */
	public void photoTaken() {
		synchronized (this) {
			System.gc();
			// hide progress bar icon
			photoProgress.setVisibility(View.INVISIBLE);
			try {
				cameraButton.action(false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updateLocation(LocationEvent event) {
		Location location = event.getLocation();
		if (location == null || GameState.getGameState().getCurrentCase() == null || glView == null) {
			return;
		}
		// realActiveDistance is read only once realActiveGhost is set.
		Ghost realActiveGhost = null;
		Ghost shownGhost = visibleGhost;
		double realActiveDistance = 0;
		// Scans every active ghost. A tie in distance keeps the earlier ghost, because only a
		// strictly smaller distance replaces the pick.
		for (Ghost g : GameState.getGameState().getCurrentCase().getActiveGhosts()) {
			// only process ghosts in range w/ video overlays
			if (g.hasVideoOverlay()) {
				double distance = location.distanceTo(g.getLocation());
				if (distance < g.getVisibleRange()) {
					// always prefer the closest ghost
					if (realActiveGhost == null || distance < realActiveDistance) {
						realActiveGhost = g;
						realActiveDistance = distance;
					}
				}
			}
		}
		// override current
		if (realActiveGhost != null && (realActiveGhost != shownGhost || ghostCoord == null) && realActiveGhost.hasVideoOverlay()) {
			// make the next orientation event show the ghost
			showGhost = true;
			// clear old ghost
			if (shownGhost != null) {
				glView.clearGhost();
			}
			// keep a minimum distance to the ghost
			double distance = Math.max(realActiveGhost.getVisibleRange() / 10.0, location.distanceTo(realActiveGhost.getLocation()));
			// This block runs only when the ghost changes or ghostCoord is null, so a ghost that
			// stays chosen keeps the position computed on its first update.
			double trueBearing = Math.toRadians(realActiveGhost.getBearing());
			// take into account that ghosts can be above or below the player
			double floor = Math.toRadians(realActiveGhost.getAngle());
			// Converts bearing and distance to x and y scaled by 1000; bearing 90° at distance 20
			// gives x 0 and y 20000. z depends only on the angle.
			double x = (Math.cos(trueBearing) * distance) * 1000;
			double y = (Math.sin(trueBearing) * distance) * 1000;
			double z = Math.sin(floor) * 1000;
			ghostCoord = new Coord3D((int) x, (int) y, (int) z);
			// bearing is kept in radians, angle in degrees
			ghostBearing = trueBearing;
			ghostAngle = realActiveGhost.getAngle();
			// resize based on the GlView
			arBox.setWidth(glView.getWidth());
			arBox.setHeight(glView.getHeight());
			// set the ghost image
			glView.setGhostImage(realActiveGhost.getVideoOverlay(), realActiveGhost.getVideoOverlayEffect());
			shownGhost = realActiveGhost;
		} else if (realActiveGhost == null || !realActiveGhost.hasVideoOverlay()) {
			// no ghost in range
			glView.clearGhost();
			shownGhost = null;
		}
		// When the same ghost stays chosen and already has a position, neither branch runs and
		// visibleGhost is unchanged.
		visibleGhost = shownGhost;
	}

	/**
	 * Posts to the handler instead of updating directly, so the view work runs on the handler's
	 * thread; nothing is posted while the action button is null.
	 */
	@Override
	public void onCoordChanged() {
		if (cameraButton != null) {
			handler.sendEmptyMessage(COORD_CHANGED);
		}
	}

	private void coordChanged() {
		// update placement
		if (arBox.getWidth() <= 0 || arBox.getHeight() <= 0) {
			arBox.setWidth(glView.getWidth());
			arBox.setHeight(glView.getHeight());
		}
		arBox.getOrientationRaw(rawOrientation);
		float pitch = rawOrientation[1];
		float roll = rawOrientation[2];
		// Wraps a roll above 180 down by 360, so 350 becomes -10.
		if (roll > 180) {
			roll -= 360;
		}
		if (ghostCoord != null && visibleGhost != null) {
			// calculate screen position
			screenCoord = arBox.worldToScreen(ghostCoord);
			// only show the ghost if it has a screen position and showing is enabled
			if (screenCoord != null && showGhost) {
				// position the ghost
				glView.setGhostPosition(screenCoord.getX(), screenCoord.getY());
				// the ghost has just come into view
				if (lastScreenCoord == null) {
					try {
						cameraButton.setBlinking(true);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					// this is the first time we can see them so register it with the mission
					try {
						GameState.getGameState().getCurrentCase().sendEvent(new GhostSeenEvent(visibleGhost.getId()));
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			} else {
				// If worldToScreen returned null, lastScreenCoord becomes null, so coming back on
				// screen counts as a new sighting and sends another GhostSeenEvent.
				try {
					cameraButton.setBlinking(false);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				glView.hideGhost();
			}
		} else {
			try {
				cameraButton.setBlinking(false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			glView.hideGhost();
			// no ghost, so no screen position: the next ghost's first sight is reported as new
			screenCoord = null;
		}
		lastScreenCoord = screenCoord;
		// set the heading based on bearing and azimuth
		double bearing = arBox.getAzimuth() - Math.toDegrees(ghostBearing) + GameActivity.getBearingToActiveOrClosestGhost();
		// The tilt passed is the roll plus the ghost's vertical angle in degrees.
		directionIndicator.setDirection(bearing, roll + ghostAngle, showGhost);
		directionIndicator.postInvalidate();
	}

	@Override
	public void onBackPressed() {
		GameActivity.backPressed();
	}

	@Override
	public RelativeLayout getMainframe() {
		return mainframe;
	}

	/**
	 * Afterwards onCoordChanged posts nothing, and the NullPointerException catches cover
	 * takePicture and photoTaken until onResume fetches the button again.
	 */
	public void nullActionButton() {
		cameraButton = null;
	}

	/**
	 * Clears the shown ghost and its position, so the next updateLocation places the nearest ghost
	 * again and sets showGhost.
	 */
	public void clearActiveGhost() {
		glView.enableEffect(null, null);
		visibleGhost = null;
		ghostCoord = null;
		lastScreenCoord = null;
	}
}
