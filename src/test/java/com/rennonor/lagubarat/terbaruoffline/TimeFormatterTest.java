/*
 * Pins TimeFormatter.format's millisecond-to-clock output: sub-second remainders are dropped (999
 * gives 0:00), and hours appear only from 3,600,000 ms on, with minutes then padded to two digits.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void underAnHourIsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
    }

    @Test
    public void fromAnHourOnHoursComeFirstWithTwoDigitMinutes() {
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("2:03:04", TimeFormatter.format(7_384_000));
    }
}
