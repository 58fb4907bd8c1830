/*
 * Drives the new-folder dialog under Robolectric: it shows the dialog on a bare activity, types a
 * name, confirms, clears the field and cancels. At each step it checks what the listener received,
 * whether the hint and clear icon are visible, and whether the dialog is still showing.
 */
package com.cysavan.android.gpulumera.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cysavan.android.gpulumera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MkdirDialogTest {

    /**
     * Sends a full down-then-up touch pair at the origin instead of calling performClick, so the
     * press goes through the view's touch handling. Idling the main looper afterwards runs any
     * work the press posted before the caller asserts.
     */
    private static void release(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedNameGoesToTheListenerAndClearReturnsTheIdleLook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<String> names = new ArrayList<>();
        // A user taps the field, so the window is in touch mode and a cleared field keeps no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MkdirDialog dialog = new MkdirDialog(activity);
        dialog.setConfirmListener(new MkdirDialog.PathConfirmListener() {
            @Override
            public void confirmPathName(String name) {
                names.add(name);
            }
        });
        dialog.show();
        EditText input = (EditText) dialog.findViewById(R.id.et_mkdir_name);
        View hint = dialog.findViewById(R.id.tv_mkdir_hint);
        View clear = dialog.findViewById(R.id.iv_mkdir_clear);

        // Focus alone, before any text is typed, is expected to hide the hint and show the clear
        // icon.
        input.requestFocus();
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        input.setText("Trips");
        // One confirm press must deliver the typed text and leave the dialog open. The final size
        // check of 1 shows that cancel adds no further name.
        release(dialog.findViewById(R.id.ly_mkdir_confirm));
        assertEquals("Trips", names.get(0));
        assertTrue(dialog.isShowing());

        // Clearing empties the text and restores the unfocused look. Touch mode, set above, keeps
        // focus from coming back to the field.
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        release(dialog.findViewById(R.id.ly_mkdir_cancel));
        assertFalse(dialog.isShowing());
        assertEquals(1, names.size());
    }
}
