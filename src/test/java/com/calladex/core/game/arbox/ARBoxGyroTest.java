package com.calladex.core.game.arbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * A phone with a gyroscope, held upright in landscape (its top edge to the left) with the camera
 * level, reports its pose through the rotation vector sensor, as Ghostview uses ARBoxGyro.
 */
@RunWith(RobolectricTestRunner.class)
public class ARBoxGyroTest {

    private static final int WIDTH = 1000;
    private static final int HEIGHT = 600;
    // 20 m, in the millimetres Ghostview uses
    private static final double DISTANCE = 20000;

    private ShadowSensorManager shadowSensors;
    private Sensor rotationVector;
    private long timestamp = 0;
    private int coordChanges = 0;

    @Before
    public void setUp() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowSensors = shadowOf(sensorManager);
        rotationVector = sensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowSensors.addSensor(sensor(Sensor.TYPE_ACCELEROMETER));
        shadowSensors.addSensor(sensor(Sensor.TYPE_MAGNETIC_FIELD));
        shadowSensors.addSensor(sensor(Sensor.TYPE_GYROSCOPE));
        shadowSensors.addSensor(rotationVector);
    }

    @Test
    public void pointStraightAheadIsOnScreenCentreAndGoneWhenTurnedAway() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ARBoxGyro box = new ARBoxGyro(sensorManager, () -> coordChanges++);
        box.setWidth(WIDTH);
        box.setHeight(HEIGHT);

        box.resume();
        // only the rotation vector is listened to
        assertEquals(1, shadowSensors.getListeners().size());
        assertTrue(shadowSensors.hasListener(shadowSensors.getListeners().get(0), rotationVector));
        assertFalse(shadowSensors.hasListener(box.sensorListener));

        double heading = 30;
        // ARBoxBasic's world angle is the azimuth of the phone's top edge plus 180; in landscape
        // that edge points 90 degrees left of the camera, so the camera looks along heading + 90.
        Coord3D ahead = pointAt(heading + 90);

        holdCamera(heading);
        assertTrue(coordChanges > 0);
        float[] raw = new float[3];
        box.getOrientationRaw(raw);
        assertEquals(heading + 90, raw[0], 0.5);
        assertEquals(90, raw[2], 0.5);
        assertEquals(heading + 90, box.getAzimuth(), 1);

        Coord2D screen = box.worldToScreen(ahead);
        assertNotNull(screen);
        assertEquals(WIDTH / 2, screen.getX(), WIDTH / 50);
        assertEquals(HEIGHT / 2, screen.getY(), HEIGHT / 50);

        // the camera turned 10 degrees to the right: the point moves left on the screen
        holdCamera(heading + 10);
        screen = box.worldToScreen(ahead);
        assertNotNull(screen);
        assertTrue(screen.getX() < WIDTH / 2 - WIDTH / 10);

        // turned to the side, and turned right round: no screen position
        holdCamera(heading + 90);
        assertNull(box.worldToScreen(ahead));
        holdCamera(heading + 180);
        assertNull(box.worldToScreen(ahead));

        box.pause();
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    private static Sensor sensor(int type) {
        return SensorBuilder.newBuilder().setType(type).build();
    }

    private static Coord3D pointAt(double angle) {
        double rad = Math.toRadians(angle);
        return new Coord3D(Math.round(DISTANCE * Math.cos(rad)), Math.round(DISTANCE * Math.sin(rad)), 0);
    }

    /**
     * Sends the rotation vector of a phone held still in landscape, camera level and looking at
     * compass heading degrees, long enough for the filters to settle.
     */
    private void holdCamera(double heading) {
        float[] vector = landscapeRotationVector(heading);
        for (int i = 0; i < 20; i++) {
            timestamp += 20_000_000L;
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(rotationVector, vector.clone())
                            .setTimestamp(timestamp)
                            .build(),
                    rotationVector);
        }
    }

    /**
     * The platform's world axes are east, north and up; the phone's are x to the right of the
     * portrait screen, y to its top and z out of the screen, and the camera looks along -z. In
     * landscape, top edge to the left, x points up.
     */
    private static float[] landscapeRotationVector(double heading) {
        double h = Math.toRadians(heading);
        double[] z = {-Math.sin(h), -Math.cos(h), 0};
        double[] x = {0, 0, 1};
        // y = z cross x
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        // rotation matrix, device to world: its columns are the phone's axes
        double[][] r = {
                {x[0], y[0], z[0]},
                {x[1], y[1], z[1]},
                {x[2], y[2], z[2]}};
        return toQuaternion(r);
    }

    /** The unit quaternion (x, y, z, w) of a rotation matrix, as the rotation vector sensor reports it. */
    private static float[] toQuaternion(double[][] r) {
        double trace = r[0][0] + r[1][1] + r[2][2];
        double w, qx, qy, qz;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            w = s / 4;
            qx = (r[2][1] - r[1][2]) / s;
            qy = (r[0][2] - r[2][0]) / s;
            qz = (r[1][0] - r[0][1]) / s;
        } else if (r[0][0] > r[1][1] && r[0][0] > r[2][2]) {
            double s = Math.sqrt(1 + r[0][0] - r[1][1] - r[2][2]) * 2;
            w = (r[2][1] - r[1][2]) / s;
            qx = s / 4;
            qy = (r[0][1] + r[1][0]) / s;
            qz = (r[0][2] + r[2][0]) / s;
        } else if (r[1][1] > r[2][2]) {
            double s = Math.sqrt(1 + r[1][1] - r[0][0] - r[2][2]) * 2;
            w = (r[0][2] - r[2][0]) / s;
            qx = (r[0][1] + r[1][0]) / s;
            qy = s / 4;
            qz = (r[1][2] + r[2][1]) / s;
        } else {
            double s = Math.sqrt(1 + r[2][2] - r[0][0] - r[1][1]) * 2;
            w = (r[1][0] - r[0][1]) / s;
            qx = (r[0][2] + r[2][0]) / s;
            qy = (r[1][2] + r[2][1]) / s;
            qz = s / 4;
        }
        // the sensor reports the quaternion with a non-negative w
        if (w < 0) {
            w = -w;
            qx = -qx;
            qy = -qy;
            qz = -qz;
        }
        return new float[] {(float) qx, (float) qy, (float) qz, (float) w};
    }
}
