package com.calladex.core.game.arbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AngleAverageFilterTest {

    private static final double DELTA = 1e-6;

    @Test
    public void averagesAcrossTheTurnAndAnswersInZeroTo360() {
        // ARBoxBasic's azimuths, 0..360: 350 and 10 are 20 degrees apart, with 0 between them
        AngleAverageFilter azimuths = new AngleAverageFilter(2);
        azimuths.getFilteredValue(350);
        assertEquals(0, azimuths.getFilteredValue(10), DELTA);
        assertEquals(0, azimuths.getCurrentValue(), DELTA);

        // Radar's headings, -180..180: 170 and -170 average to 180, not 0
        AngleAverageFilter headings = new AngleAverageFilter(2);
        headings.getFilteredValue(170);
        assertEquals(180, headings.getFilteredValue(-170), DELTA);
        // and a heading west of north comes back as the same angle counted from 0, -20 as 340
        headings.reset();
        headings.getFilteredValue(-10);
        assertEquals(340, headings.getFilteredValue(-30), DELTA);
    }

    @Test
    public void keepsOnlyTheLastCountSamples() {
        AngleAverageFilter filter = new AngleAverageFilter(2);
        filter.getFilteredValue(90);
        filter.getFilteredValue(350);
        // 90 has dropped out: the mean of 350 and 20 is 5
        assertEquals(5, filter.getFilteredValue(20), DELTA);

        // reset forgets them all
        filter.reset();
        assertEquals(0, filter.getCurrentValue(), DELTA);
        assertEquals(270, filter.getFilteredValue(270), DELTA);
    }
}
