/*
 * Shows an interstitial ad full screen, using the HTML and tracking link that InterstitialAd.show
 * puts in the launching intent. The web view stays hidden until its page loads, then becomes
 * visible and reports "showed". A click opens the tracking link and reports "clicked", and a close
 * finishes the activity so onDestroy reports "closed". Reports go through an InterstitialAdStatus
 * built with the event id from the intent, so they reach the listener that the launching
 * InterstitialAd registered under that id.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Active the interstitial (full screen) ads activity 
 */
public class InterstitialAdActivity extends Activity {
	/** The Constant TAG. */
	private static final String TAG = "[TorviTo]InterstitialAdActivity";
	
	/** The html. */
	private String mHtml;
	
	/** The tracking link. */
	private String mTrackingLink;
	
	/** The status id. */
	private int mEventId;
	
	/** The ad status. */
	private InterstitialAdStatus mAdStatus;
	
	/** The intent extra key of the ad html. */
	static final String HTML = "html";
	
	/** The tracking link. */
	static final String TRACKING_LINK = "tracking_link";
	
	/** The event id. */
	static final String STATUS_ID = "ad_status_id";
	
	/** The webview. */
	private AdWebView mWebview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags are set before super.onCreate and
		// setContentView, because a window feature can't be requested once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		mHtml = extras.getString(HTML);
		mTrackingLink = extras.getString(TRACKING_LINK);
		mEventId = extras.getInt(STATUS_ID);
		
		init();
	}
	
	/**
	 * init the activity
	 */
	private void init() {
		// Built from the passed id rather than a new one, so its events reach the listener stored
		// for that id; a missing extra reads as 0, which the counter never hands out, so those
		// events go nowhere.
		mAdStatus = new InterstitialAdStatus(mEventId);
		
		mWebview = new AdWebView(this);
		
		mWebview.setListener(new AdsHandleInterface() {
			
			@Override
			public boolean onClose() {
				finish();
				return true;
			}
			
			@Override
			public boolean onClick() {
				showAds();
				return true;
			}
			
			@Override
			public void onLoad() {
				mAdStatus.setShowed(true);
				mWebview.show();
			}
		});
		
		mWebview.init();
		mWebview.hide();
		
		mWebview.setHtml(mHtml);
		RelativeLayout rl = new RelativeLayout(this);
		
		rl.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		
		rl.addView(mWebview, params);
		
		this.setContentView(rl);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * open the broswer to show the ads
	 */
	private void showAds() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(mTrackingLink));
		startActivity(i);
		mAdStatus.setClicked(true);
	}
	
	@Override
	public void onDestroy() {
		mAdStatus.setClosed(true);
		super.onDestroy();
	}
}
