/*
 * Shows text with extra spacing between letters. On Lollipop and later it uses the platform letter
 * spacing. On older releases it rebuilds the text with a no-break space between characters and
 * scales each inserted space horizontally by the spacing factor. The field text always keeps the
 * caller's text, not the rebuilt version, and getText returns that field, so callers never see the
 * inserted spaces.
 */
package com.camera.base.ui;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {
    private CharSequence text;
    private float letterSpacing = 0.1f;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the superclass constructor already passed text through the overridden setText, that
        // value is kept; otherwise the text is taken from super.getText().
        if (text == null) {
            text = super.getText();
        }
        // The spacing is applied again here because the 0.1f initializer of letterSpacing takes
        // effect only after the superclass constructor has returned.
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (text == null) {
            text = super.getText();
        }
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setCustomLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applyScaleSpans();
        } else {
            setLetterSpacing(letterSpacing);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The text is stored before super.setText so that setCustomLetterSpacing, and getText,
        // work from the caller's text.
        this.text = text;
        super.setText(text, type);
        setCustomLetterSpacing(letterSpacing);
    }

    @Override
    public CharSequence getText() {
        return this.text;
    }

    /**
     * Applies custom spans for pre-v21
     */
    private void applyScaleSpans() {
        if(this != null && text != null) {
            //Build spanned string
            StringBuilder builder = new StringBuilder();
            // For example, "AB" becomes "A", a no-break space, then "B", giving length 3; a single
            // character gets no space.
            for (int c = 0; c < text.length(); c++) {
                builder.append("" + text.charAt(c));
                if (c + 1 < text.length()) {
                    builder.append("\u00A0");
                }
            }
            SpannableString finalText = new SpannableString(builder.toString());
            if (builder.toString().length() > 1) {
                // The inserted spaces sit at the odd indexes, so with 0.1 each space is drawn at a
                // tenth of its normal width.
                for (int c = 1; c < builder.toString().length(); c += 2) {
                    finalText.setSpan(new ScaleXSpan(letterSpacing), c, c + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Calling super.setText skips the override, so the stored text stays the caller's text
            // and this method does not recurse.
            super.setText(finalText, BufferType.SPANNABLE);
        }
    }
}
