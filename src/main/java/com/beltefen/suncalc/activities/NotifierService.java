package com.beltefen.suncalc.activities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.beltefen.suncalc.R;
import com.beltefen.suncalc.control.Controller;
import com.beltefen.suncalc.control.SunCalculator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 
 * The service sends prayer notification messages to the status bar.
 *
 * It checks the current time and sets an Intent into the queue of the alarm manager
 * in style of a one-time Alarm for the next prayer.
 * 
 */
public class NotifierService extends Service {

	/**
	 * Set in onStartCommand and cleared in onDestroy; other classes read it to decide whether to
	 * restart the service.
	 */
	public static boolean running = false;
	private static final String PREFERENCES_NAME = "NotifciationService";
	/**
	 * One minute: the least gap between notifications and the delay added after each computed
	 * event time.
	 */
	private static final long NOTIFICATION_INTERVAL = 60*1000; 	//in millis
	private static final int APP_ID = 1203;
	private static long lastNotification = 0;					//defines notification time
	private Controller cont;
	private double fajrSTD;
	private double zohrSTD;
	private double asrSTD;
	private double maghSTD;
	private double ishaSTD;
	private double longitude;
	private double latitude;
	
	private NotificationManager mManager;
	private PendingIntent mAlarmSender;
	SunCalculator compute;
    int todayYear;
    int todayMonth;
    int todayDate;

	public NotifierService() {
	}


	/**
	 * Returns null, so binding gives no interface; the call only shows a passed message and
	 * reschedules.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("isNotification")) {
		   String mssg = bundle.getString("message");
		   notify(mssg);
		}
		checkPrayerTimes();
		return null;
	}

	
	@Override
	public void onCreate() {
		cont = Controller.getInstance(getFilesDir());
		compute = new SunCalculator(cont);
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	
	@Override
	public void onDestroy() {
		Toast.makeText(this, "Prayer notification service stopped", Toast.LENGTH_LONG).show();
		// stop all pending alarms
		cancelAlarm();
		toneGenerator.release();
		running = false;
	}
	
	
	/**
	 * Cancels any pending interval
	 */
	private void cancelAlarm() {
		// Also clears the notify flag, so the next start counts as a plain start unless setAlarmTo
		// sets it again.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(mAlarmSender);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("notify", false);
        editor.commit();
	}

	
	/**
	 * Triggered by the alarm intent (normally at prayer time)
	 */
	@Override
	public int onStartCommand(Intent intent, int flag, int cnt) {
		// Only the alarm's intent shows the stored message, also in a new process; any other start
		// is a plain one. The flag is cleared and committed before showing, so a repeated start does
		// not show the same message twice.
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (intent != null && "notify".equals(intent.getAction()) && settings.getBoolean("notify", false)) {
			//do show the notification
			String message = settings.getString("message", "");
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("notify", false);
	        editor.commit();
	        notify(message);
		} else {
			//set the requested alarm
			Toast.makeText(this, "Prayer notification service started", Toast.LENGTH_LONG).show();
		}
		running = true;
		// follow up for next prayer
		checkPrayerTimes();
		// If the system kills and recreates the service, checkPrayerTimes queues the next alarm
		// again.
		return START_STICKY;
	}
	
	//-- basic guts for timing: --//	
	// ------------------------  //
	
	
	/**
	 * Checks current time to define daily base Alarms.
	 * The method triggers the known next prayer time as a one-time alarm.
	 * After the last prayer of the day a silent "dummy" alarm is queued for
	 * shortly after midnight. Whenever a new date or new device location
	 * coordinates are encountered the prayer times are recalculated.
	 * 
	 */
	protected void checkPrayerTimes() { 
		Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());
		int hour = currentDate.get(Calendar.HOUR_OF_DAY);
		int min = currentDate.get(Calendar.MINUTE);
		
		int month = currentDate.get(Calendar.MONTH)+1;
		int date = currentDate.get(Calendar.DATE);
		int year = currentDate.get(Calendar.YEAR);
		
		double longitu = cont.getLongitude();
		double latitu =  cont.getLatitude();
		
		double nowSTD = hour + min/60.0;
		
		// Zone plus daylight offset in hours, e.g. 3600000 ms each gives (3600 + 3600) / 3600.0 =
		// 2.0. nowSTD is local time in hours, e.g. 14:45 is 14.75.
		double timeOffset = (currentDate.get(Calendar.ZONE_OFFSET)/1000 + currentDate.get(Calendar.DST_OFFSET)/1000) / 3600.0;
		// Recalculates only when the date or coordinates change; the cached fields start at zero,
		// so the first call always does.
		if (year != todayYear || date != todayDate || month != todayMonth
				|| latitude != latitu || longitude != longitu) {
			double nowGMT = nowSTD - timeOffset;
			todayDate = date;
			todayMonth = month;
			todayYear = year;
			longitude = longitu;
			latitude = latitu;
			
			// The getters below read this instance, so the time strings always come from the same
			// run as the cached hours.
			compute=new SunCalculator(cont);
			double dec =  compute.computeDeclination(date,  month, year, nowGMT);
			compute.initPoints(year, month, date, timeOffset, latitu, longitu, dec);
			
			
			// A missing event is stored as -1; nowSTD is never below 0, so that event is never
			// chosen below.
			if (getFajrPoint() != null) 
				fajrSTD = getFajrPoint().getLocalTime();
			else 
				fajrSTD = -1;
			
			if (getZohrPoint() != null) 
				zohrSTD = getZohrPoint().getLocalTime();
			else 
				zohrSTD = -1;
			
			if (getAsrPoint() != null)
				asrSTD = getAsrPoint().getLocalTime();
			else 
				asrSTD = -1;
			
			if (getMaghribPoint() != null)
				maghSTD = getMaghribPoint().getLocalTime();
			else 
				maghSTD = -1;
			
			if (getIshaPoint() != null)
				ishaSTD = getIshaPoint().getLocalTime();
			else 
				ishaSTD = -1;
			
			cont.setParam("lastCalc", String.format("At %s-%s-%s (%s:%s): %.2f, %.2f, %.2f, %.2f, %.2f (%.2f)", 
					year, month, date, hour, min, fajrSTD, zohrSTD, asrSTD, maghSTD, ishaSTD, nowSTD));
		}
		
