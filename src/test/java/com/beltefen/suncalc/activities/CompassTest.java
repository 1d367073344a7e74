/*
 * Robolectric test of the compass screen opened from the sun panel's button. With a fake
 * orientation sensor, it draws the compass panel on a canvas and reads the rotations from the
 * canvas's text description. This checks how the dial and the Qibla arrow turn as the azimuth
 * changes, and that the sensor listener is removed when the activity is destroyed. Without a
 * sensor, a toast must report the missing hardware.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.beltefen.suncalc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // London is the saved location, which fixes the Qibla bearing that the arrow asserts
        // below.
        Host.newProcess(51.5, -0.12);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private ActivityController<CompassActivity> openCompass() {
        main.findViewById(R.id.act_sunpanel_compass).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CompassActivity.class, started).setup();
    }

    private static String draw(CompassActivity compass) {
        // A 400 by 400 bitmap gives the view a surface to draw on; only the recorded draw calls
        // are checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        compass.findViewById(R.id.act_composs_panel).draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void sensorReadingsTurnTheDialAndTheArrow() {
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        // The sensor must be registered before the compass opens, because the activity looks for
        // it when it starts.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        ActivityController<CompassActivity> controller = openCompass();
        CompassActivity compass = controller.get();
        assertEquals("The red arrow shows the direction to Qibla.",
                ((TextView) compass.findViewById(R.id.act_composs_info_lab)).getText().toString());
        // Facing north, from London: the dial stands at -90 degrees and the arrow at the bearing
        // that MyCompassView computes, 323 degrees.
        String north = draw(compass);
        assertTrue(north, north.contains("compass_direction at (0,0) with width 64 and height 64 using matrix Matrix[pre=[], set={}, post=[rotate -90.0]]"));
        assertTrue(north, north.contains("qibla_arrow at (0,0) with width 64 and height 64 using matrix Matrix[pre=[], set={}, post=[rotate -323.0"));
        // An azimuth of 90 turns the dial from -90 to -180, and the arrow from -323 to -(323 + 90
        // - 360) = -53.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90, 0, 0}).build());
        String east = draw(compass);
        assertTrue(east, east.contains("post=[rotate -180.0]"));
        assertTrue(east, east.contains("post=[rotate -53.0"));
        compass.findViewById(R.id.act_compass_close_but).performClick();
        assertTrue(compass.isFinishing());
        // Driving the lifecycle through destroy must leave no sensor listeners registered.
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void withoutACompassSensorAMessageShows() {
        // No sensor is added here, so the compass finds no orientation hardware and shows the
        // toast.
        openCompass();
        assertEquals("Couldn't find the compass hardware.", ShadowToast.getTextOfLatestToast());
    }
}
