package com.calladex.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;

import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.HelpTipsController;
import com.calladex.core.game.controllers.LocationController;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone the app runs on, as the start and the tests need it: a new process, the
 * permissions granted, GPS on with a fix, storage mounted, the MediaStore provider, the sensors of
 * a phone with a gyroscope, a back camera, and the system's activity stack, which starts what an
 * activity asks for and finishes what ends.
 */
public final class Phone {

	/**
	 * The app classes whose static fields live as long as the process; a new process starts them
	 * empty.
	 */
	private static final String[] PROCESS_STATE = { "com.calladex.branded.TypefaceHelper",
			"com.calladex.core.game.ui.TypefaceHelper", "com.calladex.core.game.ui.ResourceHelper",
			"com.calladex.core.game.ui.EMFMeter", "com.calladex.core.game.ui.map.PlayerLocationOverlay",
			"com.calladex.core.game.controllers.UISoundController", "com.calladex.core.game.controllers.VibrationController",
			"com.calladex.core.game.controllers.LocationController", "com.calladex.core.game.controllers.HelpTipsController",
			"com.calladex.core.game.GameActivity", "com.calladex.core.state.DatabaseHandler",
			"com.calladex.core.state.AccountPreferences", "com.calladex.core.state.GameState",
			"com.calladex.core.state.CaseResourcesStorage", "com.calladex.core.state.ScopedCaseResourcesStorage",
			"com.calladex.core.state.DCIMDirStorage", "com.calladex.core.state.ScopedDCIMDirMediaStoreStorage" };

	/**
	 * The id of the phone's camera.
	 */
	public static final String CAMERA = "0";

	private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

	private Phone() {
	}

