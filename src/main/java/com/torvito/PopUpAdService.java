/*
 * Runs a draggable floating pop-up ad as an overlay window through the WindowManager. The first
 * start builds the pop-up and its window parameters, adds it at an edge point and loads the ad;
 * later starts either snap it back to an edge and show it, or hide it, depending on the SHOW
 * extra. Dragging moves the window by touch deltas, a quick tap counts as a click, and a release
 * springs it to an edge. Expanding adds a second full-size window that springs up from below, and
 * shrinking removes it. The static window manager also serves as the "already showing" flag, and
 * onDestroy clears it.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * Service that shows the pop-up ad as a floating window
 */
public class PopUpAdService extends Service {
	/** The Constant TAG. */
	private static final String TAG = "[TorviTo]PopUpAdService";
	/** The Constant EVENT_NAME. */
	public static final String EVENT_NAME = "State";
	/** Event Destroy */
	public static final int EVENT_DESTROY = 0;
	/** Event Start */
	public static final int EVENT_START = 1;
	/** Event Pause */
	public static final int EVENT_PAUSE = 2;
	/** Event Resume */
	public static final int EVENT_RESUME = 3;
	/** The extra key of the testing flag */
	public static final String TEST = "TEST";
	/** The extra key of the flag that shows or hides the pop up */
	public static final String ORIENTATION_CHANGE = "SHOW";
	/** The space id. */
	public static String spaceId = "1";

	/** The start extras. */
	private Bundle mExtra;
	/** The window manager. */
	private static WindowManager mWindowManager;

	/** The pop up frame. */
	private PopUpAdView mPopup;

	/** Extended View (bottom buttons for the detail view) */
	private FrameLayout mExtendedPopup;
	/** The mTempX. */
	private int mTempX;
	/** The mTempY. */
	private int mTempY;
	/** The pop ups view params. */
	private WindowManager.LayoutParams mParams;
	/**
	 * Parameters of the full-size extended window; onExpand sets its gravity and y each time the
	 * pop-up expands.
	 */
	private WindowManager.LayoutParams mExtendedParams;

	/**
	 * Time of the last ACTION_DOWN, used to tell a tap from a drag.
	 */
	private long mLastPressTime;
	/**
	 * Most pixels of travel on each axis for a release to still count as a tap.
	 */
	private int mThreshold = 10;

	/** The x where a drag starts. */
	private int mInitialX;
	/** The y where a drag starts. */
	private int mInitialY;
	/** The raw x of the touch that starts a drag. */
	private float mInitialTouchX;
	/** The raw y of the touch that starts a drag. */
	private float mInitialTouchY;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; the extras from the previous start are then
		// kept.
		if (intent != null) {
			mExtra = intent.getExtras();
		}
		// set the test flag
		boolean isTesting = mExtra != null ? mExtra.getBoolean(TEST) : false;

		// switch on or off the pop up (like the pause function)
		boolean isShow = mExtra != null ? mExtra.getBoolean(ORIENTATION_CHANGE, true) : true;

		// Non-null only between a first start and onDestroy, so this branch only updates the
		// existing pop-up.
		if (mWindowManager != null) {
			if (isShow) {
				Point p = mPopup.getEdgePoint(mParams.x, mParams.y);
				bounceOnEnd(p);
				mPopup.setVisibility(View.VISIBLE);
			} else {
				mPopup.setVisibility(View.INVISIBLE);
			}

			Log.i(TAG, "PopUpAdService already show");
			return START_STICKY;
		}

