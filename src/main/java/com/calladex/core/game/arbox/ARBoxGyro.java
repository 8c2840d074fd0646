package com.calladex.core.game.arbox;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The ARBox for devices with a gyroscope. It reads the platform's rotation vector, which fuses
 * gyroscope, accelerometer and compass and so is steadier than the accelerometer and compass alone,
 * and hands the angles to ARBoxBasic, whose filters, projection and listener it shares. Without a
 * rotation vector sensor it keeps ARBoxBasic's accelerometer and compass.
 */
public class ARBoxGyro extends ARBoxBasic {

    // The fused readings jitter less than the accelerometer and compass, so fewer samples are
    // averaged than the 15 Ghostview gives ARBoxBasic, and the view lags less.
    private static final int AVERAGE_COUNT = 5;

    private SensorManager sensorManager;
    private SensorEventListener rotationListener;

    public ARBoxGyro(SensorManager sensorManager, CoordListener coordListener)
    {
        super(sensorManager, coordListener, AVERAGE_COUNT);
        this.sensorManager = sensorManager;

        this.rotationListener = new SensorEventListener()
        {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy){}

            @Override
            public synchronized void onSensorChanged(SensorEvent event)
            {
                // Only x, y, z and the optional scalar are used; some devices add a fifth value
                // that getRotationMatrixFromVector rejects.
                float[] vector = new float[Math.min(event.values.length, 4)];
                System.arraycopy(event.values, 0, vector, 0, vector.length);

                float[] R = new float[9];
                SensorManager.getRotationMatrixFromVector(R, vector);
                rotationInput(R);
            }
        };
    }

    @Override
    public void resume() {
        // ARBoxBasic unpauses, clears the filters and registers the accelerometer and compass
        super.resume();

        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation!=null)
        {
            // the rotation vector replaces the accelerometer and compass
            sensorManager.unregisterListener(sensorListener);
            sensorManager.registerListener(rotationListener, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void pause() {
        super.pause();
        sensorManager.unregisterListener(rotationListener);
    }
}
