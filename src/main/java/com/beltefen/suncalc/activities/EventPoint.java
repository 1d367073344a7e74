/*
 * Holds one point of the sun's daily path: a time in hours, the sun's height, its azimuth and a
 * screen Point. The time offset is fixed at construction. setTime turns time plus offset into a
 * cached local hour and minute. getTimeString, getHours, getMinutes and both equalsToTime methods
 * read those cached values.
 */
package com.beltefen.suncalc.activities;

import android.graphics.Point;

public class EventPoint {
	boolean isIncreasing=false;

	private Point point=new Point();
	private double time;
	private double timeOffset;
	private double sunHeight;
	private double azimuth;
	private int _localHour;
	private int _localMin;

	public EventPoint(double time,double height,double azimuth, double timeOffset) {
		this.timeOffset=timeOffset;
		setTime(time);
		setSunHeight(height);
		this.azimuth=azimuth;
	}

	public String getTimeString() {
		// Values up to 9 get a leading zero, so hour 7 and minute 5 give "07:05".
		return (_localHour<=9?"0"+_localHour:_localHour+"")+":"+(_localMin<=9?"0"+_localMin:_localMin+"");
	}

	@Override
	public boolean equals(Object o) {

		// A Double is compared by exact equality with the raw time, before the offset; any other
		// object falls back to identity.
		if (o instanceof Double) {
			double val=((Double)o).doubleValue();
			return this.getTime()==val;
		}


		return super.equals(o);
	}

	public void setPoint(int x,int y) {
		point.set(x, y);
	}

	public Point getPoint() {
		return point;
	}

	/**
	 * Minutes are truncated, not rounded. A time of 22.5 with offset 3 gives 25.5, so hour 25 and
	 * minute 30, which wraps to 01:30. A local time of -1.25 floors to hour -2 and minute 45,
	 * which gives 22:45.
	 */
	public void setTime(double ptime) {
		this.time = ptime;
		double ltime=time+timeOffset;
		_localHour=(int) Math.floor(ltime);
		_localMin=(int) ((ltime-_localHour)*60);
		_localHour=_localHour<0?_localHour+24:_localHour;
		_localMin=_localMin<0?_localMin+60:_localMin;
		_localHour%=24;
		_localMin%=60;
	}

	public double getTime() {
		return time;
	}
	
	public double getLocalTime() {
		// The double remainder keeps the sign, hence the second add and modulo: -2 becomes -2,
		// then 22, then 22. The fractional hour is kept.
		return ((time+timeOffset)%24+24)%24;
	}
	
	public void setX(int x) {
		point.x=x;
	}

	public void setY(int y) {
		point.y=y;
	}

	public int getX() {
		return point.x;
	}

	public int getY() {
		return point.y;
	}

	public void setSunHeight(double sunHeight) {
		this.sunHeight = sunHeight;
	}

	public double getSunHeight() {
		return sunHeight;
	}

	public boolean equalsToSunHeight(double val) {
		// Matches within half a unit, ends excluded: a height of 9.6 matches 10, but 10.5 does
		// not.
		return sunHeight<val+0.5 && sunHeight > val-0.5;
	}

	public boolean equalsToTime(EventPoint point) {
		return (getHours()==point.getHours() && getMinutes()==point.getMinutes());
	}
	
	public boolean equalsToTime(int hour,int min) {
		return (getHours()==hour && getMinutes()==min);
	}

	public void setIncreasing(boolean isIncreasing) {
		this.isIncreasing = isIncreasing;
	}

	public boolean isIncreasing() {
		return isIncreasing;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public  int getHours() {
		return _localHour;
	}

	public  int getMinutes() {
		return _localMin;
	}


}
