package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

/**
 * Interstitial Ads (Include Fullscreen ADS) 
 */
public class InterstitialAd implements Ad {
	/** The context. */
	private Context mContext;
	
	/** The Constant TAG. */
	private static final String TAG = "[TorviTo]InterstitialAd";
	/** The Constant REQUEST_CODE. */
	private static final int REQUEST_CODE = 1;
	
	/** The space id. */
	private String mSpaceId;
	
	/** The ad result. */
	private AdResult mAdResult;
	
	/** The ad status. */
	private InterstitialAdStatus mAdStatus;
	
	/** The test url. */
	private static String mTestUrl = "https://test.adserver.example/?act=get_ad&sid=%s&os=android";
	
	/** The base url. */
	private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";
	
	/** The ad request. */
	private AdRequest mAdRequest;
	
	/** The listener this class communicates to. */
	private AdListener mAdListener;
	
	/** The is ready. */
	private boolean mReady = false;
	
	/** The testing flag. */
	private boolean mTesting = false;
	
	/** The response handler. */
	private ResponseInterface mResponseHandler = new ResponseInterface() {
		
		@Override
		public void onResponse(AdResult result) {
			// Unlike the banner, a 200 makes the ad ready at once; the HTML is rendered only when
			// the activity opens. Exceptions are dropped.
			try {
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:
					mAdResult = result;
					mReady = true;
					
					if (mAdListener != null) {
						mAdListener.onReceiveAd(getAd());
					}
					break;
				default:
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
	
	/**
	 * get the ad
	 *
	 * @return Ad 
	 */
	private Ad getAd() {
		return this;
	}
	
	/**
	 * Instantiates a new interstitial ad.
	 *
	 * @param context the context
	 * @param spaceId the space id
	 */
	public InterstitialAd(Context context, String spaceId) {
		mContext = context;
		mSpaceId = spaceId;
		Log.d(TAG, "init with space id:" + spaceId);
		
		// The no-argument constructor takes a fresh event id. The listener below is stored under
		// that id, so the activity's own status with the same id reaches it.
		mAdStatus = new InterstitialAdStatus();
		
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					String eventName = evt.getPropertyName();

					// Events are forwarded only while an ad is ready and a listener is set.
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
					Log.e(TAG, ex.toString());
				}
			}
		});
		
		mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
	}
	
	@Override
	public boolean isReady() {
		return mReady;
	}
	
	@Override
	public void loadAd() {
		mReady = false;
		// reset does nothing in InterstitialAdStatus, so the event id and its listener carry over
		// to the new ad.
		mAdStatus.reset();
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		
		if (AdUtils.isDeviceInfoReady()) {
			String adsRequestUrl = null;
			
			if (mTesting) {
				adsRequestUrl = String.format(mTestUrl, mSpaceId);
			} else {
				adsRequestUrl = String.format(mBaseUrl, mSpaceId);
			}
			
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
					InterstitialAd.this.loadAd();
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
		// Only the request is aborted; an open activity is left alone.
		mAdRequest.abort();
	}
	
	@Override
	public void show() {
		// Without a loaded ad this only logs.
		if (mReady) {
			Log.d(TAG, "open interstital ads activity");
				
			Intent i = new Intent(mContext, InterstitialAdActivity.class);
			i.putExtra(InterstitialAdActivity.HTML, mAdResult.getAds());
			i.putExtra(InterstitialAdActivity.TRACKING_LINK, mAdResult.getTrackerLink());
			// Passes the event id so clicks and closes in the activity reach this object's
			// listener.
			i.putExtra(InterstitialAdActivity.STATUS_ID, mAdStatus.getEventId());
			// Needed to start an activity from a context that is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} else {
			Log.d(TAG, "ads not ready");
		}
	}
	
	/**
	 * for testing (active with test url)
	 * @param testing true for testing
	 */
	@Override
	public void setTesting(boolean testing) {
		mTesting = testing;
	}
}
