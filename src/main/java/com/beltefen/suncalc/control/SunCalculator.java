/*
 * Computes the sun's height and azimuth for every minute of one day and picks prayer and sun event
 * times from that curve. initPoints resets all results, reads the calculation method from the
 * Controller, and samples 1440 points with one fixed declination. A second pass keeps, for each
 * event, the sample nearest its target height on the rising or falling side and adds minute
 * adjustments read from the Controller. Sunrise and sunset are then refined by interpolation, and
 * maghrib is placed after sunset. Results are held in public mutable fields.
 */
package com.beltefen.suncalc.control;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import com.beltefen.suncalc.activities.EventPoint;

import java.util.List;
import java.util.Vector;

public class SunCalculator {
    //height specification for key points like sunrise, fajr and ...
    public static final double SUNRISE_HEIGHT = -0.8333;
    public static double MAGHRIB_HEIGHT = -3;
    public static double SUNSET_HEIGHT = -0.8333;
    public static double FAJR_HEIGHT = -15;
    public static double ISHA_HEIGHT = -15;
    
	/**
	 * Starts at 0 and only rises, so on a day the sun stays below the horizon it remains 0.
	 */
	private double heighestPoint;
	/**
	 * One point per minute of the day.
	 */
	public List<EventPoint> objectCoords = new Vector<EventPoint>(1440);
	public EventPoint sunsetPoint;
	public EventPoint maghribPoint;
	public EventPoint sunrisePoint = null;
	public EventPoint fajrPoint = null;
	public EventPoint zohrPoint = null;
	public EventPoint asrPoint = null;
	private final Controller cont;

	public EventPoint ishaPoint = null;
	/**
	 * Set in reset from the calcMethod setting; supplies the fajr and isha angles.
	 */
	private CALC_METHODS currentMethod;
	public SunCalculator(Controller cont) {
		super();
		this.cont = cont;
	}

	public List<EventPoint> getObjectCoords() {
		return objectCoords;
	}

	public EventPoint getSunsetPoint() {
		return sunsetPoint;
	}

	public void setSunsetPoint(EventPoint sunsetPoint) {
		this.sunsetPoint = sunsetPoint;
	}

	public EventPoint getMaghribPoint() {
		return maghribPoint;
	}

	public void setMaghribPoint(EventPoint maghribPoint) {
		this.maghribPoint = maghribPoint;
	}

	public EventPoint getSunrisePoint() {
		return sunrisePoint;
	}

	public void setSunrisePoint(EventPoint sunrisePoint) {
		this.sunrisePoint = sunrisePoint;
	}

	public EventPoint getFajrPoint() {
		return fajrPoint;
	}

	public void setFajrPoint(EventPoint fajrPoint) {
		this.fajrPoint = fajrPoint;
	}

	public EventPoint getZohrPoint() {
		return zohrPoint;
	}

	public void setZohrPoint(EventPoint zohrPoint) {
		this.zohrPoint = zohrPoint;
	}

	public EventPoint getAsrPoint() {
		return asrPoint;
	}

	public void setAsrPoint(EventPoint asrPoint) {
		this.asrPoint = asrPoint;
	}

	public EventPoint getIshaPoint() {
		return ishaPoint;
	}

	public void setIshaPoint(EventPoint ishaPoint) {
		this.ishaPoint = ishaPoint;
	}

	public double getHeighestPoint() {
		return heighestPoint;
	}

	public void setHeighestPoint(double heighestPoint) {
		this.heighestPoint = heighestPoint;
	}

	/**
	 * A new list replaces objectCoords rather than clearing it, so callers holding the old list
	 * keep its points. calcMethod must equal a method's display name, not its constant name;
	 * anything else falls back to ISNA.
	 */
	public void reset() {
		sunsetPoint = null;
		maghribPoint = null;
		sunrisePoint = null;
		fajrPoint = null;
		zohrPoint = null;
		asrPoint = null;
		ishaPoint = null;
		heighestPoint = 0;
		objectCoords = new Vector<EventPoint>(1440);
		
		String ptcmStr = cont.getParam("calcMethod");
		currentMethod = CALC_METHODS.getMethod(ptcmStr);
		if(currentMethod == null){
			currentMethod = CALC_METHODS.ISNA;
		}
	}

