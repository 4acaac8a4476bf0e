/*
 * Sets up every ad type from one activity, with the activity as the only listener. The banner
 * becomes the whole content view and loads at once. The interstitial loads in the background and
 * is shown from onReceiveAd. The pop-up and tracking services start through intents, after their
 * static configuration is set.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torvito.Ad;
import com.torvito.AdErrorCode;
import com.torvito.AdListener;
import com.torvito.BannerAdView;
import com.torvito.InterstitialAd;
import com.torvito.PopUpAdService;
import com.torvito.TorvitoAdTrackingService;

/*
 * An app's activity using the ads library: a banner, an interstitial shown once it is received,
 * the pop-up ad service and the install tracking. It logs every callback.
 */
public class ExampleActivity extends Activity implements AdListener {
    private static final String TAG = "ExampleActivity";
    private InterstitialAd mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The second argument is the space id, sent as sid in the ad request. The tests serve 11
        // as a banner, 12 as an interstitial and 13 as the pop-up.
        BannerAdView banner = new BannerAdView(this, "11");
        banner.setAdListener(this);
        // The banner must be the content root. RunExample reaches its web view as the first child
        // of the content's first child.
        setContentView(banner);
        banner.loadAd();
        banner.show();

        mInterstitial = new InterstitialAd(this, "12");
        mInterstitial.setAdListener(this);
        mInterstitial.loadAd();

        // The service reads this static field, not the intent, so it has to be set before
        // startService.
        PopUpAdService.spaceId = "13";
        startService(new Intent(this, PopUpAdService.class));
        startService(new Intent(this, TorvitoAdTrackingService.class));
    }

    public void onReceiveAd(Ad ad) {
        Log.i(TAG, "onReceiveAd " + ad.getClass().getSimpleName());
        // Both ads report here, so identity with mInterstitial tells them apart. show() starts
        // InterstitialAdActivity, which RunExample picks up as the next started activity.
        if (ad == mInterstitial) {
            mInterstitial.show();
        }
    }

    public void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode) {
        Log.i(TAG, "onFailedToReceiveAd " + ad.getClass().getSimpleName() + " " + errorCode);
    }

    public void onPresentScreen(Ad ad) {
        Log.i(TAG, "onPresentScreen " + ad.getClass().getSimpleName());
    }

    public void onDismissScreen(Ad ad) {
        Log.i(TAG, "onDismissScreen " + ad.getClass().getSimpleName());
    }

    public void onLeaveApplication(Ad ad) {
        Log.i(TAG, "onLeaveApplication " + ad.getClass().getSimpleName());
    }
}
