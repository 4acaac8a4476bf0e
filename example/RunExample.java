/*
 * Plays out, step by step, what a device would do after ExampleActivity starts. Robolectric only
 * records the services and activities that the app asks for. So run() takes each recorded intent
 * in the order the app issued it and builds that component from it. Between steps it lets
 * background requests finish and fires the web view callbacks that mark an ad ready.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvito.InterstitialAdActivity;
import com.torvito.PopUpAdService;
import com.torvito.TorvitoAdTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;

import stubs.AdServer;

/*
 * Runs ExampleActivity under Robolectric against the stand-in ad server, printing the log:
 * mvn -B -q test -Dtest=RunExample
 * Robolectric plays the device: it starts the services and the activity that the app asks for,
 * and tells each web view when its page has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the activity's callback lines show in the
        // build output.
        ShadowLog.stream = System.out;
        AdServer.start(Paths.get("stubs/ads.json"));
        Application app = RuntimeEnvironment.getApplication();

        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // getNextStartedService hands back intents in the order onCreate started them, so the
        // pop-up service is built before the tracking service.
        Robolectric.buildService(PopUpAdService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Robolectric.buildService(TorvitoAdTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Lets the ad requests started above come back before any page callback is fired.
        idle();
        // Runs after idle(), so the banner's HTML has already been loaded into its web view.
        pageLoaded(activity);

        // The interstitial shown from onReceiveAd appears as the next started activity. setup()
        // takes it through create, start and resume.
        Activity interstitial = Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        pageLoaded(interstitial);
    }

    /**
     * About two seconds in all: 200 rounds of 10 ms of looper time plus 10 ms of real sleep, with
     * no completion check, unlike AdTest.await.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void pageLoaded(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content's first child to be a ViewGroup whose first child is the WebView;
        // for ExampleActivity that is the banner. Any other layout makes a cast fail.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
    }
}
