/*
 * The tests see onReceiveAd or onFailedToReceiveAd after loading, then onPresentScreen,
 * onLeaveApplication on a link and onDismissScreen on close.
 */
package com.torvito;

/*
 * The listener an app implements to follow an ad.
 */

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