	/**
	 * currentStd is the time in decimal hours, e.g. 13.5 for 13:30, and dec the declination in
	 * degrees; timeOffset is only stored in the point.
	 */
	public EventPoint getObjectPoint(int month, int date, int year,
			double currentStd, double timeOffset, double latitude,
			double longitude, double dec) {
		double currentGHA = computeGHA(date, month, year, currentStd);
		double currentHeight = computeHeight(dec, latitude, longitude,
				currentGHA);
		double azimut = computeAzimut(dec, latitude, longitude, currentGHA,
				currentHeight);
		return new EventPoint(currentStd, currentHeight, azimut, timeOffset);
	}

	/**
	 * Must run before the event getters return anything; dec is one declination applied to every
	 * minute.
	 */
	public void initPoints(int year, int month, int date,double timeOffset, double latitude, double longitude, double dec){
		double preHeight = Double.NaN;
		synchronized (objectCoords) {
			reset();
			for (double mins = 0; mins < 1440; mins++) {
				EventPoint p = getObjectPoint(month, date, year, mins/60.0, timeOffset,latitude, longitude, dec);
				if (preHeight != Double.NaN) {
					// The rising flag lets the scan below tell morning crossings from evening ones
					// at the same height.
					p.setIncreasing(preHeight < p.getSunHeight());
				}
				if (getHeighestPoint() < p.getSunHeight()) {
					setHeighestPoint(p.getSunHeight());
				}
				objectCoords.add(p);
				preHeight = p.getSunHeight();
			}
		}
		
		// For each event, a later sample replaces the kept one only if it passes
		// equalsToSunHeight, has the needed direction and lies strictly closer to the target
		// height.
		for (int i = 1; i < objectCoords.size(); i++) {
			EventPoint point = objectCoords.get(i);
			if (!point.isIncreasing() && point.equalsToSunHeight(SUNSET_HEIGHT)
					&& (sunsetPoint == null || Math.abs(sunsetPoint.getSunHeight()-SUNSET_HEIGHT) > 
						Math.abs(point.getSunHeight()-SUNSET_HEIGHT))) {
				sunsetPoint = point;
			}

			if (point.equalsToSunHeight(heighestPoint)
					&& (zohrPoint == null || Math.abs(zohrPoint.getSunHeight()
							- heighestPoint) > Math.abs(point.getSunHeight()
							- heighestPoint))) {
				zohrPoint = point;
				// Adjustments are whole minutes: a setting of 5 adds 5/60 ≈ 0.083 h.
				zohrPoint.setTime(zohrPoint.getTime()+
						cont.getIntValue("zohrAdjustment")/60.0);
			}

			// The asr target is half the day's maximum on the falling side, e.g. a 60° peak gives
			// 30°.
			double halfHeighestSun = heighestPoint/2.0;
			if (!point.isIncreasing() && point.equalsToSunHeight(halfHeighestSun)
					&& (asrPoint == null || Math.abs(asrPoint.getSunHeight()
							- halfHeighestSun) > Math.abs(point
							.getSunHeight() - halfHeighestSun))) {
				asrPoint = point;
				asrPoint.setTime(asrPoint.getTime()+
						cont.getIntValue("asrAdjustment")/60.0);
			}

			// Fajr and sunrise take rising samples; sunset, asr, maghrib and isha take falling
			// ones.
			if (point.isIncreasing() && point.equalsToSunHeight(currentMethod.getFajrAngle())
					&& (fajrPoint == null || Math.abs(fajrPoint.getSunHeight()
							- currentMethod.getFajrAngle()) > Math.abs(point
							.getSunHeight() - currentMethod.getFajrAngle()))) {
				fajrPoint = point;
				fajrPoint.setTime(fajrPoint.getTime()+
						cont.getIntValue("fajrAdjustment")/60.0);
			}

			if (point.isIncreasing() && point.equalsToSunHeight(SUNRISE_HEIGHT)
					&& (sunrisePoint == null || Math.abs(sunrisePoint.getSunHeight()
							- SUNRISE_HEIGHT) > Math.abs(point.getSunHeight()
							- SUNRISE_HEIGHT))) {
				sunrisePoint = point;
			}
			if (!point.isIncreasing() && point.equalsToSunHeight(MAGHRIB_HEIGHT)
					&& (maghribPoint == null || Math.abs(maghribPoint
							.getSunHeight() - MAGHRIB_HEIGHT) > Math
							.abs(point.getSunHeight() - MAGHRIB_HEIGHT))) {
				maghribPoint = point;
			}
			if (!point.isIncreasing() && point.equalsToSunHeight(currentMethod.getIshaAngle())
					&& (ishaPoint == null || Math.abs(ishaPoint.getSunHeight()
							- currentMethod.getIshaAngle()) > Math.abs(point
							.getSunHeight() - currentMethod.getIshaAngle()))) {
				ishaPoint = point;
				double time = ishaPoint.getTime();
				// For QURA, isha is two hours after the maghrib sample found so far, still at its
				// sampled time; without one the angle-based time stays.
				if(currentMethod == CALC_METHODS.QURA){
					if(maghribPoint != null)
						time = maghribPoint.getTime() + 2.0;
				}
				ishaPoint.setTime(cont.getIntValue("ishaAdjustment")/60.0+time);
			}
		}
		
		// Refined only after the scan, and no adjustment setting is applied to sunrise or sunset.
		if (sunrisePoint != null) {
			sunrisePoint.setTime(getSunriseTime(year, month, date, sunrisePoint, latitude,
					longitude));
		}

		if (sunsetPoint != null) {
			sunsetPoint.setTime(getSunsetTime(year, month, date, sunsetPoint, latitude,
					longitude));
			// The sampled maghrib time is replaced outright: sunset 18.2 h with maghribAdjustment
			// 2 gives 18.2 + 0.133 + 0.033 = 18.367 h.
			if(maghribPoint != null){
				// maghrib is 8 minutes after sunset
				maghribPoint.setTime(sunsetPoint.getTime()+8/60.0+
						cont.getIntValue("maghribAdjustment")/60.0);
			}
		}
		
	}
	
