/*
 * Sets the item offsets for a grid whose first adapter position is a header.
 */
package com.norroza.custom.drawer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The people grid: item 0 is the full-width header, the other items are cells. Every item gets
 * half the margin on each side, so cells are one margin apart, and the header gets the full
 * margin above it.
 */
public class HeaderDividerItemDecoration extends RecyclerView.ItemDecoration {

	private int margin;
	private int halfMargin;

	public HeaderDividerItemDecoration(int margin) {
		this.margin = margin;
		// This is integer division, so an odd margin loses a pixel: 9 gives 4 on each side, and
		// cells end up 8 apart.
		this.halfMargin = margin / 2;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// For a view being removed this can be NO_POSITION (-1), which takes the cell branch.
		int position = parent.getChildAdapterPosition(view);

		if (position == 0) {
			outRect.set(halfMargin, margin, halfMargin, halfMargin);
		} else {
			outRect.set(halfMargin, halfMargin, halfMargin, halfMargin);
		}
	}
}
