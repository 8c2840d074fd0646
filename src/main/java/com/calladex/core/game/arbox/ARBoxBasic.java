/*
 * Turns accelerometer and magnetometer readings into a viewing direction and projects 3D
 * coordinates onto the screen. The sensor listener keeps the latest gravity and geomagnetic
 * vectors and builds a rotation matrix. It passes that matrix through rotationInput to
 * sensorInput, which smooths the angles and recomputes direction, inclination and azimuth.
 * sensorInput then notifies the CoordListener unless paused. worldToScreen reads those vectors
 * together with width and height. Construction leaves the box paused and unregistered: resume
 * registers both sensors, and pause unregisters them.
 */
package com.calladex.core.game.arbox;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ARBoxBasic extends ARBox {

    private SensorManager sensorManager;
    private ARBox.CoordListener coordListener;
    // protected so that ARBoxGyro can take the accelerometer and compass off again after resume
    protected SensorEventListener sensorListener;
    /**
     * Length 1 until the first reading; sensorInput replaces it with a vector of length about
     * 1000.
     */
    private Coord3D direction = new Coord3D(1,0,0);
    private Coord3D inclination = new Coord3D(0,1,0);
    private int azimuth;

    /**
     * Index 0 is the azimuth and gets an AngleAverageFilter; pitch and roll use AverageFilter, all
     * sized by averageCount.
     */
    private Filter[] orientation = new Filter[3];
    /**
     * Last aligned angles before smoothing, returned by getOrientationRaw.
     */
    private float[] orientationRaw = new float[3];

    private int width = 0;
    private int height = 0;
    private boolean paused = false;

    public ARBoxBasic(SensorManager sensorManager, CoordListener coordListener, int averageCount)
    {
        this.sensorManager = sensorManager;
        this.coordListener = coordListener;
        this.orientation[0] = new AngleAverageFilter(averageCount);
        this.orientation[1] = new AverageFilter(averageCount);
        this.orientation[2] = new AverageFilter(averageCount);

        this.sensorListener = new SensorEventListener()
        {
            // Each stays null until its sensor reports; a matrix is built only once both are
            // present.
            private float[] gravity;
            private float[] geomagnetic;

            private long lastTime = 0;

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy){}

            @Override
            public synchronized void onSensorChanged(SensorEvent event)
            {
                // drop stale readings after a gap of more than one second
                if (lastTime!=0)
                {
                    // SensorEvent timestamps are in nanoseconds, so the constant is one second;
                    // clearing both forces fresh readings from each sensor before the next matrix.
                    if (event.timestamp-lastTime>1000000000l)
                    {
                        gravity = null;
                        geomagnetic = null;
                    }
                }
                lastTime = event.timestamp;

                //do sensorlogic
                switch (event.sensor.getType())
                {
                    case Sensor.TYPE_ACCELEROMETER:
                        gravity = new float[3];
                        System.arraycopy(event.values, 0, gravity, 0, 3);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        geomagnetic = new float[3];
                        System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                        break;
                }

                if ((gravity != null) && (geomagnetic != null))
                {
                    float[] R = new float[9];

                    // getRotationMatrix returns false when it cannot compute a matrix, and that
                    // reading is then skipped.
                    if (SensorManager.getRotationMatrix(R, null, gravity, geomagnetic))
                        rotationInput(R);
                }
            }
        };

        paused = true;
    }

    /**
     * Takes the azimuth, pitch and roll of the rotation matrix R, in degrees, as the next reading.
     */
    protected void rotationInput(float[] R)
    {
        float[] radians = new float[3];
        SensorManager.getOrientation(R, radians);

        float[] angles = new float[3];
        for (int i=0;i<3;i++)
            angles[i] = (float)Math.toDegrees(radians[i]);

        sensorInput(angles);
    }

    /**
     * Edits angles in place: azimuth shifts from -180..180 to 0..360, roll is negated and pitch is
     * forced to zero.
     */
    protected void sensorInput(float[] angles)
    {
        //align angles
        angles[0] += 180;
        // Example: an azimuth of -90 becomes 90, and 180 becomes 360 without wrapping.
        if(angles[0]>360) angles[0] -= 360;
        angles[2] *= -1;
        angles[1] = 0;

        for (int i=0;i<3;i++)
        {
            orientationRaw[i] = angles[i];
            // The smoothed values are read back through getCurrentValue below.
            orientation[i].getFilteredValue(angles[i]);
        }

        // Spherical form with azimuth as longitude and roll as the angle from z, scaled by 1000
        // for integer storage; azimuth 0 with roll 90 gives (1000, 0, 0).
        direction.setX((int) (1000*Math.cos(Math.toRadians(orientation[0].getCurrentValue()))*Math.sin(Math.toRadians(orientation[2].getCurrentValue()))));
        direction.setY((int) (1000*Math.sin(Math.toRadians(orientation[0].getCurrentValue()))*Math.sin(Math.toRadians(orientation[2].getCurrentValue()))));
        direction.setZ((int) (1000*Math.cos(Math.toRadians(orientation[2].getCurrentValue()))));

        // Direction turned 90 degrees in the horizontal plane, the screen's horizontal axis:
        // direction (1000, 0, 0) gives (0, -1000, 0).
        inclination.setX(direction.getY());
        inclination.setY(-direction.getX());
        inclination.setZ(0);

        azimuth = (int) orientation[0].getCurrentValue();

        if (!paused)
            coordListener.onCoordChanged();
    }

    @Override
    public Coord2D worldToScreen(Coord3D coord) {
        long dirSq = (direction.getX()*direction.getX())+(direction.getY()*direction.getY())+(direction.getZ()*direction.getZ());
        double dirLength = Math.sqrt(dirSq);

        long incSq = (inclination.getX()*inclination.getX())+(inclination.getY()*inclination.getY())+(inclination.getZ()*inclination.getZ());
        double incLength = Math.sqrt(incSq);

        if (dirSq>0 && incSq>0)
        {
            // p is minus the dot product over the squared length, so a positive p means the point
            // lies behind the viewer. Example: direction (1000, 0, 0) and coord (5000, 0, 0) give
            // p = -5, so the foot point is (5000, 0, 0).
            float p = -(coord.getX()*direction.getX()+coord.getY()*direction.getY()+coord.getZ()*direction.getZ());
            p/=(dirSq);

            if (p>0) return null;

            // foot point of the coordinate on the view direction
            long i_x = (long) (-direction.getX()*p);
            long i_y = (long) (-direction.getY()*p);
            long i_z = (long) (-direction.getZ()*p);

            // horizontal offset along the inclination axis
            long x = (long) ((inclination.getX()*(coord.getX()-i_x)+inclination.getY()*(coord.getY()-i_y)+inclination.getZ()*(coord.getZ()-i_z))/incLength);

            Coord3D foot = new Coord3D(i_x, i_y, i_z);
            // Removes the foot point and the horizontal part, leaving the offset perpendicular to
            // both axes; its length, signed by z, becomes y.
            Coord3D vertical = coord.add(foot.multiply(-1)).add(inclination.multiply((float) (-x/incLength)));

            long y = 0;
            if (vertical.getZ()>0)
                y = (int) Math.sqrt(vertical.getX()*vertical.getX()+vertical.getY()*vertical.getY()+vertical.getZ()*vertical.getZ());
            else
                y = -(int) Math.sqrt(vertical.getX()*vertical.getX()+vertical.getY()*vertical.getY()+vertical.getZ()*vertical.getZ());

            // Distance from the viewer to the foot point: 5 * 1000 = 5000 in the example above.
            int viewDistance = (int) (-p*dirLength);
            // Half view angles of 30 and 25 degrees; at distance 5000 the borders are about 2886
            // and 2331. On screen, x = xBorder lands at 0 and y = yBorder lands at the full
            // height.
            long xBorder = (long) (Math.tan(Math.toRadians(30))*viewDistance);
            long yBorder = (long) (Math.tan(Math.toRadians(25))*viewDistance);

            // Points up to twice the border are still returned and may land off screen. With width
            // 1000, x = 2*xBorder maps to -500. A point so near that the smaller border truncates
            // to 0, such as the viewer's own place, has no screen position.
            if (yBorder>0 && Math.abs(x)<=2*xBorder && Math.abs(y)<=2*yBorder)
                return new Coord2D((int)(width/2-x*width/(2*xBorder)), (int)(height/2+y*height/(2*yBorder)));
        }
        // Also reached when either axis has zero length, or when p is 0, which gives zero borders.
        return null;
    }

    @Override
    public void pause() {
        paused = true;
        // One call unregisters the listener from both sensors.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void resume() {
        paused = false;
        // The same listener serves both sensors at game rate.
        sensorManager.registerListener(this.sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this.sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);

        // Runs on each resume, so smoothing does not continue from pre-pause readings.
        orientation[0].reset();
        orientation[1].reset();
        orientation[2].reset();
    }

    @Override
    public int getWidth() {
        // Starts at 0; until it is set, every projected x is 0.
        return width;
    }

    @Override
    public void setWidth(int width)
    {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void getOrientationRaw(float[] values) {
        // values must hold at least three entries; the pitch entry is always 0.
        for (int i=0;i<3;i++)
            values[i] = orientationRaw[i];
    }

    @Override
    public int getAzimuth() {
        // The smoothed azimuth truncated to a whole degree, in 0..360.
        return azimuth;
    }
}
