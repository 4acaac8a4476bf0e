/*
 * A floating ad widget that shows a small collapsed tile (an icon and caption over a translucent
 * offset shadow) and toggles to a full-size panel that hosts an AdWebView with the ad HTML. loadAd
 * builds a request URL from the space id and the device info and runs an AdRequest.
 * responseHandler then fills the icon and the web view and makes the widget visible. Show, click
 * and close events pass through an AdStatus property-change listener, which forwards them to the
 * AdListener only after the web view has reported its load. Drag, expand and change behaviour is
 * left to subclasses through empty protected hooks, and the expanded panel is handed out by
 * getExtendedView rather than attached here.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

class PopUpAdView extends FrameLayout implements Ad {

	private static final String TAG = "[AdSdk]PopUpAdView";

	private static int REQUEST_CODE = 2;
	private static String mTestUrl = "https://staging.example/ads/?act=get_ad&sid=%s&os=android";
	private static String mBaseUrl = "https://ads.example/get_ad/?sid=%s&os=android";
	private final String mSpaceId;
	private final Context mContext;
	private boolean mTesting = false;
	/**
	 * Set true only by the web view's onLoad callback and cleared by loadAd or a failed response;
	 * it gates every AdListener event sent from the status listener.
	 */
	private boolean mReady = false;
	private boolean mShow = false;
	private AdListener mAdListener = null;
	private ImageView mIconView;
	private TextView mInfo;

	private AdWebView mWebview;

	private FrameLayout mShrinkView;
	private FrameLayout mExtendView;
	private AdStatus mAdStatus;

	/**
	 * These three start in dp and init converts them to pixels in place, so init must run only
	 * once per instance.
	 */
	private int mIconSize = 48;
	private int mMargin = 10;
	private int mShadowMargin = 3;
	private int mBackgroundColor;
	private boolean mIsExpanded = false;
	private int mShrinkHeight = 0;
	private int mShrinkWidth = 0;

	private void hide() {

		mShow = false;
		mAdStatus.setClosed(true);
	}

	protected boolean onClick() {

		if (!mIsExpanded) {
			extendAds();
		} else {
			shrinkAds(false);
		}
		return true;
	}

	private void init() {

		Log.d(TAG, "init with space id:" + mSpaceId);
		mShadowMargin = convertDpToPx(mShadowMargin);
		mIconSize = convertDpToPx(mIconSize);
		mMargin = convertDpToPx(mMargin);
		// At density 2.0, the 48dp icon becomes 96px and the margin 20px, so the tile is 96 + 40 =
		// 136px wide and 136 + 28 = 164px tall, leaving room for the caption.
		mShrinkWidth = mIconSize + 2 * mMargin;
		mShrinkHeight = mShrinkWidth + convertDpToPx(14);
		mBackgroundColor = Color.parseColor("#232323");

		initShrink();
		initExtend();

		mAdStatus = new AdStatus();
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {

				// Any exception thrown by the listener is swallowed, so a failing AdListener
				// cannot break status updates.
				try {
					String name = event.getPropertyName();
					if (mReady && mAdListener != null) {

						if (name.equals("clicked")) {
							mAdListener.onLeaveApplication(getAd());
						} else if (name.equals("closed")) {
							mAdListener.onDismissScreen(getAd());
						} else if (name.equals("showed")) {
							mAdListener.onPresentScreen(getAd());
						}
					}
				} catch (Exception ex) {
				}
			}
		});

		// An AdRequest exists from construction onward, so stopLoading can call abort even before
		// the first loadAd.
		mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
	}

	private Ad getAd() {

		return this;
	}

	@SuppressLint("RtlHardcoded")
	private void initShrink() {

		FrameLayout.LayoutParams params;
		// The wrapper is mShadowMargin larger in each direction than the tile, and the tile sits
		// at its top-left while the shadow is shifted right and down by mShadowMargin, so the
		// shadow shows below and to the right of the tile.
		params = new LayoutParams(mShrinkWidth + mShadowMargin, mShrinkHeight + mShadowMargin);
		params.gravity = Gravity.BOTTOM;
		mWrapperView = new FrameLayout(mContext);
		mWrapperView.setLayoutParams(params);
		addView(mWrapperView);

		params = new LayoutParams(mShrinkWidth, mShrinkHeight);
		params.leftMargin += mShadowMargin;
		params.topMargin += mShadowMargin;
		mShadowView = new FrameLayout(mContext);
		mShadowView.setBackgroundColor(mBackgroundColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mShadowView.setAlpha(0.3f);
		}
		mShadowView.setLayoutParams(params);
		addView(mShadowView);

		params = new LayoutParams(mShrinkWidth, mShrinkHeight);
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		params.bottomMargin += mShadowMargin;
		params.rightMargin += mShadowMargin;
		mShrinkView = new FrameLayout(mContext);
		mShrinkView.setBackgroundColor(mBackgroundColor);
		mShrinkView.setLayoutParams(params);
		mWrapperView.addView(mShrinkView);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		params.bottomMargin += mMargin / 2;
		mInfo = new TextView(mContext);
		mInfo.setText(" try this!");
		mInfo.setTextColor(Color.WHITE);
		mInfo.setTypeface(null, Typeface.BOLD);
		mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		mInfo.setEnabled(false);
		mInfo.setLayoutParams(params);
		mShrinkView.addView(mInfo);

		params = new LayoutParams(mIconSize, mIconSize);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		params.topMargin += mMargin;
		params.leftMargin += mMargin;
		params.rightMargin += mMargin;
		mIconView = new ImageView(mContext);
		mIconView.setEnabled(false);
		mIconView.setLayoutParams(params);
		mShrinkView.addView(mIconView);

		// A tap anywhere on the widget toggles between the tile and the panel through onClick.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				PopUpAdView.this.onClick();
			}
		});
		enableListener(true);
		// The widget stays hidden until a successful response makes it visible.
		setVisibility(View.INVISIBLE);
	}

	private void initExtend() {

		mExtendView = new FrameLayout(mContext);
		LayoutParams params;
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The shadow uses the panel's margins shifted by mShadowMargin (with mMargin 20 and shadow
		// 6: top and left 26, bottom and right 14), so it appears as the panel moved down and
		// right.
		params.bottomMargin += mMargin - mShadowMargin;
		params.topMargin += mMargin + mShadowMargin;
		params.leftMargin += mMargin + mShadowMargin;
		params.rightMargin += mMargin - mShadowMargin;
		FrameLayout extendShadowView = new FrameLayout(mContext);
		extendShadowView.setBackgroundColor(mBackgroundColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			extendShadowView.setAlpha(0.3f);
		}
		extendShadowView.setLayoutParams(params);

		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.bottomMargin += mMargin;
		params.topMargin += mMargin;
		params.leftMargin += mMargin;
		params.rightMargin += mMargin;
		mAdsWrapperView = new FrameLayout(mContext);
		mAdsWrapperView.setLayoutParams(params);
		mAdsWrapperView.setBackgroundColor(mBackgroundColor);

		mWebview = new AdWebView(mContext);
		mWebview.setListener(new AdsHandleInterface() {

			@Override
			public boolean onClose() {

				// Closing from inside the ad hides the widget and stops the service, rather than
				// only collapsing it.
				shrinkAds(true);
				return true;
			}

			@Override
			public boolean onClick() {

				shrinkAds(true);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// This relies on mAdResult having been set by a successful response before the ad
				// content can be clicked.
				i.setData(Uri.parse(mAdResult.getTrackerLink()));
				mContext.startActivity(i);
				mAdStatus.setClicked(true);
				return true;
			}

			@Override
			public void onLoad() {

				mReady = true;
				// The showed event fires here because mReady is still false when the response
				// handler calls show, so the web view's load completes the pair.
				mAdStatus.setShowed(mShow && mReady);
				if (mAdListener != null)
					mAdListener.onReceiveAd(getAd());
			}
		});

		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mWebview.setLayoutParams(params);
		mWebview.init();
		mWebview.enableTouch();
		mAdsWrapperView.addView(mWebview);

		mExtendView.addView(mAdsWrapperView);
		// The shadow is added after the panel and would be drawn over it, so the panel is brought
		// back to the front.
		mExtendView.addView(extendShadowView);

		mAdsWrapperView.bringToFront();

		// Taps on the expanded view outside the web view reach onClick, which collapses it because
		// mIsExpanded is true.
		mExtendView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				PopUpAdView.this.onClick();
			}
		});
	}

	protected FrameLayout getExtendedView() {

		return mExtendView;
	}

	public PopUpAdView(Context context, String spaceId) {

		super(context);
		mContext = context;
		mSpaceId = spaceId;
		init();
	}

	/**
	 * With hide true, the ad is marked closed and PopUpAdService is stopped with the destroy
	 * event. Otherwise the widget goes back to the tile and gets its drag listener again.
	 */
	public void shrinkAds(boolean hide) {

		mIsExpanded = false;
		if (hide) {
			hide();
			mContext.stopService(new Intent(mContext, PopUpAdService.class).putExtra(PopUpAdService.EVENT_NAME, PopUpAdService.EVENT_DESTROY));
		} else {

			bringToFront();
			enableListener(true);
			onChange();
		}
	}

	/**
	 * Dragging is turned off while the panel is open, and expanding counts as a click, so the
	 * listener gets onLeaveApplication.
	 */
	public void extendAds() {

		mIsExpanded = true;
		enableListener(false);
		onExpand();
		mAdStatus.setClicked(true);
		onChange();
	}

	protected Point getExpandLowestPoint() {

		Point screen = getScreenSize();
		// This is one screen height above the origin.
		return new Point(0, -screen.y);
	}

	/**
	 * With a 1080x1920 screen at density 2.0, the height becomes 1870. An x of 300 is below (1080
	 * - 136) / 2 = 472 and snaps to 20, while 800 snaps to 1080 - 136 - 20 - 6 = 918. A y of 1800
	 * is over 1870 - 20 - 164 = 1686 and becomes 1680.
	 */
	protected Point getEdgePoint(int x, int y) {

		Point screen = getScreenSize();
		screen.y -= convertDpToPx(25);
		Log.d(TAG, "screensize:" + screen.x + "X" + screen.y);
		// snap horizontally to the nearer screen edge, clamp vertically
		if (x < (screen.x - mShrinkWidth) / 2) {
			x = mMargin;
		} else
			x = screen.x - mShrinkWidth - mMargin - mShadowMargin;
		if (y < mMargin)
			y = mMargin;
		else if (y > screen.y - mMargin - mShrinkHeight)
			y = screen.y - mMargin - mShrinkHeight - mShadowMargin;

		return new Point(x, y);
	}

	@Override
	public boolean isReady() {

		return mReady;
	}

	@Override
	public void loadAd() {

		mReady = false;
		mAdStatus.reset();
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		// If device info is not ready, it is requested and loadAd re-enters from the onload
		// callback.
		if (AdUtils.isDeviceInfoReady()) {
			String url;
			if (mTesting)
				url = String.format(mTestUrl, mSpaceId);
			else
				url = String.format(mBaseUrl, mSpaceId);
			String[] params = deviceInfo.toArray("ad");
			// Each element of the device info array is appended as one more query parameter.
			if (params != null)
				for (int i = 0; i < params.length; i++)
					url += "&" + params[i];
			// a task runs once, so each load takes a new request
			mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
			mAdRequest.execute(url);
		} else {
			AdUtils utils = new AdUtils() {

				@Override
				public void onload() {

					PopUpAdView.this.loadAd();
				}
			};
			utils.request(mContext);
		}
	}

	@Override
	public void setAdListener(AdListener adListener) {

		mAdListener = adListener;
	}

	@Override
	public void stopLoading() {

		mAdRequest.abort();
		mWebview.stopLoading();
	}

	@Override
	public void show() {

		// This only marks the intent to show, and the showed event waits until mReady is also
		// true.
		mShow = true;
		mAdStatus.setShowed(mShow && mReady);
	}

	@Override
	public void setTesting(boolean testing) {

		mTesting = testing;
	}

	public boolean isExpand() {

		return mIsExpanded;
	}

	/**
	 * These hooks do nothing here; onDrag returning false leaves touch events unconsumed.
	 */
	protected boolean onDrag(View v, MotionEvent ev) {

		return false;
	}

	protected void onExpand() {

	}

	protected boolean onChange() {

		return false;
	}

	private FrameLayout mShadowView;
	private FrameLayout mWrapperView;
	private FrameLayout mAdsWrapperView;
	private AdResult mAdResult;
	private AdRequest mAdRequest;

	private ResponseInterface responseHandler = new ResponseInterface() {

		@Override
		public void onResponse(AdResult result) {

			try {
				// Only HTTP 200 is treated as an ad. Every other status, including other 2xx
				// codes, is reported as a failure with the result's status and message.
				switch (result.status) {
				case HttpURLConnection.HTTP_OK: {
					mAdResult = result;
					mIconView.setImageBitmap(mAdResult.getAppIcon());
					mWebview.setHtml(mAdResult.getAds());
					PopUpAdView.this.setVisibility(View.VISIBLE);
					PopUpAdView.this.show();
				}
					break;
				default: {
					mReady = false;
					AdErrorCode errorcode = new AdErrorCode(result.status, result.message);
					if (mAdListener != null)
						mAdListener.onFailedToReceiveAd(getAd(), errorcode);
				}
					break;
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * The result is truncated toward zero by the int cast, so 2.5px becomes 2.
	 */
	private int convertDpToPx(float dp) {

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
				.getDisplayMetrics());
	}

	private Point getScreenSize() {

		// For a context that is neither an Activity nor a Service, no display is found and (0, 0)
		// is returned, which makes getEdgePoint clamp against negative bounds.
		Display d = null;
		if (mContext instanceof Activity)
			d = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		else if (mContext instanceof Service)
			d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
		Point screensize = new Point();
		if (d == null)
			return screensize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			d.getSize(screensize);
		else {
			// Before HONEYCOMB_MR2, Display.getSize is unavailable, so the size comes from the
			// display metrics.
			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			screensize.x = metrics.widthPixels;
			screensize.y = metrics.heightPixels;
		}
		return screensize;
	}

	private void enableListener(boolean enable) {

		// Each enable installs a new listener that forwards touches to onDrag, replacing any
		// earlier one, and disabling removes it.
		if (enable)
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {

					return onDrag(v, ev);
				}
			});
		else
			setOnTouchListener(null);
	}

}
