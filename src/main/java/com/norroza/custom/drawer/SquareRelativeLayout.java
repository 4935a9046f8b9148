/*
 * Squares a RelativeLayout by measuring it with its width spec in both directions.
 */
package com.norroza.custom.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout forced to a square, for the items of the people grid
 * (MainPagePeopleRecyclerViewAdapter).
 */
public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height spec too, so the height resolves like the width
		// and the children are laid out in that square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
