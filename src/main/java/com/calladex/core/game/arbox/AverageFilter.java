package com.calladex.core.game.arbox;

/**
 * The mean of the last count samples. Until count samples have come in, it is the mean of those
 * there are.
 */
public class AverageFilter implements Filter {

    private final double[] samples;
    private int size = 0;
    private int next = 0;
    private double current = 0;

    public AverageFilter(int count)
    {
        samples = new double[count];
    }

    @Override
    public double getFilteredValue(double sample)
    {
        // ring buffer: the newest sample replaces the oldest once it is full
        samples[next] = sample;
        next = (next+1)%samples.length;
        if (size<samples.length) size++;

        double sum = 0;
        for (int i=0;i<size;i++)
            sum += samples[i];
        current = sum/size;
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
