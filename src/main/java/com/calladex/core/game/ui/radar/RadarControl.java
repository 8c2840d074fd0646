package com.calladex.core.game.ui.radar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.ResourceHelper;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.GameState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class RadarControl extends ImageView {
	private static final int MIN_ZOOM = 20;
	private static final int MAX_ZOOM = 22;
	
	// The equatorial circumference of the earth in meters.
	private static final double equatorLength = 4.0075E07;
	
	// --------------------------------------------------------------------------

	private Paint gPaint;
	private Paint gRedPaint;
	private Paint gBluePaint;
	private Bitmap[] plasms;
	private ArrayList<Ghost> visibleGhosts;
	
	// Additional drawing resources
	private Paint backgroundPaint;
	private Resources resources;
	
	// Timer for redraws
	private Timer timer;
	
	// Drawing gradient
	private Paint sweepPaint;

	// Drawing resources
	private RectF ringBounds;
	private Path clipPath;
	private Matrix sweepMatrix;
	private Matrix rotateMatrix;
	
	// Scale bitmap for the current zoom level
	private Bitmap zoomBitmap;
	
	// Ghosts drawing cache
	protected ArrayList<CachedGhost> cachedGhosts;
	protected ReentrantLock visibleGhostsLock;

	// Player Location
	private Location playerLocation;
	private float azimuth;
	
	// Ghost cache redraw required
	private boolean redrawGhosts;

	// Ping when scanner valid
	private boolean pingNextTime;
	private int noPingCount;

	// Control properties
	private int diameter;         	// Diameter of the visible part 
	private int[] centrePadding;	// Centre padding of the Radar 360 circle
	private int[] centre;	        // Pixel centre of the view
	private long startTime;       	// Start time in msec.
	private float sweepAngle;     	// Starting angle of sweep in degrees.
	private float lastAngle;      	// The last angle to cover.
	private float angleSpeed;     	// Degrees/sec for sweep gradient rotation.
	
	// Zoom level
	private int zoom = MAX_ZOOM;
	private int lastZoom = -1;
	
	// --------------------------------------------------------------------------
	
	private class CachedGhost {
		Bitmap bitmap;
		Paint paint;
	    boolean arrow = false;
	    int resource; 
	    float bearing, distance, scaleFactor;
	    int x,y,halfwidth,halfheight;
	}

	// --------------------------------------------------------------------------
	
	public RadarControl(Context context, ArrayList<Ghost> ghosts) {
		super(context);
		
		System.gc();
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.setScaleType(ScaleType.FIT_CENTER);
		
		this.setImageResource(R.drawable.radar_frame);
		
		// Initialize fields
		this.diameter = 0;
		// -1 marks "not started": the first drawGradient call records the time instead of
		// advancing the angle.
		this.startTime = -1;    // used to test for init
		this.sweepAngle = 0;
		this.lastAngle = 0;
		this.angleSpeed = 60; // 6 sec per rotation
		this.centre = new int[2];
		this.centrePadding = new int[2];
		this.azimuth = 0;

		this.pingNextTime = false;
		this.noPingCount = 0;

		this.redrawGhosts = true;
	    
		// Defaults
		this.sweepMatrix = new Matrix();
		this.rotateMatrix = new Matrix();
		this.clipPath = new Path();
		this.gPaint = new Paint();
		this.cachedGhosts = new ArrayList<CachedGhost>();
		this.visibleGhostsLock = new ReentrantLock();
		this.plasms = new Bitmap[3];
		
		// Store ghosts ref
		this.visibleGhosts = ghosts;
		
		// Resources
		this.resources = context.getResources();
		
		// Setup the paints for drawing items...
		Paint p = new Paint();
		p.setColor(Color.rgb(0, 80, 0));
		p.setStyle(Style.FILL_AND_STROKE);
		this.backgroundPaint = p;

		// Setup the paints for drawing gradient
		p = new Paint();
		p.setStyle(Style.FILL_AND_STROKE);
		p.setAntiAlias(true);
		this.sweepPaint = p;
		
		Paint darkRed = new Paint();
	    ColorFilter filter = this.adjustColor(0, 0, -70, 159);
	    darkRed.setColorFilter(filter);
		this.gRedPaint = darkRed;
		
		Paint darkBlue = new Paint();
	    filter = this.adjustColor(0, 0, 0, 34);
	    darkBlue.setColorFilter(filter);
		this.gBluePaint = darkBlue;
		
		// Load in the plasm bitmaps
		plasms[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.radar_plasm_s)).getBitmap();
		plasms[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.radar_plasm_m)).getBitmap();
		plasms[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.radar_plasm_l)).getBitmap();

		// Load in the radar background
		this.background = BitmapFactory.decodeResource(this.resources, R.drawable.radar_screen);
	}

	public void resume() {
		
		// Start timer for redraws
		this.timer = new Timer();
		this.redrawGhosts = true;
		// Period is 1000/12 = 83 ms in integer arithmetic. A cancelled Timer cannot be reused, so
		// resume always creates a new one.
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				postInvalidate();
			}
		}, 0, 1000/12); // 12 fps
	}
	
	public void pause() {
		
		// Requires a prior resume, since the timer is created there.
		this.timer.cancel();
	}
	
	/**
	 * Drawing or rebuilding after this fails, because the resources are cleared and the plasms
	 * recycled.
	 */
	public void releaseControl() {
		
		this.resources = null;
		this.playerLocation = null;

	    // Recycle the plasms
	    for(Bitmap b : this.plasms)
	    	b.recycle();
	}
	
	public void setAzimuth(float a) {
		
		this.azimuth = a;
	}
	
	public float getAzimuth() {
		
		return this.azimuth;
	}

	/**
	 * Lets callers hold the same lock as draw and rebuild while they change the shared ghost list.
	 */
	public void lockDrawGhosts() {
		
		this.visibleGhostsLock.lock();
	}

	public void unlockDrawGhosts() {
		
		this.visibleGhostsLock.unlock();
	}

	public void pingNextTime() {
		
		this.pingNextTime = true;
	}

	// Draw the bottom layer then ghosts and then radar mod
	private Bitmap background;
	@Override
	public void draw(Canvas c) {

		// If the diameter is not set yet, skip...
		if (this.diameter <= 0)
			return;
		
		// Have we change zoom level?
		if(this.lastZoom != this.zoom) {
			// Save zoom
			this.lastZoom = this.zoom;

			// Clean up previous settings
			if(this.zoomBitmap != null)
				this.zoomBitmap.recycle();
			
			// Only zooms 20..22 load a scale bitmap; the clamp in updateGhosts keeps zoom inside
			// that set.
			switch(this.lastZoom) {
			case 20:
				// 150m
			    this.zoomBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.radar_scale150);
				break;
			case 21:
				// 70m
			    this.zoomBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.radar_scale70);
				break;
			case 22:
				// 35m
			    this.zoomBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.radar_scale35);
				break;
			}
		}
		
		// Draw the background image to the Canvas.
		c.drawBitmap(this.background, this.centrePadding[0], this.centrePadding[1], this.backgroundPaint);

		// Mask off space outside of radar surface.
		c.save();
		// Ghosts and the sweep are limited to the oval matching the scaled background.
		c.clipPath(this.clipPath);
		// Draw ghosts
		this.drawGhosts(c);
		// Draw radar mod.
		this.drawGradient(c, this.ringBounds);
		c.restore();
		
		// Draw the frame elements last.
		// The frame image set in the constructor is drawn over the clipped content.
		super.draw(c);
		
		// Draw the scale bitmap onto the frame
		c.drawBitmap(this.zoomBitmap, this.centre[0] - this.zoomBitmap.getWidth()/2, this.centre[1]*2 - this.zoomBitmap.getHeight(), this.backgroundPaint);
	}
	
	public void drawGhosts(Canvas c) {
		
		// Draw each of the ghosts
	    this.visibleGhostsLock.lock();

	    // The cache is rebuilt on a background thread that recycles bitmaps, so it is only read
	    // while holding the lock.
	    for( CachedGhost g : this.cachedGhosts ) {
	    	
	        // Bearing is made relative to the device heading, and the same -90 degree offset
	        // drives both the bitmap rotation and the placement.
	        float angle = g.bearing - this.azimuth - 90.0f;
	        // Starting d pixels above the centre, adding (d sin a, d - d cos a) moves the point
	        // round a circle of radius d (y grows downward). With a = 0 it stays at the top; with
	        // a = 90 it lands d pixels right of the centre.
	        double radians = Math.toRadians(angle);
	        this.rotateMatrix.setRotate(angle, g.halfwidth, g.halfheight);
	        
	    	// Scale
	    	this.rotateMatrix.preScale(g.scaleFactor, g.scaleFactor);
	    	
	    	// Move to center display, compensate for bitmap size and padding
	    	if(g.arrow) {
	    		// Point at the edge of the screen, adjust for the centre padding
	    		this.rotateMatrix.postTranslate(c.getWidth()/2 - g.halfwidth, this.centrePadding[1] + (g.halfheight*2));
	    	} else {
	            // Centred on device location
	    		this.rotateMatrix.postTranslate(c.getWidth()/2 - g.halfwidth, c.getHeight()/2 - (g.distance + g.halfheight));
	    	}
	    	
	    	// Move ghost
	    	this.rotateMatrix.postTranslate(
	            (float) (g.distance*Math.sin(radians)),
	            (float) (g.distance-g.distance*Math.cos(radians))
	        );
	    	
	    	// Draw bitmap
	        c.drawBitmap(g.bitmap == null ? this.plasms[g.resource] : g.bitmap, this.rotateMatrix, g.paint);
	    }        
	    this.visibleGhostsLock.unlock();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int wOld, int hOld) {

	    //  Don't do any of this if we have no size.
	    if (w <= 0 || h <= 0)
	      return;

	    // The drawable diameter is the smaller side minus this padding on both edges.
	    final int BORDER_WIDTH = resources.getDimensionPixelOffset(R.dimen.radar_padding);

	    // Compute the normal square drawing width.
	    int size = Math.min(w, h) - BORDER_WIDTH * 2;
	    
		// Get bounded size
	    int bounds = resources.getDimensionPixelOffset(R.dimen.radar_clip);
	    // The background is scaled to the smaller side minus the clip inset on both edges, and the
	    // clip oval uses the same square.
	    int clip = Math.min(w, h) - bounds * 2;
	    // Each size change rescales the previously scaled background.
	    Bitmap scaled = Bitmap.createScaledBitmap(this.background, clip, clip, true);
	    // The scaled bitmap may be the same instance when the size is unchanged
	    if (scaled != this.background)
	    	this.background.recycle();
	    this.background = scaled;

	    // Store cache dimensions
	    this.diameter = size;

	    //  Set the center.
	    this.centre[0] = w / 2;
	    this.centre[1] = h / 2;

	    //  Padding that centres the clipped background.
	    this.centrePadding[0] = (w - clip) / 2;
	    // Offsets that centre the clip square inside the view.
	    this.centrePadding[1] = (h - clip) / 2;

	    //  Build the sweeper shader using a sweep gradient.
	    SweepGradient shader = new SweepGradient(
	        this.centre[0], 
	        this.centre[1], 
	        new int[] {
	          Color.argb(0, 0, 0, 0),
	          Color.argb(0, 0, 0, 0),
	          Color.argb(200, 0, 255, 0)
	        }, 
	        new float[] {
	          0f,
	          0.90f,
	          1.0f
	        }
	      );
	    // Stops 0 to 0.9 are transparent and 0.9 to 1.0 fade up to green. That last tenth is 36
	    // degrees, matching the arc width drawn in drawGradient.
	    sweepPaint.setShader(shader);

	    //  Build the path used to clip the drawing to the ring.
	    this.ringBounds = new RectF(
	        centrePadding[0],
	        centrePadding[1],
	        centrePadding[0] + clip,
	        centrePadding[1] + clip
	      );
	    this.clipPath.reset();
	    this.clipPath.addOval(ringBounds, Direction.CCW);
	  }
	
	// Draws the "gradient" as an arc dependent on how long it's been running.
	// We assume the width of the arc is 36 degrees.
	private void drawGradient(Canvas canvas, RectF inside) {

	    if (this.startTime == -1) {
	        this.startTime = System.currentTimeMillis();
	    } else {
	    	
	        //  Compute animation position based on elapsed time.
	        this.lastAngle = this.sweepAngle;
	        // Elapsed milliseconds times 60 deg/s, truncated to whole degrees and wrapped. At 7500
	        // ms this gives 450, which becomes 90.
	        this.sweepAngle = (int) ((System.currentTimeMillis()-this.startTime)*this.angleSpeed/1000f) % 360;
	    }

	    //  Draw the sweep arc at the current angle
	    this.sweepMatrix.setRotate(this.sweepAngle, (inside.left+inside.right)/2, (inside.top+inside.bottom)/2);
	    sweepPaint.getShader().setLocalMatrix(this.sweepMatrix);
	    // The shader is rotated by the same angle, so its bright end sits on the leading edge of
	    // the 36 degree wedge behind sweepAngle.
	    canvas.drawArc(inside, this.sweepAngle-36, 36, true, sweepPaint);

	    // Stop pings when we are  complete
	    if(!GameState.getGameState().getCompleted()) {
	        // Speed pings on vibrating proximity device
	    	int delayNextPing = 83;
		    // The counter advances once per draw. At the timer's 12 fps, 83 frames is about 7 s,
		    // 41 about 3.4 s and 20 about 1.7 s.
		    if(GameActivity.getVibrationController() != null) {
		    	int radarSpeed = GameActivity.getVibrationController().getRadarPingIntensity();
		    	// Intensity above 20 gives 20 frames, 11..20 gives 41, and 10 or below keeps 83.
		    	if(radarSpeed > 10) {
		    		delayNextPing = 20;
		    		if(radarSpeed <= 20)
		    			delayNextPing = 41;
		    	}
		    }

		    // Do we need to ping?
		    if(this.pingNextTime || this.noPingCount >= delayNextPing) {
		    	// A requested or due ping resets the counter even when the sound setting is off.
		    	if(CallaDexApplication.getApplication().pingOn())
		    		GameActivity.getUiSoundController().playOnce(GameActivity.getUiSoundController().RADAR_SONAR);
		    	this.noPingCount = 0;
	        	this.pingNextTime = false;
		    } else {
		    	// Advance ping counter
		    	this.noPingCount++;
		    }
	    }
	 }

	/**
	 * Rebuilds on the first fix, an empty cache, a pending redraw, or movement of more than one
	 * pixel at the current zoom. At zoom 22 that is about 7.5 cm; at zoom 20 about 0.3 m.
	 */
	public void updateLocation(LocationEvent e) {
		
		// Check if our location has changed much
		if(this.playerLocation == null || this.cachedGhosts.size() == 0 || this.redrawGhosts || 
				(AccountPreferences.getAccountPreferences() != null && 
				mToPx(this.playerLocation.distanceTo(e.getLocation()), this.zoom) > 1)) {
			
			// Save last update point
			this.redrawGhosts = false;
			this.playerLocation = e.getLocation();
			
			// Update ghosts
			this.updateGhosts(0);
		}
	}
	
	public void refresh() {
		
		this.updateGhosts(0);
	}
	
	/**
	 * Only the sign of zoomDelta matters: the zoom moves one step and is clamped to
	 * MIN_ZOOM..MAX_ZOOM. Zero keeps the zoom and just rebuilds.
	 */
	public void updateGhosts(int zoomDelta) {
		
	    // Step the zoom level, limited between MIN_ZOOM and MAX_ZOOM
		this.zoom = zoomDelta < 0 ? Math.max(MIN_ZOOM, this.zoom - 1) : zoomDelta > 0 ? Math.min(MAX_ZOOM, this.zoom + 1) : this.zoom;
	    
	    if(this.playerLocation != null) {
	    	// The rebuild runs off the UI thread under the lock, so draw never sees a half-built
	    	// list. That is why it uses postInvalidate.
	    	Thread updateThread = new Thread() {
	 	        @Override
	 	        public void run() {
	 				// Lock the ghost cache
	 	    	    visibleGhostsLock.lock();
	 	    	    try {
	 	    	    	// Clear cache, recycle bitmaps
	 	    	    	for(CachedGhost g : cachedGhosts) {
	 	    	    		if(g.bitmap != null)
	 	    	    			g.bitmap.recycle();
	 	    	    	}
	 	    	    	cachedGhosts.clear();
	 	    	    	
	 	    	    	// Update ghosts cache
	 	    	    	updateCachedGhosts(cachedGhosts);
	 	    	    } finally {
	 	    	    	// Unlocked even when the rebuild fails, or the next draw waits for ever
	 	    	    	visibleGhostsLock.unlock();
	 	    	    }
	 				
	 				// Request refresh
	 				RadarControl.this.postInvalidate();
	 	        	super.run();
	 	        }
	 		};
	 		updateThread.start();
	    }
	}

	/**
	 * If ghosts exist but none could be placed, zoom out one step and rebuild. This stops at
	 * MIN_ZOOM. The new thread waits for the lock held by this one.
	 */
	private void updateCachedGhosts(ArrayList<CachedGhost> cg) {
		
		for( Ghost g : visibleGhosts ) {
			
			CachedGhost cached = this.prepareGhost(g);
	        if ( cached != null )
	            cg.add(cached);
		}
	    
	    // Failed to build the minimum but lets zoom out
	    if( this.visibleGhosts.size() > 0 && cg.size() == 0 && this.zoom > MIN_ZOOM)
	        updateGhosts(-1);
	}
	
	// --------------------------------------------------------------------------
		
	private CachedGhost prepareGhost( Ghost g ) {
	
		if(AccountPreferences.getAccountPreferences() == null)
			return null;
	
		// Draw circle to radar disc
		int discRadius = this.diameter/2;
		// Half the diameter: the disc radius in pixels. Below 2 there is no room to
		// place anything.
		if(discRadius <= 1)
			return null;
		
		// Get pading
		int x = this.centrePadding[0], y = this.centrePadding[1];
		
		// Work out pixel value
		int d = (int) mToPx(this.playerLocation.distanceTo(g.getLocation()), this.zoom);
		// d and r are the centre distance and ghost radius in pixels. If the ghost's nearest point
		// (d - r) is at or beyond the disc radius, an edge arrow is drawn instead. With discRadius 200,
		// d 250 and r 40, 210 >= 200 gives an arrow.
		int r = (int) mToPx(g.getRadius(), this.zoom);
	
		// Does this ghost fall on the edge of the drawable space
		if(d - r >= discRadius) {
			
	    	// On the edge of the radar disc
	    	CachedGhost cached = new CachedGhost();
	    	cached.paint = this.gPaint;
			if(CallaDexApplication.getApplication().getDoGhostRadarColours()) {

				if(g.getEncounter().isExclusive())
					cached.paint = this.gRedPaint;
				// Checked after isExclusive, so blue wins when both flags are set.
				if(g.getEncounter().hasExclusive())
					cached.paint = this.gBluePaint;
			}
	    	// Decoded resources are immutable, so a mutable copy is needed before a Canvas can
	    	// draw the distance text. convertToMutable recycles the bitmap it is given.
	    	cached.bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.radar_screen_arrow));

	    	// Make mutable
	    	cached.bitmap = convertToMutable(getContext(), cached.bitmap);
	    	// No copy, no arrow: the ghost is left out of this rebuild
	    	if(cached.bitmap == null)
	    		return null;

	    	// Add in distance
	    	Canvas canvas = new Canvas(cached.bitmap);
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.FILL);
	    	paint.setColor(ResourceHelper.getColour(GameActivity.getContext(), R.color.white));
	    	paint.setTextSize(14);
	    	paint.setShadowLayer(1f, 1f, 1f, ResourceHelper.getColour(GameActivity.getContext(), R.color.black));
	    	paint.setTextAlign(Align.CENTER);
	    	paint.setAntiAlias( true );
	    	paint.setTypeface(Typeface.DEFAULT_BOLD);
	    	cached.halfwidth = cached.bitmap.getWidth() / 2;
			cached.halfheight = cached.bitmap.getHeight() / 2;
	    	cached.bearing = this.playerLocation.bearingTo(g.getLocation());
	    	
	    	// Draw arrow off the radar
	    	float distance = discRadius - (cached.halfheight*2 + resources.getDimensionPixelOffset(R.dimen.radar_padding));
	    	cached.distance = distance;
	    	
	    	// Add in text distance, assume < 1000m
	    	int metres = (int) this.playerLocation.distanceTo(g.getLocation());
	    	String range = metres + "m";
	    	// Ranges over 999 m are shown as an infinity sign in larger text.
	    	if(metres > 999) {
		    	paint.setTextSize(26);
	    		range = "\u221E";
	    	}
	    	canvas.drawText(
	    			range, 
	    			cached.halfwidth, 
	    			cached.halfheight*2, 
	    			paint);
	    	
	        // Work out position on the radar
	    	cached.x = x + discRadius;
	        cached.y = (int) (y + discRadius - distance);
			cached.arrow = true;
		    cached.scaleFactor = 1F;
		    
		    return cached;
		}
	
		try {
	    	CachedGhost cached = new CachedGhost();
	    	cached.paint = this.gPaint;
			if(CallaDexApplication.getApplication().getDoGhostRadarColours()) {

				if(g.getEncounter().isExclusive())
					cached.paint = this.gRedPaint;
				if(g.getEncounter().hasExclusive())
					cached.paint = this.gBluePaint;
			}
	    	// Zoom 20..22 becomes plasm index 0..2, so zoom must stay within MIN_ZOOM..MAX_ZOOM or
	    	// plasms[] is indexed out of range.
	    	cached.resource = this.zoom - MIN_ZOOM;
	    	cached.bearing = this.playerLocation.bearingTo(g.getLocation());
	    	cached.distance = d;
	
	    	// Check r
			if(d + r <= discRadius) {// Fully contained within range
		    	cached.bitmap = null;
		        cached.x = x + discRadius;
		        cached.y = y + discRadius - d;
		        cached.halfwidth = r;
		        cached.halfheight = r;
			    // Scales the plasm so its width becomes 2r. With r 40 and an 80 px plasm the
			    // factor is 1.0.
			    cached.scaleFactor = r*2F / this.plasms[cached.resource].getWidth();
			} else if(discRadius + d <= r) { // Full contains the ghost
		    	cached.bitmap = null;
		        cached.x = x + discRadius;
		        cached.y = y + discRadius - d;
		        cached.halfwidth = r;
		        cached.halfheight = r;
			    cached.scaleFactor = r*2F / this.plasms[cached.resource].getWidth();
			} else { // Partial within range
		    	cached.bitmap = null;
		        cached.x = x + discRadius;
		        cached.y = y + discRadius - d;
		        cached.halfwidth = r;
		        cached.halfheight = r;
			    cached.scaleFactor = r*2F / this.plasms[cached.resource].getWidth();
			}

	    	cached.arrow = false;
		    
		    return cached;
	      }  catch ( OutOfMemoryError e ) {
	          // Skip if we run out of memory!
	          e.printStackTrace();
			  // Forces the next location update to rebuild the cache even if the player has not
			  // moved.
			  this.redrawGhosts = true;
	          return null;
	      } catch ( IllegalArgumentException e ) {
	          // Skip if the ghost could not be prepared
	          e.printStackTrace();
			  this.redrawGhosts = true;
	          return null;
	      }
	}

	// --------------------------------------------------------------------------
	
	  private static float mToPx(double meters, int zoom)
	  {
	    // Converts metres to pixels on a 256-pixel tile at zoom-1, divided by the equator length.
	    // At zoom 22 one metre is about 13.4 px, at 21 about 6.7 px and at 20 about 3.35 px.
	    return (float) ((meters * 256 * Math.pow(2, zoom-1)) / equatorLength);
	  }
	  
	/** 
	 * Copy the supplied bitmap and convert it to mutable
	 */
	public static Bitmap convertToMutable(Context context, Bitmap imgIn) {
	    // get the width and height of the source bitmap.
	    int width = imgIn.getWidth();
	    int height = imgIn.getHeight();
	    Bitmap.Config type = imgIn.getConfig();
	    File cacheDir = context.getCacheDir();
	    File file = null;
	    RandomAccessFile randomAccessFile = null;
	    Bitmap imgOut;
	    try {
	        // This file will not be a image, it will store the raw image data.
	        file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
	        file.deleteOnExit();

	        //Open an RandomAccessFile
	        randomAccessFile = new RandomAccessFile(file, "rw");

	        //Copy the byte to the file
	        FileChannel channel = randomAccessFile.getChannel();
	        // The mapped region must hold every pixel row (rowBytes * height). The source is
	        // recycled before the copy is allocated, so both bitmaps are never held in memory at
	        // once.
	        MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
	        imgIn.copyPixelsToBuffer(map);
	        //recycle the source bitmap, this will be no longer used.
	        imgIn.recycle();

	        //Create a new bitmap to load the bitmap again.
	        imgOut = Bitmap.createBitmap(width, height, type);
	        ((Buffer) map).position(0);
	        //load it back from temporary 
	        imgOut.copyPixelsFromBuffer(map);
	        //close the temporary file and channel , then delete that also
	        channel.close();
	        randomAccessFile.close();

	        // delete the temporary file
	        file.delete();

	    } catch (Exception e) {
	       // Returns null on any failure; by then the source bitmap may already be recycled.
	       return null;
	    } finally {
	    	// Closing the file closes its channel too, also when the copy failed half way
	    	try {
	    		if (randomAccessFile != null)
	    			randomAccessFile.close();
	    	} catch (IOException e) {
	    	}
	    	if (file != null)
	    		file.delete();
	    }

	    return imgOut;
	}
	
	// --------------------------------------------------------------------------
	
	public static ColorMatrixColorFilter adjustHue(float value) {
	    
		ColorMatrix cm = new ColorMatrix();
	    adjustHue(cm, value);
	    return new ColorMatrixColorFilter(cm);
	}

	public static void adjustHue(ColorMatrix cm, float value) {
		// Clamped to ±180 degrees and converted to radians; zero leaves the matrix unchanged.
		value= cleanValue(value, 180f) / 180f * (float)Math.PI;
	    if (value == 0)
	        return;
	    float cosVal = (float) Math.cos(value);
	    float sinVal = (float) Math.sin(value);
	    float lumR = 0.213f;
	    float lumG = 0.715f;
	    float lumB = 0.072f;
	    float[] mat = new float[] {
	        lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
	        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
	        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
	        0f, 0f, 0f, 1f, 0f,
	        0f, 0f, 0f, 0f, 1f };
	    cm.postConcat(new ColorMatrix(mat));
	}

	/**
	 * Adds the clamped value (±100) to each RGB channel on the 0..255 scale.
	 */
	public static void adjustBrightness(ColorMatrix cm, float value) {
	    value = cleanValue(value, 100);
	    if (value == 0)
	        return;
	    float[] mat = new float[] {
	        1, 0, 0, 0, value,
	        0, 1, 0, 0, value,
	        0, 0, 1, 0, value,
	        0, 0, 0, 1, 0, 
	        0, 0, 0, 0, 1, };
	    cm.postConcat(new ColorMatrix(mat));
	}

	/**
	 * 101 entries, so any clamped contrast from 0 to 100 indexes directly; 100 maps to 10.0.
	 */
	private static double[] DELTA_INDEX = {
	            0, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11, 0.12,
	            0.14, 0.15, 0.16, 0.17, 0.18, 0.20, 0.21, 0.22, 0.24, 0.25, 0.27,
	            0.28, 0.30, 0.32, 0.34, 0.36, 0.38, 0.40, 0.42, 0.44, 0.46, 0.48,
	            0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68, 0.71, 0.74, 0.77, 0.80,
	            0.83, 0.86, 0.89, 0.92, 0.95, 0.98, 1.0, 1.06, 1.12, 1.18, 1.24,
	            1.30, 1.36, 1.42, 1.48, 1.54, 1.60, 1.66, 1.72, 1.78, 1.84, 1.90,
	            1.96, 2.0, 2.12, 2.25, 2.37, 2.50, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4,
	            3.6, 3.8, 4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8, 7.0,
	            7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8, 10.0
	        };

	public static void adjustContrast(ColorMatrix cm, int value) {
	    value = (int) cleanValue(value, 100);
	    if (value == 0)
	        return;
	    float x, delta;
	    if (value < 0) {
	        // Negative contrast maps linearly to a delta from -1 to 0.
	        delta = value / 100f;
	    } else {
	        float fraction = value % 1;
	        if (fraction == 0) {
	            delta = (float) DELTA_INDEX[value];
	        } else {
	            // Interpolate between neighbouring entries
	            int index = value;
	            delta = (float) DELTA_INDEX[index] * (1 - fraction) + (float) DELTA_INDEX[index + 1] * fraction;
	        }
	    }
	    // Scale is x/127 with offset 0.5*(127 - x). For value 50, delta is 1.0, x is 254, the
	    // scale is 2 and the offset is -63.5.
	    x = delta * 127 + 127;
	    float[] mat = new float[] {
	        x / 127, 0, 0, 0, 0.5f * (127 - x),
	        0, x / 127, 0, 0, 0.5f * (127 - x),
	        0, 0, x / 127, 0, 0.5f * (127 - x),
	        0, 0, 0, 1, 0,
	        0, 0, 0, 0, 1, };

	    cm.postConcat(new ColorMatrix(mat));
	}

	public static void adjustSaturation(ColorMatrix cm, float value) {
	    value = cleanValue(value, 100);
	    if (value == 0)
	        return;

	    // Positive values raise the factor to at most 4; -100 gives 0, which is greyscale. At -70
	    // the factor is 0.3.
	    float x = 1 + ((value > 0) ? 3 * value / 100 : value / 100);
	    float lumR = 0.3086f;
	    float lumG = 0.6094f;
	    float lumB = 0.0820f;
	    float[] mat = new float[] {
	        lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
	        lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
	        lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
	        0, 0, 0, 1, 0,
	        0, 0, 0, 0, 1, };
	    cm.postConcat(new ColorMatrix(mat));
	}

	/**
	 * Clamps p_val to the range -p_limit..p_limit.
	 */
	protected static float cleanValue(float p_val, float p_limit) {
	    return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	/**
	 * postConcat applies the steps in this order: hue, contrast, brightness, then saturation.
	 */
	public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
	    ColorMatrix cm = new ColorMatrix();
	    RadarControl.adjustHue(cm, hue);
	    RadarControl.adjustContrast(cm, contrast);
	    RadarControl.adjustBrightness(cm, brightness);
	    RadarControl.adjustSaturation(cm, saturation);
	    return new ColorMatrixColorFilter(cm);
	}
}
