package com.beltefen.suncalc.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.beltefen.suncalc.control.Config;
import com.beltefen.suncalc.control.Controller;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays what Robolectric does not: a new process (the app's singletons unset) with a saved
 * location, and the device's surface for the sky panel, whose frames it draws once the panel's
 * own thread has computed.
 */
public final class Host {
    private Host() {
    }

    public static void newProcess() throws Exception {
        set(Controller.class, null, "instance", null);
        set(Config.class, null, "instance", null);
        NotifierService.running = false;
        LvWallpaperService.RECALCULATE = false;
    }

    public static void newProcess(double latitude, double longitude) throws Exception {
        newProcess();
        Controller controller = Controller.getInstance(RuntimeEnvironment.getApplication().getFilesDir());
        controller.setLatitude(latitude);
        controller.setLongitude(longitude);
        controller.saveSettings();
    }

    /** A new process with a saved location, and MainActivity opened with its panel's surface shown. */
    static MainActivity startMain(double latitude, double longitude) throws Exception {
        newProcess(latitude, longitude);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showSurface(main.getSunpanel(), 480, 800);
        return main;
    }

    static void stop(MainActivity main) {
        main.getSunpanel().surfaceDestroyed(holder(main.getSunpanel()));
    }

    /** Opens the options menu and selects the item, as a user would. */
    static MenuItem select(Activity activity, int id) {
        Menu menu = new MenuBuilder(activity);
        if (!activity.onCreateOptionsMenu(menu)) {
            return null;
        }
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        return item;
    }

    static SurfaceHolder holder(SkyPanel panel) {
        return ((ShadowSurfaceView) Shadow.extract(panel)).getFakeSurfaceHolder();
    }

    /** The surface is created, then changed to the size, as a device does. */
    static void showSurface(SkyPanel panel, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(panel)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /**
     * Waits until the panel's thread stands at its drawing lock with no input left to compute,
     * then draws the frame that the thread would draw next, while holding the lock.
     */
    static Canvas frame(SkyPanel panel, Object holder, Bitmap bitmap) throws Exception {
        Thread thread = (Thread) get(panel, "thread");
        for (int i = 0; i < 4000; i++) {
            synchronized (holder) {
                for (int j = 0; j < 20; j++) {
                    ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
                    LockInfo lock = info == null ? null : info.getLockInfo();
                    if (info != null && info.getThreadState() == Thread.State.BLOCKED
                            && lock.getIdentityHashCode() == System.identityHashCode(holder)) {
                        if ((Boolean) get(panel, "inputChanged")) {
                            break;
                        }
                        Canvas canvas = new Canvas(bitmap);
                        panel.setCurrentSunPoint();
                        panel.onDraw(canvas);
                        return canvas;
                    }
                    Thread.sleep(2);
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("the sky panel's thread did not compute");
    }

    static Canvas frame(SkyPanel panel) throws Exception {
        return frame(panel, holder(panel), Bitmap.createBitmap(panel.getScreenW(),
                panel.getScreenH(), Bitmap.Config.ARGB_8888));
    }

    static List<String> texts(Canvas canvas) {
        List<String> texts = new ArrayList<String>();
        ShadowCanvas shadow = Shadow.extract(canvas);
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** A quick swipe from one point to another. */
    static void fling(Activity activity, float x1, float y1, float x2, float y2) {
        long time = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE,
                (x1 + x2) / 2, (y1 + y2) / 2, 0));
        activity.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static Object get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void set(Class<?> type, Object object, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
