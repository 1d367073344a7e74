package com.beltefen.suncalc.control.moon;

import org.shredzone.commons.suncalc.MoonTimes;

import java.time.ZonedDateTime;
import java.util.Calendar;

/**
 * Moonrise and moonset on one date, in that date's local time.
 */
public class Moon {
	private final Calendar midnight;

	public Moon(Calendar date) {
		midnight = (Calendar) date.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Returns {rise, set} in local hours of the date; -1 where the moon does not rise or set that
	 * day.
	 */
	public double[] riseSet(double latitude, double longitude) {
		MoonTimes times = MoonTimes.compute().on(midnight).at(latitude, longitude).oneDay()
				.execute();
		return new double[] {toHours(times.getRise()), toHours(times.getSet())};
	}

	private static double toHours(ZonedDateTime time) {
		if (time == null) {
			return -1;
		}
		return time.getHour() + time.getMinute() / 60.0 + time.getSecond() / 3600.0;
	}

	/**
	 * For example 18.5 gives the prefix and "18:30".
	 */
	public String getRiseSetString(double value, String prefix) {
		if (value < 0) {
			return prefix + "none";
		}
		int hour = (int) value;
		int min = (int) ((value - hour) * 60);
		return String.format("%s%02d:%02d", prefix, hour, min);
	}
}
