package com.beltefen.suncalc.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.beltefen.suncalc.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents the main activity of the application. It shows the 
 * sun position panel for the selected date. There is one button in the corner 
 * that switches to the moon position; pushing it again switches back to the 
 * sun position.
 *
 */
public class MainActivity extends Gui implements GestureDetector.OnGestureListener {
    /**
     * Keep track of day selector dialog
     */
    static final int DATE_DIALOG_ID = 0;
    /**
     * Keep track of time selector dialog
     */
    static final int TIME_DIALOG_ID = 1;
    /**
     * It describes if the program is in day mode or not. 
     */
    private boolean isDayMode = true;
    /**
     * Variable for storing current year.
     */
    private int mYear;
    /**
     * Variable for storing current month.
     */
    private int mMonth;
    /**
     * Variable for storing current day.
     */
    private int mDay;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  
    private GestureDetector gestureScanner;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false keeps the menu from opening until the license check has finished.
        if (!isLicenseCheckDone()) {
            showInfoToast(R.string.wait_for_license_check);
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_menu, menu);
       
        MenuItem item = menu.findItem(R.id.notificationMenuItem);
		// Title and icon reflect NotifierService.running at the moment the menu is built. The
		// notification case below flips both in place so they stay in step.
		if (NotifierService.running) {
			item.setTitle("Turn off notification");
			item.setIcon(R.drawable.notify_off);
		} else {
			item.setTitle("Turn on notification");
			item.setIcon(R.drawable.notify);
		}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.preDateMenuItem:
			preDate();
			return true;
		case R.id.nextDateMenuItem:
			nextDate();
			return true;
		case R.id.currentTimeMenuItem:
			gotoToday();
			return true;
		case R.id.changeDateMenuItem:
			showDialog(DATE_DIALOG_ID);
			return true;
		case R.id.changeLocationMenuItem:
			gotoLocationActivity();
			return true;
		case R.id.notificationMenuItem:
			if (NotifierService.running) {
				stopNotification();
				item.setTitle("Turn on notification");
				item.setIcon(R.drawable.notify);
			} else {
				startNotification();
				item.setTitle("Turn off notification");
				item.setIcon(R.drawable.notify_off);
			}
			return true;
		case R.id.adjustmentsMenuItem:
			gotoPrayerTimeEditActivity();
			return true;
		case R.id.nextThemeMenuItem:
			nextTheme();
			return true;
		case R.id.updateThemeMenuItem:
			downloadThemes();
			return true;
		case R.id.defaultThemeMenuItem:
			defaultTheme();
			return true;
		case R.id.playDemoMenuItem:
			getSunpanel().playDemo();
			return true;
		case R.id.aboutMenuItem:
			gotoAbout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGui(R.layout.main);
    }

    @Override
    public void initGui(int layoutResID){
        super.initGui(layoutResID);
        // The panel gets no surface holder here, unlike in the wallpaper. It becomes the content
        // view, and the button layout is added over it below.
        setSunpanel(new SkyPanel(null, this));
        setContentView(getSunpanel());
        
        gestureScanner = new GestureDetector(this);
        
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent. Its size comes from the layout params given to addContentView.
        View mainscreen = inflater.inflate(R.layout.main, null, false);

        ViewGroup.LayoutParams generalLayoutParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(mainscreen, generalLayoutParam);

        ImageButton moonBut = (ImageButton) findViewById(R.id.act_sunpanel_moon);
        moonBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                switchMode();
            }
        });
        ImageButton listBut = (ImageButton) findViewById(R.id.act_sunpanel_list);
        listBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                vib();
                gotoPrayerTimeActivity();
            }
        });
        ImageButton compass = (ImageButton) findViewById(R.id.act_sunpanel_compass);
        compass.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                vib();
                gotoCompass(getSunpanel().getScreenW(), getSunpanel().getScreenH());
            }
        });
        
        // Draws today's date. It may also open the location screen if no location is set yet.
        gotoToday();
        doCheck();        
        addAd();        
    }

    /**
	 * Switching between day/night mode. User can click on the panel sun/moon
	 * image, and change day/night mode.
	 */
    protected void switchMode(){
        // Mode switching is refused until the license check is done and while the demo is playing.
        if (!isLicenseCheckDone()) {
            showInfoToast(R.string.wait_for_license_check);
            return;
        }
        if (getSunpanel().isDemo()){
            showInfoToast("Demo is running, please wait.");
            return;
        }
        
        ImageButton moonBut = (ImageButton) findViewById(R.id.act_sunpanel_moon);
        vib();
        this.isDayMode = !this.isDayMode;
        ImageButton listBut = (ImageButton) findViewById(R.id.act_sunpanel_list);
        // The list button exists only in day mode.
        listBut.setVisibility(this.isDayMode ? View.VISIBLE : View.GONE);
        // The button shows the icon of the mode it will switch to.
        moonBut.setImageResource(this.isDayMode ? R.drawable.moon_icon
                : R.drawable.sun_icon);
        updateInput(getSunpanel().getCurrentDate().getTime());
    }

    /**
     * There is a shortcut for this function in the menu. If the user clicks
     * on this menu item, he will see the sun position for the current
     * date. 
     */
    private void gotoToday() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        updateInput();
    }
    
    /**
     * Every touch on the activity goes through the gesture detector, so only the flings handled
     * below have any effect.
     */
    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me);
    }

	/**
	 * If user clicked on this menu, then he will see the sun position for 
	 * the previous date. 
	 */
    protected void preDate(){
        // Starts from a copy of the date the panel shows, so mYear, mMonth and mDay are left
        // unchanged, and a step refused during the demo leaves the panel's date as it is. The
        // date dialog still uses the last picked date or today.
        Calendar c = (Calendar) getSunpanel().getCurrentDate().clone();
        // Calendar.add carries across months and years; for example, March 1 minus one day gives
        // the last day of February.
        c.add(Calendar.DATE, -1);
        
        updateInput(c.getTime());
    }
    
	/**
	 * If user clicked on this menu, then he will see the sun position for 
	 * the next date. 
	 */
    protected void nextDate(){
        Calendar c = (Calendar) getSunpanel().getCurrentDate().clone();
        c.add(Calendar.DATE, 1);
        
        updateInput(c.getTime());
    }
    
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        switch (resultCode) {
        case Activity.RESULT_OK:
            // Only an OK result for request 1001 redraws. Every other result is ignored.
            if (requestCode == 1001) {
                updateInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * update the sun/moon position drawings. call this function when
     * user changes some fields. Asks for a location if none is set.
     */
    private void updateInput(){
        // Years count from 1900 and months from 0, as Calendar.MONTH does. For example, mYear 2024
        // becomes 124.
        Date currentDate = new Date(mYear - 1900, mMonth, mDay);
        updateInput(currentDate);
        
        // A location of exactly 0,0 is taken to mean no location has been set, so the location
        // screen is opened.
        if (getController().getLatitude() == 0 && getController().getLongitude() == 0){
            gotoLocationActivity();
        }
    }

    /**
     * update the sun/moon position drawings. call this function when
     * user changes some fields. 
     */
    private void updateInput(Date currentDate){
        getSunpanel().changeInput(currentDate, isDayMode);        
    }
    
    /*
     * Creates the date picker dialog if requested.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case DATE_DIALOG_ID:
            // The picker opens at the stored mYear, mMonth and mDay. A picked date replaces them
            // and redraws.
            dialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(final DatePicker view,
                                final int year, final int monthOfYear,
                                final int dayOfMonth) {
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;

                            updateInput();
                        }
                    }, mYear, mMonth, mDay);
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Any exception is dropped, and the fling then counts as unhandled.
		try {
            // Distances are in pixels and speeds in pixels per second. Horizontal tests come
            // first, so a diagonal fling that passes both checks changes the theme. For example,
            // 150 px leftward at 300 px/s calls nextTheme.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Right to left
            	nextTheme(); 
            	return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Left to Right
            	preTheme();
            	return true;
			} else  if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				// Bottom to top
				switchMode();
				return true;
				
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				// The touch moves up to down
				switchMode();
				return true;
            }
        } catch (Exception e) {
        }
        return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
