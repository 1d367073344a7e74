/*
 * Draws a compass rose and a Qibla arrow centred in the view, both rotated from a device heading.
 * init must run first with the location and screen size. It stores the centre point and computes a
 * flat-plane bearing from the location to the fixed QIBLA_X/QIBLA_Y coordinates. Each
 * updateDirection call turns a heading into rose and arrow angles, updates the info label and
 * invalidates the view. onDraw draws nothing until the first such call.
 */
package com.beltefen.suncalc.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.beltefen.suncalc.R;

public class MyCompassView extends View {
	private static final double QIBLA_Y = 21.42075;
	private static final double QIBLA_X = 39.8254;

	/**
	 * Rotation of the arrow in degrees, the rose rotation plus the Qibla bearing minus 90.
	 */
	private double direction = 0;
	/**
	 * Rotation of the compass rose in degrees.
	 */
	private double northDir = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int screenW;
	private int screenH;
	private int cxCompass;
	private int cyCompass;
	/**
	 * True until the first updateDirection, so no bitmaps are drawn before a heading exists.
	 */
	private boolean firstDraw;
	private TextView infoLab;

	/**
	 * Bearing in degrees; stays 0 if the longitude equals QIBLA_X.
	 */
	private double qiblaAngle = 0;
	private double localX = 0;
	private double localY = 0;

	public MyCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public int getScreenWidth() {
		return screenW;
	}

	public int getScreenHeight() {
		return screenH;
	}

	private void init() {
		paint.setColor(Color.WHITE);
		paint.setTextSize(15);
		paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
		firstDraw = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// take the full size offered by the parent
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Side is 80% of the width, or 80% of the height when that would be too tall; e.g. 480x320
		// gives 384, which exceeds 320, so 256.
		int imgWidthHeight = (int) (getScreenWidth() * 0.8);
		if (imgWidthHeight > getScreenHeight())
			imgWidthHeight = (int) (getScreenHeight() * 0.8);

		int imgArrowWidthHeight = imgWidthHeight;

		// a rotated bitmap grows, so enlarge the target size accordingly
		double northRadians = Math.toRadians(northDir);
		double cosNorth = Math.abs(Math.cos(northRadians));
		double sinNorth = Math.abs(Math.sin(northRadians));
		// A square of side s rotated by θ has a bounding box of s(|cosθ|+|sinθ|), so at 45° a side
		// of 256 becomes 362; scaling the rotated bitmap to this keeps the rose at about its
		// unrotated size.
		imgWidthHeight = (int) Math.floor(imgWidthHeight * cosNorth
				+ imgWidthHeight * sinNorth);

		double directionRadians = Math
				.toRadians(direction);
		imgArrowWidthHeight = (int) Math
				.floor(imgArrowWidthHeight
						* Math.abs(Math.cos(directionRadians))
						+ imgArrowWidthHeight
						* Math.abs(Math.sin(directionRadians)));
		
		if (!firstDraw) {
			Matrix matrix = new Matrix();
			// Both bitmaps are reloaded, rotated and rescaled on every draw.
			Bitmap arrowImage = Gui.getBitmap(getContext(), R.drawable.qibla_arrow, false);
			matrix.postRotate((float) -direction);
			arrowImage = Bitmap.createBitmap(arrowImage, 0, 0, arrowImage
					.getWidth(), arrowImage.getHeight(), matrix, true);

			Bitmap compassImage = Gui.getBitmap(getContext(), R.drawable.compass_direction, false);

			Matrix matrix1 = new Matrix();
			matrix1.postRotate((float) -northDir);
			compassImage = Bitmap.createBitmap(compassImage, 0, 0,
					compassImage.getWidth(), compassImage.getHeight(),
					matrix1, true);

			compassImage = Bitmap.createScaledBitmap(compassImage,
					imgWidthHeight, imgWidthHeight, true);

			arrowImage = Bitmap.createScaledBitmap(arrowImage,
					imgArrowWidthHeight, imgArrowWidthHeight, true);

			// Subtracting half the side puts each bitmap's centre on the view centre.
			canvas.drawBitmap(compassImage, cxCompass-imgWidthHeight/2, cyCompass-imgWidthHeight/2, null);
			canvas.drawBitmap(arrowImage, cxCompass-imgArrowWidthHeight/2, cyCompass-imgArrowWidthHeight/2, null);
		}
	}

	public void updateDirection(double dir) {
		firstDraw = false;

		// Shifts the heading by 90 degrees; e.g. 300 gives 30. Java's % keeps the sign, so a
		// negative input gives a negative angle.
		northDir = (dir + 90) % 360;
		// Adds the bearing to the Qibla, which init stores in degrees.
		direction = (northDir + qiblaAngle - 90) % 360;

		// The label is looked up once through the hosting activity, which must be a Gui.
		if (infoLab == null)
			infoLab = (TextView) ((Gui) getContext())
					.findViewById(R.id.act_composs_info_lab);
		
		infoLab.setText("The red arrow shows the direction to Qibla.");

		invalidate();
	}

	public void init(CompassActivity compassActivity, double latitude,
			double longitude, int pW, int pH) {
		localX = longitude;
		localY = latitude;

		screenW = pW;
		screenH = pH;

		cxCompass = getScreenWidth() / 2;
		cyCompass = getScreenHeight() / 2;

		// Latitude and longitude differences are used as flat y and x offsets.
		double h = QIBLA_Y - localY;
		double w = QIBLA_X - localX;

		// angle from the current location to the Qibla, in degrees [0, 360)
		if (w != 0) {
			// atan returns -90..90 degrees, so the branches below move the angle into the right
			// quadrant; e.g. w=-10, h=5 gives -26.57 and then 153.43, and w=10, h=-5 gives 333.43.
			qiblaAngle = Math.atan(h / w);

			qiblaAngle = Math.toDegrees(qiblaAngle);

			if (w < 0 && h > 0)
				qiblaAngle = 180 + qiblaAngle;
			else if (w < 0 && h < 0)
				qiblaAngle = 180 + qiblaAngle;
			else if (w > 0 && h < 0)
				qiblaAngle = 360 + qiblaAngle;
		}
	}
}
