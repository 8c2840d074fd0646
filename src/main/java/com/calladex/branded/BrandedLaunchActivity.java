/*
 * Startup screen that shows a splash layout, asks once for acceptance of the terms, then runs a
 * chain of device checks before unpacking bundled case resources and moving on to the next
 * activity. onResume either shows the terms dialog or calls setup. setup stops at the first
 * failing check and shows a dialog whose dismissal opens settings, requests a permission or closes
 * the screen. Because onResume calls setup again whenever the screen returns, each check is
 * retried after the user comes back.
 */
package com.calladex.branded;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DCIMDirStorage;

public class BrandedLaunchActivity extends Activity {
    /**
     * Created during construction on the main thread, so runnables posted to it run there; the
     * unpack worker in setup uses it to return to the UI.
     */
    protected android.os.Handler ui = new android.os.Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Full screen, keep screen on


        // The splash layout id comes from the application object rather than being fixed here.
        this.setContentView(BrandedApplication.getApplication().getLaunchSplashLayout());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Accepting saves the agreement and continues to setup, so later resumes skip the dialog;
        // declining finishes the activity.
        if (!AccountPreferences.getAccountPreferences().getAgree()) {
            // getText rather than getString keeps any styled spans, such as links, in the terms
            // resource.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(this.getResources().getText(R.string.terms_message)).setPositiveButton(this.getResources().getString(R.string.terms_accept), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AccountPreferences.getAccountPreferences().setAgree(true).save();
                    dialog.dismiss();
                    setup();
                }
            }).setNegativeButton(this.getResources().getString(R.string.terms_decline), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();
            // The message view exists only once the dialog is shown, so the link movement method
            // that makes its links tappable is set after show.
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setup();
        }
    }

    /**
     * Only the first failing check is reported; the next call from onResume moves on to the next
     * one. Location and camera prompts are skipped once their stored ask count reaches 2, so setup
     * continues without those permissions; the storage permission checks apply only on API 28 and
     * below.
     */
    protected void setup() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.alertGPSOff();
        } else if (this.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && AccountPreferences.getAccountPreferences().getGPSPermissionAsked() < 2) {
            this.alertGPSPermission();
        } else if (this.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && AccountPreferences.getAccountPreferences().getCameraPermissionAsked() < 2) {
            this.alertCameraPermission();
        } else if (!DCIMDirStorage.getStorageDir().storageAvailable()) {
            this.alertSD();
        } else if (android.os.Build.VERSION.SDK_INT <= 28 && this.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.alertSDCardReadPermission();
        } else if (android.os.Build.VERSION.SDK_INT <= 28 && this.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.alertSDCardWritePermission();
        } else {
            // Unpacking runs off the main thread, and the outcome is posted one second later,
            // keeping the splash up that much longer. Success starts the post-launch activity and
            // finishes this one; failure shows the storage alert, whose dismissal finishes the
            // activity.
            new Thread() {
                @Override
                public void run() {
                    final boolean unpacked = CaseResourcesStorage.getResources().unbundleRawResources(BrandedApplication.getApplication().getResourcePacks(), BrandedApplication.getApplication().getCases(), null);
                    ui.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (unpacked) {
                                startActivity(new Intent(BrandedLaunchActivity.this, BrandedApplication.getApplication().getPostLaunchActivityClass()));
                                finish();
                            } else {
                                alertSD();
                            }
                        }
                    }, 1000l);
                    // The thread has no Runnable target, so super.run does nothing.
                    super.run();
                }
            }.start();
        }
    }

    /**
     * Dismissing opens the system location settings; setup checks again when the activity resumes.
     */
    protected void alertGPSOff() {
        this.alert(R.string.check_location_disabled, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    protected void alertGPSPermission() {
        this.alert(R.string.check_gps_permission, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(BrandedLaunchActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                dialog.cancel();
            }
        });
    }

    protected void alertCameraPermission() {
        this.alert(R.string.check_camera_permission, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(BrandedLaunchActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                dialog.cancel();
            }
        });
    }

    protected void alertSD() {
        this.alert(R.string.check_sdcard_missing, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Unlike the location and camera checks there is no ask limit, so on API 28 and below setup
     * keeps asking until read access is granted.
     */
    protected void alertSDCardReadPermission() {
        this.alert(R.string.check_sdcard_read_permission, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(BrandedLaunchActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                dialog.cancel();
            }
        });
    }

    protected void alertSDCardWritePermission() {
        this.alert(R.string.check_sdcard_write_permission, new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(BrandedLaunchActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                dialog.cancel();
            }
        });
    }

    /**
     * Only location and camera are recorded, through their ask flags in the account preferences,
     * whatever the grant result; the request code and other permissions are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    AccountPreferences.getAccountPreferences().setGPSPermissionAsked(true).save();
                    break;
                case Manifest.permission.CAMERA:
                    AccountPreferences.getAccountPreferences().setCameraPermissionAsked(true).save();
                    break;
            }
        }
    }

    /**
     * The OK button has no listener and the dialog is cancelable, so both OK and back just dismiss
     * it; the dismiss listener therefore runs the follow-up action however the dialog closes.
     */
    private void alert(int message, OnDismissListener onDismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, null).setCancelable(true).create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
