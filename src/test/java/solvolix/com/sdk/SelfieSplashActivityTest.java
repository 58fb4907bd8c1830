/*
 * Runs SelfieSplashActivity under Robolectric, presses its buttons and checks the intents it
 * starts, the events logged under AppEventsLogger and that the screen stays open. Every ad load in
 * these tests ends without a fill.
 */
package solvolix.com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cysavan.android.gpulumera.camera.ActivityCamera;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelfieSplashActivityTest {

    @Test
    public void selfieReachesTheCameraScreenAndTheFailedInterstitialIsLogged() {
        SelfieSplashActivity activity = Robolectric.setupActivity(SelfieSplashActivity.class);
        activity.findViewById(R.id.btnSelfie).performClick();
        // idle() runs the posted ad-failure callbacks before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), started.getComponent().getClassName());
        // The camera screen is built from the exact intent the splash started; its own start-up
        // then starts ActivityCameraInternal, which is asserted next.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started).setup().get();
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // The expected text has one space before the package name, while the store-button event
        // has none; logged() needs the whole message to match.
        assertTrue(logged("Load ads error " + activity.getPackageName()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void moreFiltersOpensTheStorePageInItsOwnTask() {
        SelfieSplashActivity activity = Robolectric.setupActivity(SelfieSplashActivity.class);
        // There is no idle() here: the store intent is read straight after the click, so the click
        // itself must start it.
        activity.findViewById(R.id.btnGetMorefilter).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("play.google.com", started.getData().getHost());
        // Masking the flag bit lets other flags be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(logged("Get More Filter" + activity.getPackageName()));
    }

    @Test
    public void nativeAdErrorFallsBackToAdmobAndKeepsTheSplash() {
        SelfieSplashActivity activity = Robolectric.setupActivity(SelfieSplashActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout_ads_fb).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /**
     * True only when a message under AppEventsLogger equals event exactly, since each event name
     * is written there as the whole message.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            if (item.msg.equals(event)) {
                return true;
            }
        }
        return false;
    }
}
