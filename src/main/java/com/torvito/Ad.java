/*
 * loadAd returns before the ad arrives. The AdListener hears the outcome, and isReady turns true
 * only later.
 */
package com.torvito;

/*
 * The common interface of every ad type.
 */

public interface Ad {
    boolean isReady();

    void loadAd();

    void setAdListener(AdListener adListener);

    void stopLoading();

    void show();

    void setTesting(boolean testing);
}
