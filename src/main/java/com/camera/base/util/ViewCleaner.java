/*
 * Strips drawables and their callbacks from a view tree, depth first, and empties each ViewGroup,
 * so the views stop holding on to drawables. The list and SparseArray forms dereference each
 * WeakReference and pass the result to recycleView; clean and release only forward to these
 * methods.
 */
package com.camera.base.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewCleaner {

    public static void clean(View view) {
        recycleView(view);
    }

    public static void release(View view) {
        recycleView(view);
    }

    public static void clean(List<WeakReference<View>> mList) {
        recycleViews(mList);
    }

    public static void release(SparseArray<WeakReference<View>> mArray) {
        recycleViews(mArray);
    }

    public static void recycleView(View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup mViewGroup = (ViewGroup)view;
                int viewGroupCount = mViewGroup.getChildCount();
                // Children are processed before removeAllViews, because after removal getChildAt
                // can no longer reach them.
                for (int i = 0; i < viewGroupCount; ++i) {
                    recycleView(mViewGroup.getChildAt(i));
                }
                try {
                    mViewGroup.removeAllViews();
                } catch (UnsupportedOperationException e) {
                    // AdapterViews do not support removeAllViews
                }
            }
            if(view instanceof ImageView){
                if (view.getBackground() != null)
                    view.getBackground().setCallback(null);
                Drawable d = ((ImageView)view).getDrawable();
                // Each frame of an AnimationDrawable gets its callback cleared too, since getFrame
                // returns each frame as its own Drawable.
                if(d != null && d instanceof AnimationDrawable){
                    for(int y = 0; y < ((AnimationDrawable)d).getNumberOfFrames(); y++){
                        ((AnimationDrawable) d).getFrame(y).setCallback(null);
                    }
                    d.setCallback(null);
                }
                ((ImageView)view).setImageDrawable(null);
           }

		    // Applies to every view, ImageViews included, so any background loses its callback
		    // before being removed.
		    if (view.getBackground() != null)
		    	view.getBackground().setCallback(null);
		    view.setBackgroundDrawable(null);
	    }
    }

    public static void recycleViews(List<WeakReference<View>> mList) {
	    for (WeakReference<View> mWeakView : mList) {
	        // A reference whose view was already collected yields null, which recycleView ignores.
	        recycleView(mWeakView.get());
	    }
    }

    public static void recycleViews(SparseArray<WeakReference<View>> mArray) {
	    View view = null;
	    // Walks by index with keyAt because SparseArray keys need not be consecutive.
	    for(int i = 0; i < mArray.size(); i++) {
	        view = mArray.get(mArray.keyAt(i)).get();
	        recycleView(view);
	    }
    }
}
