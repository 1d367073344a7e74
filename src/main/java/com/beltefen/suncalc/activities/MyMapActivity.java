package com.beltefen.suncalc.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.beltefen.suncalc.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

/**
 * This class is used to choose a new location on the map.
 *
 */
public class MyMapActivity extends MapActivity {
	/**
	 * Request id of this activity.
	 */
	protected static final int REQ_ID = 224455;
	/**
	 * If the user chooses new location, we will keep them here.
	 */
	public static double longitude = 0,
	/**
	 * If the user chooses new location, we will keep them here.
	 */
	latitude = 0;
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.act_maps);
	    MapView mapView = (MapView) findViewById(R.id.mapview);
	    mapView.setBuiltInZoomControls(true);
	    MapController mc = mapView.getController();
	    // GeoPoint takes millionths of a degree. For example, 51.5 becomes 51500000; the cast
	    // truncates any finer part.
	    GeoPoint point = new GeoPoint(
	            (int)(latitude * 1E6), 
	            (int)(longitude * 1E6)); 
	    mapView.postInvalidate();
	    mc.animateTo(point);
	    // 0,0 means no location has been chosen, so the whole world is shown. Otherwise the map
	    // zooms in on the stored point.
	    if (latitude == 0 && longitude == 0)
	    	mc.setZoom(1);
	    else
	    	mc.setZoom(10);
	    
	    ImageButton okBut = (ImageButton) findViewById(R.id.act_map_select);
		okBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen point is read in finish, not here.
				finish();
			}
		});
	}
	
	@Override
	protected boolean isRouteDisplayed() {
	    return false;
	}

	@Override
	public void finish() {
		MapView mapView = (MapView) findViewById(R.id.mapview);
		GeoPoint center = mapView.getMapCenter();
		// Every call to finish stores the map center, not only the one from the select button.
		// Dividing by 1E6 turns millionths back into degrees.
		longitude = center.getLongitudeE6() / 1E6;
		latitude = center.getLatitudeE6() / 1E6;
		
		super.finish();
	}
	
}
