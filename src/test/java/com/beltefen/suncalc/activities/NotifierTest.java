/*
 * Tests the prayer notification. Turning it on from the menu starts NotifierService, which
 * schedules one alarm for the next prayer. That alarm, delivered after a new process, shows a
 * notification that opens MainActivity. Turning it off stops the service and leaves no alarm.
 * start picks a default time zone and a matching longitude so that the local time of the run is
 * clear of every prayer, and stop restores the zone saved in the field.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.beltefen.suncalc.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * Captured when the test object is built, before start changes the default, so stop can
     * restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;
    private AlarmManager alarms;

    /**
     * A place on the equator, in a zone 6 to 14 hours east of UTC, so that its Fajr falls before
     * midnight UTC. Its local time is a quarter hour or more from every prayer, with one still to
     * come.
     */
    @Before
    public void start() throws Exception {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The current UTC time in fractional hours, for example 15:30 gives 15.5.
        double hour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0;
        double offset = 0;
        // Tries UTC+14 down to UTC+6 in half-hour steps and keeps the first zone whose local hour
        // falls in one of the windows; an offset of 0 doubles as the flag for not found yet.
        for (double zone = 14; zone >= 6 && offset == 0; zone -= 0.5) {
            // For example, 15.5 UTC with zone 14 gives 29.5 % 24 = 5.5, which is in no window;
            // 13.5 and 13 also miss, and 12.5 gives 4.0, which is kept.
            double local = (hour + zone) % 24;
            if (local >= 0.5 && local <= 4 || local >= 6 && local <= 11.4
                    || local >= 12.6 && local <= 14.6 || local >= 16 && local <= 17.5) {
                offset = zone;
            }
        }
        // For example, 12.5 gives 750 minutes and the zone id GMT+12:30.
        int minutes = (int) (offset * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60)));
        // Fifteen degrees of longitude per hour of offset; above 12 hours the value is moved back
        // by 360 to stay within ±180, so 12.5 gives 187.5 - 360 = -172.5.
        main = Host.startMain(0, offset > 12 ? offset * 15 - 360 : offset * 15);
        alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stop() {
        Host.stop(main);
        TimeZone.setDefault(zone);
    }

    /**
     * Selecting the item must flip its title to the off text; the service is then run from the
     * intent MainActivity started, with start id 1.
     */
    private ServiceController<NotifierService> turnOn() {
        MenuItem item = Host.select(main, R.id.notificationMenuItem);
        assertEquals("Turn off notification", item.getTitle());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(NotifierService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void turnedOnItSetsAnAlarmForTheNextPrayerThatNotifies() throws Exception {
        SkyPanel panel = main.getSunpanel();
        Host.frame(panel);
        ServiceController<NotifierService> service = turnOn();
        assertTrue(NotifierService.running);
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String[] names = {"Fajr", "Zohr", "Asr", "Maghrib", "Isha"};
        EventPoint[] prayers = {panel.getFajrPoint(), panel.getZohrPoint(), panel.getAsrPoint(),
            panel.getMaghribPoint(), panel.getIshaPoint()};
        int i = 0;
        // Finds the first prayer not yet passed, in minutes since local midnight; the start setup
        // leaves one still to come, so i stays inside the array.
        while (prayers[i].getHours() * 60 + prayers[i].getMinutes() < minutes) {
            i++;
        }
        String next = names[i] + " " + prayers[i].getTimeString();
        assertEquals(next, main.getController().getParam("lastAlarmStr"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        int minutesToPrayer = prayers[i].getHours() * 60 + prayers[i].getMinutes() - minutes;
        // The alarm is expected about one minute after the prayer's minute, with 1.5 minutes of
        // slack for the seconds already gone; a prayer 90 minutes away expects about 91.
        assertEquals(minutesToPrayer + 1, (alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0, 1.5);

        // The process was killed while it waited, so the alarm starts the service anew.
        Host.newProcess();
        // The saved intent of the alarm's PendingIntent runs the service again, with start id 2.
        Robolectric.buildService(NotifierService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Prayer time: " + next, shown.tickerText.toString());
        assertEquals("Prayer notification", shadowOf(shown).getContentTitle().toString());
        assertEquals(next, shadowOf(shown).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the notification is shown, exactly one alarm must be scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void turnedOffItCancelsTheAlarm() {
        ServiceController<NotifierService> service = turnOn();
        // Selecting the item again turns notification off and asks the system to stop the service;
        // Robolectric only records that request, so destroy runs the stop itself.
        MenuItem item = Host.select(main, R.id.notificationMenuItem);
        assertEquals("Turn on notification", item.getTitle());
        assertEquals(NotifierService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(NotifierService.running);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