		if (nowSTD < fajrSTD) {
			setAlarmTo((fajrSTD - nowSTD), "Fajr " + getFajrPoint().getTimeString());
		} else if (nowSTD < zohrSTD) {
			setAlarmTo((zohrSTD - nowSTD), "Zohr " + getZohrPoint().getTimeString());
		} else if (nowSTD < asrSTD) {
			setAlarmTo((asrSTD - nowSTD), "Asr " + getAsrPoint().getTimeString());
		} else if (nowSTD < maghSTD) {
			setAlarmTo((maghSTD - nowSTD), "Maghrib " + getMaghribPoint().getTimeString());
		} else {
			String ishaTime = (getIshaPoint() == null)?null:getIshaPoint().getTimeString();
			if (ishaTime != null && nowSTD < ishaSTD) {
				setAlarmTo((ishaSTD - nowSTD), "Isha " + ishaTime);
			} else {
				// set one alarm to be executed at the end of the day and calculate new date setting.
				// this happens once per day
				double remaining = 24.1 - nowSTD;
				setAlarmTo(remaining, "dummy " + ishaTime, false);
			}
		}
	}
	
	
	
	/**
	 * Sets an one-time interval that will be sent to the alarm manager with a specific message parameter
	 * to be displayed then to phone's status-bar
	 * Notification shall be fired in "hours" hours. Negative intervals will not be taken.
	 * 
	 * @param hours hours until the alarm
	 */
	private void setAlarmTo(double hours, String message, boolean notifyNow) {
		if (hours < 0)
			return;
		// Must run before the preferences below: cancelAlarm resets the notify flag and would
		// otherwise overwrite notifyNow.
		cancelAlarm();

		cont.setParam("lastAlarmStr", message);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// onStartCommand reads the message and flag back from here.
		editor.putString("message", message);
		editor.putBoolean("notify", notifyNow);
        editor.commit();
		
		
		
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, NotifierService.class).setAction("notify");
		Bundle bundle = new Bundle();

		// Same target, request code and flags each time, so this matches the earlier PendingIntent
		// and set() replaces its alarm.
		mAlarmSender = PendingIntent.getService(this, 0, intent, 0);


        intent.putExtras(bundle);
		// E.g. hours = 0.5 gives 1,800,000 + 60,000 ms; the extra minute lands past the event, so
		// the next check picks the following one.
		long wakeUpAfter = System.currentTimeMillis() 
				+ (long) (1000*60*60*hours)					// time for the next alarm-intent
				+ NOTIFICATION_INTERVAL; 	// prevent multiple alarms
		
		am.set(AlarmManager.RTC, wakeUpAfter, mAlarmSender);
	}
	
	
	private void setAlarmTo(double hours, String message) {
		setAlarmTo(hours, message, true);
	}
	
	

	public EventPoint getAsrPoint() {
		return  compute.getAsrPoint();
	}

	
	public EventPoint getFajrPoint() {
		return  compute.getFajrPoint();
	}

	
	public EventPoint getIshaPoint() {
		return  compute.getIshaPoint();
	}

	
	public EventPoint getMaghribPoint() {
		return  compute.getMaghribPoint();
	}

	
	public EventPoint getZohrPoint() {
		return compute.getZohrPoint();
	}

	
	
	//-- static notification guts --//
	// --------------------------- //
	
	ToneGenerator toneGenerator = new ToneGenerator(
			AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
	
	
	/**
	 * Uses the fixed APP_ID, so each notification replaces the previous one.
	 */
	private void notify(String message) {
		// notification must not be sent up than every one minute
		if (System.currentTimeMillis() - lastNotification < NOTIFICATION_INTERVAL )
			return;
		lastNotification = System.currentTimeMillis();
		
		
		cont.setParam("lastNotifyStr", message);
		
		CharSequence tickerText = "Prayer time: " + message;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "Prayer notification";
		CharSequence contentText = message;

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 
				0, notificationIntent, 0);

		Notification notification = new Notification(R.drawable.icon, tickerText,
		        when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.ledARGB = 0x00ff00;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(getApplicationContext(), contentTitle,
		        contentText, contentIntent);
		mManager.notify(APP_ID, notification);

		//play sound
		toneGenerator.startTone(ToneGenerator.TONE_SUP_PIP,4000);
		
	}


}
