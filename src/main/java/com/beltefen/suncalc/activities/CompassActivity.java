/*
 * Shows a compass panel that turns with the device heading. On creation the panel is sized from
 * optional "w" and "h" extras, or 300 by 300 without them. It is then given the controller's
 * latitude and longitude. An orientation-sensor listener forwards each reading to the panel. The
 * sensor manager is held in a static field, so all instances share the last one fetched.
 */
package com.beltefen.suncalc.activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.beltefen.suncalc.R;

import java.util.List;

public class CompassActivity extends Gui{
	private MyCompassView myCompassView;
	private static SensorManager mySensorManager;
	private boolean sensorRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.act_compass);
	}

	public void init(int l_id) {
		super.initGui(l_id);


		Bundle b=getIntent().getExtras();
		int size_w=300;
		int size_h=300;
		// Both extras must be present; with only one, the panel keeps the 300 by 300 default.
		if (b!=null && b.containsKey("w") && b.containsKey("h")) {
			size_w=b.getInt("w");
			size_h=b.getInt("h");
		}



		myCompassView=(MyCompassView)findViewById(R.id.act_composs_panel);
		myCompassView.init(this,getController().getLatitude(), getController().getLongitude(),size_w,size_h);

		mySensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);

		List<Sensor> mySensors=mySensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (mySensors.size()>0) {

			// Only the first orientation sensor is used. sensorRunning records the registration so
			// that onDestroy unregisters only a listener that was really added.
			mySensorManager.registerListener(mySensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			sensorRunning=true;
		} else {
			showInfoToast("Couldn't find the compass hardware.");
			sensorRunning=false;
		}
		ImageButton closeBut=((ImageButton)findViewById(R.id.act_compass_close_but));
		closeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompassActivity.this.finish();
			}
		});
		// Draws the panel facing 0 before the first reading arrives, and it stays there when no
		// sensor exists.
		myCompassView.updateDirection(0);
	}

	private SensorEventListener mySensorEventListener=new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// For the orientation sensor, values[0] is the azimuth in degrees from magnetic north.
			myCompassView.updateDirection(event.values[0]);
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sensorRunning) mySensorManager.unregisterListener(mySensorEventListener);

	}


}
