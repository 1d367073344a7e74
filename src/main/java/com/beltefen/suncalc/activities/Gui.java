/*
 * Base activity shared by the app's screens, with static helpers for bitmaps, storage files and
 * opening the pro build's store page. A subclass calls initGui first: it sets the layout, takes
 * the Controller singleton, registers this activity with it and loads the themes found on external
 * storage. The message, wait and progress methods post their work with runOnUiThread, so a
 * background task may call them. At most one progress dialog is held at a time, and each of these
 * methods closes the old one before showing a new one. The license check reports through
 * licenseAnswer, which passes the result to the controller and then raises licenseCheckDone.
 */
package com.beltefen.suncalc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beltefen.suncalc.R;
import com.beltefen.suncalc.control.Controller;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity of the screens: joins the controller, shows messages and dialogs, opens the other
 * screens, switches themes and runs the license check.
 */
public class Gui extends Activity {
	/**
	 * Formats a date as the full weekday, the day of the month, the full month name and a
	 * four-digit year, in the default locale.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy");
	private static final String THEME_FOLDER = "ptcalc";
	/**
	 * Static, so every screen in the process shares it; the shown code adds entries and never
	 * removes them.
	 */
	private static final Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	private Controller controller;
	private ProgressDialog progressDialog;
	/**
	 * Stays false from the start of doCheck until one of the three license callbacks has answered.
	 */
	private boolean licenseCheckDone = false;

	/**
	 * This is the free build: it shows the ad slot and the pro-version button.
	 */
	public static boolean isProVersion() {
		return false;
	}

