/*
 * Sets per-item spacing for a grid RecyclerView whose position 0 is a lone item with a full margin
 * on every side but the bottom. Later items take the column (position - 1) % spanCount: column 0
 * gets a full left margin, column 2 a full right margin and column 1 half margins at the sides.
 * Items whose shifted index exceeds (itemCount - 1) - spanCount get a full bottom margin. For
 * example, spanCount 3 and itemCount 7 give the threshold 3, so positions 5 and 6 are treated as
 * bottom-row items.
 */
package com.norroza.custom.drawer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norroza.application.NorrozaApplication;

public class PeopleDividerItemDecoration extends RecyclerView.ItemDecoration{

    private static final String TAG = "MarginDividerItemDecoration";

    private int margin;
    private int spanCount;
    private int halfMargin;

    public PeopleDividerItemDecoration(int spanCount, int margin){
        this.margin = margin;
        this.spanCount = spanCount;
        // Integer division, so an odd margin rounds down, for example 5 gives 2.
        this.halfMargin = margin/2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter position, not the child index, so the column logic follows data order rather
        // than the views currently on screen.
        int position = parent.getChildAdapterPosition(view);

        int itemCount = parent.getAdapter().getItemCount();

        NorrozaApplication.log_i(TAG, "position: " + position + " - itemCount: " + itemCount);

        if(position == 0) {
            outRect.set(margin, margin, margin, halfMargin);
        }else if((position-1)%spanCount == 0){
            if((position-1) > (itemCount-1) - spanCount) {
                outRect.set(margin, halfMargin, halfMargin, margin);
            }else{
                outRect.set(margin, halfMargin, halfMargin, halfMargin);
            }
        }else if((position-1)%spanCount == 1){
            if((position-1) > (itemCount-1) - spanCount) {
                outRect.set(halfMargin, halfMargin, halfMargin, margin);
            }else{
                outRect.set(halfMargin, halfMargin, halfMargin, halfMargin);
            }
        }else if((position-1)%spanCount == 2){
            outRect.set(halfMargin, halfMargin, margin, halfMargin);
            if((position-1) > (itemCount-1) - spanCount) {
                outRect.set(halfMargin, halfMargin, margin, margin);
            }else{
                outRect.set(halfMargin, halfMargin, margin, halfMargin);
            }
        }
    }
}
