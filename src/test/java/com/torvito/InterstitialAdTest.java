/*
 * Tests InterstitialAd with the application as context. A good load becomes ready without any page
 * callback. show() then starts InterstitialAdActivity, passing the prepared HTML and the tracking
 * link as intent extras, and the test drives that activity through its WebView. Space 11, which
 * the banner test loads, is reported here as a failure with the same message as an unknown id.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdTest {
    private static final String TRACKING_LINK = "http://www.adnetwork.example/click/?sid=12";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void loadsAndShowsInItsActivity() throws Exception {
        InterstitialAd ad = new InterstitialAd(mApp, "12");
        Events events = load(ad);
        // Unlike the banner, readiness needs no onPageFinished here.
        await(ad::isReady);
        assertEquals(1, requestsFor("/img/interstitial.png"));

        ad.show();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        String html = started.getStringExtra(InterstitialAdActivity.HTML);
        assertTrue(html, html.contains("src=\"file://" + mApp.getCacheDir()) && html.contains("close://now"));
        assertEquals(TRACKING_LINK, started.getStringExtra(InterstitialAdActivity.TRACKING_LINK));

        // Robolectric does not launch the recorded intent, so it is passed to buildActivity.
        ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
        InterstitialAdActivity activity = controller.get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The WebView stays INVISIBLE until onPageFinished, so the page shows only once it has
        // loaded.
        assertEquals(View.INVISIBLE, web.getVisibility());
        pageLoaded(web);
        assertEquals(View.VISIBLE, web.getVisibility());

        assertTrue(openLink(web, TRACKING_LINK));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(TRACKING_LINK, opened.getDataString());
        assertTrue(openLink(web, "close://now"));
        assertTrue(activity.isFinishing());
        // Under Robolectric, finish() does not run the later lifecycle steps, so they are driven
        // by hand before the callbacks are checked.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onReceiveAd", "onPresentScreen", "onLeaveApplication", "onDismissScreen"), events.names);
    }

    @Test
    public void failedAdIsNotShown() throws Exception {
        InterstitialAd ad = new InterstitialAd(mApp, "11");
        Events events = load(ad);
        await(() -> events.error != null);

        assertEquals("Fail to load ads. Check if space id is valid.", events.error.getErrorMessage());
        assertFalse(ad.isReady());
        // show() on an ad that is not ready starts no activity.
        ad.show();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
