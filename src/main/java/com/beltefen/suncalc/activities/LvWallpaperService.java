/*
 * Runs a live wallpaper whose engine draws a SkyPanel for today's date in either sun mode or moon
 * mode. The mode comes from the "mode" entry of the LV_WALLPAPER_MODE shared preferences and is
 * read again on every preference change. Each change recomputes the panel input. Each return to
 * visibility also recomputes it, except in sun mode without RECALCULATE, where the panel is only
 * redrawn. Surface lifecycle events are forwarded to the panel, and a touch-down moves the panel's
 * text point and redraws.
 */
package com.beltefen.suncalc.activities;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to implement a new live wallpaper.
 *
 */
public class LvWallpaperService extends WallpaperService {
	/**
	 * Name of the shared preferences file that holds the wallpaper mode.
	 */
	public static final String LV_WALLPAPER_MODE = "LvWallpaperMode";
	
	/**
	 * This boolean decides if we should recalculate the input regarding to 
	 * the current date when the wallpaper becomes visible again.
	 */
	public static boolean RECALCULATE = false;
	
	/**
	 * Set by each engine's constructor; the same engine's onDestroy unregisters its listener
	 * through it.
	 */
	private SharedPreferences mPrefs;
	
	@Override
	public Engine onCreateEngine() {
		return new SampleEngine();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This class draws the wallpaper. 
	 *
	 */
	public class SampleEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		private final SkyPanel painting;
		private boolean isDayMode;

		/**
		 * Constructor.
		 */
		SampleEngine() {
			super();
			SurfaceHolder holder = getSurfaceHolder();
			painting = new SkyPanel(holder, getApplicationContext());

			mPrefs = getSharedPreferences(LV_WALLPAPER_MODE, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener with a null key reads the stored mode before the first draw;
			// without it isDayMode would stay false (moon mode) until the preference changed.
			onSharedPreferenceChanged(mPrefs, null);
			
			updatePaintingInfo();
		}
		
		private void updatePaintingInfo(){
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			// The Date constructor takes years since 1900 and a zero-based month, so the panel
			// receives local midnight of today with the time of day dropped.
			Date currentDate = new Date(c.get(Calendar.YEAR) - 1900, c
					.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			
			painting.changeInput(currentDate, isDayMode);
		}


		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// when our engine is hidden, stop drawing. We will come back here
			// when it's visible again.
			if (visible) {
				painting.setPaused(false);
				// Moon mode is recomputed on every return to visibility; sun mode only when
				// RECALCULATE was set. The flag is cleared first, so one request causes one
				// recomputation.
				if (RECALCULATE || !isDayMode){
					RECALCULATE = false;
					updatePaintingInfo();
				}else{					
					painting.updateGui();
				}
			} else {
				// Becoming visible or a new surface size clears this pause.
				painting.setPaused(true);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				painting.setScreenTextPoint(event.getX(), event.getY());
				painting.updateGui();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			painting.surfaceChanged(holder, format, width, height);
			painting.setPaused(false);

			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			painting.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			painting.surfaceDestroyed(holder);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key){
			// A missing entry defaults to "Sun mode"; any stored value other than exactly "Sun
			// mode" selects moon mode.
			String mode = sharedPreferences.getString("mode", "Sun mode");
			isDayMode = "Sun mode".equals(mode);
			updatePaintingInfo();
		}
	}

}
