/*
 * Checks moon age and moonrise/moonset times against known dates. MoonPhase gives the age in whole
 * days since the last new moon. Moon.riseSet returns rise and set as decimal hours for a latitude
 * and longitude, or -1 for each when there is none. getRiseSetString then formats those hours
 * after a label.
 */
package com.beltefen.suncalc.control.moon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class MoonTest {
    /**
     * Clearing first zeroes seconds and milliseconds. The month is passed 1-based and shifted,
     * because Calendar counts months from 0.
     */
    private static Calendar at(String zone, int year, int month, int date, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.clear();
        calendar.set(year, month - 1, date, hour, minute);
        return calendar;
    }

    @Test
    public void ageCountsWholeDaysSinceTheLastNewMoon() {
        // New moons 2024-03-10 09:00 and 2024-04-08 18:21 UTC, full moon 2024-04-23 23:49 UTC.
        assertEquals(29, new MoonPhase(at("UTC", 2024, 4, 8, 18, 0)).getMoonDay());
        // At 18:00 the age still counts from the March new moon (29), but 19:00 is past 18:21, so
        // it resets to 0.
        assertEquals(0, new MoonPhase(at("UTC", 2024, 4, 8, 19, 0)).getMoonDay());
        assertEquals(7, new MoonPhase(at("UTC", 2024, 4, 16, 12, 0)).getMoonDay());
        assertEquals(15, new MoonPhase(at("UTC", 2024, 4, 24, 0, 0)).getMoonDay());
        assertEquals("Moon age: 15 days", new MoonPhase(at("UTC", 2024, 4, 24, 0, 0)).getAge());
        assertEquals(0, new MoonPhase(at("UTC", 2024, 5, 8, 12, 0)).getMoonDay());
    }

    @Test
    public void onAFullMoonEveningTheMoonRisesAtSunsetAndSetAtSunrise() {
        // Makkah, 2024-04-23: sunrise 05:46, sunset 18:38.
        Moon moon = new Moon(at("Asia/Riyadh", 2024, 4, 23, 21, 0));
        double[] riseSet = moon.riseSet(21.4225, 39.8262);
        // A tolerance of one hour covers model error; 18.63 is 18:38 in decimal hours.
        assertEquals(18.63, riseSet[0], 1);
        assertEquals(5.77, riseSet[1], 1);
        // The 13-character prefix is the 10-character label plus "18:", so minutes are not
        // compared.
        assertEquals("Moonrise: 18:", moon.getRiseSetString(riseSet[0], "Moonrise: ").substring(0, 13));
    }

    @Test
    public void aCircumpolarMoonNeitherRisesNorSets() {
        // At 78 N the full moon of 2024-12-15, near 28 degrees north, stays above the horizon.
        Moon moon = new Moon(at("UTC", 2024, 12, 15, 12, 0));
        assertArrayEquals(new double[] {-1, -1}, moon.riseSet(78.22, 15.65), 0);
        assertEquals("Moonset: none", moon.getRiseSetString(-1, "Moonset: "));
        // 7.09 hours is 7 h 5.4 min, printed with two-digit hours and minutes.
        assertEquals("Moonset: 07:05", moon.getRiseSetString(7.09, "Moonset: "));
    }
}