	/**
	 * A new process of the app on a phone that stands at the given place.
	 */
	public static void start(double latitude, double longitude) {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		fix(latitude, longitude);

		// the media player reads a sound file's length
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo(SoundFiles.duration(file), 0) : null;
		});

		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR }) {
			sensors.addSensor(SensorBuilder.newBuilder().setType(type).build());
		}

		// a back camera whose JPEG sizes are 1600x1200, 1280x960 and 640x480, which is also its
		// preview size; the builder takes JPEG as the camera's internal format HAL_PIXEL_FORMAT_BLOB
		CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
		shadowCamera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
		for (Size size : new Size[] { new Size(1600, 1200), new Size(1280, 960), new Size(640, 480) }) {
			streams.addOutputSize(0x21, size);
		}
		streams.addOutputSize(new Size(640, 480));
		shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(CAMERA, camera);
	}

	/**
	 * The user holds the phone upright in landscape (its top edge to the left), the camera level
	 * and looking towards the given compass heading, long enough for the app's filters to settle.
	 * The sensors report it as a phone's do: the rotation vector, gravity and the earth's field.
	 */
	public static void hold(double heading) {
		double h = Math.toRadians(heading);
		// the phone's axes in the world's (east, north, up): x to the right of the portrait
		// screen, y to its top, z out of the screen; the camera looks along -z
		double[] z = { -Math.sin(h), -Math.cos(h), 0 };
		double[] x = { 0, 0, 1 };
		double[] y = { z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0] };
		double[][] axes = { x, y, z };
		float[] gravity = new float[3];
		float[] field = new float[3];
		for (int i = 0; i < 3; i++) {
			gravity[i] = (float) (9.81 * axes[i][2]);
			field[i] = (float) (20 * axes[i][1] - 40 * axes[i][2]);
		}
		// the unit quaternion of the rotation whose matrix has the phone's axes as columns
		double w = Math.sqrt(Math.max(0, 1 + x[0] + y[1] + z[2])) / 2;
		double qx = Math.copySign(Math.sqrt(Math.max(0, 1 + x[0] - y[1] - z[2])) / 2, y[2] - z[1]);
		double qy = Math.copySign(Math.sqrt(Math.max(0, 1 - x[0] + y[1] - z[2])) / 2, z[0] - x[2]);
		double qz = Math.copySign(Math.sqrt(Math.max(0, 1 - x[0] - y[1] + z[2])) / 2, x[1] - y[0]);
		float[] rotation = { (float) qx, (float) qy, (float) qz, (float) w };

		Application app = RuntimeEnvironment.getApplication();
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		for (int i = 0; i < 20; i++) {
			long now = SystemClock.elapsedRealtimeNanos() + i * 20_000_000L;
			send(sensors, manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), rotation, now);
			send(sensors, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity, now);
			send(sensors, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), field, now);
		}
		idle();
	}

	private static void send(ShadowSensorManager sensors, Sensor sensor, float[] values, long timestamp) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values.clone()).setTimestamp(timestamp).build(), sensor);
	}

	/**
	 * Ends the process: every activity is gone, and the app's static state, its location timer
	 * and its main thread's work with it.
	 */
	public static void newProcess() {
		System.setSecurityManager(new ProcessExit());
		// the old process stops: its activities and its location timer
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// ended half way, as a process does
			}
		}
		try {
			Field location = LocationController.class.getDeclaredField("instance");
			location.setAccessible(true);
			if (location.get(null) != null) {
				((LocationController) location.get(null)).shutdown();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// and its main thread: nothing that it had queued, due now or later, runs any more, nor
		// a frame that its windows had asked for
		ReflectionHelpers.callStaticMethod(ShadowPausedChoreographer.class, "resetChoreographers");
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		try {
			for (String name : PROCESS_STATE) {
				for (Field field : Class.forName(name).getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive() && Modifier.isFinal(modifiers)) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(null);
					if (value instanceof Object[] && Modifier.isFinal(modifiers)) {
						Arrays.fill((Object[]) value, null);
					} else if (value instanceof Collection) {
						((Collection<?>) value).clear();
					} else if (field.getType() == int.class) {
						field.setInt(null, 0);
					} else if (!Modifier.isFinal(modifiers) && !(value instanceof Random)) {
						field.set(null, null);
					}
				}
			}
			for (HelpTipsController.HelpTip tip : HelpTipsController.HelpTip.values()) {
				tip.setOn(true);
			}
			// GameActivity's fields that a new process starts with a value
			set("currentMode", GameActivity.ModeInfo.Map);
			set("buttons", new ModeButton[6]);
			set("modes", new Mode[GameActivity.ModeInfo.values().length]);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String field, Object value) throws ReflectiveOperationException {
		Field f = GameActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * The end of the process: System.exit() called by the app throws this instead of ending the
	 * Java process that hosts it.
	 */
	static final class ProcessExit extends SecurityManager {

		static final class Exited extends SecurityException {
		}

		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkPermission(Permission permission, Object context) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
				if (frame.getClassName().startsWith("com.calladex.core") || frame.getClassName().startsWith("com.calladex.branded")) {
					throw new Exited();
				}
			}
		}
	}

	/**
	 * A GPS fix at the given place, now.
	 */
	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * Starts the app's launcher activity, as the home screen of the phone does.
	 */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent);
	}

	/**
	 * The activity in front.
	 */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Opens the activity that the front one asked for; the front one pauses and stops, or ends
	 * if it has finished.
	 */
	public static Activity follow() {
		Intent intent = shadowOf(top()).getNextStartedActivity();
		if (intent == null) {
			throw new IllegalStateException(top().getClass().getSimpleName() + " started no activity");
		}
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) {
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> front = stack.get(stack.size() - 1);
			front.pause().stop();
			if (front.get().isFinishing()) {
				end(front);
			}
		}
		Class<? extends Activity> activity;
		try {
			activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent);
		stack.add(controller);
		controller.setup();
		return controller.get();
	}

	/**
	 * The user answers the front activity's last permission request; the system's dialog pauses
	 * the activity while it shows.
	 */
	public static String[] answerPermissionRequest(boolean grant) {
		ActivityController<? extends Activity> front = stack.get(stack.size() - 1);
		ShadowActivity.PermissionsRequest request = shadowOf(front.get()).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		// the system's permission dialog, which the request started
		shadowOf(front.get()).getNextStartedActivity();
		front.pause();
		front.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		front.resume();
		idle();
		return request.requestedPermissions;
	}

	/**
	 * The user presses the phone's Home button: the front activity hears that the user leaves,
	 * and is paused and stopped, or ends if that finished it.
	 */
	public static void home() {
		ActivityController<? extends Activity> front = stack.get(stack.size() - 1);
		front.userLeaving().pause().stop();
		if (front.get().isFinishing()) {
			end(front);
		}
	}

	/**
	 * Ends the front activity if it has finished and brings back the one below it.
	 */
	public static Activity settle() {
		idle();
		while (!stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> front = stack.get(stack.size() - 1);
			front.pause().stop();
			end(front);
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().start().resume();
			}
			idle();
		}
		return top();
	}

	/**
	 * System.exit() in an activity's onDestroy ends the process.
	 */
	private static void end(ActivityController<? extends Activity> controller) {
		stack.remove(controller);
		try {
			controller.destroy();
		} catch (ProcessExit.Exited e) {
			newProcess();
		}
	}

	/**
	 * Runs what the main thread has to do now.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the given time pass on the main thread.
	 */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits up to ten seconds for the app's threads to bring about the condition; the main thread
	 * meanwhile runs ten times as fast as the clock on the wall.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			idle(100);
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
