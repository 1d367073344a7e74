package com.beltefen.suncalc.activities;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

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
 * creates and sizes the sky panel's surface as a device does, and writes the frame that the panel
 * draws to target/start-screen.png. Run with: mvn test -Dtest=StartApp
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
        Host.frame(panel, Host.holder(panel), frame);
        panel.surfaceDestroyed(Host.holder(panel));

        File out = new File("target/start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("The main screen is drawn in " + out.getAbsolutePath());
    }
}
