/*
 * Tests CandyFloatingButton's touch handling. setUp puts a 100x100 button with a red drawable into
 * an activity, and a listener counts clicks. touch() sends events at the centre, (50,50), and then
 * moves the main looper's clock on by one second so that any animation a tap starts has finished
 * before the checks run.
 */
package com.camera.base.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CandyFloatingButtonTest {

    private CandyFloatingButton button;
    private int clicks;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with null attributes and style 0, so only the setters called below configure it.
        button = new CandyFloatingButton(activity, null, 0);
        button.setNormalImage(new ColorDrawable(Color.RED));
        button.setOnClickListener(v -> clicks++);
        activity.setContentView(button, new ViewGroup.LayoutParams(100, 100));
    }

    private void touch(int... actions) {
        // All events in one call share a single timestamp, and each is sent straight to the
        // button.
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, 50, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void onlyAReleaseOnAnEnabledButtonClicks() {
        // A full tap on a disabled button must not click; the test checks this together with the
        // cancelled press below.
        button.setEnabled(false);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        button.setEnabled(true);
        // a parent took the gesture over, as a scroll does
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        assertEquals(0, clicks);

        // Only a press and release on the enabled button produce a click, so the count becomes 1.
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(1, clicks);
    }

    @Test
    public void aHideTapLeavesTheButtonHidden() {
        // In HIDE mode a tap is expected to leave the button INVISIBLE after its animation.
        button.setAnimationMode(CandyFloatingButton.Mode.HIDE);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, button.getVisibility());

        // In HIDENSHOW mode a tap makes the button visible again once the animation has run.
        button.setAnimationMode(CandyFloatingButton.Mode.HIDENSHOW);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void aPressOrAHideAndShowReturnsToTheDefaultScaleSetAfterConstruction() {
        // The scale is set after construction; both a plain press and a hide-and-show tap are
        // expected to end at 0.5, not at full size.
        button.setDefaultScale(0.5f);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(0.5f, button.getScaleX(), 0.001f);

        button.setAnimationMode(CandyFloatingButton.Mode.HIDENSHOW);
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(0.5f, button.getScaleX(), 0.001f);
    }
}
