package com.beltefen.suncalc.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.beltefen.suncalc.R;

/**
 * The live wallpaper's settings: Sun or Moon mode, kept where the wallpaper's engine reads it.
 */
public class LvWallpaperSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(LvWallpaperService.LV_WALLPAPER_MODE);
		addPreferencesFromResource(R.xml.lv_settings);
	}
}
