/*
 * A linear layout manager that brings a chosen item to the middle of its list. scrollToCenter does
 * this at once, using an offset worked out from the visible item. smoothScrollToPosition does it
 * with an animation, using a scroller that lines up the centers of the item and the list.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.camera.base.util.log.Logger;

/**
 * Center scroll기능을 가진 LinearLayoutManager
 */
public class CenterScrollLinearLayoutManager extends LinearLayoutManager {
  public CenterScrollLinearLayoutManager(Context context) {
    super(context);
  }
  
  public CenterScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }
  
  public CenterScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (Exception e) {
			// Any exception from the standard layout pass is logged and not rethrown, so the pass
			// just ends.
			Logger.error("DEV", "Exception : " + e.toString());
		}
	}
  
  public void scrollToCenter(int position, RecyclerView recyclerView){
    if(recyclerView != null){
      RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position) ;
      int offset_x = 0;
      if(vh != null && vh.itemView != null){
        // The offset places the item in the middle: a 1000-pixel list and a 200-pixel item give
        // 500 - 100 = 400. If the item has no view holder yet, the offset stays 0 and the item
        // lands at the start edge.
        offset_x = (int) (recyclerView.getWidth() / 2.f - vh.itemView.getWidth() / 2.f);
      }
      super.scrollToPositionWithOffset(position, offset_x);
    }
  }
  
  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    CenterSmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
    smoothScroller.setTargetPosition(position);
    startSmoothScroll(smoothScroller);
  }
  
  private class CenterSmoothScroller extends LinearSmoothScroller{
    private CenterSmoothScroller(Context context){
      super(context);
    }
    @Override
    public int calculateDtToFit(int viewStart,int viewEnd,int boxStart,int boxEnd,int snapPreference){
      // Returns how far to move the view so that its center meets the center of the box. For
      // example, box 0..1000 and view 1200..1400 give 500 - 1300 = -800.
      return (boxEnd - boxStart )/2+boxStart-((viewEnd-viewStart)/2+viewStart);
    }
  }
}
