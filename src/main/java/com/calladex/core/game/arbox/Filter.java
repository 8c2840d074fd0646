package com.calladex.core.game.arbox;

/**
 * Smooths a stream of sensor samples.
 */
public interface Filter {

    /**
     * Takes a new sample and returns the smoothed value including it.
     */
    double getFilteredValue(double sample);

    /**
     * Returns the smoothed value of the samples taken so far, or 0 when there are none.
     */
    double getCurrentValue();

    /**
     * Forgets every sample taken so far.
     */
    void reset();
}
