/*
 * Shows an indeterminate circular spinner by replacing the ProgressBar's indeterminate drawable
 * with a ProgressDrawable, whose base stroke width is 1.88 dp converted to pixels through
 * DisplayHelper. Each constructor runs the same setup after the superclass constructor. When the
 * view leaves its window, the drawable's animation is stopped and the reference dropped.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.DisplayHelper;

public class CandyCircleProgress extends ProgressBar {
    private ProgressDrawable mProgressDrawable;

    public CandyCircleProgress(Context context) {
        super(context);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomProgress(context.getApplicationContext());
    }

    @RequiresApi(api = 21)
    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCustomProgress(context.getApplicationContext());
    }

    private void initCustomProgress(Context context) {
        // The pixel width passed here is the lower limit for the stroke width that the drawable
        // derives from its bounds.
        mProgressDrawable = new ProgressDrawable(DisplayHelper.getInstance(context).dpToPx(1.88f));
        setIndeterminateDrawable(mProgressDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The field is set to null afterwards, so a later detach does nothing here.
        if(mProgressDrawable != null) {
            mProgressDrawable.stop();
            mProgressDrawable = null;
        }
    }
}
