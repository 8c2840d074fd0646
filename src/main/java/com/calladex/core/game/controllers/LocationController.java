/*
 * Tracks the player's position and sends it to the game activity once a second, smoothing large
 * jumps with a cubic spline. Fixes arrive through onLocationChanged, or through ghostLocation in
 * debug builds, and are kept in a short history. When a full history ends in a jump of more than
 * 100 m, spline points are queued. The timer started by startSendingLocations then sends one
 * queued point per tick, or repeats the current location when the queue is empty. Those methods
 * share the current location, history and point queue under the instance lock. getRange and
 * getClosestGhost compare the current or a given location with the active ghosts of the current
 * case.
 */
package com.calladex.core.game.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.state.GameState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public final class LocationController implements LocationListener{
	/**
	 * Created by the first getLocationController call; the activity passed on that call is kept,
	 * and activities passed on later calls are ignored.
	 */
	private static LocationController instance = null;
	public static final LatLng DEFAULT_LOCATION = new LatLng(CallaDexApplication.getApplication().getDefaultLatitude(), CallaDexApplication.getApplication().getDefaultLongitude());
	/**
	 * Two minutes in milliseconds (2 × 60 × 1000 = 120000). A fix with an older timestamp counts
	 * as stale.
	 */
	private static final int LOCATION_FRESHNESS = 2 * 60 * 1000;
	/**
	 * A new fix more than this far from the current location starts interpolation, and each
	 * further 100 m adds one spline point, up to five.
	 */
	private static final int LARGE_STEP = 100; //in meters

	/**
	 * Read by the timer thread on each tick to choose between sending spline points and repeating
	 * the current location.
	 */
	protected boolean interpolated = false;
	private Location currentLocation;
	/**
	 * Set to true once any fix inside the freshness window is seen, and never reset in this class.
	 */
	private boolean fresh = false;
	/**
	 * Timestamp of the latest GPS fix, taken from the fix itself; non-GPS fixes are judged against
	 * it.
	 */
	private long lastupdate = 0;
	/**
	 * Wall-clock time of the previous GPS callback; 0 means the next GPS callback only starts the
	 * measurement.
	 */
	private long lasttime = 0;
	/**
	 * Running mean of the milliseconds between GPS callbacks, averaged over numavg intervals.
	 */
	private long passedavg = 0;
	private int numavg = 0;

	/**
	 * Set by getRange and returned by its getter.
	 */
	private double directionToCurrentOrClosestGhost;
	private LocationEvent lastEvent;

	/**
	 * The most recent fixes, at most seven, used as spline knots.
	 */
	private ArrayList<Location> locationHistory = new ArrayList<Location>();
	/**
	 * Spline points still waiting to be sent, one per timer tick.
	 */
	private ArrayList<Location> interpolatedLocations = new ArrayList<Location>();

	private GameActivity mainscreen;
	private Timer constantLocationsTimer;
	private Timer flurryUpdateTimer;

	private LocationController(GameActivity mainscreen)
	{
		this.mainscreen = mainscreen;

		// Without fine location permission neither provider is asked for a last fix, so the
		// default location is used.
		boolean located = ActivityCompat.checkSelfPermission(mainscreen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		Location loc = !located ? null : ((LocationManager)
		   GameActivity.getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Take the last GPS fix if it is within the freshness window, else the last network fix,
		// else the default location. fresh becomes true only when a real fix falls within the
		// window. Without the location permission there is no last fix to take.
		if(loc == null || loc.getTime() < Calendar.getInstance().getTimeInMillis() - LOCATION_FRESHNESS)
			loc = !located ? null : ((LocationManager)GameActivity.getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		else
			fresh = true;

		if(loc == null || loc.getTime() < Calendar.getInstance().getTimeInMillis() - LOCATION_FRESHNESS)
		{
			loc = new Location("");
			loc.setLatitude(DEFAULT_LOCATION.latitude);
			loc.setLongitude(DEFAULT_LOCATION.longitude);
		}
		else
			fresh = true;
		currentLocation = loc;

		//for debugging, let's initialize at the default location
		if(CallaDexApplication.DEBUG)
		{
			loc = new Location("");
			loc.setLatitude(DEFAULT_LOCATION.latitude);
			loc.setLongitude(DEFAULT_LOCATION.longitude);

			currentLocation = loc;
			fresh = true;
		}
	}

	public static LocationController getLocationController(GameActivity mainscreen)
	{
		if(instance == null)
			instance = new LocationController(mainscreen);
		return instance;
	}

	public void shutdown()
	{
		if(constantLocationsTimer != null) {
			constantLocationsTimer.cancel();
			constantLocationsTimer.purge();
			constantLocationsTimer = null;
		}
	}

	/**
	 * Resetting lasttime makes the next GPS callback start a new interval rather than count the
	 * time spent paused. The timer fires at once and then every 1000 ms.
	 */
	public void startSendingLocations()
	{
		lasttime = 0;
		// onCreate and onResume both start sending; the timer already running stops first
		shutdown();
		constantLocationsTimer = new Timer();
		constantLocationsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(interpolated)
				{
					updateLocationTask();
				}
				else
				{
					repeatLocation();
				}
			}

		}, 0, 1000);
	}

	/**
	 * Sends the current location unchanged, so the game is updated every second even when no new
	 * fix has come in.
	 */
	public void repeatLocation()
	{
		LocationEvent evt = new LocationEvent(this.currentLocation);
		lastEvent = evt;
		if(mainscreen!=null)
			mainscreen.updateGameLocation(evt);
	}

	/**
	 * The interval average is updated incrementally with integer division. For example, a mean of
	 * 1000 ms over 2 intervals plus a new interval of 1600 ms gives (2000 + 1600) / 3 = 1200.
	 */
	@Override
	public synchronized void onLocationChanged(Location loc) {
		if(CallaDexApplication.DEBUG) return;

		if(loc != null && loc.getTime() > Calendar.getInstance().getTimeInMillis() - LOCATION_FRESHNESS)
			fresh = true;

		if(mainscreen==null) { currentLocation = loc; return; }

		//GPS updates are always kept and feed the update frequency average;
		//other fixes are dropped once they are more than 30 seconds past the last GPS fix
		if(loc.getProvider().equals(LocationManager.GPS_PROVIDER))
		{
			if(lasttime==0)
				lasttime = System.currentTimeMillis();
			else
			{
				long currtime = System.currentTimeMillis();
				passedavg = (passedavg*numavg + (currtime-lasttime))/(numavg+1);
				numavg+=1;
				lasttime = currtime;
			}
			lastupdate = loc.getTime();
		}
		else
		{
			if(loc.getTime()>lastupdate+(30*1000))
				return;
		}

		//if there are more than 6 buffered locations, perform interpolation

		locationHistory.add(loc);
		// History keeps at most the 7 most recent fixes.
		if(locationHistory.size()>7) locationHistory.remove(0);

		//don't forget to update the current location
		if(locationHistory.size()>6)
		{
			if(currentLocation.distanceTo(loc) > LARGE_STEP)
			{
				interpolatedLocations.clear();
				cubicSpline(locationHistory, interpolatedLocations, (int) Math.min(5.0f, currentLocation.distanceTo(loc) / LARGE_STEP));
				interpolated = true;
			}
			else
			{
				currentLocation = loc;
				interpolated = false;
			}
		}
		else
		{
			currentLocation = loc;
			interpolated = false;
		}
	}

	//for debugging ghost interaction / GPS movement across the map
	public synchronized void ghostLocation(Location loc)
	{ 
		if(!CallaDexApplication.DEBUG) return;
		
		if(mainscreen==null) { currentLocation = loc; return; }

		//if there are more than 6 buffered locations, perform interpolation
		locationHistory.add(loc);
		if(locationHistory.size()>7) locationHistory.remove(0);

		//don't forget to update the current location
		if(locationHistory.size()>6)
		{
			if(currentLocation.distanceTo(loc) > LARGE_STEP)
			{
				interpolatedLocations.clear();
				cubicSpline(locationHistory, interpolatedLocations, (int) Math.min(5.0f, currentLocation.distanceTo(loc) / LARGE_STEP));
				interpolated = true;
			}
			else
			{
				currentLocation = loc;
				interpolated = false;
			}
		}
		else
		{
			currentLocation = loc;
			interpolated = false;
		}
	}

	/**
	 * Runs on the timer thread. Each tick takes the next spline point off the list; an empty list
	 * falls back to repeating the current location.
	 */
	private synchronized void updateLocationTask()
	{
		if(interpolatedLocations.isEmpty())
		{
			repeatLocation();
			return;
		}

		// Each spline point becomes the current location as it is sent. The last point of a run
		// lands on the newest fix's coordinates, because the final segment evaluated at 1 equals
		// its end knot.
		Location loc = interpolatedLocations.remove(0);
		LocationEvent evt = new LocationEvent(loc);
		lastEvent = evt;
		currentLocation = loc;
		if(mainscreen!=null)
			mainscreen.updateGameLocation(evt);
	}

	public Location getCurrentLocation() { return currentLocation; }
	public boolean isCurrentLocationFresh() { return fresh; }
	public LocationEvent getLastEvent() { return lastEvent; }
	public double getDirectionToCurrentOrClosestGhost() { return directionToCurrentOrClosestGhost; };

	/**
	 * Visual range beats proximity, and among ghosts of the same kind the nearer one wins. Once a
	 * ghost is visual, a nearer ghost that is only in proximity range does not replace it. For
	 * example, A at 40 m with an overlay and a visible range of 50, and B at 20 m with a proximity
	 * range of 30, give VISUAL with A. When no ghost is in range, the nearest ghost is still kept
	 * for the bearing and the range stays NONE.
	 */
	public GameState.Range getRange()
	{
		GameState.Range range = GameState.Range.NONE;

		if(GameState.getGameState().getCurrentCase().isWaitingForEncounterToComplete()) return range;

		try
		{
			double currentBestGhostDistance = Double.POSITIVE_INFINITY;
			double centralBest = Double.POSITIVE_INFINITY;

			Ghost bestCurrentGhost = null;
			Ghost bestCentralGhost = null;

			for(Ghost g : GameState.getGameState().getCurrentCase().getActiveGhosts())
			{
				double distanceToGhost = currentLocation.distanceTo(g.getLocation());

				if(g.hasVideoOverlay() &&
						distanceToGhost < g.getVisibleRange() &&
						(range!=GameState.Range.VISUAL || distanceToGhost<currentBestGhostDistance))
				{
					currentBestGhostDistance = distanceToGhost;
					bestCurrentGhost = g;
					range = GameState.Range.VISUAL;
				}
				else if(range!=GameState.Range.VISUAL &&
						distanceToGhost < g.getProximityRange() &&
						(range!=GameState.Range.PROXIMITY || distanceToGhost<currentBestGhostDistance))
				{
					currentBestGhostDistance = distanceToGhost;
					bestCurrentGhost = g;
					range = GameState.Range.PROXIMITY;
				}
				else if(range==GameState.Range.NONE &&
						distanceToGhost<currentBestGhostDistance)
				{
					currentBestGhostDistance = distanceToGhost;
					bestCurrentGhost = g;
				}

				if(distanceToGhost < centralBest)
				{
					bestCentralGhost = g;
					centralBest = distanceToGhost;
				}
			}

			//if a ghost is close, always use it
			if(bestCurrentGhost != null)
			{
				directionToCurrentOrClosestGhost = bestCurrentGhost.getBearing();
				// Resources are loaded, and a bearing is set, even when the range is then forced
				// to NONE because the encounter already has evidence.
				GameState.getGameState().getCurrentCase().loadEncounterResources(bestCurrentGhost.getEncounter());

				if(bestCurrentGhost.getEncounter().getEvidence() != null)
				{
					range = GameState.Range.NONE;
				}
			}
			else if (bestCentralGhost != null) //otherwise fall back to the closest ghost
			{
				directionToCurrentOrClosestGhost = currentLocation.bearingTo(bestCentralGhost.getLocation());
				GameState.getGameState().getCurrentCase().loadEncounterResources(bestCentralGhost.getEncounter());

				if(bestCentralGhost.getEncounter().getEvidence() != null)
				{
					range = GameState.Range.NONE;
				}
			}
		}
		catch(NullPointerException npe)
		{
			npe.printStackTrace();
		}

		return range;
	}

	/**
	 * Measures from the given location, not the tracked one. Only ghosts within their own radius
	 * count, and null is returned when there are none.
	 */
	public Ghost getClosestGhost(Location currentLocation)
	{
		Ghost closest = null;
		double best = Double.POSITIVE_INFINITY;
		try
		{
			for(Ghost g : GameState.getGameState().getCurrentCase().getActiveGhosts())
			{
				double distanceToGhost = currentLocation.distanceTo(g.getLocation());
				if(distanceToGhost<g.getRadius() &&
						(closest==null || distanceToGhost < best)) 
				{
					closest = g;
					best = distanceToGhost;
				}
			}
		}
		catch(NullPointerException npe)
		{
			npe.printStackTrace();
		}

		return closest;
	}

	/**
	 * Returns GPS updates per minute. For example, a mean interval of 2000 ms gives 30. Before two
	 * GPS callbacks the mean is 0, and the float division gives positive infinity.
	 */
	public float getGPSFrequency()
	{
		return 60000f/passedavg;
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/* ----------- Cubic Spline Interpolation ----------------- */

	public static void cubicSpline(ArrayList<Location> sparsePoints, ArrayList<Location> densePoints, int nSteps)
	{
		int nInterpolants = sparsePoints.size()-1;
		double[] c = new double[nInterpolants+1];
		c[0] = 0.5d;
		for(int i=1; i<nInterpolants; i++)
		{
			c[i] = 1d/(4-c[i-1]);
		}
		c[nInterpolants] = 1/(2-c[nInterpolants-1]);

		double[] k1_lat = new double[sparsePoints.size()];
		double[] k2_lat = new double[sparsePoints.size()];

		double[] k1_lng = new double[sparsePoints.size()];
		double[] k2_lng = new double[sparsePoints.size()];

		k1_lat[0] = (sparsePoints.get(1).getLatitude()-sparsePoints.get(0).getLatitude())*3*c[0];
		k1_lng[0] = (sparsePoints.get(1).getLongitude()-sparsePoints.get(0).getLongitude())*3*c[0];
		for(int i=1; i<nInterpolants; i++)
		{
			k1_lat[i] = (sparsePoints.get(i+1).getLatitude()-sparsePoints.get(i-1).getLatitude())*3-(k1_lat[i-1]);
			k1_lat[i]*=c[i];

			k1_lng[i] = (sparsePoints.get(i+1).getLongitude()-sparsePoints.get(i-1).getLongitude())*3-(k1_lng[i-1]);
			k1_lng[i]*=c[i];
		}
		k1_lat[nInterpolants] = 3*(sparsePoints.get(nInterpolants).getLatitude()-sparsePoints.get(nInterpolants-1).getLatitude())-k1_lat[nInterpolants-1];
		k1_lat[nInterpolants] *= c[nInterpolants];
		k1_lng[nInterpolants] = 3*(sparsePoints.get(nInterpolants).getLongitude()-sparsePoints.get(nInterpolants-1).getLongitude())-k1_lng[nInterpolants-1];
		k1_lng[nInterpolants] *= c[nInterpolants];

		k2_lat[nInterpolants] = k1_lat[nInterpolants];
		k2_lng[nInterpolants] = k1_lng[nInterpolants];
		for(int i=nInterpolants-1; i>=0; i--)
		{
			k2_lat[i] = k1_lat[i]-c[i]*k2_lat[i+1];
			k2_lng[i] = k1_lng[i]-c[i]*k2_lng[i+1];
		}

		Cubic[] lat = new Cubic[nInterpolants];
		Cubic[] lng = new Cubic[nInterpolants];

		for(int i=0; i< nInterpolants; i++)
		{
			// Hermite form on [0,1]: a is the start knot, b the start derivative, and c and d are
			// chosen so that the value at 1 is the end knot and the slope at 1 is the end
			// derivative.
			lat[i] = new Cubic(sparsePoints.get(i).getLatitude(),k2_lat[i],3*(sparsePoints.get(i+1).getLatitude()-sparsePoints.get(i).getLatitude())-2*k2_lat[i]-k2_lat[i+1],2*(sparsePoints.get(i).getLatitude()-sparsePoints.get(i+1).getLatitude())+k2_lat[i]+k2_lat[i+1]);
			lng[i] = new Cubic(sparsePoints.get(i).getLongitude(),k2_lng[i],3*(sparsePoints.get(i+1).getLongitude()-sparsePoints.get(i).getLongitude())-2*k2_lng[i]-k2_lng[i+1],2*(sparsePoints.get(i).getLongitude()-sparsePoints.get(i+1).getLongitude())+k2_lng[i]+k2_lng[i+1]);
		}

		for(int step=1; step<=nSteps; step++)
		{
			// The samples run from 1/nSteps to 1. For example, nSteps 2 gives 0.5 and 1.0, and
			// nSteps 0 adds no points.
			double mu = step/((double)nSteps);

			Location p = new Location("");
			p.setLatitude(lat[nInterpolants-1].eval(mu));
			p.setLongitude(lng[nInterpolants-1].eval(mu));

			densePoints.add(p);
		}
	}

	/**
	 * A cubic in one variable, evaluated by Horner's rule as a + b·u + c·u² + d·u³.
	 */
	private static class Cubic
	{
		private double a, b, c, d;

		public Cubic(double a, double b, double c, double d)
		{
			this.a = a;
			this.b = b;
			this.c = c;
			this.d = d;
		}

		public double eval(double u)
		{
			return (((d*u) + c)*u + b)*u+a;
		}
	}


}
