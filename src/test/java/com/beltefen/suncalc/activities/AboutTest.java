/*
 * Robolectric test that reaches the About screen from MainActivity's options menu and checks its
 * title. It also checks the store intents that its pro-version and more-apps buttons start, by
 * reading each started intent from the shadow activity.
 */
package com.beltefen.suncalc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.beltefen.suncalc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutOpensThePagesOfTheProVersionAndOfMoreApps() throws Exception {
        Host.newProcess(21.4225, 39.8262);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Simulates choosing the menu item; the started intent is then built into a real
        // AboutActivity.
        Host.select(main, R.id.aboutMenuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Prayer Time Calculator",
                ((TextView) about.findViewById(R.id.act_about_title)).getText().toString());

        // Each click should start an ACTION_VIEW intent, read back in the same order the clicks
        // were made.
        about.findViewById(R.id.act_about_probut).performClick();
        Intent pro = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals("market://details?id=com.beltefen.suncalc.pro", pro.getDataString());
        about.findViewById(R.id.act_about_moreapps).performClick();
        assertEquals("market://search?q=pub:\"Sample Publisher\"",
                shadowOf(about).getNextStartedActivity().getDataString());
    }
}
