/*
 * Robolectric tests of the main screen. Each test starts MainActivity through Host at one latitude
 * and longitude, draws the sky panel into a canvas and checks the drawn texts, the views, the
 * menus and the dialogs. The day view, the moon view, date stepping, the demo and the licence
 * refusal are each driven through clicks, menu selections and flings, then checked on the next
 * frame. start and stop give each test its own activity and tear it down, so no state leaks into
 * the next test.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.beltefen.suncalc.R;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * The activity's panel, read once in start; tests draw it with Host.frame and inspect the
     * canvas that call returns.
     */
    private SkyPanel panel;

    @Before
    public void start() throws Exception {
        activity = Host.startMain(21.4225, 39.8262);
        panel = activity.getSunpanel();
    }

    @After
    public void stop() {
        Host.stop(activity);
    }

    /**
     * True when any text matches the whole regex, since String.matches anchors both ends: "Zohr:
     * \d\d:\d\d" accepts "Zohr: 12:30" but not "Zohr: 12:30 pm". An empty list gives false.
     */
    private static boolean hasText(List<String> texts, String regex) {
        for (String text : texts) {
            if (text.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dayScreenShowsTheSunTrackThePrayerTimesTheClockAndTheDate() throws Exception {
        Canvas canvas = Host.frame(panel);
        List<String> texts = Host.texts(canvas);
        // Each of the six labels must appear with a two-digit hour and minute; the failure message
        // appends every drawn text so a miss shows what was drawn.
        for (String label : new String[] {"Fajr", "Sunrise", "Zohr", "Asr", "Maghrib", "Isha"}) {
            assertTrue(label + texts, hasText(texts, label + ": \\d\\d:\\d\\d"));
        }
        // Ties the drawn Zohr text to the panel's own computed point, not just to its format.
        assertTrue(texts.contains("Zohr: " + panel.getZohrPoint().getTimeString()));
        assertTrue(hasText(texts, "\\d\\d:\\d\\d"));
        // Today's date is formatted with the same Gui.dateFormat the screen uses, so the check
        // does not depend on the locale's date pattern.
        assertTrue(texts.contains(Gui.dateFormat.format(Calendar.getInstance().getTime())));
        // More than 1000 line draws are required; text labels are drawn with drawText and add none
        // of these.
        assertTrue(shadowOf(canvas).getLinePaintHistoryCount() > 1000);
        assertTrue(activity.findViewById(R.id.ad_button).isShown());
    }

    @Test
    public void nightModeShowsTheMoonItsAgeAndItsRiseAndSet() throws Exception {
        // Clicking the moon button switches the panel to night mode before the frame is drawn.
        activity.findViewById(R.id.act_sunpanel_moon).performClick();
        Canvas canvas = Host.frame(panel);
        List<String> texts = Host.texts(canvas);
        assertTrue(texts.toString(), hasText(texts, "Moon age: \\d+ days"));
        // Either time may read "none" on a date when the moon does not rise or does not set.
        assertTrue(texts.toString(), hasText(texts, "Moonrise: (\\d\\d:\\d\\d|none) Moonset: (\\d\\d:\\d\\d|none)"));
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/moon_"));
        // In night mode the list button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.act_sunpanel_list).getVisibility());

        // The fling brings the day view back, which the Zohr text and the visible list button
        // confirm.
        Host.fling(activity, 200, 600, 200, 200);
        texts = Host.texts(Host.frame(panel));
        assertTrue(hasText(texts, "Zohr: \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_sunpanel_list).getVisibility());
    }

    @Test
    public void theMoonButtonShowsTheNightOfTheSteppedDate() throws Exception {
        // The date is stepped first, so the moon view must keep the stepped date and not reset it
        // to today.
        Host.select(activity, R.id.nextDateMenuItem);
        activity.findViewById(R.id.act_sunpanel_moon).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertTrue(Host.texts(Host.frame(panel)).contains(Gui.dateFormat.format(day.getTime())));
    }

    @Test
    public void datesMoveByADayReturnToTodayAndCanBePicked() throws Exception {
        // day tracks the expected date next to the panel: one day back, then two forward, then
        // today again.
        Calendar day = Calendar.getInstance();
        Host.select(activity, R.id.preDateMenuItem);
        day.add(Calendar.DATE, -1);
        assertTrue(Host.texts(Host.frame(panel)).contains(Gui.dateFormat.format(day.getTime())));

        Host.select(activity, R.id.nextDateMenuItem);
        Host.select(activity, R.id.nextDateMenuItem);
        day.add(Calendar.DATE, 2);
        assertTrue(Host.texts(Host.frame(panel)).contains(Gui.dateFormat.format(day.getTime())));

        Host.select(activity, R.id.currentTimeMenuItem);
        day.add(Calendar.DATE, -1);
        // The current-time item resets the panel to today; day moves back from tomorrow to match,
        // and only the day of the year is compared.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), panel.getCurrentDate().get(Calendar.DAY_OF_YEAR));

        Host.select(activity, R.id.changeDateMenuItem);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, Calendar.APRIL, 8);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-thread work queued by the button click before the next frame is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Host.texts(Host.frame(panel));
        assertTrue(texts.contains("Monday, 8 April 2024"));
    }

    @Test
    public void demoPlaysTheDayAndThenReturnsToNow() throws Exception {
        // One frame is drawn first so the current sun point exists before its time is read.
        Host.frame(panel);
        double now = panel.getCurrentSunPoint().getTime();
        synchronized (Host.holder(panel)) {
            // The panel's thread cannot draw a demo step while this holds its drawing lock.
            Host.select(activity, R.id.playDemoMenuItem);
            // While the lock is held the demo cannot advance, so every check in this block sees it
            // still running: switching mode only shows a toast, the list button stays visible and
            // stepping the date leaves today in place.
            assertTrue(panel.isDemo());
            activity.switchMode();
            assertEquals("Demo is running, please wait.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.act_sunpanel_list).getVisibility());
            Host.select(activity, R.id.preDateMenuItem);
            assertEquals(Calendar.getInstance().get(Calendar.DATE), panel.getCurrentDate().get(Calendar.DATE));
        }
        // Waits at most 2000 polls of 5 ms, about 10 seconds, for the panel's thread to end the
        // demo.
        for (int i = 0; i < 2000 && panel.isDemo(); i++) {
            Thread.sleep(5);
        }
        assertFalse(panel.isDemo());
        synchronized (Host.holder(panel)) {
            // After the demo the sun point must be back at the time read before it, within 2/60 of
            // an hour, that is two minutes.
            assertEquals(now, panel.getCurrentSunPoint().getTime(), 2 / 60.0);
        }
    }

    @Test
    public void buyingAfterTheRefusalOpensTheMarketAndClosesTheScreen() {
        // The latest dialog here is the licence refusal raised at startup; its positive button is
        // the buy choice.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.beltefen.suncalc",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Buying must open the app's market page and finish the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceCheckRefusesAndTheMenuAndModeSwitchWaitForIt() {
        // Only create runs, so the licence check is still pending: the menu selection returns null
        // with the wait toast, and switchMode leaves the list button visible.
        MainActivity started = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNull(Host.select(started, R.id.aboutMenuItem));
        assertEquals(started.getString(R.string.wait_for_license_check), ShadowToast.getTextOfLatestToast());
        started.switchMode();
        assertEquals(View.VISIBLE, started.findViewById(R.id.act_sunpanel_list).getVisibility());

        // Idling lets the licence check finish; in this setup it ends refused and shows the
        // unlicensed dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.isLicenseCheckDone());
        assertFalse(started.getController().isLicenseOK());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(started.getString(R.string.unlicensed_dialog_title),
                shadowOf(refusal).getTitle().toString());
        // Once the check has finished, the options menu can be built, here on a bare internal
        // MenuBuilder.
        assertTrue(started.onCreateOptionsMenu(new com.android.internal.view.menu.MenuBuilder(started)));
        // The refusal's negative button must close the screen.
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.isFinishing());
    }
}