		Log.d(TAG, "startService:PopUpAdService");
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mPopup = new PopUpAdView(this, spaceId) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				try {
					// Back collapses an expanded pop-up; key events only arrive while onChange has
					// made the window focusable.
					if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						// shrink the ads popup.
						mPopup.shrinkAds(true);
						return true;
					}
				} catch (Exception ex) {
				}

				return super.dispatchKeyEvent(event);
			}

			@Override
			protected void onExpand() {
				mExtendedPopup = mPopup.getExtendedView();
				final Point bouncePoint = mPopup.getExpandLowestPoint();

				// The extended window is pinned to bottom centre and starts offset by the pop-up's
				// lowest expand point.
				mExtendedParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				mExtendedParams.x = 0;
				mExtendedParams.y = bouncePoint.y;

				mWindowManager.addView(mExtendedPopup, mExtendedParams);

				SpringSystem springSystem = SpringSystem.create();
				Spring spring = springSystem.createSpring();

				spring.addListener(new SpringListener() {
					public void onSpringActivate(Spring spring) {
					}

					public void onSpringAtRest(Spring spring) {
					}

					public void onSpringEndStateChange(Spring spring) {
					}

					public void onSpringUpdate(Spring spring) {
						// Stops animating once onDestroy has cleared the window manager or the
						// pop-up has shrunk and removed the extended view.
						if (mWindowManager == null || mExtendedPopup == null) {
							return;
						}
						float val = (float) spring.getCurrentValue();
						// The spring runs from 0 to 1 with clamping, so y falls from bouncePoint.y
						// to 0 without overshoot; with bouncePoint.y 400 and value 0.25, y is 300.
						mExtendedParams.y = (int) (bouncePoint.y * (1.0 - val));
						Log.d(PopUpAdService.TAG, "bounce, y: " + mParams.y);
						mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
					}
				});

				spring.setOvershootClampingEnabled(true);
				spring.setVelocity(5);
				spring.setSpringConfig(new SpringConfig(10, 2));
				spring.setEndValue(1);
			}

			@Override
			protected boolean onChange() {
				if (mPopup == null || mWindowManager == null) {
					return false;
				}

				if (mPopup.isExpand()) {
					// Dropping FLAG_NOT_FOCUSABLE lets the expanded pop-up take key events, while
					// NOT_TOUCH_MODAL still passes outside touches to the windows behind it.
					mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
					mWindowManager.updateViewLayout(mPopup, mParams);
				} else {
					mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					mWindowManager.updateViewLayout(mPopup, mParams);
					mWindowManager.removeView(mExtendedPopup);
					// Nulling the extended view also stops a running expand spring, whose update
					// checks for null.
					mExtendedPopup = null;
				}
				return true;
			}

			@Override
			protected boolean onDrag(View v, MotionEvent event) {
				return PopUpAdService.this.onDragEvent(v, event);
			}
		};

		mPopup.setTesting(isTesting);

		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		
		mExtendedParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT, 
			WindowManager.LayoutParams.MATCH_PARENT, 
			WindowManager.LayoutParams.TYPE_PHONE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
			PixelFormat.TRANSLUCENT
		);

		// With right-bottom gravity, x and y are offsets from the right and bottom edges, which is
		// why the drag code subtracts finger movement.
		mParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		Point p = mPopup.getEdgePoint(0, 0);
		mParams.x = p.x;
		mParams.y = p.y;
		mParams.windowAnimations = android.R.anim.overshoot_interpolator;
		mWindowManager.addView(mPopup, mParams);
		mPopup.loadAd();

		return START_STICKY;
	}

	/**
	 * Springs the pop-up from its current offset to p using position = start - diff * value, so 0
	 * gives the start and 1 gives p; for start x 100 and p.x 0, value 0.5 gives x 50.
	 */
	private void bounceOnEnd(Point p) {
		final int startBounceX = mParams.x;
		final int startBounceY = mParams.y;
		final int diffX = startBounceX - p.x;
		final int diffY = startBounceY - p.y;

		SpringSystem springSystem = SpringSystem.create();
		Spring spring = springSystem.createSpring();

		spring.addListener(new SpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				if (mWindowManager == null) {
					return;
				}
				float val = (float) spring.getCurrentValue();
				mParams.x = (int) (startBounceX - diffX * val);
				mParams.y = (int) (startBounceY - diffY * val);
				mWindowManager.updateViewLayout(mPopup, mParams);
			}

			@Override
			public void onSpringAtRest(Spring arg0) {
			}

			@Override
			public void onSpringActivate(Spring arg0) {
			}

			@Override
			public void onSpringEndStateChange(Spring arg0) {
			}

		});
		int tension = 10;
		int friction = 1;

		// Friction 1 gives a loose bounce; when the position equals the stored temp point,
		// friction 10 damps it.
		if (mParams.x == mTempX && mParams.y == mTempY) {
			friction = 10;
		}

		spring.setOvershootClampingEnabled(true);
		spring.setVelocity(10);
		spring.setSpringConfig(new SpringConfig(tension, friction));
		spring.setEndValue(1);
	}

	private boolean onDragEvent(View v, MotionEvent event) {
		long pressTime = System.currentTimeMillis();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mLastPressTime = pressTime;
				mInitialX = mParams.x;
				mInitialY = mParams.y;
				mInitialTouchX = event.getRawX();
				mInitialTouchY = event.getRawY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				// a short press without movement counts as a click
				if ((pressTime - mLastPressTime < 500) && (Math.abs(mInitialTouchX - event.getRawX()) < mThreshold) && (Math.abs(mInitialTouchY - event.getRawY()) < mThreshold)) {
					Log.d(TAG, "onClick");
					mPopup.performClick();
					break;
				}

				Point p = mPopup.getEdgePoint(mParams.x, mParams.y);
				bounceOnEnd(p);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Offsets grow away from the right and bottom edges: start x 20 and a 30 px drag
				// to the left give x 50.
				mParams.x = mInitialX - (int) (event.getRawX() - mInitialTouchX);
				mParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
				mWindowManager.updateViewLayout(mPopup, mParams);
			}
			break;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "stopService:PopUpAdService");

		if (mPopup != null) {
			mPopup.stopLoading();
			mWindowManager.removeView(mPopup);

			if (mExtendedPopup != null) {
				mWindowManager.removeView(mExtendedPopup);
			}

			// Clearing the static manager lets the next start rebuild the pop-up and makes any
			// running spring stop updating.
			mWindowManager = null;
			mPopup = null;
		}
	}
}
