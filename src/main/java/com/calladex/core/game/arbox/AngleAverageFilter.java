package com.calladex.core.game.arbox;

/**
 * The mean of the last count angles, in degrees, taken as the direction of the sum of their unit
 * vectors, so that it holds across the 0/360 turn: 350 and 10 average to 0, not 180. Until count
 * samples have come in, it is the mean of those there are.
 *
 * Samples may be given in any range (ARBoxBasic gives azimuths in 0..360, Radar headings in
 * -180..180); the result is always in 0..360 (360 excluded), the range of ARBoxBasic's azimuth. Radar
 * only turns the result into sines, cosines and a rotation, which are the same for -90 and 270.
 * When the angles cancel out exactly (0 and 180), the mean is taken as 0.
 */
public class AngleAverageFilter implements Filter {

    private final double[] sines;
    private final double[] cosines;
    private int size = 0;
    private int next = 0;
    private double current = 0;

    public AngleAverageFilter(int count)
    {
        sines = new double[count];
        cosines = new double[count];
    }

    @Override
    public double getFilteredValue(double sample)
    {
        double rad = Math.toRadians(sample);
        sines[next] = Math.sin(rad);
        cosines[next] = Math.cos(rad);
        next = (next+1)%sines.length;
        if (size<sines.length) size++;

        double sinSum = 0;
        double cosSum = 0;
        for (int i=0;i<size;i++)
        {
            sinSum += sines[i];
            cosSum += cosines[i];
        }
        // atan2 gives -180..180; shifted into 0..360
        double mean = Math.toDegrees(Math.atan2(sinSum, cosSum));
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
        size = 0;
        next = 0;
        current = 0;
    }
}
