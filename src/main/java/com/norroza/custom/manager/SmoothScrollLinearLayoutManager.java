/*
 * Overrides only smooth scrolling. Each smoothScrollToPosition call builds a new
 * LinearSmoothScroller whose speed is set per inch of screen, so the pace is the same on every
 * density. Plain scrollToPosition and layout are the stock vertical LinearLayoutManager's.
 */
package com.norroza.custom.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * Vertical LinearLayoutManager whose smoothScrollToPosition scrolls at an even, slower pace
 * (the "back to top" of the question feed and the message list).
 */
public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

	/**
	 * Time to scroll one inch. Divided by densityDpi it gives ms per pixel: at 320 dpi, 100/320 ≈
	 * 0.31 ms, so 1000 px takes about 310 ms.
	 */
	private static final float MILLISECONDS_PER_INCH = 100f;

	/**
	 * Kept for the scroller that each call creates.
	 */
	private Context context;

	public SmoothScrollLinearLayoutManager(Context context) {
		super(context, VERTICAL, false);
		this.context = context;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
			}
		};
		// A new scroller is made per call; startSmoothScroll stops any smooth scroll already
		// running.
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}
}
