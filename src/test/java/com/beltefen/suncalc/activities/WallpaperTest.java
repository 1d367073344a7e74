/*
 * Tests the live wallpaper engine. It creates the engine and gives it a 480 by 800 surface, then
 * draws the SkyPanel held in the engine's painting field into a bitmap. It checks the day frame,
 * pausing on visibility changes, a touch that moves the labels, the settings switch to moon mode,
 * and that moon mode survives the surface being destroyed and created again.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Returns the first drawn text event starting with "Zohr: ", with its position, or null if
     * none was drawn.
     */
    private static ShadowCanvas.TextHistoryEvent zohr(Canvas canvas) {
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            if (shadowOf(canvas).getDrawnTextEvent(i).text.startsWith("Zohr: ")) {
                return shadowOf(canvas).getDrawnTextEvent(i);
            }
        }
        return null;
    }

    @Test
    public void wallpaperDrawsTheDayMovesItsLabelsAndTheSettingSwitchesItToTheMoon() throws Exception {
        Host.newProcess(21.4225, 39.8262);
        LvWallpaperService service = Robolectric.setupService(LvWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        SkyPanel panel = (SkyPanel) Host.get(engine, "painting");
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

        Canvas day = Host.frame(panel, holder, screen);
        assertTrue(Host.texts(day).contains("Zohr: " + panel.getZohrPoint().getTimeString()));
        // The wallpaper frame must not show the current time text.
        assertFalse(Host.texts(day).contains(panel.getCurrentSunPoint().getTimeString()));
        assertTrue(shadowOf(day).getDescription().contains("drawable/ground_"));
        engine.onVisibilityChanged(false);
        assertTrue(panel.isPaused());
        engine.onVisibilityChanged(true);
        assertFalse(panel.isPaused());

        long time = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 200, 0));
        ShadowCanvas.TextHistoryEvent moved = zohr(Host.frame(panel, holder, screen));
        // After the touch at (100, 200), the Zohr label must land within 80 pixels of that point
        // on each axis and more than 100 pixels vertically from its place in the day frame.
        assertEquals(200, moved.y, 80);
        assertEquals(100, moved.x, 80);
        assertTrue(Math.abs(moved.y - zohr(day).y) > 100);

        LvWallpaperSettings settings = Robolectric.setupActivity(LvWallpaperSettings.class);
        ((ListPreference) settings.findPreference("mode")).setValue("Moon mode");
        Canvas night = Host.frame(panel, holder, screen);
        assertTrue(Host.texts(night).get(0).matches("Moon age: \\d+ days"));
        assertTrue(shadowOf(night).getDescription().contains("drawable/moon_"));
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertFalse(panel.isPaused());

        // Destroying and recreating the surface must keep moon mode.
        engine.onSurfaceDestroyed(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        assertTrue(Host.texts(Host.frame(panel, holder, screen)).get(0).matches("Moon age: \\d+ days"));
        panel.surfaceDestroyed(holder);
    }
}
