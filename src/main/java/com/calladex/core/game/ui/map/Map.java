/*
 * Activity for the map mode of the game. It hosts a map fragment, a case overlay and a player
 * overlay, and it wires the shared action button to re-centre on the player. onCreate builds the
 * overlays and requests the map asynchronously. onMapReady stores the map, turns on the
 * my-location layer and adds both overlays, but only when fine location permission is granted.
 * onResume refreshes the case, pushes the last known location and schedules a GPS check.
 * updateLocation runs through the UI handler to show or dismiss a waiting dialog and move the
 * player marker. The first camera move zooms in, and later moves only pan.
 */
package com.calladex.core.game.ui.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.HandlerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.LocationController;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.BrandIcon;
import com.calladex.core.game.ui.EMFMeter;
import com.calladex.core.game.ui.HelpButton;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;
import com.calladex.core.game.ui.Toast;

public class Map extends AppCompatActivity implements Mode, OnMapReadyCallback, GoogleMap.CancelableCallback {

  /**
   * Non-null only while the waiting-for-fresh-GPS dialog is showing or has not yet been cleared.
   */
  protected ProgressDialog progress;
  private CaseLocationOverlay caseLoc;
  private PlayerLocationOverlay playerLoc;
  /**
   * Set by onFinish once the first zoom animation completes; until then every centring zooms
   * again.
   */
  private boolean zoomed;
  /**
   * Null until onMapReady; centreMapOnPlayer checks for this, and refreshCase accepts a null map.
   */
  private GoogleMap googleMap;
  protected RelativeLayout mainframe;
  protected Handler uiHandler;

  protected ModeButton locationButton;
  /**
   * Becomes true once the no-GPS dialog has been shown; after that, later checks show a toast
   * instead.
   */
  protected boolean askLocationEnable;
  /**
   * Freshness result from the previous updateLocation run, used to detect the change from stale to
   * fresh.
   */
  protected boolean fresh;
  private View.OnClickListener locationClickListener;

  public Map() {

    zoomed = false;
    caseLoc = null;
    playerLoc = null;
    mainframe = null;
    // The no-argument Handler binds to the looper of the thread that constructs the activity.
    uiHandler = new Handler();
    askLocationEnable = false;
    fresh = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.map);
    mainframe = (RelativeLayout) findViewById(R.id.map_mainframe);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    EMFMeter.createAndAdd(this, mainframe);
    HelpButton.createAndAdd(this, mainframe);
    BrandIcon.createAndAdd(this, mainframe);

