/*
 * Tests the floating pop-up that PopUpAdService adds as a window. Before each test the service is
 * created with space id 13, and the test waits until the pop-up turns visible; after each test it
 * is destroyed. Windows are read from Robolectric's WindowManager shadow: only the pop-up when
 * collapsed, the pop-up plus its extended view when expanded. Touches are synthetic MotionEvents
 * sent straight to the pop-up, and positions are read from its window layout params.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdServiceTest extends AdTest {
    private ServiceController<PopUpAdService> mController;
    private PopUpAdService mService;
    private PopUpAdView mPopup;

    @Before
    public void startService() throws Exception {
        // The service reads this static field, so it is set before the service is built.
        PopUpAdService.spaceId = "13";
        mController = Robolectric.buildService(PopUpAdService.class, new Intent(RuntimeEnvironment.getApplication(), PopUpAdService.class)).create().startCommand(0, 1);
        mService = mController.get();
        // The first window added is the collapsed pop-up.
        mPopup = (PopUpAdView) windows().get(0);
        // The pop-up is visible only once the ad has loaded, so every test starts from a loaded
        // pop-up.
        await(() -> mPopup.getVisibility() == View.VISIBLE);
    }

    @After
    public void destroyService() {
        mController.destroy();
    }

    private List<View> windows() {
        // The service's window manager; its shadow lists views in the order they were added.
        ShadowWindowManagerImpl windowManager = Shadow.extract(mService.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private void touch(int action, int x, int y) {
        mPopup.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        // Down and up at one point, with no move between, is a tap, which toggles expansion.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
    }

    @Test
    public void showsExpandsShrinksAndClosesWithBack() throws Exception {
        assertEquals(1, requestsFor("ads.example/get_ad/?sid=13&os=android&package="));
        // The starting position equals the edge point computed for (0, 0).
        Point edge = mPopup.getEdgePoint(0, 0);
        assertEquals(edge.x, params(mPopup).x);
        assertEquals(edge.y, params(mPopup).y);
        assertEquals(16, ((BitmapDrawable) find(mPopup, ImageView.class).getDrawable()).getBitmap().getWidth());

        // A tap adds the extended view as a second window at getExpandLowestPoint().y; the await
        // below sees it slide to y 0.
        tap();
        assertTrue(mPopup.isExpand());
        assertEquals(2, windows().size());
        View extended = windows().get(1);
        assertSame(mPopup.getExtendedView(), extended);
        assertEquals(mPopup.getExpandLowestPoint().y, params(extended).y);
        await(() -> params(extended).y == 0);

        // Clicking the extended view collapses it and removes its window.
        extended.performClick();
        assertFalse(mPopup.isExpand());
        assertEquals(1, windows().size());

        // Expands again and closes at once, while the expand animation is still running.
        tap();
        windows().get(1).performClick();
        // the expand spring is still running and must leave the removed window alone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, windows().size());

        tap();
        // The pop-up consumes Back (true), collapses and stops the service, which Robolectric
        // records as a stopped service.
        assertTrue(mPopup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(mPopup.isExpand());
        assertEquals(PopUpAdService.class.getName(), shadowOf(mService).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so destroy is called by hand to check that the pop-up
        // window goes too.
        mController.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void linksInTheExpandedAdStopTheService() {
        tap();
        WebView web = find(mPopup.getExtendedView(), WebView.class);
        // A click link in the extended ad opens an ACTION_VIEW intent from the service and stops
        // the service.
        assertTrue(openLink(web, "http://www.adnetwork.example/click/?sid=13"));
        assertNotNull(shadowOf(mService).getNextStoppedService());
        Intent opened = shadowOf(mService).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.adnetwork.example/click/?sid=13", opened.getDataString());

        assertTrue(openLink(web, "close://now"));
        assertNotNull(shadowOf(mService).getNextStoppedService());
    }

    @Test
    public void dragMovesAndReleaseSnapsToTheNearerEdge() throws Exception {
        int startX = params(mPopup).x;
        int startY = params(mPopup).y;
        // The window moves by down minus current, the reverse of the finger's delta: x grows by
        // 300 − 100 = 200 and y by 300 − 200 = 100.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(startX + 200, params(mPopup).x);
        assertEquals(startY + 100, params(mPopup).y);

        // Computed from the dragged position before release. assertNotEquals makes sure the snap
        // really changes x, so the await proves the window moved.
        Point edge = mPopup.getEdgePoint(startX + 200, startY + 100);
        assertNotEquals(startX, edge.x);
        // A release after a move ends a drag, not a tap, so nothing expands.
        touch(MotionEvent.ACTION_UP, 100, 200);
        assertFalse(mPopup.isExpand());
        await(() -> params(mPopup).x == edge.x && params(mPopup).y == edge.y);
    }

    @Test
    public void secondStartHidesAndShows() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        // The edge point for the dragged position, which is startX + 200 and startY, since y did
        // not change.
        Point edge = mPopup.getEdgePoint(params(mPopup).x, params(mPopup).y);

        // false hides the pop-up, and true shows it again and snaps it to the edge. The same
        // window is reused, and no new ad request is made.
        mService.onStartCommand(new Intent().putExtra(PopUpAdService.ORIENTATION_CHANGE, false), 0, 2);
        assertEquals(View.INVISIBLE, mPopup.getVisibility());
        mService.onStartCommand(new Intent().putExtra(PopUpAdService.ORIENTATION_CHANGE, true), 0, 3);
        assertEquals(View.VISIBLE, mPopup.getVisibility());
        await(() -> params(mPopup).x == edge.x && params(mPopup).y == edge.y);
        assertEquals(1, windows().size());
        assertEquals(1, requestsFor("sid=13&"));
    }
}
