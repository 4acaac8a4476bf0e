package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

/**
 * Banner Ads View
 */
public class BannerAdView extends RelativeLayout implements Ad {
	/** The Constant TAG. */
	private static final String TAG = "[TorviTo]BannerAdView";
	/** The Constant REQUEST_CODE. */
	private static final int REQUEST_CODE = 6;

	/** The test url. */
	private static String mTestUrl = "https://test.adserver.example/?act=get_ad&sid=%s&os=android";
	/** The base url. */
	private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";

	/** The ad request. */
	private AdRequest mAdRequest;
	/** The ad status. */
	private AdStatus mAdStatus;
	/** The context. */
	private final Context mContext;
	/** The webview. */
	private AdWebView mWebview;
	/** The space id. */
	private final String mSpaceId;
	/** The testing flag. */
	private boolean mTesting = false;
	/** The height. */
	private int mHeight = 50;
	/** The width. */
	private int mWidth = 320;

	/** The response handler. */
	private ResponseInterface mResponseHandler = new ResponseInterface() {

		@Override
		public void onResponse(AdResult result) {
			// A 200 only hands the HTML to the web view; mReady becomes true later, in onLoad.
			// Exceptions, including those from the listener, are dropped.
			try {
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:
					mAdResult = result;
					mWebview.setHtml(mAdResult.getAds());
					break;
				default:
					// Cleared before the listener is told, so isReady() is already false inside
					// onFailedToReceiveAd.
					mReady = false;
					AdErrorCode adErrorCode = new AdErrorCode(result.status, result.message);

					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), adErrorCode);
					}

					break;
				}
			} catch (Exception ex) {
			}
		}
	};

	/** The ad result. */
	private AdResult mAdResult;

	/** The listener this class communicates to. */
	private AdListener mAdListener = null;

	/**
	 * get the ad
	 *
	 * @return Ad 
	 */
	private Ad getAd() {
		return this;
	}

	/**
	 * hide the banner ads view
	 */
	private void hide() {
		mShow = false;
		this.setVisibility(View.INVISIBLE);
		mAdStatus.setClosed(true);
	}

	/**
	 * Convert dp to px.
	 *
	 * @param dip
	 *            the dip
	 * @return px size 
	 */
	private int convertDpToPx(float dip) {
		Resources r = getResources();
		// The float result is truncated; for example 50 dp at density 2.625 gives 131.25, stored
		// as 131.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}

	/**
	 * initial the banner ads view
	 */
	private void init() {
		Log.d(TAG, "init with space id:" + mSpaceId);

		// mWidth and mHeight hold dp until here and px afterwards, so this conversion must run
		// only once.
		mWidth = convertDpToPx(mWidth);
		mHeight = convertDpToPx(mHeight);

		mWebview = new AdWebView(mContext);

		// These callbacks use mAdStatus, which is assigned further down, so they must not fire
		// before init returns.
		mWebview.setListener(new AdsHandleInterface() {

			@Override
			public boolean onClose() {
				hide();
				return true;
			}

			@Override
			public boolean onClick() {
				showAds();
				return true;
			}

			@Override
			public void onLoad() {
				// Set before setShowed so the status listener below, which ignores events while
				// not ready, passes "showed" on.
				mReady = true;
				mAdStatus.setShowed(mShow && mReady);

				if (mAdListener != null) {
					mAdListener.onReceiveAd(getAd());
				}
			}
		});

		mWebview.setLayoutParams(new LayoutParams(mWidth, mHeight));
		mWebview.init();
		this.addView(mWebview);

		mAdStatus = new AdStatus();

		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					String eventName = evt.getPropertyName();

					// Status events are dropped while no ad is loaded or no listener is set.
					if (mReady && mAdListener != null) {
						if (eventName.equals("clicked")) {
							mAdListener.onLeaveApplication(getAd());
						} else if (eventName.equals("closed")) {
							mAdListener.onDismissScreen(getAd());
						} else if (eventName.equals("showed")) {
							mAdListener.onPresentScreen(getAd());
						}
					}

				} catch (Exception ex) {
				}
			}
		});

		mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
	}

	/** The is ready. */
	private boolean mReady = false;

	/** The show. */
	private boolean mShow = false;

	/**
	 * Instantiates a new banner ads view.
	 *
	 * @param context the context
	 * @param spaceId the space id
	 */
	public BannerAdView(Context context, String spaceId) {
		super(context);
		mContext = context;
		mSpaceId = spaceId;
		// init reads mContext and mSpaceId, so both are assigned first.
		init();
	}

	/**
	 * open the tracking link of the ads in a viewer
	 */
	public void showAds() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdResult.getTrackerLink()));
		mContext.startActivity(intent);
		mAdStatus.setClicked(true);
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void loadAd() {
		mWebview.show();
		// Cleared before the request so isReady() stays false until the new HTML loads.
		mReady = false;
		mAdStatus.reset();
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();

		if (AdUtils.isDeviceInfoReady()) {
			String adsRequestUrl = null;

			if (mTesting) {
				adsRequestUrl = String.format(mTestUrl, mSpaceId);
			} else {
				adsRequestUrl = String.format(mBaseUrl, mSpaceId);
			}

			// Each entry is appended as given after "&"; for example entries "a=1" and "b=2" give
			// "...&os=android&a=1&b=2".
			String[] deviceList = deviceInfo.toArray("ad");

			if (deviceList != null) {
				for (int i = 0; i < deviceList.length; i++) {
					adsRequestUrl += "&" + deviceList[i];
				}
			}
			// a task runs once, so each load takes a new request
			mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
			mAdRequest.execute(adsRequestUrl);
		} else {
			// retry once the device info has been loaded
			AdUtils adUtils = new AdUtils() {

				@Override
				public void onload() {
					BannerAdView.this.loadAd();
				}
			};
			adUtils.request(mContext);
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
		mShow = true;
		this.setVisibility(View.VISIBLE);
		// If the ad is not loaded yet, "showed" is reported from onLoad instead.
		mAdStatus.setShowed(mShow && mReady);
	}

	/**
	 * for testing (active with test url)
	 * @param testing true for testing
	 */
	@Override
	public void setTesting(boolean testing) {
		// Takes effect on the next loadAd.
		mTesting = testing;
	}
}
