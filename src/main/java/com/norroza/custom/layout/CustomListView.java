/*
 * A ListView that measures itself as tall as all its rows, for use inside a scrolling parent.
 */
package com.norroza.custom.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView as tall as all its rows, so two lists can sit one below the other in a scrolling
 * dialog (the language lists of SignUp_WithEmail_Step_2).
 */
public class CustomListView extends ListView {

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size lets the ListView measure every row. Shifting right by 2
		// keeps the size within the bits a MeasureSpec holds for it.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
