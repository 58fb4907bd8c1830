/*
 * Checks under Robolectric that LoadActivity asks AdMob next when its Facebook interstitial fails
 * to load, and finishes once that load fails too; each step is read from log lines.
 */
package solvolix.com.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    @Test
    public void facebookErrorFallsBackToAdmobWhoseFailureClosesTheActivity() {
        // setup() runs create, start and resume; ad callbacks are posted to the main looper and
        // wait for idle().
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class).setup();
        LoadActivity activity = controller.get();
        // Facebook's onError starts AdMob; AdMob's failure calls loadFail
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasLog("FacebookAds", activity.getString(R.string.fb_full)));
        assertTrue(hasLog("GoogleAds", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"));
        assertTrue(activity.isFinishing());
    }

    /**
     * This is a substring match, so a line passes if it holds part anywhere, such as a placement
     * ID inside the load message.
     */
    private static boolean hasLog(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
