/*
 * Checks that milliseconds become minutes and two-digit seconds, dropping the fraction (9999 gives
 * 0:09) and never rolling minutes into hours.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("2:05", TimeFormatter.format(125000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
