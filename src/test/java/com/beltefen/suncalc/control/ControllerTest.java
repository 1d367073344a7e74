/*
 * Tests Controller, obtained by getInstance for the app's files directory. One test writes
 * settings, starts a new process through Host and reads them back with a fresh instance. The other
 * gives the controller three themes and steps through them. Each test calls Host.newProcess with a
 * location before the first controller.
 */
package com.beltefen.suncalc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beltefen.suncalc.activities.Host;
import com.beltefen.suncalc.activities.PTCalcTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void savedSettingsAreReadByTheNextProcessAndUnsavedOnesAreNot() throws Exception {
        Host.newProcess(-33.9, 18.4);
        Controller controller = Controller.getInstance(dir);
        controller.setParam("zohrAdjustment", "-4");
        // A value that is not a number is accepted, but getIntValue reads it back as 0.
        controller.setParam("asrAdjustment", "x");
        // The longitude set here must not be kept: the next process still reads 18.4.
        controller.setLongitude(99);

        Host.newProcess();
        controller = Controller.getInstance(dir);
        assertEquals(-33.9, controller.getLatitude(), 0);
        assertEquals(18.4, controller.getLongitude(), 0);
        assertEquals(-4, controller.getIntValue("zohrAdjustment"));
        assertEquals(0, controller.getIntValue("asrAdjustment"));
        assertEquals(0, controller.getIntValue("fajrAdjustment"));
        // An unset adjustment and the time offset both read back as 0.
        assertEquals(0, controller.getTimeOffset(), 0);
    }

    @Test
    public void themesStepForwardAndBackWithWrapAndDefaultMeansNone() throws Exception {
        Host.newProcess(0, 0);
        Controller controller = Controller.getInstance(dir);
        List<PTCalcTheme> themes = new ArrayList<PTCalcTheme>();
        for (String id : new String[] {"a", "b", "c"}) {
            PTCalcTheme theme = new PTCalcTheme();
            theme.setThemeId(id);
            themes.add(theme);
        }
        controller.setThemes(themes);
        // There is no current theme until a step is taken.
        assertNull(controller.getCurrentTheme());
        // From no theme, pre goes to the first, "a"; pre again wraps to the last, "c"; next from
        // "c" wraps back to "a".
        controller.preTheme();
        assertEquals("a", controller.getTheme());
        controller.preTheme();
        assertEquals("c", controller.getTheme());
        controller.nextTheme();
        assertEquals("a", controller.getTheme());
        controller.nextTheme();
        controller.nextTheme();
        assertEquals("c", controller.getCurrentTheme().getThemeId());
        // "default" means no theme, and next then starts from "a".
        controller.setTheme("default");
        assertNull(controller.getCurrentTheme());
        controller.nextTheme();
        assertEquals("a", controller.getTheme());
        // An unknown id acts like no theme: next gives "a".
        controller.setTheme("gone");
        controller.nextTheme();
        assertEquals("a", controller.getTheme());
    }
}
