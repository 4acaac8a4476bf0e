/*
 * Callbacks AdWebView makes on page load, on a close link and on an ad click. Returning true makes
 * the WebView skip that navigation.
 */
package com.torvito;

/*
 * An interface use when callback.
 */

interface AdsHandleInterface {
    void onLoad();

    boolean onClose();

    boolean onClick();
}
