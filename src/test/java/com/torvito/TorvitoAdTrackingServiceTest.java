/*
 * Tests the install tracking service. On a first run it posts the device's track entries once,
 * sets TORVITO_INSTALLED in the TorvitoAdFile preferences and stops itself. With the flag already
 * set it sends nothing and still stops itself.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdTrackingServiceTest extends AdTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the service writes, as the first test checks, so the second test can
     * set the flag beforehand.
     */
    private final SharedPreferences mPreferences = mApp.getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE);

    @Test
    public void postsTheInstallStoresItAndStops() throws Exception {
        TorvitoAdTrackingService service = Robolectric.buildService(TorvitoAdTrackingService.class).create().startCommand(0, 1).get();
        // The service stops itself after posting, so waiting for that stop is waiting for the
        // request.
        await(() -> shadowOf(service).isStoppedBySelf());

        List<String> requests = AdServer.requests();
        assertEquals(1, requests.size());
        String post = requests.get(0);
        // The URI carries only os=android. The DeviceInfo entries form the POST body, which
        // AdServer logs after a space, so "package=" starts the body.
        assertTrue(post, post.startsWith("POST https://www.adnetwork.example/track_install/?os=android package=" + mApp.getPackageName() + "&model="));
        assertTrue(post, post.contains("&os_version=") && post.contains("&lang=") && post.contains("&android_id="));
        assertTrue(mPreferences.getBoolean("TORVITO_INSTALLED", false));
    }

    @Test
    public void alreadyTrackedSendsNothing() throws Exception {
        mPreferences.edit().putBoolean("TORVITO_INSTALLED", true).commit();
        TorvitoAdTrackingService service = Robolectric.buildService(TorvitoAdTrackingService.class).create().startCommand(0, 1).get();
        // With nothing sent there is no event to wait for, so a fixed 500 ms gives a stray request
        // time to arrive before the log is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AdServer.requests().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