	/**
	 * Decodes a drawable; with keep set, the decoded bitmap is kept and reused.
	 */
	public static Bitmap getBitmap(Context context, int id, boolean keep) {
		// With keep false the cache is neither read nor written, so each call decodes again.
		Bitmap bitmap = keep ? bitmaps.get(id) : null;
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			if (keep) {
				// A null result is stored too, but the next call sees null as a miss and decodes
				// again.
				bitmaps.put(id, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Returns null when the file does not decode.
	 */
	public static Bitmap getBitmap(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * A file in the given folder of the external storage; the folder is created.
	 */
	public static File getExternalFilesDir(String folder, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return new File(dir, fileName);
	}

	public static void getProVersionFromTheMarket(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.beltefen.suncalc.pro")));
	}

	public void initGui(int layoutResID) {
		setContentView(layoutResID);
		// The controller must be set before updateThemes, which hands the theme list to it; setGui
		// lets the controller reach this screen.
		controller = Controller.getInstance(getFilesDir());
		controller.setGui(this);
		updateThemes();
	}

	public Controller getController() {
		return controller;
	}

	public SkyPanel getSunpanel() {
		return controller.getSunpanel();
	}

	public void setSunpanel(SkyPanel sunpanel) {
		controller.setSunpanel(sunpanel);
	}

	public void showInfoToast(final String message) {
		// When the caller is already on the UI thread, runOnUiThread runs the toast at once;
		// otherwise the toast is queued.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Gui.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showInfoToast(int resId) {
		showInfoToast(getString(resId));
	}

	public void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Gui.this).setTitle("Error").setMessage(message)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	public void waitDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Closing first means a second call replaces the spinner instead of leaving the
				// first one on screen.
				closeProgressDialog();
				progressDialog = ProgressDialog.show(Gui.this, "", message, true);
			}
		});
	}

	public void stopWaitDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				closeProgressDialog();
			}
		});
	}

	/**
	 * A progress dialog at the given percentage; 100 closes it, and so closes a wait dialog too.
	 */
	public void loadDialog(final String message, final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Any value of 100 or more closes the dialog, whether it is a bar or a spinner
				// from waitDialog.
				if (percent >= 100) {
					closeProgressDialog();
					return;
				}
				// An existing bar is reused, so repeated calls only move it. After waitDialog, a
				// call with 40 finds the indeterminate spinner, closes it, shows a new bar and
				// sets it to 40.
				if (progressDialog == null || progressDialog.isIndeterminate()) {
					closeProgressDialog();
					progressDialog = new ProgressDialog(Gui.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMax(100);
					progressDialog.show();
				}
				progressDialog.setMessage(message);
				progressDialog.setProgress(percent);
			}
		});
	}

	/**
	 * Every caller runs inside a runOnUiThread block, so progressDialog is only read and written
	 * on the UI thread.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Vibrates for 50 milliseconds.
	 */
	public void vib() {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
	}

	public void gotoPrayerTimeActivity() {
		startActivity(new Intent(this, PrayerListActivity.class));
	}

	public void gotoPrayerTimeEditActivity() {
		Intent intent = new Intent(this, PrayerListActivity.class);
		// PrayerListActivity reads this extra to tell the editable list from the plain one.
		intent.putExtra("isEditAble", true);
		startActivity(intent);
	}

	public void gotoCompass(int w, int h) {
		Intent intent = new Intent(this, CompassActivity.class);
		intent.putExtra("w", w);
		intent.putExtra("h", h);
		startActivity(intent);
	}

	public void gotoAbout() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void gotoLocationActivity() {
		// LocationTest expects this request code, 1001, when LocationActivity is opened.
		startActivityForResult(new Intent(this, LocationActivity.class), 1001);
	}

	public void startNotification() {
		startService(new Intent(this, NotifierService.class));
	}

	public void stopNotification() {
		stopService(new Intent(this, NotifierService.class));
	}

	public void nextTheme() {
		// The panel is redrawn after each change so that the new theme shows at once.
		controller.nextTheme();
		getSunpanel().updateGui();
	}

	public void preTheme() {
		controller.preTheme();
		getSunpanel().updateGui();
	}

	public void defaultTheme() {
		controller.setTheme("default");
		getSunpanel().updateGui();
	}

	public void downloadThemes() {
		waitDialog("Connecting...");
		new DownloaderAsyncTask(this).execute();
	}

	/**
	 * One theme is a pair of files named id_day.png and id_night.png in the theme folder.
	 */
	public void updateThemes() {
		// list returns null when the folder cannot be read; that case leaves the theme list empty.
		String[] names = getExternalFilesDir(THEME_FOLDER, "").list();
		List<PTCalcTheme> themes = new ArrayList<PTCalcTheme>();
		if (names != null) {
			// Sorting by name fixes the order of the themes. For example, files a_day.png,
			// a_night.png and b_day.png give the single theme "a", because b has no night file.
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith("_day.png")) {
					// The "_day.png" suffix is removed to get the id, so "dusk_day.png" gives
					// "dusk".
					String id = name.substring(0, name.length() - "_day.png".length());
					File night = getExternalFilesDir(THEME_FOLDER, id + "_night.png");
					if (night.exists()) {
						PTCalcTheme theme = new PTCalcTheme();
						theme.setThemeId(id);
						theme.setDayFile(getExternalFilesDir(THEME_FOLDER, name));
						theme.setNightFile(night);
						themes.add(theme);
					}
				}
			}
		}
		// The controller's list is replaced each time, and is empty when no complete pair is
		// found.
		controller.setThemes(themes);
	}

	/**
	 * Puts the free build's ad slot, a plain placeholder, over the screen.
	 */
	public void addAd() {
		// isProVersion returns false in this build, so the ad slot is always added here.
		if (isProVersion()) {
			return;
		}
		View ad = getLayoutInflater().inflate(R.layout.ad, null);
		// Added over the layout set by setContentView, at full width and at the height of its own
		// content.
		addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ad.findViewById(R.id.ad_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getProVersionFromTheMarket(Gui.this);
			}
		});
	}

	public boolean isLicenseCheckDone() {
		return licenseCheckDone;
	}

	public void doCheck() {
		// Reset so that isLicenseCheckDone reports false while a new check is running.
		licenseCheckDone = false;
		showInfoToast(R.string.checking_license);
		new LicenseChecker(this).checkAccess(new LicenseCheckerCallback() {
			public void allow() {
				licenseAnswer(true);
			}

			public void dontAllow() {
				licenseAnswer(false);
				// The dialog cannot be cancelled, and both of its buttons finish this screen.
				new AlertDialog.Builder(Gui.this).setTitle(R.string.unlicensed_dialog_title)
						.setMessage(R.string.unlicensed_dialog_body).setCancelable(false)
						.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getPackageName())));
								finish();
							}
						})
						.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}

			public void applicationError(String error) {
				// An application error counts as unlicensed in the controller, and the error text
				// is shown as well.
				licenseAnswer(false);
				showError(getString(R.string.application_error) + " " + error);
			}
		});
	}

	private void licenseAnswer(boolean licensed) {
		// The controller is updated before the flag is raised, so a caller that sees the check
		// done finds the result already set.
		controller.setLicenseOK(licensed);
		licenseCheckDone = true;
	}
}
