/*
 * Edits the location kept by the Controller as two unsigned numbers, each with a direction spinner
 * in which position 1 means south or west. OK parses both fields, then sets and saves them in the
 * controller, restarts the notifier service if it is running, raises the wallpaper's recalculate
 * flag and finishes with RESULT_OK. The GPS button fills the fields from the last known fix. The
 * map button passes the typed point to MyMapActivity through its static fields and shows those
 * fields again when the map returns.
 */
package com.beltefen.suncalc.activities;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.beltefen.suncalc.R;

/**
 * Asks for the latitude and longitude: typed, from the GPS or picked on the map.
 */
public class LocationActivity extends Gui {
	private EditText latField;
	private EditText lonField;
	private Spinner latDir;
	private Spinner lonDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui(R.layout.act_location_input);
	}

	@Override
	public void initGui(int layoutResID) {
		// The super call must come first: it sets the layout that the findViewById calls read and
		// the controller used at the end of this method.
		super.initGui(layoutResID);
		latField = (EditText) findViewById(R.id.act_location_input_lat_textfield);
		lonField = (EditText) findViewById(R.id.act_location_input_lon_textfield);
		latDir = (Spinner) findViewById(R.id.act_location_input_lat_dir);
		lonDir = (Spinner) findViewById(R.id.act_location_input_lon_dir);
		showLocation(getController().getLatitude(), getController().getLongitude());

		findViewById(R.id.act_location_input_ok_but).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double latitude;
				double longitude;
				try {
					// Both values are parsed before anything is stored, so if either one fails the
					// controller keeps the old location. For example, an empty latitude makes
					// parseDouble("") throw.
					latitude = readValue(latField, latDir);
					longitude = readValue(lonField, lonDir);
				} catch (NumberFormatException e) {
					showInfoToast("Please enter the latitude and the longitude as numbers.");
					return;
				}
				getController().setLatitude(latitude);
				getController().setLongitude(longitude);
				// The settings are saved only after both setters have run, so the saved file never
				// holds half of a new location.
				getController().saveSettings();
				// The service is restarted only if it is already running, so that it works from
				// the new place; OK never starts it otherwise.
				if (NotifierService.running) {
					stopNotification();
					startNotification(); //update alarms etc on new service
				}
				LvWallpaperService.RECALCULATE = true;
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.act_location_input_gps_but).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
				// Only the last fix the GPS provider already holds is used, and no new fix is
				// requested; the result is null when there is none.
				Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					showInfoToast("No location is known yet. Please try again later.");
				} else {
					showLocation(location.getLatitude(), location.getLongitude());
				}
			}
		});
		findViewById(R.id.act_location_input_map_but).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					MyMapActivity.latitude = readValue(latField, latDir);
					MyMapActivity.longitude = readValue(lonField, lonDir);
				} catch (NumberFormatException e) {
					// Fields that do not parse open the map at 0, 0 instead of blocking it.
					MyMapActivity.latitude = 0;
					MyMapActivity.longitude = 0;
				}
				startActivityForResult(new Intent(LocationActivity.this, MyMapActivity.class),
						MyMapActivity.REQ_ID);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MyMapActivity.REQ_ID) {
			// The result code is not checked: whatever the map left in its static fields is shown,
			// even after RESULT_CANCELED.
			showLocation(MyMapActivity.latitude, MyMapActivity.longitude);
		}
	}

	/**
	 * The second direction, S or W, makes the value negative.
	 */
	private static double readValue(EditText field, Spinner dir) {
		// Surrounding spaces are removed before parsing; " 33.9 " with position 1 gives -33.9.
		double value = Double.parseDouble(field.getText().toString().trim());
		return dir.getSelectedItemPosition() == 1 ? -value : value;
	}

	private void showLocation(double latitude, double longitude) {
		// The sign moves to the spinner: -12.5 shows as 12.5 with position 1, and 0 shows with
		// position 0.
		latField.setText(String.valueOf(Math.abs(latitude)));
		latDir.setSelection(latitude < 0 ? 1 : 0);
		lonField.setText(String.valueOf(Math.abs(longitude)));
		lonDir.setSelection(longitude < 0 ? 1 : 0);
	}
}