	// Asr time as an offset from the zohr time
	public double getAsrTime(double lat, double lon, double decl) {
		// acot(2 + tan|lat - decl|) is the target height in radians; acos gives the hour angle in
		// degrees, and 4/60 h per degree turns it into hours added to zohrPoint, which initPoints
		// must have set.
		double top = sin(acot(2f + tan(PI / 180 * Math.abs(lat-decl)))) - sin(PI / 180 * lat)*sin(PI / 180 * decl);
		double bottom = cos(PI / 180 * lat)*cos(PI / 180 * decl);
		double res = 4/60.0*Math.acos(top/bottom)/(PI / 180);
		return zohrPoint.getTime()+res;
	}

	private double acot(double a) {
		return Math.PI/2-atan(a);
	}

	/**
	 * Heights at the sample time t and at t - 1 use the declination at t + 0.5; the line between
	 * them crosses -0.8° at t - 1 + (hPrev + 0.8)/(hPrev - hNow). E.g. t = 19, hPrev = 5, hNow =
	 * -7 gives 18 + 5.8/12 ≈ 18.483 h.
	 */
	private double getSunsetTime(int year, int month, int date,
			EventPoint point, double latitude, double longitude) {
		double currentGHA = computeGHA(date, month, year, point.getTime());
		double decl = computeDeclination(date, month, year,
				point.getTime() + 0.5);
		double currentHeight = computeHeight(decl, latitude, longitude,
				currentGHA);

		currentGHA = computeGHA(date, month, year, point.getTime()-1);
		double secHeight = computeHeight(decl, latitude, longitude,
				currentGHA);
		
		// linear interpolation over the last hour
		double deltaH = 0.8;
		double deltaT = 1.0;
		double mid = deltaH + secHeight;
		double deltaHeight = (secHeight - currentHeight);
		return point.getTime()-deltaT+(mid*deltaT)/deltaHeight;
	}

