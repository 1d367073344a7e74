/*
 * Holds the app's settings, theme list and user-interface references in one process-wide instance.
 * getInstance runs init, which loads the settings file through Config once, and the typed getters
 * then parse the stored strings, falling back to 0. The latitude, longitude and time offset
 * setters change memory only, while setParam and setTheme also write the file at once. nextTheme
 * and preTheme step through the theme list in order and store the chosen id, reporting problems
 * through the Gui when one is set.
 */
package com.beltefen.suncalc.control;

import com.beltefen.suncalc.activities.Gui;
import com.beltefen.suncalc.activities.PTCalcTheme;
import com.beltefen.suncalc.activities.SkyPanel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Controller {
	
	private static Controller instance;
	private File dir;
	/**
	 * Set even when loading fails, since loadSettings swallows every exception, so a failed load
	 * is not retried.
	 */
	boolean settingLoaded = false;
	private List<PTCalcTheme> themes = new ArrayList<PTCalcTheme>();
	private Gui gui;
	private boolean isLicenseOK;
	private SkyPanel sunpanel;
	/**
	 * Created by getConfig during init; getParam and the typed getters read it directly, so they
	 * need getInstance to have run first.
	 */
	Config config;

	private Controller() {
	}

	public static Controller getInstance(File dir) {
		if (instance == null) {
			instance = new Controller();
		}
		instance.init(dir);
		return instance;
	}
	
	public void setParam(String key,String val){
		config.put(key, val);
		saveSettings();
	}
	
	public String getParam(String key){
		return config.getValue(key);
	}
	private Config getConfig(){
		if(config == null){
			config = Config.getInstance(dir);
		}
		return config;
	}

	public void init(File dir) {
		this.dir = dir;
		if(!settingLoaded){
			loadSettings();
			settingLoaded = true;
		}
	}

	public void setLatitude(double latitude) {
		getConfig().put("latitude", ""+latitude);
	}

	/**
	 * A missing or unparsable value gives 0; getTimeOffset and getLongitude follow the same rule.
	 */
	public double getLatitude() {
		String str = config.getValue("latitude");
		if(str == null)
			return 0;
		else
			try{
				return Double.parseDouble(str);
			}catch(NumberFormatException ex){
				return 0;
			}
	}
	
	public void setTimeOffset(String to) {
		getConfig().put("timeoffset", ""+to);
	}

	public void setTheme(String t) {
		getConfig().put("theme", ""+t);
		saveSettings();
	}
	public String getTheme() {
		return getConfig().getValue("theme");
	}

	public double getTimeOffset() {
		String str = config.getValue("timeoffset");
		if(str == null)
			return 0;
		else
			try{
				return Double.parseDouble(str);
			}catch(NumberFormatException ex){
				return 0;
			}
	}

	public void setLongitude(double longitude) {
		getConfig().put("longitude", ""+longitude);
	}

	public double getLongitude() {
		String str = config.getValue("longitude");
		if(str == null)
			return 0;
		else
			try{
				return Double.parseDouble(str);
			}catch(NumberFormatException ex){
				return 0;
			}
	}

	public void loadSettings() {
		try {
			getConfig().load();
		} catch (Exception e) {
		}
	}

	/**
	 * Save failures reach the user only if a Gui is set; otherwise they pass silently.
	 */
	public void saveSettings() {
		try {
			getConfig().save();
		} catch (IOException e) {
			showError("Error while save the settings");
		}
	}

	private void showError(String message) {
		if(gui != null)
			gui.showError(message);
	}

	public void setSunpanel(SkyPanel sunpanel) {
		this.sunpanel = sunpanel;
	}

	public SkyPanel getSunpanel() {
		return sunpanel;
	}

	public void setThemes(List<PTCalcTheme> themes) {
		this.themes = themes;
	}

	public List<PTCalcTheme> getThemes() {
		return themes;
	}
	
	public PTCalcTheme getThemeById(String tId){
		for (Iterator<PTCalcTheme> iterator = themes.iterator(); iterator.hasNext();) {
			PTCalcTheme theme = iterator.next();
			if(theme.equals(tId)){
				return theme;
			}
		}
		return null;
	}

	/**
	 * With themes [A, B, C] and C stored, index 2 + 1 = 3 wraps to 0 and A is saved; an unset or
	 * unmatched id also picks index 0.
	 */
	public void nextTheme(){
		String themeId = getTheme();
		int id = 0;
		if(themeId == null || themeId.length() == 0){
		}else{
			PTCalcTheme theme = getThemeById(themeId);
			if(theme != null){
				id = themes.indexOf(theme)+1;
				if(id >= themes.size()){
					id = 0;
				}
			}
		}
		// Tested after the index is worked out, so an empty list stores nothing.
		if(themes.size() == 0){
			showInfoToast("No theme available");
		}else{
			PTCalcTheme theme = themes.get(id);
			setTheme(theme.getThemeId());
		}
	}
	/**
	 * With [A, B, C] and A stored, index -1 wraps to 2 and C is saved; an unset or unmatched id
	 * picks index 0, the first theme, not the last.
	 */
	public void preTheme(){
		String themeId = getTheme();
		int id = 0;
		if(themeId == null || themeId.length() == 0){
		}else{
			PTCalcTheme theme = getThemeById(themeId);
			if(theme != null){
				id = themes.indexOf(theme)-1;
				if(id < 0){
					id = themes.size() - 1;
				}
			}
		}
		if(themes.size() == 0){
			showInfoToast("No theme available");
		}else{
			PTCalcTheme theme = themes.get(id);
			setTheme(theme.getThemeId());
		}
	}

	private void showInfoToast(String string) {
		if(getGui() != null)
			getGui().showInfoToast(string);
	}

	public void setGui(Gui gui) {
		this.gui = gui;
	}

	public Gui getGui() {
		return gui;
	}

	/**
	 * A stored "default" is treated like no theme and gives null.
	 */
	public PTCalcTheme getCurrentTheme() {
		String theme = getTheme();
		if(theme != null && !"default".equals(theme)){
			return getThemeById(theme);
		}
		return null;
	}

	/**
	 * Missing, empty or non-integer values give 0: "5" gives 5, "5.0" gives 0.
	 */
	public int getIntValue(String key) {
		int intVal = 0;
		try{
			String val = config.getValue(key);
			if(val != null && val.length() > 0){
				intVal = Integer.parseInt(val);
			}
		}catch(Exception ex){
		}
		return intVal;
	}
	public void setLicenseOK(boolean b) {
		this.isLicenseOK = b;
	}

	public boolean isLicenseOK() {
		return isLicenseOK;
	}

}
