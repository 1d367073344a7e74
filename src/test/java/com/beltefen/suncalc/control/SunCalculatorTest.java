/*
 * Tests SunCalculator's times against the commons-suncalc library's SunTimes and against fixed
 * rules: method angles, minute adjustments, the Asr shadow length, polar days and wrapping past
 * midnight in EventPoint. compute keeps the order the calculator needs: declination at local noon
 * in UT first, then initPoints with that declination. newProcess resets state through Host and
 * takes a fresh Controller, whose calcMethod and adjustment params the tests set before computing.
 */
package com.beltefen.suncalc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltefen.suncalc.activities.EventPoint;
import com.beltefen.suncalc.activities.Host;

import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.shredzone.commons.suncalc.SunTimes;

@RunWith(RobolectricTestRunner.class)
public class SunCalculatorTest {
    private Controller controller;

    private SunCalculator compute(int year, int month, int date, double offset, double latitude,
            double longitude) {
        SunCalculator compute = new SunCalculator(controller);
        // 12 - offset turns local noon into UT hours: offset 3 gives 9.
        double dec = compute.computeDeclination(date, month, year, 12 - offset);
        compute.initPoints(year, month, date, offset, latitude, longitude, dec);
        return compute;
    }

    private void newProcess() throws Exception {
        Host.newProcess(0, 0);
        controller = Controller.getInstance(RuntimeEnvironment.getApplication().getFilesDir());
    }

    /**
     * Library time as fractional hours: 06:30:36 gives 6.51.
     */
    private static double hours(ZonedDateTime time) {
        return time.getHour() + time.getMinute() / 60.0 + time.getSecond() / 3600.0;
    }

    private static double minutes(EventPoint point) {
        // getLocalTime is in hours, so times 60 gives minutes of the local day.
        return point.getLocalTime() * 60;
    }

    @Test
    public void sunriseNoonAndSunsetAgreeWithAnIndependentEphemeris() throws Exception {
        newProcess();
        // Each row holds latitude, longitude, UTC offset in hours and month, all on the 20th of
        // 2024.
        double[][] places = {{21.4225, 39.8262, 3, 3}, {51.5, -0.13, 1, 6}, {-33.92, 18.42, 2, 12},
            {64.1, -21.9, 0, 9}};
        for (double[] place : places) {
            SunCalculator compute = compute(2024, (int) place[3], 20, place[2], place[0], place[1]);
            SunTimes times = SunTimes.compute().on(2024, (int) place[3], 20)
                    .timezone(String.format("GMT%+03d:00", (int) place[2])).at(place[0], place[1]).execute();
            String where = place[0] + ", " + place[1];
            // Sunrise, noon and sunset must each agree with the library within two minutes.
            assertEquals(where, hours(times.getRise()), compute.getSunrisePoint().getLocalTime(), 2 / 60.0);
            assertEquals(where, hours(times.getNoon()), compute.getZohrPoint().getLocalTime(), 2 / 60.0);
            assertEquals(where, hours(times.getSet()), compute.getSunsetPoint().getLocalTime(), 2 / 60.0);
            // With the settings a new process starts with, Maghrib is sunset plus 8 minutes, to
            // 0.01 minute.
            assertEquals(where, minutes(compute.getSunsetPoint()) + 8, minutes(compute.getMaghribPoint()), 0.01);
        }
    }

