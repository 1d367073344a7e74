/*
 * Holds a theme id with its day and night mask files; two themes count as equal when their ids
 * match.
 */
package com.beltefen.suncalc.activities;

import java.io.File;

/**
 * Dual Theme holds the path/file to day and night theme bitmap masks
 * 
 */
public class PTCalcTheme {

	private File nightFile;
	private File dayFile;
	private String themeId;
	
	public void setNightFile(File nightFile) {
		this.nightFile = nightFile;
	}
	
	public File getNightFile() {
		return nightFile;
	}
	
	public void setDayFile(File dayFile) {
		this.dayFile = dayFile;
	}
	
	public File getDayFile() {
		return dayFile;
	}
	
	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
	
	public String getThemeId() {
		return themeId;
	}

	public boolean equals(PTCalcTheme that) {
		return equals(that.themeId);
	}
	
	/**
	 * Compares only theme ids, so themeId must be set before either equals overload is called.
	 */
	public boolean equals(String tId) {
		return this.themeId.equals(tId);
	}
	
}
