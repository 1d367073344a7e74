/*
 * Tests the prayer list screen in its two uses. Opened from the list button, it shows seven rows
 * without the method spinner. Opened from the adjustments menu, it shows five rows with minute
 * spinners and a method spinner whose choices are saved to the controller. After an edit the main
 * panel is drawn again and must reflect the new method and the minute shift. start draws one frame
 * so the panel's points exist before any test reads them.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltefen.suncalc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerListTest {
    private MainActivity main;
    private SkyPanel panel;

    @Before
    public void start() throws Exception {
        main = Host.startMain(21.4225, 39.8262);
        panel = main.getSunpanel();
        Host.frame(panel);
    }

    @After
    public void stop() {
        Host.stop(main);
    }

    private PrayerListActivity open(Intent intent) {
        assertEquals(PrayerListActivity.class.getName(), intent.getComponent().getClassName());
        // Checks that the intent targets PrayerListActivity, then builds that activity with it and
        // runs it through its setup.
        return Robolectric.buildActivity(PrayerListActivity.class, intent).setup().get();
    }

    private static String row(ListView list, int position, int id) {
        // Reads the text of the view with the given id in the row at that position.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static double minutes(EventPoint point) {
        // Event time in minutes: 12.5 hours gives 750.
        return point.getTime() * 60;
    }

    @Test
    public void listShowsTheDaysSevenTimesInOrder() {
        main.findViewById(R.id.act_sunpanel_list).performClick();
        PrayerListActivity list = open(shadowOf(main).getNextStartedActivity());
        ListView rows = (ListView) list.findViewById(R.id.act_prayertime_prayer_list);
        String[] titles = {"Fajr", "Sunrise", "Zohr", "Asr", "Sunset", "Maghrib", "Isha"};
        EventPoint[] points = {panel.getFajrPoint(), panel.getSunrisePoint(), panel.getZohrPoint(),
            panel.getAsrPoint(), panel.getSunsetPoint(), panel.getMaghribPoint(), panel.getIshaPoint()};
        // Seven rows: the five prayers plus sunrise and sunset, in the order they fall in the day.
        assertEquals(7, rows.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], row(rows, i, R.id.temp_prayertime_title));
            assertEquals(points[i].getTimeString(), row(rows, i, R.id.temp_prayertime_desc));
        }
        // The method spinner is hidden in this list.
        assertEquals(View.GONE, list.findViewById(R.id.act_prayertime_method_spinner).getVisibility());
    }

    @Test
    public void adjustmentsAreSavedAndTheMainPanelRecomputesWithThem() throws Exception {
        // Times before the edit, compared after the panel recalculates.
        double fajr = minutes(panel.getFajrPoint());
        double zohr = minutes(panel.getZohrPoint());
        double isha = minutes(panel.getIshaPoint());
        Host.select(main, R.id.adjustmentsMenuItem);
        PrayerListActivity edit = open(shadowOf(main).getNextStartedActivity());
        ListView rows = (ListView) edit.findViewById(R.id.act_prayertime_prayer_list);
        assertEquals(5, rows.getChildCount());
        assertEquals("Zohr", row(rows, 1, R.id.temp_prayertime_title));

        Spinner method = (Spinner) edit.findViewById(R.id.act_prayertime_method_spinner);
        assertEquals("Islamic Society of North America", method.getSelectedItem());
        // Index 1 of the method spinner, which the controller must later report as Muslim World
        // League.
        method.setSelection(1);
        Spinner zohrMinutes = (Spinner) rows.getChildAt(1).findViewById(R.id.temp_prayertime_adjustment_spinner);
        assertEquals("0", zohrMinutes.getSelectedItem());
        // Index 15 of the minute spinner, which the controller must later hold as 5.
        zohrMinutes.setSelection(15);
        // Idling runs the selection listeners that write to the controller.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Muslim World League", main.getController().getParam("calcMethod"));
        assertEquals(5, main.getController().getIntValue("zohrAdjustment"));

        edit.finish(); // the back key: the system finishes the screen

        // Closing the screen must raise LvWallpaperService.RECALCULATE, so the next frame computes
        // with the new settings.
        assertTrue(LvWallpaperService.RECALCULATE);
        Host.frame(panel);
        // Zohr moves by the 5 minutes, within about a minute; under the new method Fajr must come
        // over 8 minutes earlier and Isha over 5 minutes later.
        assertEquals(zohr + 5, minutes(panel.getZohrPoint()), 1.01);
        assertTrue(minutes(panel.getFajrPoint()) < fajr - 8);
        assertTrue(minutes(panel.getIshaPoint()) > isha + 5);
    }
}
