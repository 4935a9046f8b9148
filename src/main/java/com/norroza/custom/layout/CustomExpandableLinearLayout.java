/*
 * Expanding and collapsing is plain visibility. toggle flips the flag, shows or hides the content
 * to match, then tells the listener, if one is set. onFinishInflate needs at least two children
 * from the XML: it takes the first two, hides the second and wires the first one's click to
 * toggle. toggle can also be called from code, with the same effect as a tap.
 */
package com.norroza.custom.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical panel of two children: the first is the handle, always shown, and a tap on it
 * toggles the second, the content, between shown (expanded) and gone (collapsed). It starts
 * collapsed.
 */
public class CustomExpandableLinearLayout extends LinearLayout {

	public interface OnExpandListener {
		void onExpand(View handle, View content);
		void onCollapse(View handle, View content);
	}

	private View				handle;
	private View				content;
	/**
	 * Starts false, matching the content hidden in onFinishInflate; toggle keeps the two in step.
	 */
	private boolean				expanded	= false;
	private OnExpandListener	onExpandListener;

	public CustomExpandableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs two children declared in the XML; extra children are left alone.
		handle = getChildAt(0);
		content = getChildAt(1);
		content.setVisibility(View.GONE);
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setOnExpandListener(OnExpandListener onExpandListener) {
		this.onExpandListener = onExpandListener;
	}

	/**
	 * Reports the flag last set by toggle.
	 */
	public boolean isExpended() {
		return expanded;
	}

	public void toggle() {
		expanded = !expanded;
		// Visibility changes before the listener runs, so the listener sees the new state.
		content.setVisibility(expanded ? View.VISIBLE : View.GONE);
		if (onExpandListener != null) {
			if (expanded) {
				onExpandListener.onExpand(handle, content);
			} else {
				onExpandListener.onCollapse(handle, content);
			}
		}
	}
}
