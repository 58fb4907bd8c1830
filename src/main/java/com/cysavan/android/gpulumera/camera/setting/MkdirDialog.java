/*
 * Shows a dialog where the user types a name and passes that text to a PathConfirmListener when
 * confirm is tapped, while cancel dismisses it. The clear button and the hint text trade places:
 * focusing the field shows the clear button and hides the hint. Clearing the field, or leaving it
 * empty when focus goes, brings the hint back and hides the keyboard. setConfirmListener must be
 * called before the user can tap confirm, because the confirm handler calls the listener without a
 * null check.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.base.ui.RippleClickListener;
import com.camera.base.ui.RippleRelativeLayout;
import com.cysavan.android.gpulumera.R;

public class MkdirDialog extends Dialog {

    private EditText pathInput;
    private TextView hintView;
    private ImageView clearButton;
    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;
    /**
     * Set only through setConfirmListener. Confirm does not dismiss the dialog itself, so the
     * dialog stays open after the listener runs.
     */
    private PathConfirmListener confirmListener;

    public MkdirDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups below only find views after this layout is inflated, so they must
        // follow this call.
        setContentView(R.layout.dialog_setting_mkdir);

        pathInput = (EditText) findViewById(R.id.et_mkdir_name);
        hintView = (TextView) findViewById(R.id.tv_mkdir_hint);
        clearButton = (ImageView) findViewById(R.id.iv_mkdir_clear);
        cancelButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_cancel);
        confirmButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // The text is passed exactly as typed, with no trimming or check, so a blank field
                // reaches the listener as an empty string.
                String name = pathInput.getText().toString();
                confirmListener.confirmPathName(name);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility swap is also done here because the field may not have focus, in
                // which case the focus listener would not run.
                clearButton.setVisibility(View.INVISIBLE);
                hintView.setVisibility(View.VISIBLE);
                pathInput.setText("");
                pathInput.clearFocus();
                // Asks the window to keep the soft keyboard hidden now that the field is empty.
                MkdirDialog.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        pathInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                } else {
                    String text = pathInput.getText().toString();
                    // Only an empty field goes back to the hint state. Typed text keeps the clear
                    // button visible after focus leaves.
                    if (text.isEmpty()) {
                        clearButton.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.VISIBLE);
                        pathInput.clearFocus();
                        MkdirDialog.this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    public interface PathConfirmListener {
        void confirmPathName(String date);
    }

    public void setConfirmListener(PathConfirmListener listener) {
        confirmListener = listener;
    }
}
