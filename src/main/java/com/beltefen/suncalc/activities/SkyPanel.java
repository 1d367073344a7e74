/*
 * Draws a sky scene on a SurfaceView. Day mode shows the sun's track, a compass, a clock and
 * labels for the Fajr, Sunrise, Zohr, Asr, Maghrib and Isha points; night mode shows a moon-phase
 * image with moonrise, moonset and the date. A background SunPanelThread runs the cycle: when
 * inputChanged is set it calls init(), then it picks the current sun point, calls onDraw on a
 * locked canvas, posts it and sleeps a minute. UI-facing methods such as changeInput, updateInput,
 * updateGui, playDemo and surfaceChanged only set shared fields and interrupt that thread to wake
 * it early. Event points keep y as a height above the horizon line, and drawing flips it with
 * horizonH - y.
 */
package com.beltefen.suncalc.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.beltefen.suncalc.R;
import com.beltefen.suncalc.control.Controller;
import com.beltefen.suncalc.control.SunCalculator;
import com.beltefen.suncalc.control.moon.Moon;
import com.beltefen.suncalc.control.moon.MoonPhase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class SkyPanel extends SurfaceView implements
        SurfaceHolder.Callback {

    /**
     * Null when the view is created from a context that is not a Gui; isLiveWallpaper() uses that
     * null to switch to the wallpaper layout.
     */
    private Gui gui;
    /**
     * Reserved pixels above the highest point of the sun's track; it also sets where the compass
     * letters and the stacked wallpaper labels start.
     */
    private static final int TOP_SPACE = Gui.isProVersion() ? 50 : 80;
    private static final int SIDE_SPACE = 20;
    /**
     * Fraction of the view height taken by the sky, so the horizon line sits at 80% of the height
     * (160 px on a 200 px view).
     */
    private static final double HORIZON_RATIO = .8;

    private final Controller controller;
    private final SunCalculator compute;

    /**
     * Placeholder size used until surfaceChanged reports the real surface size.
     */
    private int screenW = 400;
    private int screenH = 200;
    private final int topBorder = 0;
    /**
     * Horizontal distance from the centre to the side compass letters, set by drawInfo on each
     * draw.
     */
    private int letterOffset;
    /**
     * Canvas y of the horizon line, recomputed in init(); every event-point y is measured upward
     * from here.
     */
    private int horizonH;
    /**
     * Sun declination from the last day-mode init(); comparing latitude against it decides which
     * way the sky is laid out (south-facing or north-facing).
     */
    private double dec;
    /**
     * One Calendar shared by both threads: setCurrentDate keeps its date with the current
     * wall-clock hour and minute, and init(), drawClock and isUpToDate read it.
     */
    private final Calendar currentDate = Calendar.getInstance();
    /**
     * Stays null until the thread's first setCurrentSunPoint or updatePhysics; day-mode onDraw
     * only runs init() while it is null.
     */
    private EventPoint currentSunPoint = null;
    /**
     * Set by the UI thread or by the date rollover check, and cleared by the drawing thread just
     * before it calls init().
     */
    private boolean inputChanged = false;
    private boolean isDayMode;
    private MoonPhase moonPhase;
    private Moon moon;

    /**
     * While true, the drawing thread sleeps for up to an hour at the top of each loop; updateGui
     * clears it and interrupts that sleep.
     */
    private boolean paused = false;

    private final Paint descBorderPaint;
    private final Paint descTextPaint;
    private final Paint textPaint;
    private final Paint clockPaint;
    private final Paint objPaint;

    private final static int ENABLED_COLOR = 0x0FFFF128;
    /**
     * Rebuilt on each day-mode frame by drawPrayerPoints and read by drawScreenTexts and
     * getScreenTextConstantTextWidth.
     */
    private final Vector<ScreenText> screenTexts = new Vector<>();

    /**
     * Not final: surfaceCreated swaps in a new thread once the old one has terminated.
     */
    private SunPanelThread thread;

    /**
     * Both -1 until setScreenTextPoint is called; -1 makes drawScreenTexts use its default
     * position for the wallpaper label stack.
     */
    private int screenTextX = -1;
    private int screenTextY = -1;

    /**
     * A null holder falls back to the view's own holder. The callback is registered before the
     * thread exists, but the thread only starts in surfaceCreated.
     */
    public SkyPanel(SurfaceHolder surfaceHolder, Context context) {
        super(context);
        // The controller supplies latitude, longitude, the theme and the stored parameters. The
        // calculator built from it owns every event point this view draws.
        controller = Controller.getInstance(context.getFilesDir());
        compute = new SunCalculator(controller);

        if (surfaceHolder == null) {
            surfaceHolder = getHolder();
        }
        if (context instanceof Gui) {
            gui = (Gui) context;
        }
        surfaceHolder.addCallback(this);
        thread = new SunPanelThread(surfaceHolder, this);

        descBorderPaint = new Paint();
        descBorderPaint.setAntiAlias(true);
        descBorderPaint.setColor(ENABLED_COLOR);

        descTextPaint = new Paint();
        descTextPaint.setAntiAlias(true);
        // Text sizes are nominal values scaled by display density through setTextSize.
        setTextSize(descTextPaint, 13);
        descTextPaint.setShadowLayer(1, 1, 1, 0xFF000000);
        descTextPaint.setColor(0xFFFFFFFF);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        setTextSize(textPaint, 12);
        textPaint.setShadowLayer(1, 1, 1, 0xFF000000);
        textPaint.setColor(0xFFFFFFFF);

        clockPaint = new Paint();
        clockPaint.setAntiAlias(true);
        clockPaint.setColor(0xFFFFFFFF);
        clockPaint.setShadowLayer(1, 1, 1, 0xFF000000);

        objPaint = new Paint();
        objPaint.setAntiAlias(true);
    }

    /**
     * Multiplies the nominal size by the display density, so 13 becomes 26 px on a density-2
     * screen.
     */
    public void setTextSize(Paint p, float nominalTextsize) {
        DisplayMetrics metrics = getContext().getResources()
                .getDisplayMetrics();
        p.setTextSize(nominalTextsize * metrics.density);
    }

    public void playDemo() {
        thread.playDemo();
    }

    /**
     * While a demo runs, the input is ignored and only a toast is shown, because the demo drives
     * the current sun point itself.
     */
    public void changeInput(final Date _date, final boolean isDayMode) {
        if (thread.isDemo()) {
            showInfoToast("Demo is running, please wait.");
        } else {
            this.isDayMode = isDayMode;
            waitDialog("Calculating...");
            setCurrentDate(_date);
            // Sets the flag before the interrupt so the woken thread sees it and recomputes before
            // its next draw. The wait dialog is closed by the thread after init().
            inputChanged = true;
            thread.interrupt();
        }
    }

    /**
     * Recomputes with the current date and mode, for example after the location or settings held
     * by the controller change.
     */
    public void updateInput() {
        if (thread.isDemo()) {
            showInfoToast("Demo is running, please wait.");
        } else {
            waitDialog("Calculating...");
            inputChanged = true;
            thread.interrupt();
        }
    }

    /**
     * Clears the pause and wakes the thread so it redraws at once instead of finishing its
     * one-hour or one-minute sleep.
     */
    public void updateGui() {
        setPaused(false);
        thread.interrupt();
    }

    private void showInfoToast(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown only while the Gui window has focus; as a live wallpaper there is no Gui, so nothing
     * is shown.
     */
    protected void waitDialog(final String message) {
        if (gui != null && gui.hasWindowFocus()) {
            gui.waitDialog(message);
        }
    }

    public void stopWaitDialog() {
        if (gui != null) {
            gui.stopWaitDialog();
        }
    }

    /**
     * Runs on the drawing thread. Day mode fills the calculator's points from the date, time and
     * location and then maps them to pixels; night mode only replaces the moon objects.
     */
    private void init() {
        // Example: a 200 px high view gives horizonH = 160.
        horizonH = (int) (getScreenH() * HORIZON_RATIO);
        int hours = currentDate.get(Calendar.HOUR_OF_DAY);
        int minutes = currentDate.get(Calendar.MINUTE);
        int month = currentDate.get(Calendar.MONTH) + 1;
        int date = currentDate.get(Calendar.DATE);
        int year = currentDate.get(Calendar.YEAR);
        double timeOffset = getDeviceTimeOffsetInHours();
        if (isDayMode) {
            // Local clock time in decimal hours minus the device's UTC offset gives standard time;
            // 14:30 at offset +3 gives 14.5 - 3 = 11.5.
            double standardTime = hours + minutes / 60.0;
            standardTime -= timeOffset;
            // The declination is computed first because both calculator calls below take it as
            // input.
            dec = compute.computeDeclination(date, month, year, standardTime);
            compute.getObjectPoint(month, date, year, standardTime, timeOffset,
                    getLatitude(), getLongitude(), dec);
            compute.initPoints(year, month, date, timeOffset, getLatitude(),
                    getLongitude(), dec);

            // Must run after initPoints, because it reads the freshly filled object coordinates
            // and the Zohr and sunrise points.
            prepareScalePoints();
        } else {
            setMoonPhase(new MoonPhase(getCurrentDate()));
            setMoon(new Moon(getCurrentDate()));
        }
    }

    /**
     * Zone and daylight-saving offsets come in milliseconds; each is turned into seconds, summed
     * and divided by 3600. UTC+2 with a 1 h DST offset gives (7200 + 3600) / 3600 = 3.0.
     */
    private double getDeviceTimeOffsetInHours() {
        return (currentDate.get(Calendar.ZONE_OFFSET) / 1000
                + currentDate.get(Calendar.DST_OFFSET) / 1000) / 3600.0;
    }

    /**
     * Picks the sky background from the sun's height, checked from the lowest band up; a height of
     * 2 falls in [0.8333, 4) and gives the evening image, and anything from 4 upward gives the
     * morning image.
     */
    private int getSkyImage(final double height) {
        int bgId;
        if (height < SunCalculator.ISHA_HEIGHT) {
            bgId = R.drawable.midnight;
        } else if (height >= SunCalculator.ISHA_HEIGHT
                && height < SunCalculator.FAJR_HEIGHT) {
            bgId = R.drawable.night;
        } else if (height >= SunCalculator.FAJR_HEIGHT && height < 0.8333) {
            bgId = R.drawable.sunset;
        } else if (height >= 0.8333 && height < 4) {
            bgId = R.drawable.evening;
        } else {
            bgId = R.drawable.morning;
        }
        return bgId;
    }

    /**
     * The ground counts as daytime while the sun is at or above the Maghrib point's height; if
     * there is no Maghrib point, a fixed height of 10 is the cut-off.
     */
    private Bitmap getGroundImage(final double height) {
        boolean isDay;
        if (getMaghribPoint() != null
                && height >= getMaghribPoint().getSunHeight()) {
            isDay = true;
        } else if (getMaghribPoint() == null && height >= 10) {
            isDay = true;
        } else {
            isDay = false;
        }
        return getGroundImage(isDay);
    }

    /**
     * Fallback order: the theme's day or night file, then the built-in ground drawable when there
     * is no theme, no file, or the file gives no bitmap.
     */
    private Bitmap getGroundImage(final boolean isDay) {
        final int dayId = R.drawable.ground_day;
        Bitmap bitmap;
        final PTCalcTheme theme = controller.getCurrentTheme();
        if (theme == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), !isDay
                    ? R.drawable.ground_night : dayId);
        } else {
            final File file = isDay ? theme.getDayFile() : theme.getNightFile();
            if (file == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), !isDay
                        ? R.drawable.ground_night : dayId);
            } else {
                final Bitmap bm = Gui.getBitmap(file);
                bitmap = bm == null ?
                        BitmapFactory.decodeResource(getResources(), !isDay
                                ? R.drawable.ground_night : dayId)
                        : bm;
            }
        }
        return bitmap;
    }

    /**
     * Called directly by the drawing thread with a locked canvas, not through the normal view
     * invalidation path.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        if (canvas != null) {
            if (isDayMode) {
                // With no sun point yet, this frame only runs init() and draws nothing.
                if (currentSunPoint == null) {
                    init();
                } else {
                    // Drawing order sets the layering: sky first, then compass letters and sun,
                    // then the ground drawn over the sun, with the track, the clock and the labels
                    // on top.
                    canvas.drawColor(Color.BLACK);
                    drawSkyImages(canvas, true);
                    drawInfo(canvas);
                    drawSun(canvas);
                    drawForegroundImage(canvas, true);
                    // Live wallpapers skip the track and the day clock; the labels are still
                    // drawn, but as a stacked list.
                    if (!isLiveWallpaper()) {
                        drawTrack(canvas);
                    }
                    if (!isLiveWallpaper()) {
                        drawClock(canvas, true);
                    }
                    drawPrayerPoints(canvas);
                }
            } else {
                // Night mode draws the sky and ground as night and uses no sun point, so it does
                // not need init() to have run in day mode.
                canvas.drawColor(Color.BLACK);
                drawSkyImages(canvas, false);
                drawMoon(canvas);
                drawForegroundImage(canvas, false);
                drawClock(canvas, false);
            }
        }
    }

    /**
     * The moon image is scaled to a 48 dp square and centred horizontally at TOP_SPACE from the
     * top.
     */
    private void drawMoon(final Canvas canvas) {
        final int moonDay = getMoonPhase().getMoonDay();
        final DisplayMetrics metrics = getContext().getResources()
                .getDisplayMetrics();
        final int width = (int) (48 * metrics.density);
        final Bitmap bgImage = Bitmap.createScaledBitmap(
                getMoonImage(moonDay), width, width, false);
        float y = TOP_SPACE;
        if (y < 0) {
            y = TOP_SPACE;
        }
        canvas.drawBitmap(bgImage, screenW / 2 - width / 2, y, null);
    }

    /**
     * A horizontal flip (x scaled by -1) turns a waxing image into the matching waning one.
     */
    private Bitmap getMoonImage(final int moonId, final boolean isMirrored) {
        Bitmap bm = Gui.getBitmap(getContext(), moonId, true);
        if (isMirrored) {
            final Matrix aMatrix = new Matrix();
            aMatrix.postScale(-1, 1);
            bm = Bitmap.createBitmap(bm, 0, 0,
                    bm.getWidth(), bm.getHeight(), aMatrix, false);
        }
        return bm;
    }

    /**
     * Days 0 to 15 use images 0 to 14 as they are (14 and 15 share moon_14). Days 16 to 30 reuse
     * images 14 down to 1 mirrored, so day 20 shows moon_10 flipped. Any other value falls back to
     * unmirrored moon_14.
     */
    private Bitmap getMoonImage(final int moonDay) {
        final Bitmap moonBitmap;
        switch (moonDay) {
            case 0:
                moonBitmap = getMoonImage(R.drawable.moon_0, false);
                break;
            case 1:
                moonBitmap = getMoonImage(R.drawable.moon_1, false);
                break;
            case 2:
                moonBitmap = getMoonImage(R.drawable.moon_2, false);
                break;
            case 3:
                moonBitmap = getMoonImage(R.drawable.moon_3, false);
                break;
            case 4:
                moonBitmap = getMoonImage(R.drawable.moon_4, false);
                break;
            case 5:
                moonBitmap = getMoonImage(R.drawable.moon_5, false);
                break;
            case 6:
                moonBitmap = getMoonImage(R.drawable.moon_6, false);
                break;
            case 7:
                moonBitmap = getMoonImage(R.drawable.moon_7, false);
                break;
            case 8:
                moonBitmap = getMoonImage(R.drawable.moon_8, false);
                break;
            case 9:
                moonBitmap = getMoonImage(R.drawable.moon_9, false);
                break;
            case 10:
                moonBitmap = getMoonImage(R.drawable.moon_10, false);
                break;
            case 11:
                moonBitmap = getMoonImage(R.drawable.moon_11, false);
                break;
            case 12:
                moonBitmap = getMoonImage(R.drawable.moon_12, false);
                break;
            case 13:
                moonBitmap = getMoonImage(R.drawable.moon_13, false);
                break;
            case 14:
            case 15:
                moonBitmap = getMoonImage(R.drawable.moon_14, false);
                break;
            case 16:
                moonBitmap = getMoonImage(R.drawable.moon_14, true);
                break;
            case 17:
                moonBitmap = getMoonImage(R.drawable.moon_13, true);
                break;
            case 18:
                moonBitmap = getMoonImage(R.drawable.moon_12, true);
                break;
            case 19:
                moonBitmap = getMoonImage(R.drawable.moon_11, true);
                break;
            case 20:
                moonBitmap = getMoonImage(R.drawable.moon_10, true);
                break;
            case 21:
                moonBitmap = getMoonImage(R.drawable.moon_9, true);
                break;
            case 22:
                moonBitmap = getMoonImage(R.drawable.moon_8, true);
                break;
            case 23:
                moonBitmap = getMoonImage(R.drawable.moon_7, true);
                break;
            case 24:
                moonBitmap = getMoonImage(R.drawable.moon_6, true);
                break;
            case 25:
                moonBitmap = getMoonImage(R.drawable.moon_5, true);
                break;
            case 26:
                moonBitmap = getMoonImage(R.drawable.moon_4, true);
                break;
            case 27:
                moonBitmap = getMoonImage(R.drawable.moon_3, true);
                break;
            case 28:
                moonBitmap = getMoonImage(R.drawable.moon_2, true);
                break;
            case 29:
            case 30:
                moonBitmap = getMoonImage(R.drawable.moon_1, true);
                break;
            default:
                moonBitmap = getMoonImage(R.drawable.moon_14, false);
                break;
        }
        return moonBitmap;
    }

    /**
     * Maps each point's height and azimuth to pixels, then stretches them so the track fills the
     * screen between the side margins and TOP_SPACE.
     */
    private void prepareScalePoints() {
        final int midScreenW = getScreenW() / 2;
        for (EventPoint point : compute.getObjectCoords()) {
            double currentHeight = point.getSunHeight();
            double azimuth = point.getAzimuth();

            // Height in degrees is scaled so 90 degrees would reach horizonH; with horizonH 160, a
            // height of 45 gives y = 80.
            double screenY = currentHeight / 90 * horizonH;
            double xx;
            // When latitude is at least the declination, the view faces south: with a 200 px
            // half-width, azimuth 90 gives xx = 100 and then x = 100 (east on the left), and
            // azimuth 270 gives x = 300. Otherwise it faces north: azimuth 90 maps to 300 and
            // azimuth 270 to 100, matching the letters in drawInfo.
            if (getLatitude() >= dec) {
                xx = (180 - azimuth) / 180 * midScreenW;
            } else {
                if (azimuth < 180) {
                    xx = (azimuth / 180) * midScreenW;
                } else {
                    xx = -((360 - azimuth) / 180) * midScreenW;
                }
            }
            if (getLatitude() >= dec) {
                xx = midScreenW - xx;
            } else {
                xx = midScreenW + xx;
            }

            int x = (int) Math.round(xx);
            int y = (int) Math.round(screenY);
            point.setPoint(x, y);
        }
        // Stretching needs both reference points; without them the raw mapping is kept.
        if (compute.getZohrPoint() != null && compute.getSunrisePoint() != null) {
            int refY = compute.zohrPoint.getY();
            // The Zohr point is moved to this height, TOP_SPACE below the top of the sky area, and
            // the sunrise point is moved to the SIDE_SPACE margin.
            int idealHeight = horizonH - TOP_SPACE;
            int refX = compute.sunrisePoint.getX();

            double dY = idealHeight - refY;
            double dX = SIDE_SPACE - refX;
            for (EventPoint point : compute.getObjectCoords()) {
                scaleAndMovePointTo(point, dX, dY, refX, refY);
            }
        }
    }

    /**
     * Works in coordinates relative to the screen centre. With mid = 200 and refX = 100, dX = 20 -
     * 100 = -80. A point at 300 is 100 from centre with ratio 1 and moves to 180 + 200 = 380; a
     * point at 150 has ratio 0.5 and moves to -90 + 200 = 110.
     */
    private void scaleAndMovePointTo(final EventPoint point, final double dX, final double dY,
                                     final double refX, final double refY) {
        int midScreenW = getScreenW() / 2;
        int x = point.getX() - midScreenW;
        // The ratio is the point's distance from centre relative to the sunrise point's distance,
        // capped at 1, so points near the centre barely move and points at or past sunrise get the
        // full shift.
        double ratio = Math.abs(x) / Math.abs(refX - midScreenW);
        if (ratio > 1) {
            ratio = 1;
        }
        if (x > 0) {
            x -= dX * ratio;
        } else if (x < 0) {
            x += dX * ratio;
        }

        // Clamps the result so no point goes past the side margins.
        if (Math.abs(x) > midScreenW - SIDE_SPACE) {
            if (x < 0) {
                x = -midScreenW + SIDE_SPACE;
            } else {
                x = midScreenW - SIDE_SPACE;
            }
        }
        x = x + midScreenW;
        point.setX(x);
        // Only points above the sunrise point's y are raised. A point with y equal to refY, the
        // Zohr point itself, gains exactly dY and lands at the ideal height.
        if (point.getY() > compute.sunrisePoint.getY()) {
            int y = point.getY();
            y += (y / refY) * dY;
            point.setY(y);
        }
    }

    /**
     * Joins each point to the one before it with a faint yellow line, starting at index 1 for that
     * reason, and adds a small dot where the local time is a whole hour.
     */
    private void drawTrack(final Canvas canvas) {
        double timeOffset = getDeviceTimeOffsetInHours();
        for (int i = 1; i < compute.objectCoords.size(); i++) {
            EventPoint point = compute.objectCoords.get(i);
            EventPoint prePoint = compute.objectCoords.get(i - 1);
            double localTime = point.getTime() + timeOffset;
            if (point.getSunHeight() <= horizonH) {
                objPaint.setColor(Color.YELLOW);
                objPaint.setAlpha(50);
                // Converting to local time puts the hour dots on the device's wall-clock hours,
                // not on UTC hours.
                if (((int) localTime) == localTime) {
                    canvas.drawOval(new RectF(point.getX() - 2, horizonH -
                            point.getY() - 2, point.getX() + 2, horizonH -
                            point.getY() + 2), objPaint);
                }
                canvas.drawLine(prePoint.getX(), horizonH - prePoint.getY(),
                        point.getX(), horizonH - point.getY(), objPaint);
                // Restores full alpha because objPaint is shared with later drawing.
                objPaint.setAlpha(255);
            }
        }
    }

    /**
     * Decodes and scales the sky bitmap to the sky area (screen width by horizonH) on each frame;
     * night mode always uses the night image.
     */
    private void drawSkyImages(final Canvas canvas, boolean isDayMode) {
        final int skyId = isDayMode ? getSkyImage(getCurrentSunPoint().getSunHeight())
                : R.drawable.night;
        Bitmap bgImage = BitmapFactory.decodeResource(getResources(), skyId);
        bgImage = Bitmap.createScaledBitmap(bgImage, getScreenW(), horizonH, false);
        canvas.drawBitmap(bgImage, 0, 0, null);
    }

    private void drawForegroundImage(final Canvas canvas, final boolean isDayMode) {
        Bitmap groundImage;
        if (isDayMode) {
            groundImage = getGroundImage(getCurrentSunPoint().getSunHeight());
        } else {
            groundImage = getGroundImage(false);
        }
        // Keeps the ground image's aspect ratio at full screen width, unless that would make it
        // taller than the limit below, in which case height is fixed and width shrinks.
        double ratio = (double) groundImage.getWidth() / (double) groundImage.getHeight();
        int w = getScreenW();
        int h = (int) (w / ratio);
        // The limit lets 80% of the image's height cover the sky. Example: a 400x200 view with an
        // 800x400 image gives h = 200 and a limit of 200 - 160 + 160 = 200, so nothing shrinks.
        int height = (int) (getScreenH() - horizonH + (h * HORIZON_RATIO));
        if (h > height) {
            h = height;
            w = (int) (h * ratio);
        }
        Bitmap bgImage = Bitmap.createScaledBitmap(groundImage, w, h, false);
        int x = (int) (getScreenW() / 2.0 - w / 2.0);
        // Places the image so 80% of its height lies above the horizon line; in the example above
        // y = 160 - 160 = 0.
        int y = (int) (horizonH - h * HORIZON_RATIO);
        canvas.drawBitmap(bgImage, x, y, null);
    }

    private boolean isLiveWallpaper() {
        return gui == null;
    }

    /**
     * Coordinates follow the event-point convention: _x is the centre, and _y is a height above
     * horizonH.
     */
    private void drawText(final Canvas canvas, final String text, int _x, final int _y,
                          final boolean isEnabled) {
        drawText(canvas, text, _x, _y, 0, isEnabled);
    }

    private void drawText(final Canvas canvas, final String text, int _x, final int _y,
                          final int constantWidth, boolean isEnabled) {
        int baseY = horizonH - _y;
        final float measureText = descTextPaint.measureText(text);
        // A nonzero constantWidth gives every box in a stack the same width; shorter text is still
        // centred on _x.
        final float textW = constantWidth >= measureText ? constantWidth : measureText;
        final int w = (int) (textW + 4);
        final int halveW = w / 2;
        // Shifts the centre so the box stays on screen. With a 100 px box, _x = 20 becomes 50,
        // which puts the box's left edge at 0.
        if (_x - halveW < 0) {
            _x += halveW - _x;
        } else if (_x + halveW > getScreenW()) {
            _x = getScreenW() - halveW;
        }
        final int x = _x - halveW;
        final int y = baseY - 12;
        final int textX = (int) (_x - measureText / 2);
        final int textY = baseY + 3;
        // The enabled and inactive styles use different box bitmaps; each box is scaled to the
        // text width plus 4 px and 24 px high, then centred vertically on baseY.
        Bitmap bm = Gui.getBitmap(getContext(), isEnabled ? R.drawable.text_box
                : R.drawable.text_box_onactive, true);
        bm = Bitmap.createScaledBitmap(bm, w, 24, true);
        canvas.drawBitmap(bm, x, y, null);
        canvas.drawText(text, textX, textY, descTextPaint);
    }

    /**
     * A label is enabled when its event time is later than the current sun point's time, meaning
     * the event is still ahead.
     */
    private void drawPrayerPoints(final Canvas canvas) {
        screenTexts.clear();
        if (compute.fajrPoint != null) {
            final String text = String.format("%s: %s", "Fajr",
                    compute.fajrPoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.fajrPoint.getX(),
                    compute.fajrPoint.getY(), compute.fajrPoint.getTime()
                    > getCurrentSunPoint().getTime()));
        } else {
            // A missing Fajr or sunrise gets a message near the left edge; a missing Maghrib or
            // Isha gets an enabled message at the right edge. Zohr and Asr get no label when
            // missing.
            screenTexts.add(new ScreenText("Unable to calculate Fajr", 10,
                    50, false));
        }

        if (compute.sunrisePoint != null) {
            final String text = String.format("%s: %s", "Sunrise",
                    compute.sunrisePoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.sunrisePoint.getX(),
                    compute.sunrisePoint.getY(), compute.sunrisePoint.getTime()
                    > getCurrentSunPoint().getTime()));
        } else {
            screenTexts.add(new ScreenText("Unable to calculate sunrise", 10,
                    horizonH, false));
        }

        if (compute.zohrPoint != null) {
            final String text = String.format("%s: %s", "Zohr",
                    compute.zohrPoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.zohrPoint.getX(),
                    compute.zohrPoint.getY(), compute.zohrPoint.getTime()
                    > getCurrentSunPoint().getTime()));
        }

        if (compute.asrPoint != null) {
            final String text = String.format("%s: %s", "Asr",
                    compute.asrPoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.asrPoint.getX(),
                    compute.asrPoint.getY(), compute.asrPoint.getTime()
                    > getCurrentSunPoint().getTime()));
        }

        if (compute.maghribPoint != null) {
            final String text = String.format("%s: %s", "Maghrib",
                    compute.maghribPoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.maghribPoint.getX(),
                    compute.maghribPoint.getY(), compute.maghribPoint.getTime()
                    > getCurrentSunPoint().getTime()));
        } else {
            screenTexts.add(new ScreenText("Unable to calculate Maghrib", getScreenW(),
                    50, true));
        }

        if (compute.ishaPoint != null) {
            final String text = String.format("%s: %s", "Isha",
                    compute.ishaPoint.getTimeString());
            screenTexts.add(new ScreenText(text, compute.ishaPoint.getX(),
                    compute.ishaPoint.getY(), compute.ishaPoint.getTime()
                    > getCurrentSunPoint().getTime()));
        } else {
            screenTexts.add(new ScreenText("Unable to calculate Isha", getScreenW(),
                    horizonH, true));
        }
        drawScreenTexts(canvas);
    }

    /**
     * In a live wallpaper, the labels are stacked in one column of equal-width boxes. Otherwise,
     * each label is drawn at its own event point.
     */
    private void drawScreenTexts(final Canvas canvas) {
        int constantW = 0;
        int x = screenTextX;
        int y = screenTextY;
        if (y == -1) {
            y = TOP_SPACE + 10;
        } else {
            // Moving down by half of the stack's total height (count × 24 / 2) centres the stack
            // on the chosen point.
            y -= screenTexts.size() * 12;
        }
        if (x == -1) {
            x = (int) (getScreenW() / 2);
        }
        // Goes from last to first with y rising by 24, so the last entry (Isha) sits lowest and
        // the first (Fajr) sits highest.
        for (int i = screenTexts.size() - 1; i >= 0; i--) {
            final ScreenText text = screenTexts.get(i);
            if (isLiveWallpaper()) {
                if (constantW == 0) {
                    constantW = getScreenTextConstantTextWidth(descTextPaint);
                }
                drawText(canvas, text.getText(), x, y, constantW, text.isEnabled);
                y += 24;
            } else {
                drawText(canvas, text.getText(), text.getX(), text.getY(), text.isEnabled());
            }
        }
    }

    /**
     * Converts a canvas y into a height above the horizon, the form drawText expects; with
     * horizonH 160, a touch at y = 100 stores 60.
     */
    public void setScreenTextPoint(final float x, final float y) {
        screenTextX = (int) x;
        screenTextY = horizonH - (int) y;
    }

    /**
     * Returns the widest label's pixel width, rounded down, or 0 when there are no labels.
     */
    private int getScreenTextConstantTextWidth(final Paint painter) {
        int w = 0;
        for (ScreenText text : screenTexts) {
            float measureText = painter.measureText(text.getText());
            if (w < measureText) {
                w = (int) measureText;
            }
        }
        return w;
    }

    private void drawClock(final Canvas canvas, final boolean isDayMode) {
        if (isLiveWallpaper()) {
            clockPaint.setColor(Color.GRAY);
        } else {
            clockPaint.setColor(Color.WHITE);
        }
        setTextSize(clockPaint, 14);
        final String info;
        if (isDayMode) {
            // Day mode shows the current sun point's time. Night mode builds a new MoonPhase from
            // currentDate to show the moon's age.
            info = currentSunPoint.getTimeString();
        } else {
            info = new MoonPhase(currentDate).getAge();
        }
        double w = clockPaint.measureText(info);
        double halfX = ((double) getScreenW() - w) / 2;
        final int halfY = horizonH / 2;
        canvas.drawText(info, (float) halfX, halfY, clockPaint);
        setTextSize(clockPaint, 12);
        String text;
        if (isDayMode) {
            text = Gui.dateFormat.format(currentDate.getTime());
        } else {
            // Index 0 of the returned pair is used as moonrise and index 1 as moonset.
            double[] riseAndSetValues = getMoon().riseSet(getLatitude(), getLongitude());
            String moonRise = getMoon().getRiseSetString(riseAndSetValues[0], "Moonrise: ");
            String moonSet = getMoon().getRiseSetString(riseAndSetValues[1], "Moonset: ");
            text = String.format("%s %s", moonRise, moonSet);
        }
        w = clockPaint.measureText(text);
        halfX = ((double) getScreenW() - w) / 2;
        canvas.drawText(text, (float) halfX, halfY + 20, clockPaint);

        if (!isDayMode) {
            text = Gui.dateFormat.format(currentDate.getTime());
            w = textPaint.measureText(text);
            halfX = ((double) getScreenW() - w) / 2;
            canvas.drawText(text, (float) halfX, halfY + 40, clockPaint);
        }
    }

    /**
     * Puts the middle compass letter at the centre and the other two at ±letterOffset (plus 10),
     * matching the side each direction gets in prepareScalePoints.
     */
    private void drawInfo(final Canvas canvas) {
        final int midScreenW = getScreenW() / 2;
        textPaint.setAlpha(100);
        final int h = TOP_SPACE + 20;
        if (getLatitude() >= dec) {
            canvas.drawText("S", midScreenW, h, textPaint);
            letterOffset = 100;
            canvas.drawText("E", midScreenW + 10 - letterOffset, h, textPaint);
            canvas.drawText("W", midScreenW + 10 + letterOffset, h, textPaint);
        } else {
            canvas.drawText("N", midScreenW, h, textPaint);
            letterOffset = 135;
            canvas.drawText("W", midScreenW + 10 - letterOffset, h, textPaint);
            canvas.drawText("E", midScreenW + 10 + letterOffset, h, textPaint);
        }
        textPaint.setAlpha(255);
    }

    /**
     * Above SUNSET_HEIGHT, draws a 48 dp sun centred on its point; otherwise it shows a message in
     * place of the sun.
     */
    private void drawSun(final Canvas canvas) {
        if (getCurrentSunPoint().getSunHeight() >= SunCalculator.SUNSET_HEIGHT) {
            final DisplayMetrics metrics = getContext().getResources()
                    .getDisplayMetrics();
            final int width = (int) (48 * metrics.density);
            final Bitmap bgImage = Bitmap.createScaledBitmap(Gui.getBitmap(getContext(),
                    R.drawable.sun, true), width, width, false);
            canvas.drawBitmap(
                    bgImage,
                    getCurrentSunPoint().getX() - width / 2, horizonH
                            - getCurrentSunPoint().getY() - width / 2, null);
        } else {
            int x = 0;
            boolean isLeft = false;
            // x = 0 and x = screen width are pulled in by drawText's clamping, so the message
            // touches the left or right edge. The isLeft value is passed to drawText as the
            // enabled flag.
            if (!getCurrentSunPoint().isIncreasing) {
                x = getScreenW();
                isLeft = true;
            }
            drawText(canvas, "The sun is under the horizon", x, getScreenH() / 2, isLeft);
        }
    }

    /**
     * Keeps the year, month and day of the given Date but replaces the hour and minute with the
     * current wall-clock time. Seconds and milliseconds come from the given Date.
     */
    public void setCurrentDate(final Date date) {
        final Calendar c = Calendar.getInstance(TimeZone.getDefault());
        currentDate.setTime(date);
        currentDate.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
    }

    public Calendar getCurrentDate() {
        return currentDate;
    }

    /**
     * The points are scaled to the screen, so a new size recomputes them.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The wake-up matters because the thread may be in its one-minute sleep.
        setScreenH(h);
        setScreenW(w);
        inputChanged = true;
        thread.interrupt();
    }

    /**
     * A thread that has run to the end cannot be started again, so a fresh one is made on the same
     * holder before the running flag is set.
     */
    public void surfaceCreated(final SurfaceHolder holder) {
        if (!thread._run) {
            if (thread.getState() == Thread.State.TERMINATED) {
                thread = new SunPanelThread(holder, this);
            }
            thread.setRunning(true);
            thread.start();
        }
    }

    /**
     * Clears the run flag, then interrupts and joins until the join completes without
     * InterruptedException. The method does not return while the thread can still use the surface.
     */
    public void surfaceDestroyed(final SurfaceHolder holder) {
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.interrupt();
                thread.join();
                retry = false;
            } catch (InterruptedException ignored) {
                //ignored
            }
        }
    }

    /**
     * Used by the demo to step through the track by list position.
     */
    public void updatePhysics(final int index) {
        setCurrentSunPoint(compute.objectCoords.get(index));
    }

    private void setCurrentSunPoint(final EventPoint eventPoint) {
        currentSunPoint = eventPoint;
    }

    public boolean isDemo() {
        return thread.isDemo();
    }

    /**
     * The app view counts as always current. A live wallpaper is out of date once today's date
     * differs from currentDate, which makes the thread roll over to the new day.
     */
    private boolean isUpToDate() {
        boolean upToDate;
        if (!isLiveWallpaper()) {
            upToDate = true;
        } else {
            final Calendar today = Calendar.getInstance(TimeZone.getDefault());
            upToDate = today.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                    && today.get(Calendar.DATE) == currentDate.get(Calendar.DATE)
                    && today.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR);
        }
        return upToDate;
    }

    public EventPoint getFajrPoint() {
        return compute.fajrPoint;
    }

    public EventPoint getSunrisePoint() {
        return compute.sunrisePoint;
    }

    public EventPoint getZohrPoint() {
        return compute.zohrPoint;
    }

    public EventPoint getAsrPoint() {
        return compute.asrPoint;
    }

    public EventPoint getSunsetPoint() {
        return compute.sunsetPoint;
    }

    public EventPoint getMaghribPoint() {
        return compute.maghribPoint;
    }

    public EventPoint getIshaPoint() {
        return compute.ishaPoint;
    }

    /**
     * Skipped during a demo so the demo's stepped point is not overwritten.
     */
    public void setCurrentSunPoint() {
        if (!thread.isDemo()) {
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            int localHour = c.get(Calendar.HOUR_OF_DAY);
            int localMin = c.get(Calendar.MINUTE);
            // The index is the UTC minute of the day; 01:00 local at offset +3 gives 60 - 180 =
            // -120, and wrapping gives 1320. If the list is shorter than the index, the previous
            // point is kept.
            int index = (int) (localHour * 60 + localMin
                    - getDeviceTimeOffsetInHours() * 60);
            if (index < 0) {
                index = 1440 + index;
            }
            index = index % 1440;
            if (index < compute.objectCoords.size()) {
                currentSunPoint = compute.objectCoords.get(index);
            }
        }
    }

    public EventPoint getCurrentSunPoint() {
        return currentSunPoint;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public double getLatitude() {
        return controller.getLatitude();
    }

    public double getLongitude() {
        return controller.getLongitude();
    }

    public void setScreenW(int screenW) {
        this.screenW = screenW;
    }

    public int getScreenW() {
        return screenW;
    }

    public void setScreenH(int screenH) {
        this.screenH = screenH;
    }

    public int getScreenH() {
        return screenH;
    }

    public void setMoon(final Moon moon) {
        this.moon = moon;
    }

    /**
     * Built lazily from currentDate when init() has not set one yet, for example when night
     * drawing comes first.
     */
    public Moon getMoon() {
        if (moon == null) {
            moon = new Moon(getCurrentDate());
        }
        return moon;
    }

    public void setMoonPhase(final MoonPhase moonPhase) {
        this.moonPhase = moonPhase;
    }

    public MoonPhase getMoonPhase() {
        if (moonPhase == null) {
            moonPhase = new MoonPhase(getCurrentDate());
        }
        return moonPhase;
    }

    /**
     * Drawing loop that shares the outer view's fields. run() keeps going while _run is true, and
     * interrupt() is the way to cut its sleeps short.
     */
    class SunPanelThread extends Thread {

        /**
         * Read by surfaceCreated to decide whether to start the thread.
         */
        private boolean _run = false;
        private boolean demo = false;
        /**
         * Position in the object coordinates for the next demo frame; advanced by 30 each frame.
         */
        private int demoIndex = 0;
        private final SurfaceHolder _surfaceHolder;
        private final SkyPanel _panel;
        /**
         * Kept separately because Thread.sleep clears the thread's interrupt status when it
         * throws. run() checks this flag to skip the minute-long pause after a wake-up, and clears
         * it only after processing changed input.
         */
        private boolean isInterrupted = false;

        public SunPanelThread(final SurfaceHolder surfaceHolder, final SkyPanel panel) {
            _surfaceHolder = surfaceHolder;
            _panel = panel;
        }

        /**
         * Toggles the demo: a second call stops it. In night mode, it refuses and forces the demo
         * off.
         */
        public void playDemo() {
            if (!isDayMode) {
                showInfoToast("This feature is not available in night mode.");
                setDemo(false);
            } else {
                if (isDemo()) {
                    setDemo(false);
                } else {
                    setDemo(true);
                    demoIndex = 0;
                    interrupt();
                }
            }
        }

        /**
         * Starts a new thread only once and calls the deprecated resume() for a terminated one.
         * surfaceCreated replaces terminated threads before calling this.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void start() {
            if (!isAlive()) {
                if (getState() == Thread.State.TERMINATED) {
                    resume();
                } else if (getState() == Thread.State.NEW) {
                    super.start();
                }
            }
        }

        public void setRunning(final boolean run) {
            _run = run;
        }

        @Override
        public void interrupt() {
            // The flag is set before the real interrupt so the loop sees it even if the interrupt
            // lands between sleeps.
            isInterrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
            while (_run) {
                Canvas canvas = null;
                try {
                    // A pause holds the loop for up to an hour; an interrupt lets it go on right
                    // away.
                    if (isPaused()) {
                        try {
                            Thread.sleep(3600000);
                        } catch (InterruptedException ignored) {
                            //ignored
                        }
                    }
                    if (inputChanged) {
                        inputChanged = false;
                        init();
                        // Cleared here only after init(), so a wake-up for changed input lets the
                        // next frame post without the one-minute sleep.
                        isInterrupted = false;
                        stopWaitDialog();
                    }
                    // A null return, for example while the surface is unavailable, still reaches
                    // onDraw, which ignores a null canvas, and skips the post and the sleep.
                    canvas = _surfaceHolder.lockCanvas(null);
                    synchronized (_surfaceHolder) {
                        // Each demo frame moves 30 entries along the track. Once the index runs
                        // past the end, the next frame ends the demo and goes back to the current
                        // time.
                        if (isDemo() && demoIndex < compute.objectCoords.size()) {
                            updatePhysics(demoIndex);
                            demoIndex += 30;
                            _panel.onDraw(canvas);
                        } else {
                            demoIndex = 0;
                            setDemo(false);
                            setCurrentSunPoint();
                            _panel.onDraw(canvas);
                        }
                    }
                } finally {
                    // Runs even if drawing threw. On a new day it records the date in the
                    // controller, resets currentDate to today and flags a recompute. The month
                    // stored is Calendar's zero-based value.
                    if (!isUpToDate()) {
                        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        final int year = cal.get(Calendar.YEAR);
                        final int month = cal.get(Calendar.MONTH);
                        final int day = cal.get(Calendar.DATE);
                        controller.setParam("lastNotUpdate",
                                String.format("%s-%s-%s", year, month, day));
                        // The deprecated Date constructor takes years since 1900 and a zero-based
                        // month, which matches the Calendar fields read above.
                        setCurrentDate(new Date((year - 1900), month, day));
                        inputChanged = true;
                    }
                    if (canvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(canvas);
                        // After a posted frame, the loop waits a minute unless a demo is running
                        // or an interrupt is pending, so demos animate without delay.
                        if (!demo && !isInterrupted) {
                            try {
                                Thread.sleep(60000);
                            } catch (Exception ignored) {
                                //ignored
                            }
                        }
                    }
                }
            }
        }

        public void setDemo(final boolean demo) {
            this.demo = demo;
        }

        public boolean isDemo() {
            return demo;
        }
    }

    /**
     * Holds one label's text, its anchor in horizon-relative pixels, and whether it is drawn in
     * the enabled style.
     */
    private static class ScreenText {
        private final String text;
        private final int x;
        private final int y;
        private final boolean isEnabled;

        private ScreenText(final String text, final int x, final int y, final boolean isEnabled) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public String getText() {
            return text;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }
    }

}
