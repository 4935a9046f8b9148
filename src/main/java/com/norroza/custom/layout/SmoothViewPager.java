/*
 * A ViewPager whose one-argument setCurrentItem always animates.
 */
package com.norroza.custom.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose page changes always scroll smoothly, also when a page is chosen in code (the
 * tab indicators of MainPage, Menu_MyQuestions and Menu_MyAnswers).
 */
public class SmoothViewPager extends ViewPager {

	public SmoothViewPager(Context context) {
		super(context);
	}

	public SmoothViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		// Only the one-argument form is overridden; setCurrentItem(int, boolean) still follows its
		// own flag.
		super.setCurrentItem(item, true);
	}
}
