/*
 * Robolectric tests of the location screen as MainActivity opens it. The first test checks typed
 * input: a bad number leaves the screen open, while valid input is saved to the properties file
 * and moves the panel's noon. The second test checks the GPS button with and without a last known
 * fix. The third checks that the map opens at the typed point and that its moved centre comes back
 * into the fields. After each test, the panel's surface is destroyed.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.beltefen.suncalc.R;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private MainActivity main;

    @After
    public void stop() {
        // Stops the sky panel's drawing thread, which startMain began when the surface was shown.
        Host.stop(main);
    }

    private LocationActivity open(ShadowActivity.IntentForResult started) {
        // 1001 is the request code Gui uses for the location screen.
        assertEquals(1001, started.requestCode);
        return Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
    }

    /**
     * A direction value of 0 means north or east, and 1 means south or west.
     */
    private static void type(Activity screen, String latitude, int north, String longitude, int east) {
        ((EditText) screen.findViewById(R.id.act_location_input_lat_textfield)).setText(latitude);
        ((Spinner) screen.findViewById(R.id.act_location_input_lat_dir)).setSelection(north);
        ((EditText) screen.findViewById(R.id.act_location_input_lon_textfield)).setText(longitude);
        ((Spinner) screen.findViewById(R.id.act_location_input_lon_dir)).setSelection(east);
    }

    private static String shown(Activity screen) {
        return ((EditText) screen.findViewById(R.id.act_location_input_lat_textfield)).getText() + " "
                + ((Spinner) screen.findViewById(R.id.act_location_input_lat_dir)).getSelectedItem() + " "
                + ((EditText) screen.findViewById(R.id.act_location_input_lon_textfield)).getText() + " "
                + ((Spinner) screen.findViewById(R.id.act_location_input_lon_dir)).getSelectedItem();
    }

    @Test
    public void typedLocationIsSavedAndTheMainScreenRedrawsForIt() throws Exception {
        main = Host.startMain(0, 0);
        // Waits for the panel to compute a frame at 0, 0 so that its noon time can be read.
        Host.frame(main.getSunpanel());
        double zohrAtZero = main.getSunpanel().getZohrPoint().getTime();
        // Without any click, MainActivity has already asked for the location screen at this point.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        LocationActivity screen = open(asked);
        assertEquals("0.0 N 0.0 E", shown(screen));

        // An empty latitude fails to parse, so the toast shows and the screen stays open.
        type(screen, "", 0, "18.4", 0);
        screen.findViewById(R.id.act_location_input_ok_but).performClick();
        assertEquals("Please enter the latitude and the longitude as numbers.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        type(screen, "33.9", 1, "18.4", 0);
        screen.findViewById(R.id.act_location_input_ok_but).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Properties saved = new Properties();
        saved.load(new FileInputStream(new File(screen.getFilesDir(), "BelteFen.properties")));
        // South position 1 turns the typed 33.9 into -33.9 in the saved file.
        assertEquals("-33.9", saved.getProperty("latitude"));
        assertEquals("18.4", saved.getProperty("longitude"));
        assertTrue(LvWallpaperService.RECALCULATE);

        // Delivering the result makes MainActivity recompute for the new place before the next
        // frame.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Host.frame(main.getSunpanel());
        // 18.4 degrees east puts noon 18.4 * 4 minutes earlier.
        assertEquals(zohrAtZero - 18.4 * 4 / 60, main.getSunpanel().getZohrPoint().getTime(), 2 / 60.0);
    }

    @Test
    public void gpsFillsTheFieldsWithTheLastKnownLocation() throws Exception {
        main = Host.startMain(21.4225, 39.8262);
        Host.select(main, R.id.changeLocationMenuItem);
        LocationActivity screen = open(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("21.4225 N 39.8262 E", shown(screen));

        screen.findViewById(R.id.act_location_input_gps_but).performClick();
        // The shadow location manager holds no fix yet, so the first click only shows the toast.
        assertEquals("No location is known yet. Please try again later.", ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.5);
        fix.setLongitude(-77.25);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        screen.findViewById(R.id.act_location_input_gps_but).performClick();
        // The signs of the fix become the S and W directions.
        assertEquals("12.5 S 77.25 W", shown(screen));
    }

    @Test
    public void mapOpensAtTheTypedPlaceAndReturnsItsCentre() throws Exception {
        main = Host.startMain(21.4225, 39.8262);
        Host.select(main, R.id.changeLocationMenuItem);
        LocationActivity screen = open(shadowOf(main).getNextStartedActivityForResult());
        // 10 north and 20 west give the map the point 10, -20.
        type(screen, "10", 0, "20", 1);
        screen.findViewById(R.id.act_location_input_map_but).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MyMapActivity.REQ_ID, started.requestCode);
        MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, started.intent).setup().get();
        MapView view = (MapView) map.findViewById(R.id.mapview);
        // The centre is held in millionths of a degree: 10 becomes 10000000 and -20 becomes
        // -20000000.
        assertEquals(10000000, view.getMapCenter().getLatitudeE6());
        assertEquals(-20000000, view.getMapCenter().getLongitudeE6());

        // At zoom 10 a pixel is 360 / 262144 degrees: dragging 256 px left and down moves the
        // centre east and north by 0.3515625 degrees.
        long time = SystemClock.uptimeMillis();
        // The drag moves from 300, 300 to 44, 556, which is 256 pixels left and 256 pixels down.
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 44, 556, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 44, 556, 0));
        map.findViewById(R.id.act_map_select).performClick();
        assertTrue(map.isFinishing());

        // The result is sent as cancelled, yet the fields still change, because the location
        // screen reads the map's static fields whatever the result code.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // 10 + 0.3515625 = 10.3515625 shows as 10.351562, and -20 + 0.3515625 = -19.6484375 shows
        // as 19.648437 W.
        assertEquals("10.351562 N 19.648437 W", shown(screen));
    }
}
