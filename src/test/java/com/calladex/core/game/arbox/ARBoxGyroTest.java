package com.calladex.core.game.arbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calladex.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * A phone with a gyroscope, held upright in landscape with the camera level, reports its pose
 * through the rotation vector sensor, as Ghostview uses ARBoxGyro.
 */
@RunWith(RobolectricTestRunner.class)
public class ARBoxGyroTest {

    private static final int WIDTH = 1000;
    private static final int HEIGHT = 600;
    // 20 m, in the millimetres Ghostview uses
    private static final double DISTANCE = 20000;

    private int coordChanges = 0;

    @Test
    public void pointStraightAheadIsOnScreenCentreAndGoneWhenTurnedAway() {
        Phone.start(53.349811, -6.260259);
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        ARBoxGyro box = new ARBoxGyro(sensorManager, () -> coordChanges++);
        box.setWidth(WIDTH);
        box.setHeight(HEIGHT);

        box.resume();
        // only the rotation vector is listened to
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));

        double heading = 30;
        // ARBoxBasic's world angle is the azimuth of the phone's top edge plus 180; in landscape
        // that edge points 90 degrees left of the camera, so the camera looks along heading + 90.
        Coord3D ahead = pointAt(heading + 90);

        Phone.hold(heading);
        assertTrue(coordChanges > 0);
        assertEquals(heading + 90, box.getAzimuth(), 1);
        Coord2D screen = box.worldToScreen(ahead);
        assertNotNull(screen);
        assertEquals(WIDTH / 2, screen.getX(), WIDTH / 50);
        assertEquals(HEIGHT / 2, screen.getY(), HEIGHT / 50);
        // the viewer's own place: no screen position
        assertNull(box.worldToScreen(new Coord3D(0, 0, 0)));

        // the camera turned 10 degrees to the right: the point moves left on the screen
        Phone.hold(heading + 10);
        screen = box.worldToScreen(ahead);
        assertNotNull(screen);
        assertTrue(screen.getX() < WIDTH / 2 - WIDTH / 10);

        // turned to the side, and turned right round: no screen position
        Phone.hold(heading + 90);
        assertNull(box.worldToScreen(ahead));
        Phone.hold(heading + 180);
        assertNull(box.worldToScreen(ahead));

        box.pause();
        assertTrue(sensors.getListeners().isEmpty());
    }

    private static Coord3D pointAt(double angle) {
        double rad = Math.toRadians(angle);
        return new Coord3D(Math.round(DISTANCE * Math.cos(rad)), Math.round(DISTANCE * Math.sin(rad)), 0);
    }
}
