package com.beltefen.suncalc.control.moon;

import java.util.Calendar;
import java.util.Date;

/**
 * The moon's age at a moment: the time since the last new moon.
 */
public class MoonPhase {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final double age;

	/**
	 * There is always a new moon within the 30 days before the moment, and at most two.
	 */
	public MoonPhase(Calendar date) {
		long now = date.getTimeInMillis();
		long newMoon = nextNewMoon(now - 30 * DAY);
		long later = nextNewMoon(newMoon + DAY);
		if (later <= now) {
			newMoon = later;
		}
		age = (now - newMoon) / (double) DAY;
	}

	private static long nextNewMoon(long from) {
		return org.shredzone.commons.suncalc.MoonPhase.compute()
				.phase(org.shredzone.commons.suncalc.MoonPhase.Phase.NEW_MOON)
				.on(new Date(from)).execute().getTime().toInstant().toEpochMilli();
	}

	/**
	 * Whole days since the new moon, 0 to 29.
	 */
	public int getMoonDay() {
		return (int) age;
	}

	public String getAge() {
		return String.format("Moon age: %d days", getMoonDay());
	}
}
