/*
 * Tests BaseDialog's constructors and how its buttons reach a DialogCallback. The shared callback
 * records which dialog answered positive or negative and then closes it with dismiss(false), so
 * the isShowing checks rely on the callback as well as the dialog. Cases cover the title, message
 * and button text, a dialog without a message, and a negative button that has been disabled.
 */
package com.camera.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.camera.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    private Activity activity;
    private BaseDialog positive;
    private BaseDialog negative;

    /**
     * Each answer is recorded and then the dialog is dismissed; a test that expects the dialog to
     * stay open relies on this callback not being reached.
     */
    private final BaseDialog.DialogCallback callback = new BaseDialog.DialogCallback() {
        @Override
        public void onResultPositive(BaseDialog dialog) {
            positive = dialog;
            dialog.dismiss(false);
        }

        @Override
        public void onResultNegative(BaseDialog dialog) {
            negative = dialog;
            dialog.dismiss(false);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void userInputDialog_buttonsReachTheCallback() {
        // The four-argument form sets the title and message; the positive button shows the default
        // text from resources.
        BaseDialog dialog = new BaseDialog(activity, "Title", "Message", callback);
        dialog.show();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_posi), ((TextView) dialog.findViewById(R.id.btn_posi)).getText().toString());

        // A click on the positive button must reach onResultPositive only, and the callback's
        // dismissal closes the dialog.
        dialog.findViewById(R.id.btn_posi).performClick();
        assertSame(dialog, positive);
        assertNull(negative);
        assertFalse(dialog.isShowing());

        // The three-argument form has no message, and setAlertButtonNega returns the dialog so the
        // call can be chained.
        BaseDialog second = new BaseDialog(activity, "Title", callback).setAlertButtonNega("No");
        second.show();
        // without a message the message line is hidden
        assertEquals(View.GONE, second.findViewById(R.id.tv_msg).getVisibility());
        assertEquals("No", ((TextView) second.findViewById(R.id.btn_nega)).getText().toString());
        second.findViewById(R.id.btn_nega).performClick();
        assertSame(second, negative);
    }

    @Test
    public void blockedNegativeButtonAnswersNothing() {
        BaseDialog dialog = new BaseDialog(activity, "Title", "Message", callback);
        dialog.show();
        // Disabling is done after show(), so the button is already laid out when it is turned off.
        dialog.disableNegativeButton();

        View nega = dialog.findViewById(R.id.btn_nega);
        assertFalse(nega.isEnabled());
        // The click runs on a disabled button; the test expects no negative answer and the dialog
        // to stay open.
        nega.performClick();
        assertNull(negative);
        assertTrue(dialog.isShowing());
    }
}
