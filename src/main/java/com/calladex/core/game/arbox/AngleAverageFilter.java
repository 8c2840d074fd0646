package com.calladex.core.game.arbox;

/**
 * The mean of the last count angles, in degrees, taken as the direction of the mean of their unit
 * vectors, so that it holds across the 0/360 turn: 350 and 10 average to 0, not 180. Until count
 * samples have come in, it is the mean of those there are.
 *
 * Samples may be given in any range (ARBoxBasic gives azimuths in 0..360, Radar headings in
 * -180..180); the result is always in 0..360 (360 excluded), the range of ARBoxBasic's azimuth. Radar
 * only turns the result into sines, cosines and a rotation, which are the same for -90 and 270.
 * When the angles cancel out (0 and 180), there is no mean direction, and the result is the one
 * that rounding leaves (90 for 0 and 180).
 */
public class AngleAverageFilter implements Filter {

    private final AverageFilter sines;
    private final AverageFilter cosines;
    private double current = 0;

    public AngleAverageFilter(int count)
    {
        sines = new AverageFilter(count);
        cosines = new AverageFilter(count);
    }

    @Override
    public double getFilteredValue(double sample)
    {
        double rad = Math.toRadians(sample);
        // atan2 gives -180..180; shifted into 0..360
        double mean = Math.toDegrees(Math.atan2(sines.getFilteredValue(Math.sin(rad)), cosines.getFilteredValue(Math.cos(rad))));
        if (mean<0) mean += 360;
        // -1e-15 and the like shift to exactly 360.0, which is 0
        if (mean>=360) mean -= 360;
        current = mean;
        return current;
    }

    @Override
    public double getCurrentValue() {
        return current;
    }

    @Override
    public void reset() {
        sines.reset();
        cosines.reset();
        current = 0;
    }
}
