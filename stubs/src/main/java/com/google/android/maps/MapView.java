/*
 * Stand-in for the Google Maps add-on: it draws no map and fetches nothing. It holds the centre
 * and the zoom, and a drag pans the centre as a map would (256 px show the world at zoom 0).
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	private double latitude;
	private double longitude;
	private int zoom = 1;
	private float lastX;
	private float lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No controls are drawn here.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	void setCenter(GeoPoint point) {
		latitude = point.getLatitudeE6() / 1E6;
		longitude = point.getLongitudeE6() / 1E6;
	}

	int setZoom(int zoom) {
		this.zoom = zoom;
		return zoom;
	}

	/**
	 * Dragging moves the centre against the finger: right is west, down is north.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			double degreesPerPixel = 360.0 / (256 << zoom);
			longitude -= (event.getX() - lastX) * degreesPerPixel;
			latitude += (event.getY() - lastY) * degreesPerPixel;
			latitude = Math.max(-85, Math.min(85, latitude));
			longitude = ((longitude + 540) % 360) - 180;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
