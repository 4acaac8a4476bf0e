/*
 * The ad tests extend this class. A @Before method restarts AdServer with stubs/ads.json, which
 * also clears its request log. await() is the usual way to wait: it alternates Robolectric's
 * paused main looper with real sleeps until a condition holds. Events keeps callback names in
 * arrival order, so a test can compare the whole sequence at once.
 */
package com.torvito;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/*
 * What the ad tests share: the stand-in ad server, waiting for the background requests, the web
 * view's page and link callbacks, and a listener that records what it is told.
 */
abstract class AdTest {
    @Before
    public void startAdServer() throws Exception {
        AdServer.start(Paths.get("stubs/ads.json"));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is checked before each round, so one already true returns at once. A
            // slow one fails with "timed out" after about 10000 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Both steps are needed: the sleep lets background threads finish, and idleFor runs
            // what they posted to the paused main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * The listener is set before loadAd, so no early callback is missed.
     */
    static Events load(Ad ad) {
        Events events = new Events();
        ad.setAdListener(events);
        ad.loadAd();
        return events;
    }

    /**
     * Matches substrings of whole request lines. "sid=11&" counts sid 11 but not sid 110, whose
     * line has "sid=110&".
     */
    static long requestsFor(String part) {
        return AdServer.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Depth first, children in index order, the view itself first. Returns the first match, or
     * null. The instanceof check ends the loop at once for a leaf.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void pageLoaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    }

    static boolean openLink(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static class Events implements AdListener {
        final List<String> names = new ArrayList<String>();
        /**
         * Holds the last error received and stays null until onFailedToReceiveAd, which tests poll
         * for with await.
         */
        AdErrorCode error;

        public void onReceiveAd(Ad ad) {
            names.add("onReceiveAd");
        }

        public void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode) {
            names.add("onFailedToReceiveAd");
            error = errorCode;
        }

        public void onPresentScreen(Ad ad) {
            names.add("onPresentScreen");
        }

        public void onDismissScreen(Ad ad) {
            names.add("onDismissScreen");
        }

        public void onLeaveApplication(Ad ad) {
            names.add("onLeaveApplication");
        }
    }
}