	/**
	 * Same idea on the rising side with the declination at t - 0.5: the result is t - (hNow +
	 * 0.8)/(hNow - hPrev), so t = 6, hPrev = -8, hNow = 4 gives 6 - 4.8/12 = 5.6 h.
	 */
	private double getSunriseTime(int year, int month, int date,
			EventPoint point, double latitude, double longitude) {
		double currentGHA = computeGHA(date, month, year, point.getTime());
		double decl = computeDeclination(date, month, year,
				point.getTime() - 0.5);
		double currentHeight = computeHeight(decl, latitude, longitude,
				currentGHA);

		currentGHA = computeGHA(date, month, year, point.getTime()-1);
		double secHeight = computeHeight(decl, latitude, longitude,
				currentGHA);
		
		// linear interpolation over the previous hour
		double deltaH = 0.8;
		double deltaT = 1.0;
		double mid = deltaH + currentHeight;
		double deltaHeight = (currentHeight - secHeight);
		return point.getTime()-(mid*deltaT)/deltaHeight;
	}

	/**
	 * Returns atan(-cos(doy°)/tan(refraction°)) rounded to whole degrees, with doy used directly
	 * as an angle; doy 0 and refraction 45 give -45.
	 */
	public int computeLat(int doy, double refraction) {
		double lat;
		double z = -cos(PI / 180 * doy)
				/ tan(PI / 180 * refraction);
		lat = atan(z);
		return (int) round(lat / (PI / 180));
	}

	public static double toRadians(double d) {
		return PI * d / 180;
	}

	public double computeGHA(int date, int month, int year, double ttiTime) {
		long an;
		double t, g, e;

		// Day count from the calendar date: when year is not a multiple of 4, Feb 28 and Mar 1
		// give 365·year + 44 and + 45 plus the same leap term, since 31·3 - int(3.5) = 90; in a
		// multiple of 4 the gap is 2, leaving room for Feb 29.
		an = year * 365 + date + 31 * month - 46;
		if (month < 3) {
			an = an + (year - 1) / 4;
		} else {
			an = an - (int) (0.4 * month + 2.3) + (int) (year / 4.0);
		}
		t = ttiTime / 24.0;

		// solar longitude in radians
		g = ((an + t - 722449.0) * 0.98564734 + 279.306) * (PI / 180);
		// equation of time in seconds, converted to degrees
		e = -104.55 * sin(g) - 429.266 * cos(g) + 595.63 * sin(2.0 * g)
				- 2.283 * cos(2.0 * g);
		e = 4.6 * sin(3.0 * g) + e + 18.7333 * cos(3.0 * g);
		e = (e - 13.2 * sin(4.0 * g) - cos(5.0 * g) - sin(5.0 * g) / 3.0 + 0.5 * sin(6.0 * g)
				+ 0.231) / 240.0 + 360.0 * (0.5 + t);
		// Before this, e is 360·(0.5 + t) plus a small equation-of-time term (seconds/240 =
		// degrees), so one subtraction keeps it near 0 to 360; at noon a +1° term gives 361 → 1°.
		if (e > 360.0) {
			e -= 360.0;
		}
		return e;
	}
	
	/**
	 * Uses the same day count, splits it into whole and fractional 1461-day blocks to build a mean
	 * solar longitude, adds the time of day and two periodic corrections, and reduces it by whole
	 * turns; with the obliquity g1 it returns the declination in degrees.
	 */
	public double computeDeclination(int date, int month, int year,double ttiTime) {
		long an;
		double d, g;

		// Preset constants
		double declc, radf = 0.9856645;

		an = year * 365 + date + 31 * month - 46;
		if (month < 3) {
			an = an + (year - 1) / 4;
		} else {
			an = an - (int) (0.4 * month + 2.3) + (int) (year / 4.0);
		}
		d = (an - 693960) / 1461.0;

		d = (d - (int) d) * 1440.02509 + (int) d * 0.0307572;
		d = radf * (ttiTime / 24) + d + 356.6498973;
		d = d + 1.91233 * sin(0.9999825 * d * (PI / 180));
		d = (sin(1.999965 * d * (PI / 180)) / 50.0 + d + 282.55462) / 360.0;
		d = (d - (int) d) * 360.0;

        // obliquity of the ecliptic
        double g1 = (year - 2000) / 100.0;
        // Polynomial in centuries from 2000: year 2100 gives g1 = 1 and 23.43929 - 46.81378/3600 ≈
        // 23.4263°.
        g1 = 23.43929111 - (46.815 + (0.00059 - 0.001813 * g1) * g1) * g1 / 3600.0;

        declc = sin(PI / 180 * d) * sin(PI / 180 * g1);
        // declc/√(1 - declc²) followed by atan equals asin(declc).
        g = declc / sqrt(1 - declc * declc);

		g =atan(g) / (PI / 180) + 0.00075;
		return g;
	}
	
