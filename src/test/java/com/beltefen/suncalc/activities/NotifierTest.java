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
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;
    private AlarmManager alarms;

    /**
     * A place on the equator, in a zone no more than 4.5 hours from UTC, where it is now between
     * midnight and 15:30, so a prayer of today is still to come.
     */
    @Before
    public void start() throws Exception {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        double hour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0;
        double offset = hour >= 20 ? 4.5 : Math.max(-4.5, Math.min(4.5, Math.round((10 - hour) * 2) / 2.0));
        int minutes = (int) Math.abs(offset * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", minutes / 60, minutes % 60)));
        Host.newProcess(0, offset * 15);
        main = Robolectric.setupActivity(MainActivity.class);
        alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
    }

    private ServiceController<NotifierService> turnOn() {
        MenuItem item = Host.select(main, R.id.notificationMenuItem);
        assertEquals("Turn off notification", item.getTitle());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(NotifierService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void turnedOnItSetsAnAlarmForTheNextPrayerThatNotifies() {
        ServiceController<NotifierService> service = turnOn();
        assertTrue(NotifierService.running);
        String next = main.getController().getParam("lastAlarmStr");
        assertTrue(next, next.matches("(Fajr|Zohr|Asr|Maghrib) \\d\\d:\\d\\d"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar now = Calendar.getInstance();
        int length = next.length();
        int minutesToPrayer = Integer.parseInt(next.substring(length - 5, length - 3)) * 60
                + Integer.parseInt(next.substring(length - 2))
                - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE);
        assertEquals(minutesToPrayer + 1, (alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0, 1.5);

        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Prayer time: " + next, shown.tickerText.toString());
        assertEquals("Prayer notification", shadowOf(shown).getContentTitle().toString());
        assertEquals(next, shadowOf(shown).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void turnedOffItCancelsTheAlarm() {
        ServiceController<NotifierService> service = turnOn();
        MenuItem item = Host.select(main, R.id.notificationMenuItem);
        assertEquals("Turn on notification", item.getTitle());
        assertEquals(NotifierService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(NotifierService.running);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