    // Set up the map and the player location
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.map);
    // onMapReady runs later, so the overlays below are built before any map exists.
    mapFragment.getMapAsync(this);
    playerLoc = new PlayerLocationOverlay(
        ResourcesCompat.getDrawable(getResources(), R.drawable.map_player_icon, null));

    // Set up the case overlay
    caseLoc = new CaseLocationOverlay();

    // Create the click listeners
    locationClickListener = new View.OnClickListener() {

      @Override
      public synchronized void onClick(View v) {

        centreMapOnPlayer();
      }
    };
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {

    this.googleMap = googleMap;

    // Turn on location finding
    if (ActivityCompat
        .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Without permission the method stops here. The overlays are never added and no centring
      // happens, although googleMap is already stored.
      return;
    }
    this.googleMap.setMyLocationEnabled(true);
    this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    // In debug builds, tapping the map feeds a synthetic location at the tapped point to the
    // location controller.
    if (CallaDexApplication.DEBUG) {
      this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng point) {

          Location loc = new Location("user click");
          loc.setLatitude(point.latitude);
          loc.setLongitude(point.longitude);
          LocationController.getLocationController(null).ghostLocation(loc);
          Log.e("TAG", "Changing location to user click @ " + point.latitude + ", " + point.longitude);
        }
      });
    }

    // Add the case overlay and the player's marker trail to the map
    caseLoc.addToMap(this.googleMap);
    playerLoc.addToMap(this.googleMap);

    // Update the map
    centreMapOnPlayer();
  }

  @Override
  public void onResume() {

    // Display the correct button
    locationButton = GameActivity.getActionButton();
    // The button is shared through GameActivity, so each resume sets it up again for this mode.
    locationButton.setState(ModeButton.State.PASSIVE);
    locationButton.setFunction(R.drawable.map_location_button, locationClickListener);

    if (mainframe != null) {
      mainframe.setVisibility(View.VISIBLE);
    }

    super.onResume();

    // Update the map
    this.centreMapOnPlayer();
    // Before the map is ready, googleMap is null, so this only reloads the case fields.
    this.caseLoc.refreshCase(true, googleMap);

    // Display an alert box if no GPS provider found; onPause drops it if the map is left first
    HandlerCompat.postDelayed(uiHandler, new Runnable() {

      @Override
      public void run() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          // On the first check with GPS off, the dialog is shown; on later checks, only a toast is
          // shown.
          if (!askLocationEnable) {
            // Build the text alert
            AlertDialog.Builder builder = new AlertDialog.Builder(Map.this);
            builder.setMessage(Map.this.getResources().getString(R.string.map_no_gps_alert));

            // Positive button
            builder.setPositiveButton(Map.this.getResources().getString(R.string.map_no_gps_alert_yes),
                new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    Map.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                  }
                });

            // Negative button
            builder.setNegativeButton(getResources().getString(R.string.map_no_gps_alert_no),
                new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                  }
                });

            builder.create().show();
            // Set after showing the dialog, so later resumes with GPS still off fall through to
            // the toast.
            askLocationEnable = true;
          } else {
            // The toast width is the frame width less 40 pixels.
            new Toast(Map.this, getString(R.string.map_no_gps), Toast.LENGTH_LONG,
                mainframe.getWidth() - 40).show();
          }
        }
      }
    }, this, 1000);

    // Update the player's location with the last known event
    LocationController locationController = LocationController
        .getLocationController((GameActivity) GameActivity.getContext());
    // Pushes the last known event so the marker moves without waiting for a new fix. Because
    // updateLocation posts its work, this runs after onResume returns.
    updateLocation(locationController.getLastEvent());
  }

  @Override
  public void onPause() {

    locationButton = null;
    // Removes only posts queued with this activity as token, which is the delayed GPS check.
    // Runnables posted by refresh and updateLocation carry no token and stay queued.
    uiHandler.removeCallbacksAndMessages(this);
    if (mainframe != null) {
      mainframe.setVisibility(View.GONE);
    }
    super.onPause();
  }

  public void refresh() {

    // The case is reloaded half a second later, on the UI handler.
    uiHandler.postDelayed(new Runnable() {

      @Override
      public void run() {

        caseLoc.refreshCase(true, googleMap);
      }
    }, 1000 / 2);
  }

  protected void centreMapOnPlayer() {

    if (googleMap != null) {
      // The first centring zooms to level 17 over two seconds and passes this activity as the
      // callback, so onFinish can mark zooming done. Later calls only pan, over one second and
      // without a callback.
      if (!zoomed) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playerLoc.getLocation(), 17), 2 * 1000,
            this);
      } else {
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(playerLoc.getLocation()), 1 * 1000, null);
      }
    }
  }

  @Override
  public void onFinish() {

    zoomed = true;
  }

  /**
   * Leaving zoomed false means the next centring tries the zoom again.
   */
  @Override
  public void onCancel() {

  }

  @Override
  public void onBackPressed() {

    GameActivity.backPressed();
  }

  @Override
  public RelativeLayout getMainframe() {

    return mainframe;
  }

  @Override
  public void updateLocation(final LocationEvent event) {

    uiHandler.post(new Runnable() {

      @SuppressWarnings("boxing")
      @Override
      public void run() {

        // See if its a fresh location
        boolean tempFresh = false;
        // Only one dialog is created while the location stays stale. Cancelling it clears
        // progress, so a later stale update can show a new one.
        if (!GameActivity.isCurrentLocationFresh() && Map.this.progress == null) {
          Map.this.progress = new ProgressDialog(Map.this);
          Map.this.progress.setIndeterminate(true);
          Map.this.progress.setMessage(getString(R.string.map_waiting_for_fresh_gps));
          Map.this.progress.setOnCancelListener(
              new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                  Map.this.progress = null;
                }
              });
          Map.this.progress.show();
          // Tracing the branches, tempFresh is true only on the update that dismisses the dialog.
          // A fresh update with no dialog showing also leaves it false.
          tempFresh = false;
        } else if (GameActivity.isCurrentLocationFresh() && Map.this.progress != null) {
          Map.this.progress.dismiss();
          Map.this.progress = null;
          tempFresh = true;
        }

        // See if the map needs to be re-centred as the location is fresh
        boolean recentre = false;
        // Re-centring therefore happens once, when the waiting dialog is dismissed; fresh drops
        // back to false on the next update.
        if (!Map.this.fresh && tempFresh) {
          recentre = true;
        }
        Map.this.fresh = tempFresh;

        // Get the player location
        Map.this.playerLoc.setLocation(event.getLocation());

        // Update map
        if (recentre) {
          Map.this.centreMapOnPlayer();
        }
      }
    });
  }
}
