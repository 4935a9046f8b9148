/*
 * Paints dividers in onDraw and leaves item offsets untouched. It draws one filled rectangle below
 * each attached child except the last, spanning from the left padding plus the inset to the right
 * padding. Colour, inset and thickness are read from resources once, in the constructor.
 */
package com.norroza.custom.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norroza.R;

/**
 * One-pixel divider under each row of a list, inset on the left by the row's picture column
 * (the message threads of Menu_Message). The last row has none.
 */
public class InsetDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Paint paint = new Paint();
	private int inset;
	private int height;

	public InsetDividerItemDecoration(Context context) {
		paint.setColor(context.getResources().getColor(R.color.insetDivider));
		inset = context.getResources().getDimensionPixelSize(R.dimen.insetDividerInset);
		// At least one pixel, so a height that resolves to 0 still draws a line.
		height = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.insetDividerHeight));
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft() + inset;
		int right = parent.getWidth() - parent.getPaddingRight();

		// This loops over the children on screen, so the bound is the last attached child, not the
		// adapter's last item.
		for (int i = 0; i < parent.getChildCount() - 1; i++) {
			View child = parent.getChildAt(i);
			// The line starts below the child's bottom margin.
			int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
			canvas.drawRect(left, top, right, top + height, paint);
		}
	}
}
