/*
 * Sets the item offsets for a single column of cards: full side margins, and the edges taken from
 * the item's place in the adapter.
 */
package com.norroza.custom.drawer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Cards of a vertical list with the margin on every side: neighbours each give half of it, so
 * the gap between two cards is one margin.
 */
public class MarginDividerItemDecoration extends RecyclerView.ItemDecoration {

	private int margin;
	private int halfMargin;

	public MarginDividerItemDecoration(int margin) {
		this.margin = margin;
		this.halfMargin = margin / 2;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Needs an adapter to be attached when offsets are asked for.
		int itemCount = parent.getAdapter().getItemCount();

		// For example, with margin 16 and three items: item 0 gets 16 on top and 8 below, item 1
		// gets 8 and 8, and item 2 gets 8 and 16. Every gap is then 16, the same as the sides.
		outRect.set(margin, position == 0 ? margin : halfMargin, margin, position == itemCount - 1 ? margin : halfMargin);
	}
}