	/**
	 * Altitude asin(sin δ sin φ + cos δ cos φ cos(gha + lon)) in degrees; declination 0, latitude
	 * 0 and gha + lon = 0 give 90.
	 */
	public double computeHeight(double decl, double lat, double lon,
			double gha) {
		double res =(sin(PI / 180 * decl) * sin(PI / 180 * lat) 
				+ cos(PI / 180 * decl) * cos(PI / 180 * lat) *cos(PI / 180 * (gha+lon)));
		return asin(res) / (PI / 180);
	}

	/**
	 * asin, then π/2 minus it, is acos of res, an angle of 0–180°; when sin(gha + lon) > 0 it is
	 * mirrored to 360 minus it, so res = 0 gives 90, or 270 when mirrored.
	 */
	public double computeAzimut(double decl, double lat, double lon,
			double gha, double height) {
		double res = (sin(PI / 180 * decl) - sin(
				PI / 180 * lat) * sin(PI / 180 * height))
				/ (cos(PI / 180 * height) * cos(PI / 180 * lat));
		double ret = asin(res);
		ret = PI/2 - ret;
		ret = ret / (PI / 180);
		double modRes = sin(PI / 180 * (gha+lon));
		if(modRes > 0){
			ret=(360-ret);
		}
		return ret;
	}
	
	/**
	 * Sixteen 22.5° sectors shifted back by 11.25° so each name is centred on its direction: 100°
	 * gives int(88.75/22.5) = 3, then index 4, "E"; values within 11.25° of 0 or 360 give "N".
	 */
	public String azDirection(double azimuth) {
		String[] direction =
				{"N","NNE",
				"NE","ENE",
				"E","ESE",
				"SE","SSE",
				"S","SSW",
				"SW","WSW",
				"W","WNW",
				"NW","NNW"};
		
		double positivedegree = (azimuth-360/32.0);
		double directionUnit = 360/16.0;
		int rtn = (int) (((positivedegree)/directionUnit));
		if(azimuth < 360/32.0 || azimuth > 360 - 360/32.0)
			return direction[0];
		return direction[rtn + 1];
	}
	
	/**
	 * Each constant holds a display name and fajr and isha angles in degrees; getMethod matches
	 * the display name, so "ISNA" itself returns null.
	 */
	enum CALC_METHODS {	
		ISNA("Islamic Society of North America",		-15,   -15	 ),
		MWL( "Muslim World League",						-18,   -17	 ),
		QURA("Umm al-Qura, Makkah",						-18.5, -18   ),
		EGA( "Egyptian General Authority of Survey",	-19.5, -17.5 ),
		UIS( "University of Islamic Sciences, Karachi",	-18,   -18	 );

		private CALC_METHODS(String name, double fajrAngle, double ishaAngle) {
			this.name = name;
			this.fajrAngle = fajrAngle;
			this.ishaAngle = ishaAngle;
		}

		private String name;
		private double fajrAngle;
		private double ishaAngle;

		public static CALC_METHODS getMethod(String name){
			if(name != null){
				for (CALC_METHODS m: values()) {
					if(m.getName().equals(name)){
						return m;
					}
				}
				return  null;
			}else{
				return null;
			}
		}
		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setIshaAngle(double ishaAngle) {
			this.ishaAngle = ishaAngle;
		}

		public double getIshaAngle() {
			return ishaAngle;
		}

		public void setFajrAngle(double fajrAngle) {
			this.fajrAngle = fajrAngle;
		}

		public double getFajrAngle() {
			return fajrAngle;
		}

	}
}
