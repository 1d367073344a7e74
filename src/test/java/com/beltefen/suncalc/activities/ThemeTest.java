/*
 * Tests downloading themes over HTTP and stepping through them. start copies one bundled ground
 * image under four names into a temporary folder, serves that folder with a ThemeServer and points
 * the JVM's HTTP proxy at its port, so the app's downloads reach that server. download selects the
 * update item and waits for the toast. ground reads which ground image the last frame drew.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltefen.suncalc.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private MainActivity main;
    private SkyPanel panel;
    private ThemeServer server;
    private File folder;

    /** The theme server's stand-in on two themes, reached through the JVM's proxy settings. */
    @Before
    public void start() throws Exception {
        folder = Files.createTempDirectory(new File("target").toPath(), "themes").toFile();
        for (String name : new String[] {"hill_day", "hill_night", "sea_day", "sea_night"}) {
            Files.copy(new File("src/main/res/drawable/ground_day.png").toPath(),
                    new File(folder, name + ".png").toPath());
        }
        server = new ThemeServer(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the one the server reports.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        main = Host.startMain(21.4225, 39.8262);
        panel = main.getSunpanel();
    }

    @After
    public void stop() {
        server.stop();
        // The proxy properties are cleared so later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Host.stop(main);
    }

    private String download() throws Exception {
        // Resetting toasts makes a null latest toast mean the download has not reported yet.
        ShadowToast.reset();
        Host.select(main, R.id.updateThemeMenuItem);
        // Polls at most 500 times 10 ms, about 5 seconds, idling the main looper each time so the
        // download's result can post its toast.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // By the time the toast shows, the latest dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private String ground() throws Exception {
        // Scans the canvas description line by line: a path under /ptcalc/ yields the theme id up
        // to the next underscore, so "/ptcalc/sea_night.png" gives "sea"; a bundled ground
        // drawable yields "ground"; null if neither is drawn.
        for (String line : shadowOf(Host.frame(panel)).getDescription().split("\n")) {
            int at = line.indexOf("/ptcalc/");
            if (at >= 0) {
                // at + 8 skips the eight characters of "/ptcalc/".
                return line.substring(at + 8, line.indexOf('_', at + 8));
            } else if (line.contains("drawable/ground_")) {
                return "ground";
            }
        }
        return null;
    }

    @Test
    public void downloadedThemesAreSteppedThroughAndTheDefaultReturns() throws Exception {
        assertEquals("ground", ground());
        assertEquals("Download completed", download());
        assertTrue(Gui.getExternalFilesDir("ptcalc", "sea_night.png").isFile());
        // Four image files make two themes, a day and a night image each.
        assertEquals(2, main.getController().getThemes().size());

        // The first next selects hill; with only two themes, each fling in either direction
        // switches to the other and wraps at the ends.
        Host.select(main, R.id.nextThemeMenuItem);
        assertEquals("hill", ground());
        Host.fling(main, 400, 300, 100, 300);
        assertEquals("sea", ground());
        Host.fling(main, 400, 300, 100, 300);
        assertEquals("hill", ground());
        Host.fling(main, 100, 300, 400, 300);
        assertEquals("sea", ground());
        Host.select(main, R.id.defaultThemeMenuItem);
        assertEquals("ground", ground());
    }

    @Test
    public void aFailedFileLeavesNoEmptyFileSoTheNextDownloadFetchesIt() throws Exception {
        // Replacing the served file with a directory makes that one file's request fail.
        File night = new File(folder, "sea_night.png");
        night.delete();
        night.mkdir();
        assertEquals("Error while downloading the content... Please try again.", download());
        // The failed file must leave no partial file behind.
        assertFalse(Gui.getExternalFilesDir("ptcalc", "sea_night.png").exists());
        night.delete();
        Files.copy(new File("src/main/res/drawable/ground_night.png").toPath(), night.toPath());
        assertEquals("Download completed", download());
        // The length matches the new source, so the second download fetched the file again.
        assertEquals(night.length(), Gui.getExternalFilesDir("ptcalc", "sea_night.png").length());
        assertEquals(2, main.getController().getThemes().size());
    }

    @Test
    public void withTheServerDownAnErrorShowsAndNothingChanges() throws Exception {
        server.stop();
        assertEquals("Error while downloading the content... Please try again.", download());
        // A failed download adds no theme, so next theme only shows a toast and the default ground
        // stays.
        assertTrue(main.getController().getThemes().isEmpty());
        Host.select(main, R.id.nextThemeMenuItem);
        assertEquals("No theme available", ShadowToast.getTextOfLatestToast());
        assertEquals("ground", ground());
    }
}