    @Test
    public void theMethodsAnglesAndTheMinuteAdjustmentsMoveThePrayers() throws Exception {
        newProcess();
        SunCalculator isna = compute(2024, 3, 20, 3, 21.4225, 39.8262);
        controller.setParam("calcMethod", "Egyptian General Authority of Survey");
        SunCalculator egypt = compute(2024, 3, 20, 3, 21.4225, 39.8262);
        // Near the equinox at 21 degrees the sun sinks about a degree in 4.3 minutes.
        assertEquals(minutes(isna.getFajrPoint()) - 4.5 * 4.3, minutes(egypt.getFajrPoint()), 2);
        // 4.5 degrees deeper for Fajr gives about 19.4 minutes earlier; 2.5 degrees for Isha gives
        // about 10.8 minutes later, each within 2 minutes.
        assertEquals(minutes(isna.getIshaPoint()) + 2.5 * 4.3, minutes(egypt.getIshaPoint()), 2);

        controller.setParam("calcMethod", "Umm al-Qura, Makkah");
        SunCalculator qura = compute(2024, 3, 20, 3, 21.4225, 39.8262);
        // Under Umm al-Qura, Isha must fall 120 minutes after Maghrib, within 6.
        assertEquals(minutes(qura.getMaghribPoint()) + 120, minutes(qura.getIshaPoint()), 6);

        // Back to the first method, so the adjusted run differs from isna only by the minutes.
        controller.setParam("calcMethod", "Islamic Society of North America");
        String[] keys = {"fajrAdjustment", "zohrAdjustment", "asrAdjustment", "maghribAdjustment", "ishaAdjustment"};
        int[] adjustments = {3, -2, 4, 5, -6};
        for (int i = 0; i < keys.length; i++) {
            // Adjustments are stored as strings: "" + -6 gives "-6".
            controller.setParam(keys[i], "" + adjustments[i]);
        }
        SunCalculator adjusted = compute(2024, 3, 20, 3, 21.4225, 39.8262);
        EventPoint[] before = {isna.getFajrPoint(), isna.getZohrPoint(), isna.getAsrPoint(),
            isna.getMaghribPoint(), isna.getIshaPoint()};
        EventPoint[] after = {adjusted.getFajrPoint(), adjusted.getZohrPoint(), adjusted.getAsrPoint(),
            adjusted.getMaghribPoint(), adjusted.getIshaPoint()};
        for (int i = 0; i < keys.length; i++) {
            // Each prayer must move by exactly its own minutes, to 0.01.
            assertEquals(keys[i], minutes(before[i]) + adjustments[i], minutes(after[i]), 0.01);
        }
    }

    @Test
    public void asrIsWhenAShadowIsTwiceItsObjectPlusTheNoonShadow() throws Exception {
        newProcess();
        // Singapore in June: the noon sun stands north of the zenith.
        SunCalculator compute = compute(2024, 6, 21, 8, 1.35, 103.82);
        // Declination at 4 UT, which is local noon at offset 8.
        double dec = compute.computeDeclination(21, 6, 2024, 4);
        double asr = compute.getAsrTime(1.35, 103.82, dec);
        double height = compute.computeHeight(dec, 1.35, 103.82, compute.computeGHA(21, 6, 2024, asr));
        // The Asr shadow is twice the object plus the noon shadow tan(|latitude - dec|); the sun's
        // height is the angle whose cotangent is that length. With |1.35 - dec| near 22 degrees,
        // the shadow is about 2.40 and the height about 22.6 degrees.
        double shadow = 2 + Math.tan(Math.toRadians(Math.abs(1.35 - dec)));
        assertEquals(Math.toDegrees(Math.atan(1 / shadow)), height, 0.3);
        assertTrue(asr > compute.getZohrPoint().getTime());
    }

    @Test
    public void polarNightAndMidnightSunHaveNoSunriseOrSunset() throws Exception {
        newProcess();
        // At this latitude December has polar night and June the midnight sun, and neither has a
        // sunrise or a sunset.
        for (int month : new int[] {12, 6}) {
            SunCalculator tromso = compute(2024, month, 21, 1, 69.65, 18.96);
            assertNull(tromso.getSunrisePoint());
            assertNull(tromso.getSunsetPoint());
        }
    }

    @Test
    public void localTimesWrapAroundMidnight() {
        // The expected strings match adding the last argument to the first and wrapping by 24
        // hours: -3.25 + 3 = -0.25 gives 23:45, 22.5 + 2 = 24.5 gives 00:30, and 9.0834 hours
        // gives 09:05.
        assertEquals("23:45", new EventPoint(-3.25, 0, 0, 3).getTimeString());
        assertEquals("00:30", new EventPoint(22.5, 0, 0, 2).getTimeString());
        assertEquals("09:05", new EventPoint(6.0834, 0, 0, 3).getTimeString());
    }
}
