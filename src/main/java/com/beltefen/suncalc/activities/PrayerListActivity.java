/*
 * Lists the sun panel's prayer event points in one of two modes, chosen by the "isEditAble" intent
 * extra. Read-only mode also shows sunrise and sunset. Edit mode instead shows a
 * calculation-method spinner and a per-prayer adjustment spinner. Each spinner writes its
 * selection straight into controller params. When an edit screen finishes, the panel input is
 * updated, a running notifier service is restarted and the wallpaper is flagged to recalculate.
 * The inner adapter matches each row to a prayer by object identity against the panel's current
 * points.
 */
package com.beltefen.suncalc.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltefen.suncalc.R;

import java.util.ArrayList;
import java.util.List;

public class PrayerListActivity extends Gui {

	/**
	 * Set once in initGui and read later by finish and by the adapter to pick the row layout, so
	 * it must be set before the adapter is built.
	 */
	private boolean isEditAble = false;
	
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
        initGui(R.layout.act_prayertime_list);
	}

	@Override
	public void initGui(int rid) {
		super.initGui(rid);
		Bundle b = getIntent().getExtras();
		// With no extras, or extras that lack the key, the screen falls back to read-only mode.
		if (b != null && b.containsKey("isEditAble")) {
			isEditAble = b.getBoolean("isEditAble");
		} else {
			isEditAble = false;
		}
		
		TextView calcMethodLab = (TextView) findViewById(R.id.act_prayertime_method_lab);
		final Spinner calcMethodSpinner = (Spinner) findViewById(R.id.act_prayertime_method_spinner);
		
		
		if (isEditAble) {
			String calcMethod = getController().getParam("calcMethod");
			// The loop leaves the last entry whose text equals the stored calcMethod selected. If
			// nothing matches, including a null param, position 0 stays selected.
			calcMethodSpinner.setSelection(0);
			for (int i = 0; i < calcMethodSpinner.getCount(); i++) {
				if (calcMethodSpinner.getItemAtPosition(i).equals(calcMethod)) {
					calcMethodSpinner.setSelection(i);
				}
			}
		
			calcMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter,  
						View childView, int selectedItem, long rowID) {
					// Stores the item's text, since concatenating with an empty string turns the
					// selected object into a string.
					getController().setParam("calcMethod", calcMethodSpinner.getSelectedItem() + "");
				}
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}  else {
			// Read-only mode hides both the label and the spinner rather than leaving them inert.
			calcMethodLab.setVisibility(View.GONE);
			calcMethodSpinner.setVisibility(View.GONE);
		}
		
		
		ListView list = (ListView) findViewById(R.id.act_prayertime_prayer_list);
		List<EventPoint> points = new ArrayList<EventPoint>();
		// Without a sun panel the list stays empty. Otherwise points are added in day order: Fajr,
		// sunrise, Zohr, Asr, sunset, Maghrib, Isha. Any null point is skipped.
		if (getSunpanel() != null) {
			if (getSunpanel().getFajrPoint() != null)
				points.add(getSunpanel().getFajrPoint());
			// Sunrise and sunset have no adjustment setting, so they appear only in the read-only
			// list.
			if (!isEditAble 
					&& getSunpanel().getSunrisePoint() != null)		//sunrise will be shown after fajir time
				points.add(getSunpanel().getSunrisePoint());
			if (getSunpanel().getZohrPoint() != null)
				points.add(getSunpanel().getZohrPoint());
			if (getSunpanel().getAsrPoint() != null)
				points.add(getSunpanel().getAsrPoint());
			if (!isEditAble 
					&& getSunpanel().getSunsetPoint() != null)		//sunset will be shown before maghirib time
				points.add(getSunpanel().getSunsetPoint());
			if (getSunpanel().getMaghribPoint() != null)
				points.add(getSunpanel().getMaghribPoint());
			if (getSunpanel().getIshaPoint() != null)
				points.add(getSunpanel().getIshaPoint());
		}
		
		// The layout chosen here must match the one getView inflates for the same mode.
		list.setAdapter(new PrayerTimeAdapter(this, (isEditAble)?R.layout.template_prayertime_edit_list:R.layout.template_prayertime_list, points, this));
	
	}
	
	
	// trigger preference update
	public void finish() {
		// Only an edit session can have changed settings, so only then does the panel refresh and
		// the notifier restart. The notifier restart is skipped when it was not running.
		if (isEditAble && getSunpanel() != null) {
			// update on the main wallpaper
			getSunpanel().updateInput();
			if (NotifierService.running) {
				stopNotification();
				startNotification(); //update alarms etc on new service
			}
			// The static flag is set so the wallpaper service picks up the new settings on its
			// next pass.
			LvWallpaperService.RECALCULATE = true;
		}
		super.finish();
	}

	
	/**
	 * Keeps its own reference to the point list and serves count and items from it; the row id is
	 * simply the position.
	 */
	private class PrayerTimeAdapter extends ArrayAdapter<EventPoint> {
		List<EventPoint> points;
		private final Gui parent;

		private final LayoutInflater inflater; 
		
		
		public PrayerTimeAdapter(Context context, int textViewResourceId, List<EventPoint> objects, Gui gui) {
			super(context, textViewResourceId, objects);
			this.points = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			parent = gui;
		}

		
		public int getCount() {
			return points.size();
		}

		
		public EventPoint getItem(int position) {
			return points.get(position);
		}

		
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			
			// Rows are recycled. A new view is inflated only when no old one is passed in, and it
			// uses the same mode-dependent layout as the constructor.
			if (convertView == null) {
				convertView = inflater.inflate((isEditAble)?R.layout.template_prayertime_edit_list:R.layout.template_prayertime_list, null);
			}
			
			final EventPoint point = getItem(position);
			// A null entry returns the row unchanged, possibly still showing a recycled row's
			// content.
			if (point == null)
				return convertView;
			
			final ImageView icon = (ImageView) convertView.findViewById(R.id.temp_prayertime_icon);
			final TextView title = (TextView) convertView.findViewById(R.id.temp_prayertime_title);
			final TextView desc = (TextView) convertView.findViewById(R.id.temp_prayertime_desc);
			final Spinner timeAdjustmentSpinner = (Spinner) convertView.findViewById(R.id.temp_prayertime_adjustment_spinner);
			
			
			
			// Matching is by reference, so a point only matches when it is the very object the
			// panel currently returns. The adjustment spinner exists only in the edit layout and
			// is null in the list layout.
			if (point == parent.getSunpanel().getFajrPoint()) {
				title.setText("Fajr");
				if (timeAdjustmentSpinner != null) {
					int selectedAdjustment = parent.getController().getIntValue("fajrAdjustment");
					for (int i = 0; i < timeAdjustmentSpinner.getCount(); i++) {
						// The stored int is compared as text. For example, a stored 2 selects the
						// item "2". With no match, the spinner keeps whatever selection the view
						// already had.
						if (timeAdjustmentSpinner.getItemAtPosition(i).equals(selectedAdjustment + "")) {
							timeAdjustmentSpinner.setSelection(i);
						}
					}
					// Setting a listener replaces the one left by the row's previous binding, so a
					// recycled row writes only to this prayer's key.
					timeAdjustmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,  
								View childView, int selectedItem, long rowID) {
							getController().setParam("fajrAdjustment", timeAdjustmentSpinner.getSelectedItem() + "");
						}
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});
				}
				desc.setText(point.getTimeString());
				icon.setImageResource(R.drawable.fajir);
			} else if (point == parent.getSunpanel().getZohrPoint()) {
				// The same spinner sync and listener pattern follows, keyed by "zohrAdjustment".
				title.setText("Zohr");
				if (timeAdjustmentSpinner != null) {
					int selectedAdjustment = parent.getController().getIntValue("zohrAdjustment");
					for (int i = 0; i < timeAdjustmentSpinner.getCount(); i++) {
						if (timeAdjustmentSpinner.getItemAtPosition(i).equals(selectedAdjustment + "")) {
							timeAdjustmentSpinner.setSelection(i);
						}
					}
					timeAdjustmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,  
								View childView, int selectedItem, long rowID) {
							getController().setParam("zohrAdjustment", timeAdjustmentSpinner.getSelectedItem() + "");
						}
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});
				}
				desc.setText(point.getTimeString());
				icon.setImageResource(R.drawable.zohr);
			} else if (point == parent.getSunpanel().getAsrPoint()) {
				// The Asr row uses the "asrAdjustment" key.
				title.setText("Asr");
				desc.setText(point.getTimeString());
				if (timeAdjustmentSpinner != null) {
					int selectedAdjustment = parent.getController().getIntValue("asrAdjustment");
					for (int i = 0; i < timeAdjustmentSpinner.getCount(); i++) {
						if (timeAdjustmentSpinner.getItemAtPosition(i).equals(selectedAdjustment + "")) {
							timeAdjustmentSpinner.setSelection(i);
						}
					}
					timeAdjustmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,  
								View childView, int selectedItem, long rowID) {
							getController().setParam("asrAdjustment", timeAdjustmentSpinner.getSelectedItem() + "");
						}
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});
				}
				icon.setImageResource(R.drawable.asr);
			} else if (point == parent.getSunpanel().getMaghribPoint()) {
				// The Maghrib row uses the "maghribAdjustment" key.
				title.setText("Maghrib");
				desc.setText(point.getTimeString());
				if (timeAdjustmentSpinner != null) {
					int selectedAdjustment = parent.getController().getIntValue("maghribAdjustment");
					for (int i = 0; i < timeAdjustmentSpinner.getCount(); i++) {
						if (timeAdjustmentSpinner.getItemAtPosition(i).equals(selectedAdjustment + "")) {
							timeAdjustmentSpinner.setSelection(i);
						}
					}
					timeAdjustmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,  
								View childView, int selectedItem, long rowID) {
							getController().setParam("maghribAdjustment", timeAdjustmentSpinner.getSelectedItem() + "");
						}
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});
				}
				icon.setImageResource(R.drawable.maghrib);
			} else if (point == parent.getSunpanel().getIshaPoint()) {
				// The Isha row uses the "ishaAdjustment" key.
				title.setText("Isha");
				desc.setText(point.getTimeString());
				if (timeAdjustmentSpinner != null) {
					int selectedAdjustment = parent.getController().getIntValue("ishaAdjustment");
					for (int i = 0; i < timeAdjustmentSpinner.getCount(); i++) {
						if (timeAdjustmentSpinner.getItemAtPosition(i).equals(selectedAdjustment + "")) {
							timeAdjustmentSpinner.setSelection(i);
						}
					}
					timeAdjustmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter,  
								View childView, int selectedItem, long rowID) {
							getController().setParam("ishaAdjustment", timeAdjustmentSpinner.getSelectedItem() + "");
						}
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});
				}
				icon.setImageResource(R.drawable.isha);
			} else if (point == parent.getSunpanel().getSunsetPoint()) {
				// Sunset and sunrise share one icon and never touch the adjustment spinner.
				title.setText("Sunset");
				desc.setText(point.getTimeString());
				icon.setImageResource(R.drawable.sunrise);
			} else if (point == parent.getSunpanel().getSunrisePoint()) {
				title.setText("Sunrise");
				desc.setText(point.getTimeString());
				icon.setImageResource(R.drawable.sunrise);
			} else {
				// A point matching none of the panel's current points yields null instead of a row
				// view.
				return null;
			}
			
			return convertView;
		}
		
	}
}
