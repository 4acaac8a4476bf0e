/*
 * Tests BannerAdView hosted in a plain Activity against AdServer. The cases are a full cycle of
 * load, ready, show, click, close and reload; an unknown space id in testing mode; an ad without
 * images; and that AdCache keeps no truncated download. The banner tests wait for the fetched HTML
 * to reach the WebView, then fire onPageFinished by hand, which is what makes the banner ready.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest extends AdTest {
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh host activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadsShowsOpensClosesAndLoadsAgain() throws Exception {
        BannerAdView banner = new BannerAdView(mActivity, "11");
        Events events = load(banner);
        WebView web = find(banner, WebView.class);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        String request = AdServer.requests().get(0);
        // sid comes first and os=android second, followed by the DeviceInfo entries starting with
        // package.
        assertTrue(request, request.startsWith("GET https://www.adserver.example/get_ad/?sid=11&os=android&package="));
        assertTrue(request, request.contains("&model=") && request.contains("&os_version=") && request.contains("&lang="));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("src=\"file://" + mActivity.getCacheDir()) && html.contains("close://now"));
        // The image is downloaded exactly once while loading.
        assertEquals(1, requestsFor("/img/banner.png"));
        // Having the HTML is not enough; readiness waits for onPageFinished.
        assertFalse(banner.isReady());

        pageLoaded(web);
        assertTrue(banner.isReady());
        banner.show();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner handles a click link itself (true) and opens it as an ACTION_VIEW intent on
        // the host activity.
        assertTrue(openLink(web, "http://www.adnetwork.example/click/?sid=11"));
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.adnetwork.example/click/?sid=11", opened.getDataString());
        assertTrue(openLink(web, "close://now"));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(Arrays.asList("onReceiveAd", "onPresentScreen", "onLeaveApplication", "onDismissScreen"), events.names);

        // The previous load record is kept so await can detect by identity when the reload
        // replaces it; a null check would pass at once.
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        banner.loadAd();
        // loadAd clears readiness at once, before any new answer arrives.
        assertFalse(banner.isReady());
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != first);
        pageLoaded(web);
        // Image URLs carry no sid, so "sid=11&" counts ad requests only. Two means the reload
        // asked the server again.
        assertEquals(2, requestsFor("sid=11&"));
        // Index 4 is the first callback after the four of the first cycle.
        assertEquals("onReceiveAd", events.names.get(4));
    }

    @Test
    public void unknownSpaceIdFails() throws Exception {
        BannerAdView banner = new BannerAdView(mActivity, "99");
        // Testing mode sends the request to test.adserver.example with act=get_ad ahead of sid, as
        // the count below checks.
        banner.setTesting(true);
        Events events = load(banner);
        await(() -> events.error != null);

        assertEquals(1, requestsFor("test.adserver.example/?act=get_ad&sid=99&"));
        // AdServer answers 404 for this sid, and the listener gets error code -1 with this
        // message.
        assertEquals(-1, events.error.getErrorCode());
        assertEquals("Fail to load ads. Check if space id is valid.", events.error.getErrorMessage());
        assertEquals(Arrays.asList("onFailedToReceiveAd"), events.names);
        assertFalse(banner.isReady());
    }

    @Test
    public void adWithoutImagesIsHandedOn() throws Exception {
        Path data = Files.createTempFile("ads", ".json");
        Files.writeString(data, "{\"21\": {\"ad_type\": 6, \"sid\": 21, \"ads\": \"<a href='javascript:void(0)'>close</a>\"}}");
        // Restarting swaps the served data and clears the request log; the ports stay bound from
        // the first start.
        AdServer.start(data);
        BannerAdView banner = new BannerAdView(mActivity, "21");
        banner.loadAd();
        WebView web = find(banner, WebView.class);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        assertEquals("<a href='close://now'>close</a>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Only the ad request is made, since there is no image to fetch.
        assertEquals(1, AdServer.requests().size());
    }

    @Test
    public void brokenImageDownloadIsNotCached() throws Exception {
        // Port 0 picks a free port, and the backlog of 2 matches the two requests answered below.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // answers each request with one chunk of the image and then drops the connection
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        // The chunk is announced as 7 bytes and no terminating zero-length chunk
                        // follows, so the reader sees the stream end mid-body.
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes());
                    } catch (Exception ex) {
                        return;
                    }
                }
            }).start();
            String url = "http://www.adserver.example:" + server.getLocalPort() + "/img/broken.png";

            // A failed download gives back the URL itself instead of a file path. The second call
            // giving the URL again shows the first partial file was not kept as a cache hit.
            assertEquals(url, new AdCache(mActivity).execute(url).get());
            assertEquals(url, new AdCache(mActivity).execute(url).get());
        }
    }
}
