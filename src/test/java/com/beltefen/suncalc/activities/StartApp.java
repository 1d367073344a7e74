package com.beltefen.suncalc.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app, and this does only the host's part. It opens MainActivity,
 * creates and sizes the sky panel's surface as a device does, and writes what the screen shows to
 * target/start-screen.png: the panel's frame with the window's other views (the buttons and the ad
 * slot) drawn over it in place. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SkyPanel panel = activity.getSunpanel();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        Host.showSurface(panel, screen.widthPixels, screen.heightPixels);
        Bitmap frame = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = Host.frame(panel, Host.holder(panel), frame);
        panel.surfaceDestroyed(Host.holder(panel));
        ViewGroup content = (ViewGroup) panel.getParent();
        for (int i = 1; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            canvas.save();
            canvas.translate(view.getLeft(), view.getTop());
            view.draw(canvas);
            canvas.restore();
        }

        File out = new File("target/start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("The main screen is drawn in " + out.getAbsolutePath());
    }
}
